// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A flat, empty world (no blocks) that holds entities. */
public final class WorldImpl implements World {
    private final String name;
    private final Map<java.util.UUID, BaseEntity> entities = new LinkedHashMap<>();

    public WorldImpl(String name) { this.name = name; }

    @Override public String getName() { return name; }

    /** Where players join and respawn. */
    public Location spawn() { return new Location(this, 0.5, 64, 0.5); }

    void add(BaseEntity entity) { entities.put(entity.getUniqueId(), entity); }

    void remove(BaseEntity entity) { entities.remove(entity.getUniqueId()); }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (BaseEntity entity : entities.values()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (BaseEntity entity : entities.values()) {
            Location at = entity.getLocation();
            // Only each entity's location point is tested against the box of half-sizes x, y and
            // z, whereas Paper tests whether the entities' bounding boxes overlap it.
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) nearby.add(entity);
        }
        return nearby;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), type, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        for (EntityType entityType : EntityType.values()) {
            if (entityType.isSpawnable() && type.isAssignableFrom(entityType.getEntityClass())) {
                return spawn(location, type, entityType, function);
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    private <T extends Entity> T spawn(Location location, Class<T> type, EntityType entityType, Consumer<? super T> function) {
        if (!entityType.isSpawnable()) throw new IllegalArgumentException("Cannot spawn " + entityType);
        Location at = location.clone();
        at.setWorld(this);
        Class<?> kind = entityType.getEntityClass();
        BaseEntity entity;
        // Only these seven kinds can be spawned here, and any other spawnable type throws, unlike
        // Paper, which spawns it.
        if (kind == Tameable.class) entity = new MobImpl.TameableImpl(entityType, at);
        else if (kind == Ageable.class) entity = new MobImpl.AgeableImpl(entityType, at);
        else if (kind == Monster.class) entity = new MobImpl.MonsterImpl(entityType, at);
        else if (kind == Mob.class) entity = new MobImpl(entityType, at);
        else if (kind == Snowball.class) entity = new ProjectileImpl.SnowballImpl(entityType, at);
        else if (kind == Arrow.class) entity = new ProjectileImpl.ArrowImpl(entityType, at);
        else if (kind == TextDisplay.class) entity = new TextDisplayImpl(entityType, at);
        else throw new IllegalArgumentException("Cannot spawn " + entityType);
        T typed = type.cast(entity);
        if (function != null) function.accept(typed);
        add(entity);
        return typed;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        ItemImpl dropped = new ItemImpl(at, item);
        add(dropped);
        return dropped;
    }

    /**
     * Sounds and particles are ignored here, whereas Paper sends them to nearby players.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { }

    @Override public void playSound(Location location, String sound, float volume, float pitch) { }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) { }

    /** Every block of the stand-in worlds is air. */
    @Override public Block getBlockAt(Location location) { return () -> true; }

    /** The stand-in worlds hold no blocks, so no ray ever hits one. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        return null;
    }

    /** One server tick for every entity in the world. */
    public void tick() { for (BaseEntity entity : List.copyOf(entities.values())) entity.tick(); }

    @Override public String toString() { return name; }
}
