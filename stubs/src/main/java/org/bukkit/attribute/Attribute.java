// Stand-in for the Paper API: the attributes the plugin sets.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, SPAWN_REINFORCEMENTS }
