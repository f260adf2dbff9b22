// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** A connected player. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    void updateInventory();

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);
}
