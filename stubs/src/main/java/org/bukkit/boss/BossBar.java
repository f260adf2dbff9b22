// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

/** A boss bar shown to a set of players. */
public interface BossBar {

    void setTitle(String title);

    BarColor getColor();

    void setColor(BarColor color);

    /** Progress in 0..1; other values throw {@link IllegalArgumentException}. */
    void setProgress(double progress);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    List<Player> getPlayers();

    void setVisible(boolean visible);
}
