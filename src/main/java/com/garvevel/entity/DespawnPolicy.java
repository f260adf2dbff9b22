package com.garvevel.entity;

import java.util.Locale;
import java.util.Optional;

/** What happens to an owner's summon sessions when the owner quits, dies or changes world. */
public enum DespawnPolicy {
    /** Removes the summons and closes their sessions. */
    DESPAWN,
    /** Removes the summons but keeps the session, to be restored when the owner returns. */
    PAUSE,
    /** Teleports the summons to the owner. */
    RETURN_TO_OWNER,
    /** Teleports the summons to where the owner (re)spawns. */
    TELEPORT_TO_RESPAWN;

    /** Parses an id; empty if unknown. Tolerant of case, spaces around it and dashes. */
    public static Optional<DespawnPolicy> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(id.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
