// Stand-in for the Paper API: phantoms.
package org.bukkit.entity;

public class Phantom extends Mob {
    public void setShouldBurnInDay(boolean b) { traits.put("burnsInDay", b); }
}
