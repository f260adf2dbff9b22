package com.garvevel.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One {@code /rpg} subcommand: its name, aliases, permission node and whether only players may run
 * it. {@link RootCommand} checks the permission and the player-only flag before {@link #execute}.
 */
public abstract class SubCommand {

    private final String name;
    private final String permission;
    private final boolean playerOnly;
    private final List<String> aliases;

    protected SubCommand(String name, String permission, boolean playerOnly, String... aliases) {
        this.name = name;
        this.permission = permission;
        this.playerOnly = playerOnly;
        this.aliases = List.of(aliases);
    }

    public String name() {
        return name;
    }

    /** The node RootCommand checks; {@code null} means no permission is needed. */
    public String permission() {
        return permission;
    }

    public boolean isPlayerOnly() {
        return playerOnly;
    }

    /** True when the input is the name or one of the aliases, ignoring case. */
    public boolean matches(String input) {
        if (name.equalsIgnoreCase(input)) {
            return true;
        }
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(input)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the command; {@code args} holds the words after the subcommand's own name. */
    public abstract void execute(CommandSender sender, String[] args);

    /** Tab completions for the words after the subcommand's name; none by default. */
    public List<String> complete(CommandSender sender, String[] args) {
        return List.of();
    }

    public String usageKey() {
        return "commands." + name + ".usage";
    }

    public String descriptionKey() {
        return "commands." + name + ".description";
    }

    /** The sender as a player, or {@code null} for the console and other senders. */
    public static Player asPlayer(CommandSender sender) {
        return sender instanceof Player player ? player : null;
    }

    /** The options that start with the prefix, ignoring case, in their original order. */
    public static List<String> filter(Collection<String> options, String prefix) {
        String start = prefix.toLowerCase(Locale.ROOT);
        List<String> matching = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(start)) {
                matching.add(option);
            }
        }
        return matching;
    }
}
