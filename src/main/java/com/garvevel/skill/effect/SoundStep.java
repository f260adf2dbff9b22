package com.garvevel.skill.effect;

import com.garvevel.core.util.Sounds;
import com.garvevel.skill.CastContext;
import com.garvevel.skill.SkillEffect;

import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.World;

/**
 * Plays a sound at the resolved origin.
 *
 * <p>A sound name that does not resolve to a {@link Sound} is played as a
 * lowercase sound key instead.
 */
public record SoundStep(String soundName, float volume, float pitch) implements SkillEffect {

    @Override
    public void apply(CastContext context) {
        World world = context.origin().getWorld();
        // With no world, or no sound name, there is nothing to play, so the step does nothing.
        if (world == null || soundName == null || soundName.isBlank()) {
            return;
        }

        Sound sound = Sounds.resolve(soundName);
        if (sound != null) {
            world.playSound(context.origin(), sound, volume, pitch);
        } else {
            // Lowercasing with Locale.ROOT keeps the key the same whatever the server's default
            // locale is.
            world.playSound(context.origin(), soundName.toLowerCase(Locale.ROOT), volume, pitch);
        }
    }

    @Override
    public String id() {
        return "sound";
    }
}
