package com.garvevel.social;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * One rung on a guild's internal ladder together with the permissions this rank
 * grants. Ranks are weighted so who-may-act-on-whom can be decided by simple
 * comparison.
 *
 * @param id rank identifier
 * @param displayName text shown to players
 * @param weight hierarchy position — higher outranks lower
 * @param permissions actions this rank may perform
 */
public record GuildRank(
        String id,
        String displayName,
        int weight,
        Set<Permission> permissions
) {

    /** Actions a guild rank may be granted. */
    public enum Permission {

        /**
         * Constant names are the configuration handles: byId maps "withdraw-bank" to
         * WITHDRAW_BANK, and id() returns "withdraw_bank", which byId also accepts.
         */
        INVITE,
        KICK,
        PROMOTE,
        SET_MOTD,
        WITHDRAW_BANK,
        DEPOSIT_BANK,
        USE_STORAGE,
        WITHDRAW_STORAGE,
        PURCHASE_UPGRADE,
        DISBAND;

        /**
         * Resolves a permission from configuration text, tolerant of case and hyphens.
         *
         * @param id permission handle from configuration
         * @return the matching permission or {@code null}
         */
        public static Permission byId(String id) {
            if (id == null) {
                return null;
            }
            try {
                // Surrounding spaces are trimmed; unknown text yields null instead of an
                // exception.
                return Permission.valueOf(id.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }

        /** @return lower-case handle for this permission */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** @return {@code true} when this rank grants the given permission */
    public boolean can(Permission permission) {
        return permissions.contains(permission);
    }

    /**
     * The leader rank: every permission and the highest possible weight.
     *
     * @param displayName resolved display text for the leader rank
     */
    public static GuildRank leader(String displayName) {
        // With Integer.MAX_VALUE weight no rank can strictly outrank the leader; a rank with equal
        // weight does not outrank it either.
        return new GuildRank("leader", displayName, Integer.MAX_VALUE, EnumSet.allOf(Permission.class));
    }

    /** @return {@code true} when this rank strictly outranks {@code other}, or {@code other} is null */
    public boolean outranks(GuildRank other) {
        // Equal weights never outrank each other, so two ranks of the same weight cannot act on
        // one another by this test.
        return other == null || weight > other.weight;
    }
}
