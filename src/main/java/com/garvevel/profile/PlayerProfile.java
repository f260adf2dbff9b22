package com.garvevel.profile;

import com.garvevel.resource.ResourcePool;
import com.garvevel.resource.ResourceType;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A player's persistent RPG state. Owned by the main thread.
 *
 * <p>The {@link StatContainer} is derived: StatService rebuilds it, and it is never stored.
 */
public final class PlayerProfile {

    /** Hotbar slots that can hold a skill binding. */
    public static final int HOTBAR_SLOTS = 9;
    /** Accessory slots the profile can hold, the most EquipmentService ever uses. */
    public static final int ACCESSORY_SLOTS = 18;

    private final UUID uniqueId;
    private String name;
    private int level = 1;
    private double experience;
    private String classId;
    private final Set<String> unlockedClasses = new LinkedHashSet<>();
    private int classChanges;
    private int skillPoints;
    private int attributePoints;
    private final Map<Stat, Integer> allocations = new EnumMap<>(Stat.class);
    private final Map<String, Integer> skillLevels = new LinkedHashMap<>();
    private final String[] bindings = new String[HOTBAR_SLOTS];
    private final ItemStack[] accessories = new ItemStack[ACCESSORY_SLOTS];
    private final StatContainer stats = new StatContainer();
    private final ResourcePool resources = new ResourcePool(stats);
    /** Resource levels read from storage, restored once the stats are known. */
    private Map<ResourceType, Double> storedResources = Map.of();
    private long storedPlaytimeSeconds;
    private long sessionStart;
    private long firstJoin;
    private long lastSeen;

    public PlayerProfile(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID uniqueId() { return uniqueId; }

    public String name() { return name; }

    public void name(String name) { this.name = name; }

    public int level() { return level; }

    public void level(int level) { this.level = Math.max(1, level); }

    /** Experience inside the current level. */
    public double experience() { return experience; }

    public void experience(double experience) { this.experience = Math.max(0D, experience); }

    // ------------------------------------------------------------------ class

    public String classId() { return classId; }

    public void classId(String classId) { this.classId = classId; }

    public boolean hasClass() { return classId != null && !classId.isBlank(); }

    public Collection<String> unlockedClasses() { return Collections.unmodifiableSet(unlockedClasses); }

    public boolean hasUnlockedClass(String id) { return unlockedClasses.contains(id); }

    public void unlockClass(String id) { unlockedClasses.add(id); }

    public int classChanges() { return classChanges; }

    public void classChanges(int classChanges) { this.classChanges = Math.max(0, classChanges); }

    public void incrementClassChanges() { classChanges++; }

    // ----------------------------------------------------------------- points

    public int skillPoints() { return skillPoints; }

    public void skillPoints(int skillPoints) { this.skillPoints = Math.max(0, skillPoints); }

    public void addSkillPoints(int amount) { skillPoints(skillPoints + amount); }

    public int attributePoints() { return attributePoints; }

    public void attributePoints(int attributePoints) { this.attributePoints = Math.max(0, attributePoints); }

    public void addAttributePoints(int amount) { attributePoints(attributePoints + amount); }

    /** Points allocated to a primary stat, 0 for any other. */
    public int allocated(Stat stat) { return allocations.getOrDefault(stat, 0); }

    public Map<Stat, Integer> allocations() { return Collections.unmodifiableMap(allocations); }

    /** Moves points from the pool into a primary stat; refused when they are not available. */
    public boolean allocate(Stat stat, int points) {
        if (points <= 0 || points > attributePoints || !stat.isPrimary()) {
            return false;
        }
        attributePoints -= points;
        allocations.merge(stat, points, Integer::sum);
        return true;
    }

    /** Clears every allocation and returns the points to the pool; the refunded count. */
    public int resetAllocations() {
        int refunded = allocations.values().stream().mapToInt(Integer::intValue).sum();
        allocations.clear();
        attributePoints += refunded;
        return refunded;
    }

    // ----------------------------------------------------------------- skills

    public int skillLevel(String skillId) { return skillLevels.getOrDefault(skillId, 0); }

    /** Sets a skill level; level 0 forgets the skill and unbinds it. */
    public void setSkillLevel(String skillId, int level) {
        if (level <= 0) {
            skillLevels.remove(skillId);
            int slot = slotOf(skillId);
            if (slot >= 0) {
                bindings[slot] = null;
            }
        } else {
            skillLevels.put(skillId, level);
        }
    }

    /** A copy of the learned skills and their levels. */
    public Map<String, Integer> skillLevels() { return new LinkedHashMap<>(skillLevels); }

    public void clearSkills() { skillLevels.clear(); }

    public void clearBindings() { java.util.Arrays.fill(bindings, null); }

    /** Binds a skill to a hotbar slot (0–8), clearing any other slot that held it; null clears. */
    public void bind(int slot, String skillId) {
        if (slot < 0 || slot >= HOTBAR_SLOTS) {
            return;
        }
        if (skillId != null) {
            int previous = slotOf(skillId);
            if (previous >= 0) {
                bindings[previous] = null;
            }
        }
        bindings[slot] = skillId;
    }

    public String boundSkill(int slot) { return slot < 0 || slot >= HOTBAR_SLOTS ? null : bindings[slot]; }

    /** The hotbar slot holding the skill, or -1. */
    public int slotOf(String skillId) {
        for (int slot = 0; slot < HOTBAR_SLOTS; slot++) {
            if (skillId != null && skillId.equals(bindings[slot])) {
                return slot;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------ accessories

    public ItemStack accessory(int slot) { return slot < 0 || slot >= ACCESSORY_SLOTS ? null : accessories[slot]; }

    public void accessory(int slot, ItemStack item) {
        if (slot >= 0 && slot < ACCESSORY_SLOTS) {
            accessories[slot] = item;
        }
    }

    // ------------------------------------------------------- stats, resources

    public StatContainer stats() { return stats; }

    public ResourcePool resources() { return resources; }

    /** Resource levels read from storage; empty for a new profile. */
    public Map<ResourceType, Double> storedResources() { return storedResources; }

    public void storedResources(Map<ResourceType, Double> values) { this.storedResources = Map.copyOf(values); }

    // --------------------------------------------------------------- playtime

    /** Stored playtime plus the running session. */
    public long playtimeSeconds() {
        long session = sessionStart > 0 ? (System.currentTimeMillis() - sessionStart) / 1000L : 0L;
        return storedPlaytimeSeconds + session;
    }

    public void playtimeSeconds(long seconds) { this.storedPlaytimeSeconds = Math.max(0L, seconds); }

    /** Starts counting a session from now. */
    public void startSession(long now) { this.sessionStart = now; }

    /** Folds the running session into the stored playtime and stops counting. */
    public void endSession(long now) {
        if (sessionStart > 0) {
            storedPlaytimeSeconds += Math.max(0L, now - sessionStart) / 1000L;
        }
        sessionStart = 0L;
        lastSeen = now;
    }

    public long firstJoin() { return firstJoin; }

    public void firstJoin(long firstJoin) { this.firstJoin = firstJoin; }

    public long lastSeen() { return lastSeen; }

    public void lastSeen(long lastSeen) { this.lastSeen = lastSeen; }
}
