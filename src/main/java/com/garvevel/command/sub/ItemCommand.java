/*
 * Handles the item subcommand: admins give fixed or randomly rolled items, and players inspect the
 * held item, open the forge or equipment menus, work sockets and list definitions. Give builds a
 * creator function once and calls it repeatedly, so an amount larger than one stack arrives as
 * several stacks, with overflow dropped at the target's feet and stats recalculated afterwards.
 * Player-only actions first require a player sender and then a loaded profile before any menu or
 * service is touched. Tab completion mirrors the admin gate, so give and random are offered only
 * to holders of the admin permission.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.menu.EquipmentMenu;
import com.garvevel.gui.menu.ItemUpgradeMenu;
import com.garvevel.item.EquipmentService;
import com.garvevel.item.ItemCategory;
import com.garvevel.item.ItemDefinition;
import com.garvevel.item.ItemInstance;
import com.garvevel.item.ItemService;
import com.garvevel.item.RarityTier;
import com.garvevel.item.SocketService;
import com.garvevel.item.UpgradeService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Item management from the command line. */
public final class ItemCommand extends SubCommand {

    /**
     * Gates give and random in execute and hides them in completion; the other actions need only
     * the base permission.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.item.admin";

    /**
     * Supplies the loaded profile; without one, menus and sockets refuse to run and a random give
     * rolls with zero luck.
     */
    private final ProfileService profiles;
    private final ItemService items;
    private final UpgradeService upgrades;
    private final SocketService sockets;
    private final EquipmentService equipment;
    private final StatService stats;
    private final MessageService messages;
    private final ConfigService configs;

    public ItemCommand(
            ProfileService profiles,
            ItemService items,
            UpgradeService upgrades,
            SocketService sockets,
            EquipmentService equipment,
            StatService stats,
            MessageService messages,
            ConfigService configs) {
        super("item", "garvevel.command.item", false, "items", "gear");
        this.profiles = profiles;
        this.items = items;
        this.upgrades = upgrades;
        this.sockets = sockets;
        this.equipment = equipment;
        this.stats = stats;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        if (arguments.length == 0) {
            messages.send(sender, "commands.item.usage");
            return;
        }

        // Lowercased with Locale.ROOT so matching does not depend on the server locale; "forge"
        // and "equipment" are alternative spellings.
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "give" -> give(sender, arguments, false);
            case "random" -> give(sender, arguments, true);
            case "inspect" -> inspect(sender);
            case "upgrade", "forge" -> openForge(sender);
            case "accessories", "equipment" -> openAccessories(sender);
            case "socket" -> socket(sender, arguments);
            case "list" -> list(sender, arguments);
            default -> messages.send(sender, "commands.item.usage");
        }
    }

    // ---- Give ---------------------------------------------------------------------------------

    private void give(CommandSender sender, String[] arguments, boolean random) {
        // The permission check comes before argument parsing, so a non-admin sees no-permission
        // even when the arguments are malformed.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        // Player and item id are required; amount (fourth word) and rarity (fifth word, give only)
        // are optional.
        if (arguments.length < 3) {
            messages.send(sender, "commands.item.usage");
            return;
        }

        // The target must be online, because the items go straight into their inventory.
        Player target = Bukkit.getPlayerExact(arguments[1]);
        if (target == null) {
            messages.send(
                    sender, "profile.unknown-player", Placeholders.of("player", arguments[1]));
            return;
        }

        ItemDefinition definition = items.byId(arguments[2]).orElse(null);
        if (definition == null) {
            messages.send(sender, "items.unknown", Placeholders.of("input", arguments[2]));
            return;
        }

        int amount = 1;
        if (arguments.length > 3) {
            try {
                // Values below one are raised to one, so "0" or "-5" gives a single item. A number
                // beyond int range throws and is reported as invalid.
                amount = Math.max(1, Integer.parseInt(arguments[3]));
            } catch (NumberFormatException exception) {
                messages.send(
                        sender,
                        "commands.invalid-number",
                        Placeholders.of("input", arguments[3]));
                return;
            }
        }

        // Holds the creation recipe, whether random with luck, a fixed rarity or the default, so
        // the delivery loop can request each further stack the same way.
        IntFunction<Optional<ItemStack>> creator;
        if (random) {
            // Random rolls take the target's luck into account.
            PlayerProfile profile = profiles.find(target).orElse(null);
            // Luck is read once here; every later stack rolled for this command uses the same
            // value.
            double luck = profile == null ? 0.0D : profile.stats().get(Stat.LUCK);
            // Each call rolls a new random stack, so a multi-stack random give can yield
            // differently rolled stacks.
            creator = count -> items.createRandom(definition.id(), luck, count);
        } else if (arguments.length > 4) {
            RarityTier rarity = RarityTier.byId(arguments[4]).orElse(null);
            if (rarity == null) {
                messages.send(
                        sender, "items.unknown-rarity", Placeholders.of("input", arguments[4]));
                return;
            }
            creator = count -> items.create(definition.id(), rarity, count);
        } else {
            creator = count -> items.create(definition.id(), count);
        }
        // The first request asks for the whole amount; an empty result is reported as an unknown
        // item.
        ItemStack stack = creator.apply(amount).orElse(null);

        if (stack == null) {
            messages.send(sender, "items.unknown", Placeholders.of("input", arguments[2]));
            return;
        }

        // A created stack holds at most the definition's max stack size, so stacks are created
        // until the whole amount is given. Whatever does not fit into the inventory is dropped at
        // the target's feet.
        for (int remaining = amount; stack != null; ) {
            // With amount 100 and a stack of 64, remaining drops to 36, the next request yields
            // 36, remaining reaches 0 and the loop ends with stack set to null.
            remaining -= stack.getAmount();
            // addItem returns whatever did not fit, and each leftover is dropped at the target's
            // location.
            target.getInventory()
                    .addItem(stack)
                    .values()
                    .forEach(leftover -> target.getWorld().dropItemNaturally(target.getLocation(), leftover));
            stack = remaining > 0 ? creator.apply(remaining).orElse(null) : null;
        }
        // Stats are recalculated once, after all stacks are delivered, and only when the target
        // has a loaded profile.
        profiles.find(target).ifPresent(stats::recalculate);

        // Built once and shared by both messages; the amount shown is the requested amount,
        // including any part dropped on the ground.
        TagResolver[] placeholders =
                Placeholders.create()
                        .with("player", target.getName())
                        .withMarkup("item", definition.displayName())
                        .with("amount", amount)
                        .build();
        messages.send(sender, "commands.item.given", placeholders);
        // When an admin gives to themselves, only the given message is sent.
        if (!sender.equals(target)) {
            messages.send(target, "commands.item.received", placeholders);
        }
    }

    // ---- Inspect ------------------------------------------------------------------------------

    private void inspect(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // Empty for an item that is not an RPG item, which ends the command with a message.
        ItemInstance instance = items.inspect(held).orElse(null);
        if (instance == null) {
            messages.send(sender, "items.not-an-rpg-item");
            return;
        }

        // When no definition matches the stored id, the raw id is shown as the item name.
        ItemDefinition definition = items.byId(instance.definitionId()).orElse(null);
        messages.sendList(
                sender,
                "items.inspect",
                Placeholders.create()
                        .with("id", instance.definitionId())
                        .withMarkup(
                                "item",
                                definition == null ? instance.definitionId() : definition.displayName())
                        .withMarkup("rarity", items.settingsFor(instance.rarity()).coloredName())
                        .with("upgrade", instance.upgradeLevel())
                        .with("max_upgrade", upgrades.maximumLevel(instance))
                        .with("item_level", instance.itemLevel())
                        .with("sockets", instance.filledSockets() + "/" + instance.socketCount())
                        .with("seed", instance.seed())
                        .with("bound", instance.isSoulbound() ? "yes" : "no")
                        .build());

        // Effective values include the upgrade bonus.
        Map<Stat, Double> statValues = instance.stats();
        // Items without stats get only the summary block.
        if (statValues.isEmpty()) {
            return;
        }
        // The bonus grows linearly with upgrade level: level 3 at 0.05 per level gives 1.15, so a
        // base of 20 shows as 23.
        double upgradeBonus = 1.0D + instance.upgradeLevel() * items.upgradeStatBonusPerLevel();
        statValues.forEach(
                (stat, value) ->
                        messages.send(
                                sender,
                                "items.inspect-stat",
                                Placeholders.create()
                                        .with("stat", stat.id())
                                        .with("base", Numbers.format(value))
                                        .with("effective", Numbers.format(value * upgradeBonus))
                                        .build()));
    }

    // ---- Menus --------------------------------------------------------------------------------

    private void openForge(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // Both menus need the player's profile, so an unloaded profile stops here before any menu
        // is built.
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        new ItemUpgradeMenu(player, profile, items, upgrades, messages, configs).open();
    }

    private void openAccessories(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        new EquipmentMenu(player, profile, equipment, items, stats, messages, configs).open();
    }

    // ---- Sockets ------------------------------------------------------------------------------

    private void socket(CommandSender sender, String[] arguments) {
        // The player and profile checks run before the argument count, so a console sender gets
        // player-only even with no arguments.
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        if (arguments.length < 2) {
            messages.send(sender, "commands.item.usage");
            return;
        }

        String action = arguments[1].toLowerCase(Locale.ROOT);
        if (action.equals("insert") || action.equals("add")) {
            // Insert takes no index; "add" works the same but completion only offers "insert".
            sockets.insert(player, profile);
        } else if (action.equals("remove") || action.equals("extract")) {
            if (arguments.length < 3) {
                messages.send(sender, "commands.item.usage");
                return;
            }
            final int index;
            try {
                // The typed index is one-based and stored zero-based: "/item socket remove 2"
                // extracts index 1, and "0" passes -1 on unchanged.
                index = Integer.parseInt(arguments[2]) - 1;
            } catch (NumberFormatException exception) {
                messages.send(
                        sender, "commands.invalid-number", Placeholders.of("input", arguments[2]));
                return;
            }
            sockets.extract(player, profile, index);
        } else {
            messages.send(sender, "commands.item.usage");
        }
    }

    // ---- Listing ------------------------------------------------------------------------------

    private void list(CommandSender sender, String[] arguments) {
        // An unknown category and an empty one both give an empty list, so both end with the same
        // none-found message.
        List<ItemDefinition> found =
                arguments.length > 1
                        ? ItemCategory.byId(arguments[1])
                                .map(items::byCategory)
                                .orElse(List.of())
                        : items.all();

        if (found.isEmpty()) {
            messages.send(sender, "items.none-found");
            return;
        }
        messages.send(sender, "items.list-header", Placeholders.of("count", found.size()));
        for (ItemDefinition definition : found) {
            messages.send(
                    sender,
                    "items.list-line",
                    Placeholders.create()
                            .with("id", definition.id())
                            .withMarkup("item", definition.displayName())
                            .withMarkup(
                                    "rarity",
                                    items.settingsFor(definition.baseRarity()).coloredName())
                            .with("category", definition.category().displayName())
                            .build());
        }
    }

    // ---- Completion ---------------------------------------------------------------------------

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // Read once and used to show or hide the admin-only suggestions at every argument
        // position.
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);

        if (arguments.length == 1) {
            List<String> actions =
                    new ArrayList<>(List.of("inspect", "upgrade", "accessories", "socket", "list"));
            if (admin) {
                actions.add("give");
                actions.add("random");
            }
            return filter(actions, arguments[0]);
        }

        String action = arguments[0].toLowerCase(Locale.ROOT);
        if (arguments.length == 2) {
            // Non-admins get no name suggestions for give or random, matching their hidden action
            // names.
            if (admin && (action.equals("give") || action.equals("random"))) {
                return filter(onlineNames(), arguments[1]);
            }
            if (action.equals("list")) {
                List<String> categories = new ArrayList<>();
                for (ItemCategory category : ItemCategory.values()) {
                    categories.add(category.id());
                }
                return filter(categories, arguments[1]);
            }
            if (action.equals("socket")) {
                return filter(List.of("insert", "remove"), arguments[1]);
            }
        }
        // The third word of give and random is an item id, taken from the service's id list.
        if (arguments.length == 3 && admin && (action.equals("give") || action.equals("random"))) {
            return filter(items.ids(), arguments[2]);
        }
        // A typed "extract" is also accepted here, although only "remove" is suggested at the
        // second position.
        if (arguments.length == 3 && action.equals("socket")
                && (arguments[1].equalsIgnoreCase("remove") || arguments[1].equalsIgnoreCase("extract"))) {
            // The fixed slots 1 to 6 are suggested whatever the held item's socket count.
            return filter(List.of("1", "2", "3", "4", "5", "6"), arguments[2]);
        }
        // The fifth word is a rarity only for give, the same position execute reads; random gets
        // no rarity suggestions because execute ignores that word for it.
        if (arguments.length == 5 && admin && action.equals("give")) {
            List<String> tiers = new ArrayList<>();
            for (RarityTier tier : RarityTier.values()) {
                tiers.add(tier.id());
            }
            return filter(tiers, arguments[4]);
        }
        return List.of();
    }

    /**
     * Collects current online player names for give and random targets.
     */
    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }
}
