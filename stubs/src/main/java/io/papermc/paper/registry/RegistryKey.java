// Stand-in for the Paper API: the registries the plugin reads.
package io.papermc.paper.registry;

import java.util.List;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

/**
 * Unlike Paper's RegistryKey interface, each key here carries its own fixed registry.
 */
public final class RegistryKey<T> {
    public static final RegistryKey<PotionEffectType> MOB_EFFECT =
            new RegistryKey<>(new Registry<>(PotionEffectType.ALL, PotionEffectType::toString));
    public static final RegistryKey<EntityType> ENTITY_TYPE =
            new RegistryKey<>(new Registry<>(List.of(EntityType.values()), t -> t.name().toLowerCase()));

    final Registry<T> registry;

    private RegistryKey(Registry<T> registry) { this.registry = registry; }
}
