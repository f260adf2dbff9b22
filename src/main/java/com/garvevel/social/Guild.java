package com.garvevel.social;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Runtime state of a single guild: identity, membership/ranks, the invitation inbox,
 * progression (level/xp/bank), upgrades and storage.
 *
 * <p>The {@code dirty} flag marks the guild as needing persistence; it stays set until
 * {@link #clearDirty()} is called.
 */
public final class Guild {

    private final UUID guildId;
    private final Map<UUID, String> members = new LinkedHashMap<>(); // uuid -> rank id
    private final Map<UUID, Long> invites = new LinkedHashMap<>();   // invited -> expiry (ms)
    private final Map<String, Integer> upgrades = new LinkedHashMap<>(); // upgrade id -> level
    private final List<ItemStack> storage = new ArrayList<>();

    private String name;
    private String tag;
    private UUID leader;
    private int level = 1;
    private double experience;
    private double bank;
    private String motd = "";
    /**
     * Construction stamps the current time; loading overwrites it through createdAt(long).
     */
    private long createdAt = System.currentTimeMillis();

    /**
     * A new guild starts dirty so that it is persisted at least once.
     */
    private boolean dirty = true;

    public Guild(UUID guildId, String name, String tag, UUID leader) {
        this.guildId = guildId;
        this.name = name;
        this.tag = tag;
        this.leader = leader;
        // The leader is always the first member in insertion order and holds the "leader" rank.
        members.put(leader, "leader");
    }

    // ----------------------------------------------------------------- identity

    public UUID guildId() { return guildId; }

    public String name() { return name; }

    public void name(String name) {
        this.name = name;
        markDirty();
    }

    public String tag() { return tag; }

    public void tag(String tag) {
        this.tag = tag;
        markDirty();
    }

    /** @return the guild name in lower case */
    public String normalisedName() {
        return name.toLowerCase(Locale.ROOT);
    }

    // -------------------------------------------------------------- membership

    public UUID leader() { return leader; }

    public boolean isLeader(UUID uuid) { return leader.equals(uuid); }

    public long createdAt() { return createdAt; }

    /**
     * Does not mark the guild dirty; it exists to restore a stored value.
     */
    public void createdAt(long createdAt) { this.createdAt = createdAt; }

    public String motd() { return motd; }

    public void motd(String motd) {
        this.motd = motd == null ? "" : motd;
        markDirty();
    }

    /** @return immutable copy of the member uuids */
    public Set<UUID> memberIds() {
        return Set.copyOf(members.keySet());
    }

    /** @return immutable uuid to rank id map */
    public Map<UUID, String> memberRanks() {
        return Map.copyOf(members);
    }

    public boolean contains(UUID uuid) { return members.containsKey(uuid); }

    public int size() { return members.size(); }

    public String rankIdOf(UUID uuid) { return members.get(uuid); }

    public void rank(UUID uuid, String rankId) {
        if (members.containsKey(uuid)) {
            members.put(uuid, rankId);
            markDirty();
        }
    }

    /**
     * Adds a member under the given rank if capacity allows.
     *
     * @return {@code true} when the member was added
     */
    public boolean add(UUID uuid, String rankId, int capacity) {
        // A full guild rejects the add even if the uuid is already a member; either way nothing
        // changes and false is returned.
        if (members.size() >= capacity || members.containsKey(uuid)) {
            return false;
        }
        // Joining consumes any pending invitation from this guild.
        invites.remove(uuid);
        members.put(uuid, rankId);
        markDirty();
        return true;
    }

    /**
     * Removes a member; promotes the next member when the leader leaves.
     *
     * @return {@code true} when the guild is now empty
     */
    public boolean remove(UUID uuid) {
        // Marks dirty even when the uuid was not a member.
        members.remove(uuid);
        markDirty();
        if (members.isEmpty()) {
            return true;
        }
        if (leader.equals(uuid)) {
            // Leadership passes to the earliest-added remaining member, whose rank is overwritten
            // with "leader".
            leader = members.keySet().iterator().next();
            members.put(leader, "leader");
        }
        return false;
    }

    /**
     * Transfers leadership to an existing member, demoting the previous leader to
     * the plain {@code member} rank.
     */
    public void leader(UUID uuid) {
        if (!members.containsKey(uuid)) {
            return;
        }
        // Demoting before promoting means that transferring to the current leader leaves them
        // ranked "leader", not "member".
        members.put(leader, "member");
        leader = uuid;
        members.put(uuid, "leader");
        markDirty();
    }

    /** @return online members of this guild */
    public List<Player> onlineMembers() {
        List<Player> online = new ArrayList<>();
        for (UUID uuid : members.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    // -------------------------------------------------------------- invitations

    public void invite(UUID uuid, long expiresAt) {
        invites.put(uuid, expiresAt);
    }

    /** @return {@code true} when the uuid carries a still-valid invitation from this guild */
    public boolean hasInvite(UUID uuid) {
        Long expiresAt = invites.get(uuid);
        if (expiresAt == null) {
            return false;
        }
        // An expiry equal to the current time already counts as lapsed; lapsed entries are removed
        // lazily here.
        if (expiresAt <= System.currentTimeMillis()) {
            invites.remove(uuid);
            return false;
        }
        return true;
    }

    /** Drops expired invitations. */
    public void pruneInvites() {
        long now = System.currentTimeMillis();
        invites.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    // -------------------------------------------------------------- progression

    public int level() { return level; }

    public void level(int level) {
        // Levels below 1 are raised to 1; experience and bank are likewise floored at 0.
        this.level = Math.max(1, level);
        markDirty();
    }

    public double experience() { return experience; }

    public void experience(double experience) {
        this.experience = Math.max(0.0, experience);
        markDirty();
    }

    public void addExperience(double amount) {
        // Zero or negative amounts are ignored and leave the dirty flag untouched.
        if (amount > 0) {
            experience += amount;
            markDirty();
        }
    }

    public double bank() { return bank; }

    public void bank(double bank) {
        this.bank = Math.max(0.0, bank);
        markDirty();
    }

    public void depositBank(double amount) {
        if (amount > 0) {
            bank += amount;
            markDirty();
        }
    }

    /**
     * Withdraws from the bank if sufficient funds are available.
     *
     * @return {@code true} when the withdrawal was applied
     */
    public boolean withdrawBank(double amount) {
        // Withdrawals never go below zero: with a bank of 100, withdrawing 150 returns false and
        // the bank stays at 100.
        if (amount <= 0 || bank < amount) {
            return false;
        }
        bank -= amount;
        markDirty();
        return true;
    }

    // ----------------------------------------------------------------- upgrades

    public Map<String, Integer> upgrades() { return Map.copyOf(upgrades); }

    public int upgradeLevel(String upgradeId) {
        // Upgrade ids are stored lower-case, so lookups ignore case; an unknown id reports level
        // 0.
        return upgrades.getOrDefault(upgradeId.toLowerCase(Locale.ROOT), 0);
    }

    public void upgradeLevel(String upgradeId, int level) {
        upgrades.put(upgradeId.toLowerCase(Locale.ROOT), Math.max(0, level));
        markDirty();
    }

    // ------------------------------------------------------------------ storage

    public List<ItemStack> storage() { return storage; }

    public void storage(List<ItemStack> contents) {
        storage.clear();
        storage.addAll(contents);
        markDirty();
    }

    // -------------------------------------------------------------- persistence

    public boolean isDirty() { return dirty; }

    public void markDirty() { this.dirty = true; }

    public void clearDirty() { this.dirty = false; }
}
