// Stand-in for the Paper API: the piglin kinds.
package org.bukkit.entity;

public abstract class PiglinAbstract extends Mob {
    public void setImmuneToZombification(boolean b) { traits.put("immuneToZombification", b); }
}
