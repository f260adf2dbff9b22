// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

/** Kinds of entity: those the plugin spawns or names, and the mobs its YAML files name. */
public enum EntityType {
    /**
     * Only these kinds exist here, so valueOf on any other vanilla name throws in this stub but
     * not on the server.
     */
    PLAYER(Player.class, false),
    ZOMBIE(Monster.class), HUSK(Monster.class), DROWNED(Monster.class), ZOMBIE_VILLAGER(Monster.class),
    SKELETON(Monster.class), STRAY(Monster.class), WITHER_SKELETON(Monster.class), SPIDER(Monster.class),
    CAVE_SPIDER(Monster.class), CREEPER(Monster.class), ENDERMAN(Monster.class), WITCH(Monster.class),
    BLAZE(Monster.class), SLIME(Mob.class), MAGMA_CUBE(Mob.class), PHANTOM(Mob.class), PILLAGER(Monster.class),
    VINDICATOR(Monster.class), EVOKER(Monster.class), RAVAGER(Monster.class), PIGLIN(Monster.class),
    PIGLIN_BRUTE(Monster.class), ZOMBIFIED_PIGLIN(Monster.class), HOGLIN(Ageable.class), GUARDIAN(Monster.class),
    SILVERFISH(Monster.class), WARDEN(Monster.class), WITHER(Monster.class), ENDER_DRAGON(Mob.class),
    WOLF(Tameable.class), CAT(Tameable.class), PARROT(Tameable.class), HORSE(Tameable.class),
    FOX(Ageable.class), BEE(Ageable.class), PIG(Ageable.class), COW(Ageable.class), SHEEP(Ageable.class),
    CHICKEN(Ageable.class), VILLAGER(Ageable.class), IRON_GOLEM(Mob.class), SNOW_GOLEM(Mob.class), ALLAY(Mob.class),
    SNOWBALL(Snowball.class), ARROW(Arrow.class),
    TEXT_DISPLAY(TextDisplay.class), ITEM(Item.class);

    /**
     * Often a broad interface such as Monster or Ageable, where the server gives the exact one,
     * such as Zombie.
     */
    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass) { this(entityClass, true); }

    EntityType(Class<? extends Entity> entityClass, boolean spawnable) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    public boolean isSpawnable() { return spawnable; }

    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(entityClass); }
}
