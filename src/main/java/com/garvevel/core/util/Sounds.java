package com.garvevel.core.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Name-tolerant sound playback.
 *
 * <p>Names are looked up in the sound registry, first as given and then with
 * underscores replaced by dots. Registered sounds are played as {@link Sound}
 * instances; unregistered names fall through to playback by name.</p>
 */
public final class Sounds {

    /**
     * Only resolved sounds are stored, keyed by the raw name, so "UI_Button_Click" and
     * "ui_button_click" get separate entries and unknown names are looked up on every call.
     */
    private static final Map<String, Sound> CACHE = new ConcurrentHashMap<>();
    private static final Sound MISSING = null;

    private Sounds() {
    }

    /** Plays a sound at the player's own location, audible only to that player. */
    public static void play(Player player, String name, float volume, float pitch) {
        play(player, player.getLocation(), name, volume, pitch);
    }

    public static void play(Player player, Location location, String name, float volume, float pitch) {
        if (name == null || name.isBlank() || name.equalsIgnoreCase("none")) {
            return;
        }
        Sound sound = resolve(name);
        if (sound != null) {
            player.playSound(location, sound, volume, pitch);
            return;
        }
        // A name the registry does not know is still sent, as its trimmed lower-case text.
        player.playSound(location, normalise(name), volume, pitch);
    }

    /** Resolves a name to a registry sound; {@code null} when the registry does not know it. */
    public static Sound resolve(String name) {
        Sound cached = CACHE.get(name);
        if (cached != null) {
            return cached;
        }
        Sound found = lookup(normalise(name));
        if (found == MISSING) {
            // Second try swaps every underscore for a dot: "ui_button_click" becomes
            // "ui.button.click".
            found = lookup(normalise(name).replace('_', '.'));
        }
        if (found != null) {
            CACHE.put(name, found);
        }
        return found;
    }

    private static Sound lookup(String candidate) {
        // Text that is not a valid key gives null here; any exception from the registry also
        // counts as not found.
        NamespacedKey key = NamespacedKey.fromString(candidate);
        if (key == null) {
            return MISSING;
        }
        try {
            return Registry.SOUNDS.get(key);
        } catch (Throwable ignored) {
            return MISSING;
        }
    }

    private static String normalise(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
