/*
 * Handles the boss subcommand: it can spawn a configured boss at the sender, list definitions,
 * list live instances, show the threat table of the nearest boss, or despawn every boss.
 * Definitions and instances come from BossService, and each result is reported through
 * MessageService keys with placeholders. spawn and threat need a player sender, while list, active
 * and clear work from any sender. Completion offers the five actions and, after spawn, the
 * registered boss ids.
 */
package com.garvevel.command.sub;

import com.garvevel.boss.BossDefinition;
import com.garvevel.boss.BossInstance;
import com.garvevel.boss.BossService;
import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BossCommand extends SubCommand {

    private final BossService bosses;
    private final MessageService messages;

    public BossCommand(BossService bosses, MessageService messages) {
        super("boss", "garvevel.command.boss", false, "bosses");
        this.bosses = bosses;
        this.messages = messages;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        if (arguments.length == 0) {
            messages.send(sender, "commands.boss.usage");
            return;
        }
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "spawn" -> spawn(sender, arguments);
            case "list" -> list(sender);
            case "active" -> active(sender);
            case "threat" -> threat(sender);
            case "clear" -> clear(sender);
            default -> messages.send(sender, "commands.boss.usage");
        }
    }

    private void spawn(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (arguments.length < 2) {
            messages.send(sender, "commands.boss.usage");
            return;
        }
        // The id is resolved first, so an unknown input gets boss.unknown. A known definition that
        // BossService then fails to spawn gets commands.boss.spawn-failed instead.
        BossDefinition definition = bosses.byId(arguments[1]).orElse(null);
        if (definition == null) {
            messages.send(sender, "boss.unknown", Placeholders.of("input", arguments[1]));
            return;
        }
        // spawn returns an Optional at the player's current location. Both outcomes report the
        // boss's display name, and an empty result is reported as a failure.
        bosses.spawn(definition.id(), player.getLocation()).ifPresentOrElse(
                instance -> messages.send(sender, "commands.boss.spawned",
                        Placeholders.create().withMarkup("boss", definition.displayName()).build()),
                () -> messages.send(sender, "commands.boss.spawn-failed",
                        Placeholders.create().withMarkup("boss", definition.displayName()).build()));
    }

    private void list(CommandSender sender) {
        List<BossDefinition> all = bosses.all();
        if (all.isEmpty()) {
            messages.send(sender, "boss.none-registered");
            return;
        }
        messages.send(sender, "boss.list-header", Placeholders.of("count", all.size()));
        for (BossDefinition definition : all) {
            messages.send(sender, "boss.list-line", Placeholders.create()
                    .with("id", definition.id())
                    .withMarkup("boss", definition.displayName())
                    .with("level", definition.level())
                    .with("health", Numbers.compact(definition.maxHealth()))
                    .with("phases", definition.phaseCount())
                    .build());
        }
    }

    private void active(CommandSender sender) {
        List<BossInstance> live = bosses.activeInstances();
        if (live.isEmpty()) {
            messages.send(sender, "boss.none-active");
            return;
        }
        messages.send(sender, "boss.active-header", Placeholders.of("count", live.size()));
        for (BossInstance instance : live) {
            messages.send(sender, "boss.active-line", Placeholders.create()
                    .withMarkup("boss", instance.definition().displayName())
                    .with("phase", instance.currentPhase() == null ? "" : instance.currentPhase().name())
                    .with("percent", Numbers.percent(instance.healthFraction()))
                    .with("fighters", instance.aggro().size())
                    .with("enraged", instance.isEnraged() ? "yes" : "no")
                    .with("world", instance.entity().getWorld().getName())
                    .build());
        }
    }

    private void threat(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // The nearest boss is chosen by squared distance, which ranks bosses the same way as true
        // distance without a square root. Bosses in other worlds are skipped first, because
        // Bukkit's distanceSquared throws for locations in different worlds.
        BossInstance nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (BossInstance instance : bosses.activeInstances()) {
            if (instance.entity().getWorld() != player.getWorld()) {
                continue;
            }
            double distance = instance.entity().getLocation().distanceSquared(player.getLocation());
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = instance;
            }
        }
        if (nearest == null) {
            messages.send(sender, "boss.none-nearby");
            return;
        }
        messages.send(sender, "boss.threat-header",
                Placeholders.create().withMarkup("boss", nearest.definition().displayName()).build());
        // The aggro snapshot is sorted by threat from highest to lowest, so threats of 50, 200 and
        // 120 print as 200, 120, 50.
        nearest.aggro().snapshot().entrySet().stream()
                .sorted((first, second) -> Double.compare(second.getValue(), first.getValue()))
                .forEach(entry -> {
                    // getOfflinePlayer can return no name for a player the server has never seen,
                    // in which case the UUID string is printed instead.
                    OfflinePlayer holder = Bukkit.getOfflinePlayer(entry.getKey());
                    messages.send(sender, "boss.threat-line", Placeholders.create()
                            .with("player", holder.getName() == null ? entry.getKey().toString() : holder.getName())
                            .with("threat", Numbers.compact(entry.getValue()))
                            .build());
                });
    }

    private void clear(CommandSender sender) {
        if (!sender.hasPermission("garvevel.command.boss")) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        // despawnAll returns the number of instances it removed, and that number becomes the count
        // placeholder.
        int removed = bosses.despawnAll();
        messages.send(sender, "commands.boss.cleared", Placeholders.of("count", removed));
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        if (arguments.length == 1) {
            return filter(new ArrayList<>(List.of("spawn", "list", "active", "threat", "clear")), arguments[0]);
        }
        // Boss ids are suggested only as the second word after spawn, and nothing is suggested at
        // any other position.
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("spawn")) {
            return filter(bosses.ids(), arguments[1]);
        }
        return List.of();
    }
}
