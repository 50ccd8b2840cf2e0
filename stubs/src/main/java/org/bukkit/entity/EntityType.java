// Stand-in for the Paper API: entity types, each with its own class (the kinds the plugin never
// names are nested here).
package org.bukkit.entity;

import java.util.List;

/**
 * Only these 26 types exist, and each class is nested here instead of being a top-level interface
 * as in Paper.
 */
public enum EntityType {
    PLAYER(Player.class), ITEM(Item.class), ZOMBIE(Zombie.class), HUSK(Husk.class), DROWNED(Drowned.class),
    ZOMBIE_VILLAGER(ZombieVillager.class), SKELETON(Skeleton.class), STRAY(Stray.class), BOGGED(Bogged.class),
    WITHER_SKELETON(WitherSkeleton.class), SPIDER(Spider.class), CAVE_SPIDER(CaveSpider.class),
    PILLAGER(Pillager.class), VINDICATOR(Vindicator.class), EVOKER(Evoker.class), WITCH(Witch.class),
    RAVAGER(Ravager.class), VEX(Vex.class), WOLF(Wolf.class), PHANTOM(Phantom.class), SLIME(Slime.class),
    MAGMA_CUBE(MagmaCube.class), BLAZE(Blaze.class), PIGLIN_BRUTE(PiglinBrute.class), CREEPER(Creeper.class),
    SILVERFISH(Silverfish.class);

    public static final class Husk extends Zombie { }
    public static final class Drowned extends Zombie { }
    public static final class ZombieVillager extends Zombie { }
    public static final class Skeleton extends AbstractSkeleton { }
    public static final class Stray extends AbstractSkeleton { }
    public static final class Bogged extends AbstractSkeleton { }
    public static final class WitherSkeleton extends AbstractSkeleton { }
    public static final class MagmaCube extends Slime { }
    public static final class PiglinBrute extends PiglinAbstract { }
    public static final class Spider extends Mob { }
    /**
     * CaveSpider extends Mob here, so it is no Spider, while in Paper CaveSpider extends Spider.
     */
    public static final class CaveSpider extends Mob { }
    public static final class Pillager extends Mob { }
    public static final class Vindicator extends Mob { }
    public static final class Evoker extends Mob { }
    public static final class Witch extends Mob { }
    public static final class Ravager extends Mob { }
    public static final class Vex extends Mob { }
    public static final class Blaze extends Mob { }
    public static final class Creeper extends Mob { }
    public static final class Silverfish extends Mob { }

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    public static EntityType of(Class<?> c) {
        return List.of(values()).stream().filter(t -> t.entityClass == c).findFirst().orElseThrow();
    }
}
