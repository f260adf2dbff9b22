/*
 * Handles the pet subcommands, opening PetMenu when no arguments are given and otherwise
 * dispatching on the first argument, matched case-insensitively, to one private handler per
 * action. The player actions check asPlayer and answer a null result with the player-only message,
 * then pass the raw arguments to PetService. Shop either opens PetShopMenu or buys a pet looked up
 * by id. Give takes an admin permission on top of the command's own and works for any sender. Tab
 * completion uses the same admin permission and the chosen action to decide whether to offer
 * actions, pet ids or player names.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.menu.PetMenu;
import com.garvevel.gui.menu.PetShopMenu;
import com.garvevel.pet.PetDefinition;
import com.garvevel.pet.PetInstance;
import com.garvevel.pet.PetService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PetCommand extends SubCommand {

    /**
     * This permission is checked both when give runs and in completion, so senders without it can
     * neither use give nor see it suggested.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.pet.admin";

    private final PetService pets;
    private final MessageService messages;
    private final ConfigService configs;

    public PetCommand(PetService pets, MessageService messages, ConfigService configs) {
        super("pet", "garvevel.command.pet", false, "pets", "companion");
        this.pets = pets;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        if (arguments.length == 0) {
            openMenu(sender);
            return;
        }
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "summon", "call" -> summon(sender, arguments);
            case "dismiss", "store" -> dismiss(sender, arguments);
            case "rename", "name" -> rename(sender, arguments);
            case "release" -> release(sender, arguments);
            case "shop", "buy" -> shop(sender, arguments);
            case "list" -> list(sender);
            case "give" -> give(sender, arguments);
            default -> messages.send(sender, "commands.pet.usage");
        }
    }

    private void openMenu(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        new PetMenu(player, pets, messages, configs).open();
    }

    private void summon(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (arguments.length < 2) {
            messages.send(sender, "commands.pet.usage");
            return;
        }
        // The id is passed to PetService as typed; no byId lookup is made here, unlike shop and
        // give.
        pets.summon(player, arguments[1]);
    }

    private void dismiss(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // With an id only that pet is dismissed; without one the single-argument overload is used.
        if (arguments.length > 1) pets.dismiss(player, arguments[1]);
        else pets.dismiss(player);
    }

    private void rename(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (arguments.length < 3) {
            messages.send(sender, "commands.pet.usage");
            return;
        }
        // The pet id is the second argument and the new name is every argument from the third on,
        // joined with spaces: "rename wolf Sir Fluffy" gives the id "wolf" and the name "Sir
        // Fluffy".
        pets.rename(player, arguments[1], String.join(" ", Arrays.copyOfRange(arguments, 2, arguments.length)));
    }

    private void release(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (arguments.length < 2) {
            messages.send(sender, "commands.pet.usage");
            return;
        }
        pets.release(player, arguments[1]);
    }

    private void shop(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (arguments.length < 2) {
            new PetShopMenu(player, pets, messages, configs).open();
            return;
        }
        // The id is checked against the known definitions first, and purchase receives the
        // definition's own id rather than the raw input.
        PetDefinition definition = pets.byId(arguments[1]).orElse(null);
        if (definition == null) {
            messages.send(sender, "pet.unknown", Placeholders.of("input", arguments[1]));
            return;
        }
        pets.purchase(player, definition.id());
    }

    private void list(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        List<PetInstance> owned = pets.collectionOf(player.getUniqueId());
        // A player who owns no pets gets a single message and no header.
        if (owned.isEmpty()) {
            messages.send(sender, "pet.none-owned");
            return;
        }
        // The header shows the number owned against the owning limit from PetService, for example
        // "3" of "5".
        messages.send(sender, "pet.list-header", Placeholders.create()
                .with("count", owned.size()).with("maximum", pets.maximumOwned()).build());
        for (PetInstance pet : owned) {
            // Active pets use a different message key so they can be shown differently; the
            // display name is passed through withMarkup while the other values go through with.
            messages.send(sender, pet.isActive() ? "pet.list-active" : "pet.list-line", Placeholders.create()
                    .with("id", pet.definitionId())
                    .withMarkup("pet", pets.displayNameOf(pet))
                    .with("level", pet.level())
                    .with("progress", pets.progressOf(pet))
                    .build());
        }
    }

    private void give(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        if (arguments.length < 3) {
            messages.send(sender, "commands.pet.usage");
            return;
        }
        Player target = Bukkit.getPlayerExact(arguments[1]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", arguments[1]));
            return;
        }
        PetDefinition definition = pets.byId(arguments[2]).orElse(null);
        if (definition == null) {
            messages.send(sender, "pet.unknown", Placeholders.of("input", arguments[2]));
            return;
        }
        // A confirmation goes to the sender only when grant returns OK; any other result sends
        // nothing from here.
        if (pets.grant(target, definition.id()) == PetService.Result.OK) {
            messages.send(sender, "commands.pet.given", Placeholders.create()
                    .with("player", target.getName())
                    .withMarkup("pet", definition.displayName())
                    .build());
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // The permission is read once and reused for every branch below.
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        if (arguments.length == 1) {
            List<String> actions = new ArrayList<>(List.of("summon", "dismiss", "rename", "release", "list", "shop"));
            if (admin) actions.add("give");
            return filter(actions, arguments[0]);
        }
        String action = arguments[0].toLowerCase(Locale.ROOT);
        if (arguments.length == 2) {
            // The shop branch also accepts the "buy" alias and suggests only pets that are for
            // sale, not every id.
            if (action.equals("shop") || action.equals("buy")) {
                List<String> ids = new ArrayList<>();
                pets.forSale().forEach(definition -> ids.add(definition.id()));
                return filter(ids, arguments[1]);
            }
            if (admin && action.equals("give")) {
                List<String> names = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
                return filter(names, arguments[1]);
            }
            // Dismiss suggests only active pets; every other second argument, including summon,
            // rename, release and unrecognised actions, falls through to the sender's owned ids.
            if (action.equals("dismiss") || action.equals("store")) return filter(activeIds(sender), arguments[1]);
            return filter(ownedIds(sender), arguments[1]);
        }
        // The third argument of give completes from every known pet id.
        if (arguments.length == 3 && admin && action.equals("give")) return filter(pets.ids(), arguments[2]);
        return List.of();
    }

    /**
     * Senders that are not players get no suggestions because they have no active pets.
     */
    private List<String> activeIds(CommandSender sender) {
        if (sender instanceof Player player) {
            List<String> ids = new ArrayList<>();
            pets.activePets(player.getUniqueId()).forEach(pet -> ids.add(pet.definitionId()));
            return ids;
        }
        return List.of();
    }

    /**
     * For senders that are not players there is no collection to read, so every known pet id is
     * offered.
     */
    private List<String> ownedIds(CommandSender sender) {
        if (sender instanceof Player player) {
            List<String> ids = new ArrayList<>();
            pets.collectionOf(player.getUniqueId()).forEach(pet -> ids.add(pet.definitionId()));
            return ids;
        }
        return pets.ids();
    }
}
