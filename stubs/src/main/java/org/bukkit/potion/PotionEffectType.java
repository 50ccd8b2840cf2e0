// Stand-in for the Paper API: the mob effects.
package org.bukkit.potion;

import java.util.List;

public final class PotionEffectType {
    /**
     * Only 19 effects, without Paper's constants such as SPEED.
     */
    public static final List<PotionEffectType> ALL = List.of("speed", "slowness", "haste", "mining_fatigue",
            "strength", "regeneration", "resistance", "fire_resistance", "night_vision", "luck", "unluck",
            "saturation", "glowing", "weakness", "hunger", "blindness", "darkness", "levitation", "poison")
            .stream().map(PotionEffectType::new).toList();

    private final String key;

    private PotionEffectType(String key) { this.key = key; }

    @Override
    public String toString() { return key; }
}
