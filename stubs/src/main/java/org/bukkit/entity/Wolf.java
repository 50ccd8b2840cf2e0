// Stand-in for the Paper API: wolves.
package org.bukkit.entity;

public class Wolf extends Mob {
    public void setAngry(boolean b) { traits.put("angry", b); }
}
