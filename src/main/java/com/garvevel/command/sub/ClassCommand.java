/*
 * Routes the class subcommand. With no arguments it opens a class selection menu for the calling
 * player. Otherwise the first argument picks info, set, reset or list, matched case-insensitively,
 * and anything else gets the usage message. Each branch checks its preconditions in a fixed order
 * and stops with a message at the first one that fails: sender kind or admin permission, then
 * argument count, online target, loaded profile and known class id. The admin branches change the
 * binding through ClassService.force, passing null for reset, and report to the sender and, when
 * different, the target. Tab completion follows the same rules and offers set and reset only to
 * holders of the admin permission.
 */
package com.garvevel.command.sub;

import com.garvevel.classes.ClassService;
import com.garvevel.classes.RPGClass;
import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.menu.ClassInfoMenu;
import com.garvevel.gui.menu.ClassSelectionMenu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code class} — open the picker, inspect a class, and (admins) rebind.
 *
 * <ul>
 *   <li>{@code class} — pick a class from a menu.</li>
 *   <li>{@code class info <id>} — open a class's info menu.</li>
 *   <li>{@code class set <player> <id>} — admin override.</li>
 *   <li>{@code class reset <player>} — admin: clear the binding.</li>
 *   <li>{@code class list} — list available classes.</li>
 * </ul>
 */
public final class ClassCommand extends SubCommand {

    /**
     * Guards the set and reset branches and the offering of those actions in complete. It is
     * checked on its own, apart from the permission string passed to the superclass constructor.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.class.admin";

    private final ProfileService profiles;
    private final ClassService classes;
    private final MessageService messages;
    private final ConfigService configs;

    public ClassCommand(ProfileService profiles, ClassService classes, MessageService messages, ConfigService configs) {
        super("class", "garvevel.command.class", false, "classes", "job");
        this.profiles = profiles;
        this.classes = classes;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            openPicker(sender);
            return;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so "INFO"
        // maps to info on any server. The class ids in args[1] and args[2] are passed on without
        // this lowercasing.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> info(sender, args);
            case "set" -> set(sender, args);
            case "reset" -> reset(sender, args);
            case "list" -> list(sender);
            default -> messages.send(sender, "commands.class.usage");
        }
    }

    private void openPicker(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // An empty result from find stops here with profile.not-loaded, because the menu is built
        // around the caller's profile.
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        new ClassSelectionMenu(player, profile, classes, messages, configs).open();
    }

    private void info(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // The player-only check runs before the argument count, so a console caller gets
        // player-only even when the arguments are malformed.
        if (args.length < 2) {
            messages.send(sender, "commands.class.usage");
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        // args[1] goes to byId unchanged. The unknown message echoes the raw input back through
        // the input placeholder.
        RPGClass rpgClass = classes.byId(args[1]).orElse(null);
        if (rpgClass == null) {
            messages.send(sender, "classes.unknown", Placeholders.of("input", args[1]));
            return;
        }
        new ClassInfoMenu(player, profile, rpgClass, classes, messages, configs).open();
    }

    private void set(CommandSender sender, String[] args) {
        // Permission is checked first, so a non-admin gets no-permission rather than usage even
        // when arguments are missing. No Player sender is needed here, so console can run set.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 3) {
            messages.send(sender, "commands.class.usage");
            return;
        }
        // getPlayerExact resolves only online players by their full name, so an offline or
        // partially typed name ends at profile.unknown-player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", args[1]));
            return;
        }
        PlayerProfile profile = profiles.find(target).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        RPGClass rpgClass = classes.byId(args[2]).orElse(null);
        if (rpgClass == null) {
            messages.send(sender, "classes.unknown", Placeholders.of("input", args[2]));
            return;
        }
        // A false return from force means the change was refused. Nothing is reported as set and
        // the target is not messaged.
        if (!classes.force(profile, rpgClass)) {
            messages.send(sender, "classes.change-blocked");
            return;
        }
        // The same resolver array feeds both the sender's confirmation and the target's notice, so
        // both see identical player and class values.
        TagResolver[] placeholders = Placeholders.create()
                .with("player", target.getName())
                .withMarkup("class", rpgClass.displayName())
                .build();
        messages.send(sender, "commands.class.set", placeholders);
        // When an admin targets themselves, only the sender message goes out, so the same person
        // is not notified twice.
        if (!sender.equals(target)) {
            messages.send(target, "commands.class.set-received", placeholders);
        }
    }

    private void reset(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "commands.class.usage");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", args[1]));
            return;
        }
        PlayerProfile profile = profiles.find(target).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        // Passing null as the class is how reset clears the binding. A false return is reported
        // with the same change-blocked message as in set.
        if (!classes.force(profile, null)) {
            messages.send(sender, "classes.change-blocked");
            return;
        }
        // Only the player placeholder is supplied, since no class takes part in a reset.
        TagResolver[] placeholders = Placeholders.of("player", target.getName());
        messages.send(sender, "commands.class.reset", placeholders);
        if (!sender.equals(target)) {
            messages.send(target, "commands.class.reset-received", placeholders);
        }
    }

    /**
     * Sends one line per entry from classes.available() after a header. There is no sender or
     * permission check, so console can use it. An empty result sends only the header.
     */
    private void list(CommandSender sender) {
        messages.send(sender, "classes.list-header");
        for (RPGClass rpgClass : classes.available()) {
            messages.send(sender, "classes.list-line", Placeholders.create()
                    .with("id", rpgClass.id())
                    .withMarkup("class", rpgClass.displayName())
                    .with("required_level", rpgClass.requiredLevel())
                    .build());
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Looked up once and reused by each completion branch below.
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        // The first word is being typed. A non-admin's candidates are [info, list] and an admin's
        // are [info, list, set, reset].
        if (args.length == 1) {
            List<String> actions = new ArrayList<>(List.of("info", "list"));
            if (admin) {
                actions.add("set");
                actions.add("reset");
            }
            return filter(actions, args[0]);
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // For the second word, info completes class ids and set or reset complete online names for
        // admins only. A non-admin who typed set gets an empty list.
        if (args.length == 2) {
            if (action.equals("info")) {
                return filter(classes.ids(), args[1]);
            }
            if (admin && (action.equals("set") || action.equals("reset"))) {
                return filter(onlineNames(), args[1]);
            }
            return List.of();
        }
        // A third word is completed only for an admin's set, where it is the class id. Reset takes
        // no third argument, so it falls through to the empty list.
        if (args.length == 3 && admin && action.equals("set")) {
            return filter(classes.ids(), args[2]);
        }
        return List.of();
    }

    /**
     * Builds a fresh list of online player names on every call, used for the target argument of
     * set and reset.
     */
    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }
}
