package com.garvevel.social;

import com.garvevel.api.event.BossDefeatEvent;
import com.garvevel.api.event.ExperienceGainEvent;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.Numbers;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Cross-cutting party behavior driven off the experience and boss events: kill
 * experience earned by a party member is shared -- a configurable fraction to the
 * earner, the rest split between nearby members -- and boss loot participation extends
 * to nearby party mates.
 */
public final class PartyListener implements Listener, Service {

    /** The gain source this listener shares. Only combat kills share experience. */
    private static final String SHARED_SOURCE = "kill";
    /**
     * Differs from SHARED_SOURCE, so a grant recorded under this source never passes the source
     * check in onExperienceGain.
     */
    private static final String SHARE_SOURCE = "party";

    private final Plugin plugin;
    private final MessageService messages;
    private final ProfileService profiles;
    private final LevelService levels;
    private final PartyService parties;

    public PartyListener(Plugin plugin, MessageService messages, ProfileService profiles,
                         LevelService levels, PartyService parties) {
        this.plugin = plugin;
        this.messages = messages;
        this.profiles = profiles;
        this.levels = levels;
        this.parties = parties;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Shares a cut of a party member's kill experience with nearby members. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExperienceGain(ExperienceGainEvent event) {
        // Only kill experience is shared; every other source passes through unchanged.
        if (!SHARED_SOURCE.equals(event.source())) {
            return;
        }
        // An earner who is not online keeps the full amount.
        Player earner = Bukkit.getPlayer(event.profile().uniqueId());
        if (earner == null || !earner.isOnline()) {
            return;
        }
        Party party = parties.partyOf(earner.getUniqueId()).orElse(null);
        if (party == null || !party.sharesExperience()) {
            return;
        }
        List<Player> nearby = parties.nearbyMembers(earner, parties.experienceShareRadius());
        if (nearby.isEmpty()) {
            return;
        }
        // With an earner share of 0.75 and 100 experience, the earner keeps 75 and two nearby
        // members get 12.5 each.
        double total = event.amount();
        double keep = total * parties.experienceShareFactor();
        double toShare = total - keep;
        // An earner share of 1.0 leaves nothing to split, so the event amount is left untouched.
        if (toShare <= 0.0) {
            return;
        }
        // The earner keeps the reduced amount; the remainder is split among witnesses.
        event.amount(keep);
        double each = toShare / nearby.size();
        for (Player member : nearby) {
            PlayerProfile profile = profiles.find(member).orElse(null);
            // A member without a loaded profile forfeits their cut; it is not passed on to the
            // others.
            if (profile == null) {
                continue;
            }
            double granted = levels.award(profile, each, SHARE_SOURCE);
            if (granted > 0.0) {
                messages.actionBar(member, "party.experience-share",
                        Placeholders.create().with("amount", Numbers.format(granted))
                                .with("player", earner.getName()).build());
            }
        }
    }

    /** Adds a participant's nearby party mates to the boss loot roster. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBossDefeat(BossDefeatEvent event) {
        // Iterating a copy means mates added below are not expanded in turn, so loot reaches only
        // one hop from the original participants. It also means adding to the live list never
        // disturbs this loop.
        List<Player> existing = List.copyOf(event.participants());
        if (existing.isEmpty()) {
            return;
        }
        for (Player participant : existing) {
            Party party = parties.partyOf(participant.getUniqueId()).orElse(null);
            if (party == null || !party.sharesLoot()) {
                continue;
            }
            for (Player member : parties.nearbyMembers(participant, parties.lootShareRadius())) {
                // Two participants from the same party would otherwise add the same mates twice.
                if (!event.participants().contains(member)) {
                    event.participants().add(member);
                }
            }
        }
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
    }
}
