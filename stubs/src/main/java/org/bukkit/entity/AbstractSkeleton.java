// Stand-in for the Paper API: the skeleton kinds.
package org.bukkit.entity;

public abstract class AbstractSkeleton extends Mob {
    public void setShouldBurnInDay(boolean b) { traits.put("burnsInDay", b); }
}
