// Stand-in for the Paper API: the materials the plugin names and a few more. Flags: s solid, i item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR("i"), STONE("si"), GRASS_BLOCK("si"), BEDROCK("si"), WATER(""), LAVA(""),
    MAGMA_BLOCK("si"), CAMPFIRE("si"), SOUL_CAMPFIRE("si"), FIRE(""), SOUL_FIRE(""), POWDER_SNOW(""),
    COBWEB("i"), SWEET_BERRY_BUSH(""), END_PORTAL(""), NETHER_PORTAL(""), TNT("si"), COMMAND_BLOCK("si"),
    BOW("i"), CROSSBOW("i"), IRON_AXE("i"), DIAMOND_AXE("i"), GOLDEN_AXE("i"), STONE_SWORD("i"),
    IRON_SWORD("i"), DIAMOND_SWORD("i"), CHAINMAIL_HELMET("i"), CHAINMAIL_CHESTPLATE("i"),
    CHAINMAIL_LEGGINGS("i"), CHAINMAIL_BOOTS("i"), IRON_HELMET("i"), IRON_CHESTPLATE("i"),
    IRON_LEGGINGS("i"), IRON_BOOTS("i"), DIAMOND_HELMET("i"), DIAMOND_CHESTPLATE("i"),
    DIAMOND_LEGGINGS("i"), DIAMOND_BOOTS("i"), BREAD("i"), DIAMOND("i"), GOLDEN_APPLE("i"), TORCH("i"),
    ZOMBIE_SPAWN_EGG("i");

    private final String flags;

    Material(String flags) { this.flags = flags; }

    public boolean isSolid() { return flags.contains("s"); }
    public boolean isItem() { return flags.contains("i"); }
    public boolean isAir() { return name().endsWith("AIR"); }

    /**
     * Only the constants listed above exist, so any other name gives null here, where Bukkit would
     * match it, e.g. "dirt" giving DIRT.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
