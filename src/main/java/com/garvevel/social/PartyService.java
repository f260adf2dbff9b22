/*
 * Keeps transient player parties in memory: the parties map holds each party by its id, and the
 * membership map indexes each player to their party id, so every change to a party's members must
 * also update membership or partyOf will disagree with the party itself. start() loads settings
 * through reload(), registers the quit handler and schedules invite pruning on a repeating timer.
 * Command methods check preconditions in a fixed order and return a Result, and notify() both
 * messages the caller and passes the failure code back. Join, leave, kick, promote and disband
 * fire a PartyChangeEvent; only join checks whether it was cancelled. stop() empties both maps.
 */
package com.garvevel.social;

import com.garvevel.api.event.PartyChangeEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Runs the transient player-party system: membership, invitations, the sharing settings
 * that parties enable, and the chat channel. Parties are kept in memory only and are
 * cleared when the service stops. Configuration is read in {@link #reload()}; numeric
 * settings are clamped to minimums.
 */
public final class PartyService implements Service, Reloadable, Listener {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;

    /**
     * Insertion-ordered, so invitingParty scans parties from oldest to newest and returns the
     * oldest party holding an invite for the player.
     */
    private final Map<UUID, Party> parties = new LinkedHashMap<>();
    /**
     * Player id to party id; partyOf, isInParty and every command's first lookup go through this
     * index rather than searching the parties.
     */
    private final Map<UUID, UUID> membership = new LinkedHashMap<>();

    /**
     * These defaults match the fallbacks in reload() and only apply until start() calls it.
     */
    private int maximumSize = 5;
    private int inviteTimeoutSeconds = 60;
    private double experienceShareRadius = 60.0;
    private double experienceShareFactor = 0.75;
    private double lootShareRadius = 60.0;
    private boolean allowTeleport = true;

    public PartyService(Plugin plugin, ConfigService configs, MessageService messages,
                        TaskService tasks) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
    }

    @Override
    public void start() {
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        tasks.timer(this::pruneInvites, 600L, 600L);
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("social.yml");
        // Clamped to at least 2, so a party always has room for a leader and one guest; a
        // configured 1 or 0 becomes 2.
        maximumSize = Math.max(2, config.getInt("party.maximum-size", 5));
        // Invitations last at least 10 seconds; a configured 3 becomes 10.
        inviteTimeoutSeconds = Math.max(10, config.getInt("party.invite-timeout-seconds", 60));
        experienceShareRadius = Math.max(1.0, config.getDouble("party.experience.radius", 60.0));
        // Clamped into 0.0 to 1.0: a configured 1.4 becomes 1.0 and -0.2 becomes 0.0, so the
        // earner's kept cut never exceeds the total or goes negative.
        experienceShareFactor = Math.min(1.0, Math.max(0.0,
                config.getDouble("party.experience.earner-share", 0.75)));
        lootShareRadius = Math.max(1.0, config.getDouble("party.loot.radius", 60.0));
        allowTeleport = config.getBoolean("party.allow-teleport", true);
    }

    // ------------------------------------------------------------------
    // Queries.
    // ------------------------------------------------------------------

    /** The party a player belongs to, if any. */
    public Optional<Party> partyOf(UUID playerId) {
        UUID partyId = membership.get(playerId);
        // ofNullable covers a membership entry whose party id is no longer in the parties map,
        // returning empty instead of failing.
        return partyId == null ? Optional.empty() : Optional.ofNullable(parties.get(partyId));
    }

    /** Whether the player is in a party. */
    public boolean isInParty(UUID playerId) {
        return partyOf(playerId).isPresent();
    }

    /** The number of active parties. */
    public int partyCount() {
        return parties.size();
    }

    /** The configured maximum party size. */
    public int maximumSize() {
        return maximumSize;
    }

    /** The experience-share radius, in blocks. */
    public double experienceShareRadius() {
        return experienceShareRadius;
    }

    /** The fraction of earned experience the earner keeps. */
    public double experienceShareFactor() {
        return experienceShareFactor;
    }

    /** The loot-share radius, in blocks. */
    public double lootShareRadius() {
        return lootShareRadius;
    }

    /** The online party mates of a player, or just the player when partyless. */
    public List<Player> groupOf(Player player) {
        Party party = partyOf(player.getUniqueId()).orElse(null);
        if (party == null) {
            // A partyless player counts as a group of one.
            return List.of(player);
        }
        List<Player> group = party.onlineMembers();
        // Falls back to the player alone when the party reports no online members, so callers
        // always get at least one player.
        return group.isEmpty() ? List.of(player) : group;
    }

    /** The online party mates of {@code anchor} within {@code radius} blocks. */
    public List<Player> nearbyMembers(Player anchor, double radius) {
        Party party = partyOf(anchor.getUniqueId()).orElse(null);
        if (party == null) {
            return List.of();
        }
        List<Player> nearby = new ArrayList<>();
        // Compares squared distances to avoid a square root; a radius of 60 gives 3600, so a
        // member 50 blocks away (2500) counts and one 61 blocks away (3721) does not.
        double squared = radius * radius;
        for (Player member : party.onlineMembers()) {
            // The anchor is never part of its own nearby list, so a party whose other members are
            // all far away or offline yields an empty list.
            if (member.equals(anchor)) {
                continue;
            }
            // Members in another world are skipped first, because Bukkit's distanceSquared throws
            // when the two locations are in different worlds.
            if (!member.getWorld().equals(anchor.getWorld())) {
                continue;
            }
            if (member.getLocation().distanceSquared(anchor.getLocation()) <= squared) {
                nearby.add(member);
            }
        }
        return nearby;
    }

    // ------------------------------------------------------------------
    // Party management.
    // ------------------------------------------------------------------

    /** Creates a new party with {@code leader} as its owner. */
    public Result create(Player leader) {
        if (isInParty(leader.getUniqueId())) {
            // Refuses a second party for a player already indexed in membership.
            return notify(leader, Result.ALREADY_IN_PARTY, null);
        }
        Party party = new Party(leader);
        // Both maps are written together so the new party and its leader's index entry stay in
        // step.
        parties.put(party.partyId(), party);
        membership.put(leader.getUniqueId(), party.partyId());
        messages.send(leader, "party.created", Placeholders.of("size", maximumSize));
        return Result.OK;
    }

    /** Sends a party invitation, creating a party on the fly if the inviter was partyless. */
    public Result invite(Player inviter, Player target) {
        if (inviter.equals(target)) {
            return notify(inviter, Result.SELF, null);
        }
        Party party = partyOf(inviter.getUniqueId()).orElse(null);
        if (party == null) {
            // A partyless inviter founds a new party first.
            create(inviter);
            party = partyOf(inviter.getUniqueId()).orElse(null);
            if (party == null) {
                return Result.NOT_IN_PARTY;
            }
        }
        // Only the leader may invite; a freshly founded party always passes because the inviter is
        // its leader.
        if (!party.isLeader(inviter.getUniqueId())) {
            return notify(inviter, Result.NOT_LEADER, null);
        }
        if (isInParty(target.getUniqueId())) {
            return notify(inviter, Result.TARGET_IN_PARTY, target);
        }
        // Size counts members only, not pending invitations, so several invites can be out at once
        // and join checks the size again.
        if (party.size() >= maximumSize) {
            return notify(inviter, Result.PARTY_FULL, null);
        }
        party.invite(target.getUniqueId(),
                System.currentTimeMillis() + inviteTimeoutSeconds * 1000L);
        messages.send(inviter, "party.invite-sent", Placeholders.of("player", target.getName()));
        messages.send(target, "party.invite-received", Placeholders.create()
                .with("player", inviter.getName())
                .with("seconds", inviteTimeoutSeconds).build());
        return Result.OK;
    }

    /** Accepts {@code player}'s pending invitation to {@code party} and joins that party. */
    public Result join(Player player, Party party) {
        if (isInParty(player.getUniqueId())) {
            return notify(player, Result.ALREADY_IN_PARTY, null);
        }
        // A null party (no invitation found by the caller) and a party without an invite for this
        // player both report NO_INVITE.
        if (party == null || !party.hasInvite(player.getUniqueId())) {
            return notify(player, Result.NO_INVITE, null);
        }
        if (party.size() >= maximumSize) {
            return notify(player, Result.PARTY_FULL, null);
        }
        PartyChangeEvent event = new PartyChangeEvent(party, player, PartyChangeEvent.Action.JOIN);
        // Fired before any state changes, so a cancelling listener leaves the player partyless and
        // is answered with CANCELLED and no message.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return Result.CANCELLED;
        }
        party.add(player.getUniqueId(), maximumSize);
        // Membership is indexed only after the party itself accepts the player.
        membership.put(player.getUniqueId(), party.partyId());
        broadcast(party, "party.joined", Placeholders.of("player", player.getName()));
        return Result.OK;
    }

    /** The party a player holds an invitation to, if any. */
    public Optional<Party> invitingParty(UUID playerId) {
        for (Party party : parties.values()) {
            if (party.hasInvite(playerId)) {
                return Optional.of(party);
            }
        }
        return Optional.empty();
    }

    /** Removes {@code player} from their party. */
    public Result leave(Player player) {
        Party party = partyOf(player.getUniqueId()).orElse(null);
        if (party == null) {
            return notify(player, Result.NOT_IN_PARTY, null);
        }
        PartyChangeEvent event = new PartyChangeEvent(party, player, PartyChangeEvent.Action.LEAVE);
        Bukkit.getPluginManager().callEvent(event);
        // The player is unindexed before party.remove, whose true result is taken as the party
        // having become empty.
        membership.remove(player.getUniqueId());
        boolean empty = party.remove(player.getUniqueId());
        messages.send(player, "party.left");
        if (empty) {
            // An emptied party is dropped from the map, and no departure broadcast is sent since
            // nobody is left to receive it.
            parties.remove(party.partyId());
            return Result.OK;
        }
        broadcast(party, "party.member-left", Placeholders.of("player", player.getName()));
        // Announces whoever the party now reports as leader, whether or not the leaver was the
        // leader.
        announceLeader(party);
        return Result.OK;
    }

    /** Removes {@code target} from the leader's party. */
    public Result kick(Player leader, Player target) {
        Party party = partyOf(leader.getUniqueId()).orElse(null);
        if (party == null) {
            return notify(leader, Result.NOT_IN_PARTY, null);
        }
        if (!party.isLeader(leader.getUniqueId())) {
            return notify(leader, Result.NOT_LEADER, null);
        }
        // A leader cannot kick themselves; leaving or disbanding is the way out for them.
        if (!party.contains(target.getUniqueId()) || leader.equals(target)) {
            return notify(leader, Result.NOT_A_MEMBER, target);
        }
        PartyChangeEvent event = new PartyChangeEvent(party, target, PartyChangeEvent.Action.KICK);
        Bukkit.getPluginManager().callEvent(event);
        membership.remove(target.getUniqueId());
        party.remove(target.getUniqueId());
        // The kicked player is messaged directly because, once removed, they no longer receive
        // party broadcasts.
        messages.send(target, "party.kicked", Placeholders.of("player", leader.getName()));
        broadcast(party, "party.member-kicked", Placeholders.of("player", target.getName()));
        return Result.OK;
    }

    /** Transfers leadership of the party to {@code target}. */
    public Result promote(Player leader, Player target) {
        Party party = partyOf(leader.getUniqueId()).orElse(null);
        if (party == null) {
            return notify(leader, Result.NOT_IN_PARTY, null);
        }
        if (!party.isLeader(leader.getUniqueId())) {
            return notify(leader, Result.NOT_LEADER, null);
        }
        if (!party.contains(target.getUniqueId())) {
            return notify(leader, Result.NOT_A_MEMBER, target);
        }
        // Leadership is changed before the event fires, so listeners see the new leader.
        party.leader(target.getUniqueId());
        Bukkit.getPluginManager().callEvent(new PartyChangeEvent(party, target, PartyChangeEvent.Action.LEADER_CHANGED));
        broadcast(party, "party.promoted", Placeholders.of("player", target.getName()));
        return Result.OK;
    }

    /** Disbands the leader's party, removing every member from it. */
    public Result disband(Player leader) {
        Party party = partyOf(leader.getUniqueId()).orElse(null);
        if (party == null) {
            return notify(leader, Result.NOT_IN_PARTY, null);
        }
        if (!party.isLeader(leader.getUniqueId())) {
            return notify(leader, Result.NOT_LEADER, null);
        }
        Bukkit.getPluginManager().callEvent(new PartyChangeEvent(party, leader, PartyChangeEvent.Action.DISBAND));
        // Broadcast happens while the party still lists its members, so every online member is
        // told before the party is dropped.
        broadcast(party, "party.disbanded", Placeholders.of("player", leader.getName()));
        // Only the indexes are cleared; the Party object keeps its member list but becomes
        // unreachable through this service.
        for (UUID member : party.memberIds()) {
            membership.remove(member);
        }
        parties.remove(party.partyId());
        return Result.OK;
    }

    /** Relays a party-chat message to the sender's party. */
    public Result chat(Player player, String message) {
        Party party = partyOf(player.getUniqueId()).orElse(null);
        if (party == null) {
            return notify(player, Result.NOT_IN_PARTY, null);
        }
        // Rendered once and reused, so every recipient, including the sender, gets the identical
        // component.
        Component rendered = messages.render("party.chat", Placeholders.create()
                .with("player", player.getName())
                .with("message", message).build());
        party.onlineMembers().forEach(member -> member.sendMessage(rendered));
        return Result.OK;
    }

    /** Teleports the non-leader party members to the leader. */
    public Result teleport(Player leader) {
        Party party = partyOf(leader.getUniqueId()).orElse(null);
        if (party == null) {
            return notify(leader, Result.NOT_IN_PARTY, null);
        }
        if (!party.isLeader(leader.getUniqueId())) {
            return notify(leader, Result.NOT_LEADER, null);
        }
        if (!allowTeleport) {
            // A disabled teleport answers CANCELLED, which notify maps to the teleport-disabled
            // message.
            return notify(leader, Result.CANCELLED, null);
        }
        int moved = 0;
        for (Player member : party.onlineMembers()) {
            if (member.equals(leader)) {
                continue;
            }
            // The leader's location is read again on each iteration, and every online non-leader
            // member is moved regardless of distance or world.
            member.teleport(leader.getLocation());
            messages.send(member, "party.teleported", Placeholders.of("player", leader.getName()));
            moved++;
        }
        // The count covers only members who were online and moved, not the whole party.
        messages.send(leader, "party.teleport-done", Placeholders.of("count", moved));
        return Result.OK;
    }

    /** Broadcasts a framework message to every online party member. */
    public void broadcast(Party party, String key, TagResolver... placeholders) {
        party.onlineMembers().forEach(member -> messages.send(member, key, placeholders));
    }

    private void announceLeader(Party party) {
        Player leader = Bukkit.getPlayer(party.leader());
        // Bukkit.getPlayer returns null when the leader is offline, in which case no announcement
        // is made.
        if (leader != null) {
            broadcast(party, "party.new-leader", Placeholders.of("player", leader.getName()));
        }
    }

    private void pruneInvites() {
        // Runs on the timer set up in start() and lets each party drop its own stale invitations.
        parties.values().forEach(Party::pruneInvites);
    }

    /** Leaves a party automatically when a member disconnects. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Runs at MONITOR priority and mirrors leave(), but fires no PartyChangeEvent and sends
        // the quitting player no message.
        Party party = partyOf(event.getPlayer().getUniqueId()).orElse(null);
        if (party == null) {
            return;
        }
        membership.remove(event.getPlayer().getUniqueId());
        if (party.remove(event.getPlayer().getUniqueId())) {
            parties.remove(party.partyId());
        } else {
            broadcast(party, "party.member-left", Placeholders.of("player", event.getPlayer().getName()));
            announceLeader(party);
        }
    }

    private Result notify(Player player, Result result, Player other) {
        // A switch expression over the enum must cover every constant, so adding a Result without
        // a case here fails to compile.
        String key = switch (result) {
            // OK yields no key, so successful results are returned silently.
            case OK -> null;
            case ALREADY_IN_PARTY -> "party.already-in-party";
            case NOT_IN_PARTY -> "party.not-in-party";
            case NOT_LEADER -> "party.not-leader";
            case TARGET_IN_PARTY -> "party.target-in-party";
            case PARTY_FULL -> "party.full";
            case NO_INVITE -> "party.no-invite";
            case SELF -> "party.self";
            case NOT_A_MEMBER -> "party.not-a-member";
            case TOO_FAR -> "party.too-far";
            case CANCELLED -> "party.teleport-disabled";
        };
        if (key != null) {
            // Every failure message gets both placeholders; a null other player fills player with
            // an empty name, and size is always the configured maximum.
            messages.send(player, key, Placeholders.create()
                    .with("player", other == null ? "" : other.getName())
                    .with("size", maximumSize).build());
        }
        return result;
    }

    @Override
    public void stop() {
        // Unregistering first stops quit events from touching the maps while they are being
        // cleared.
        HandlerList.unregisterAll(this);
        parties.clear();
        membership.clear();
    }

    /** The outcome of a party command. */
    public enum Result {
        /**
         * Every constant except OK maps to a message key in notify().
         */
        OK,
        ALREADY_IN_PARTY,
        NOT_IN_PARTY,
        NOT_LEADER,
        TARGET_IN_PARTY,
        PARTY_FULL,
        NO_INVITE,
        SELF,
        NOT_A_MEMBER,
        TOO_FAR,
        CANCELLED
    }
}
