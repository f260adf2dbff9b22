package com.garvevel.social;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runtime state of a single party: membership, the invitation inbox, leadership and
 * the shared-reward preferences.
 */
public final class Party {

    /**
     * A fresh random id is created per instance, so a party's id does not survive a restart.
     */
    private final UUID partyId = UUID.randomUUID();
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Map<UUID, Long> invites = new LinkedHashMap<>(); // invited -> expiry (ms)

    private final long createdAt = System.currentTimeMillis();
    private UUID leader;
    /**
     * New parties share both experience and loot until changed.
     */
    private boolean shareExperience = true;
    private boolean shareLoot = true;

    public Party(Player leader) {
        this.leader = leader.getUniqueId();
        this.members.add(leader.getUniqueId());
    }

    public UUID partyId() {
        return partyId;
    }

    public UUID leader() {
        return leader;
    }

    public boolean isLeader(UUID uuid) {
        return leader.equals(uuid);
    }

    public long createdAt() {
        return createdAt;
    }

    /** @return immutable snapshot of the member uuids */
    public Set<UUID> memberIds() {
        return Set.copyOf(members);
    }

    public boolean contains(UUID uuid) {
        return members.contains(uuid);
    }

    public int size() {
        return members.size();
    }

    /**
     * Adds a member if capacity allows.
     *
     * @return {@code true} when the member was added
     */
    public boolean add(UUID uuid, int capacity) {
        // Capacity is checked first; an existing member returns false from the set add.
        if (members.size() >= capacity) {
            return false;
        }
        // A pending invitation is consumed even when the add fails because the uuid is already a
        // member.
        invites.remove(uuid);
        return members.add(uuid);
    }

    /**
     * Removes a member; promotes the next member to leader when the current leader
     * leaves.
     *
     * @return {@code true} when the party is now empty and should be dissolved
     */
    public boolean remove(UUID uuid) {
        members.remove(uuid);
        if (members.isEmpty()) {
            return true;
        }
        if (leader.equals(uuid)) {
            // Leadership passes to the earliest-joined remaining member.
            leader = members.iterator().next();
        }
        return false;
    }

    /** Transfers leadership to an existing member. */
    public void leader(UUID uuid) {
        // Non-members are ignored and the current leader stays.
        if (members.contains(uuid)) {
            this.leader = uuid;
        }
    }

    /** @return the members that are currently online, leader first */
    public List<Player> onlineMembers() {
        List<Player> online = new ArrayList<>(members.size());
        // The leader is placed first, then the other online members in join order; offline players
        // are omitted.
        Player leaderPlayer = Bukkit.getPlayer(leader);
        if (leaderPlayer != null && leaderPlayer.isOnline()) {
            online.add(leaderPlayer);
        }
        for (UUID uuid : members) {
            if (uuid.equals(leader)) {
                continue;
            }
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    // -------------------------------------------------------------- invitations

    /**
     * Records a pending invitation.
     *
     * @param uuid target player
     * @param expiresAt epoch millis at which the invitation lapses
     */
    public void invite(UUID uuid, long expiresAt) {
        invites.put(uuid, expiresAt);
    }

    /** @return {@code true} when the uuid holds a still-valid invitation to this party */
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

    public void revokeInvite(UUID uuid) {
        invites.remove(uuid);
    }

    /** Drops every expired invitation. */
    public void pruneInvites() {
        long now = System.currentTimeMillis();
        invites.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /** @return immutable snapshot of pending invitation targets */
    public Set<UUID> pendingInvites() {
        // Pruned first so that the snapshot never lists lapsed invitations.
        pruneInvites();
        return Set.copyOf(invites.keySet());
    }

    // ----------------------------------------------------------------- rewards

    public boolean sharesExperience() {
        return shareExperience;
    }

    public void shareExperience(boolean shareExperience) {
        this.shareExperience = shareExperience;
    }

    public boolean sharesLoot() {
        return shareLoot;
    }

    public void shareLoot(boolean shareLoot) {
        this.shareLoot = shareLoot;
    }
}
