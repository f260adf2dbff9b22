/*
 * Routes /rpg commands to registered subcommands. start binds this object as both executor and tab
 * completer, and register fills a name-keyed map. onCommand and onTabComplete resolve the first
 * argument, check permissions, then pass the remaining arguments to the chosen subcommand. Lookup
 * tries the lowercased name as a key first, then asks each subcommand's matches test in
 * registration order.
 */
package com.garvevel.command;

import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Router for {@code /rpg}. Each subcommand is self-describing, so adding a command is one more
 * registered {@link SubCommand}.
 */

public final class RootCommand implements CommandExecutor, TabCompleter, Service {

    private final JavaPlugin plugin;
    private final MessageService messages;
    /**
     * Insertion order is kept, which sets the order of help lines, tab candidates and the fallback
     * name scan.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    public RootCommand(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public RootCommand register(SubCommand subCommand) {
        // Registering a name whose lowercased form is already present replaces that entry but
        // keeps its original position in iteration order.
        subCommands.put(subCommand.name().toLowerCase(Locale.ROOT), subCommand);
        return this;
    }

    @Override
    public void start() {
        PluginCommand root = plugin.getCommand("rpg");
        // getCommand returns null when plugin.yml declares no rpg command, so startup fails here
        // instead of leaving the command unbound.
        if (root == null) {
            throw new IllegalStateException("The 'rpg' command is missing from plugin.yml.");
        }
        root.setExecutor(this);
        root.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("garvevel.command.use")) {
            messages.send(sender, "commands.no-permission");
            // Every branch returns true, so Bukkit never prints the command's usage text on its
            // own.
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        SubCommand subCommand = find(args[0]);
        if (subCommand == null) {
            messages.send(sender, "commands.unknown", Placeholders.of("input", args[0]));
            return true;
        }
        if (subCommand.permission() != null && !sender.hasPermission(subCommand.permission())) {
            messages.send(sender, "commands.no-permission");
            return true;
        }
        if (subCommand.isPlayerOnly() && SubCommand.asPlayer(sender) == null) {
            messages.send(sender, "commands.player-only");
            return true;
        }

        // Drops the subcommand word; for example, args [give, sword, 2] becomes rest [sword, 2],
        // and a single argument gives an empty rest.
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        try {
            subCommand.execute(sender, rest);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "The /rpg " + subCommand.name() + " command threw an exception", e);
            messages.send(sender, "commands.error");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
                                      String[] args) {
        // While the first word is being typed, candidates are the permitted subcommand names
        // filtered by the partial input, or by an empty prefix when no argument exists yet.
        if (args.length <= 1) {
            List<String> candidates = new ArrayList<>(subCommands.size());
            for (SubCommand subCommand : subCommands.values()) {
                if (subCommand.permission() == null || sender.hasPermission(subCommand.permission())) {
                    candidates.add(subCommand.name());
                }
            }
            return SubCommand.filter(candidates, args.length == 1 ? args[0] : "");
        }

        SubCommand subCommand = find(args[0]);
        // Unknown subcommands and ones the sender may not use yield an empty completion list.
        if (subCommand == null || (subCommand.permission() != null
                && !sender.hasPermission(subCommand.permission()))) {
            return List.of();
        }
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        return subCommand.complete(sender, rest);
    }

    private SubCommand find(String name) {
        SubCommand direct = subCommands.get(name.toLowerCase(Locale.ROOT));
        if (direct != null) {
            return direct;
        }
        // Used only when no key matches, this lets a subcommand accept other spellings; the first
        // match in registration order wins.
        for (SubCommand subCommand : subCommands.values()) {
            if (subCommand.matches(name)) {
                return subCommand;
            }
        }
        return null;
    }

    public void sendHelp(CommandSender sender) {
        messages.send(sender, "commands.help-header");
        for (SubCommand subCommand : subCommands.values()) {
            // Subcommands without a permission are always listed.
            if (subCommand.permission() != null && !sender.hasPermission(subCommand.permission())) {
                continue;
            }
            sender.sendMessage(messages.render("commands.help-line", Placeholders.create()
                    .with("usage", messages.markup(subCommand.usageKey()))
                    .with("description", messages.markup(subCommand.descriptionKey()))
                    .build()));
        }
    }

    public List<SubCommand> subCommands() {
        // Returns an unmodifiable copy, so later registrations do not appear in a list already
        // handed out.
        return List.copyOf(subCommands.values());
    }
}
