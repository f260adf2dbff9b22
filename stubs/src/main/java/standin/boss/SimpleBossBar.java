// Stand-in for the Paper server API, written from the plugin's callers: a boss bar that only keeps its state.
package standin.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import standin.entity.ServerPlayer;

/** Tracks title, colour, progress, viewers and visibility (style and flags are not shown); a new viewer is shown the title. */
public final class SimpleBossBar implements BossBar {

    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public SimpleBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override public void setTitle(String title) { this.title = title; }
    @Override public BarColor getColor() { return color; }
    @Override public void setColor(BarColor color) { this.color = color; }

    @Override
    public void setProgress(double progress) {
        if (!(progress >= 0.0 && progress <= 1.0)) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            if (player instanceof ServerPlayer shown) shown.receive("[bossbar] " + title);
        }
    }

    @Override public void removePlayer(Player player) { players.remove(player); }
    @Override public void removeAll() { players.clear(); }
    @Override public List<Player> getPlayers() { return List.copyOf(players); }
    @Override public void setVisible(boolean visible) { this.visible = visible; }
}
