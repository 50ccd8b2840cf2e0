// Stand-in for the Paper API: one attribute of an entity (no modifiers).
package org.bukkit.attribute;

public final class AttributeInstance {
    private volatile double base;

    public AttributeInstance(double base) { this.base = base; }

    public double getBaseValue() { return base; }
    public void setBaseValue(double v) { base = v; }
    /**
     * This gives only the base value; Bukkit also applies modifiers.
     */
    public double getValue() { return base; }
}
