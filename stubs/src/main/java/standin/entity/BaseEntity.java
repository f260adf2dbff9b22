// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;
import standin.persistence.MapDataContainer;

/** An entity with a place in a world, a console id, data and a name. */
public class BaseEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private final MapDataContainer data = new MapDataContainer();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;
    private int ticksLived;
    private EntityDamageEvent lastDamageCause;
    private Component customName;
    private boolean gravity = true;
    private boolean invulnerable;

    protected BaseEntity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    /** The number the console shows and accepts for this entity. */
    public int id() { return id; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public EntityType getType() { return type; }

    @Override
    public String getName() {
        if (customName != null) return PlainTextComponentSerializer.plainText().serialize(customName);
        // Without a custom name, the name comes from the type constant, so ZOMBIE_VILLAGER gives
        // "Zombie villager". A real entity gives its translated in-game name instead.
        String lower = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    @Override public Location getLocation() { return location.clone(); }

    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location target) {
        if (isDead()) return false;
        WorldImpl from = (WorldImpl) location.getWorld();
        location = target.clone();
        if (location.getWorld() == null) location.setWorld(from);
        if (from != location.getWorld() && !removed) {
            from.remove(this);
            ((WorldImpl) location.getWorld()).add(this);
        }
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        nearby.remove(this);
        return nearby;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }

    /**
     * The vector is only stored for getVelocity, and this class's tick never moves the entity by
     * it, while a real entity drifts with its velocity each tick.
     */
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    /**
     * Every type reports 1.8 here unless a subclass overrides it, unlike a real server, where
     * height depends on the entity type.
     */
    @Override public double getHeight() { return 1.8; }

    @Override public boolean isDead() { return removed; }

    @Override public boolean isValid() { return !removed && !isDead(); }

    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        ((WorldImpl) getWorld()).remove(this);
    }

    @Override public int getTicksLived() { return ticksLived; }

    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    protected void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }


    @Override public void customName(Component name) { customName = name; }

    /**
     * This setter, like the glowing, silent and persistent ones below, keeps nothing, while a real
     * entity stores and applies these flags.
     */
    @Override public void setCustomNameVisible(boolean visible) { }

    @Override public void setGlowing(boolean glowing) { }

    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    protected boolean isInvulnerable() { return invulnerable; }

    @Override public void setSilent(boolean silent) { }

    @Override public void setPersistent(boolean persistent) { }

    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }

    protected boolean hasGravity() { return gravity; }

    protected boolean isRemoved() { return removed; }

    /** One server tick. */
    public void tick() { ticksLived++; }

    @Override
    public String toString() { return "#" + id + " " + type + " " + getName(); }
}
