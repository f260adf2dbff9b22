/*
 * Moves a rune from a player's off hand into the socketable item in the main hand, and removes
 * runes from sockets again. reload reads settings from items.yml and start calls it, so the fields
 * hold built-in defaults until then. insert and extract both resolve stacks to item instances and
 * definitions through ItemService. Failing cases are turned into a message by notify and returned
 * as a Result. On success the host stack is refreshed and the player's stats are recalculated.
 */
package com.garvevel.item;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.Sounds;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.StatService;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Socketing and extraction workflow for runes. */
public final class SocketService implements Service, Reloadable
{
    /** Outcome of an insert or extract. */
    public enum Result
    {
        /**
         * Each value except INSERTED maps to a message key in notify; insert sends its own success
         * message.
         */
        INSERTED, NOT_A_RUNE, NOT_SOCKETABLE, NO_FREE_SOCKET, DUPLICATE_RUNE,
        EXTRACTED, RUNE_DESTROYED, EMPTY_SOCKET
    }

    private final ConfigService configs;
    private final MessageService messages;
    private final ItemService items;
    private final StatService stats;

    private boolean allowDuplicateRunes;
    private boolean recoverOnExtract;
    /**
     * Starts at 1.0, and reload keeps it within 0 to 1.
     */
    private double recoverChance = 1.0;
    private String insertSound = "block.amethyst_block.resonate";
    private String extractSound = "block.grindstone.use";

    public SocketService(ConfigService configs, MessageService messages, ItemService items, StatService stats)
    {
        this.configs = configs;
        this.messages = messages;
        this.items = items;
        this.stats = stats;
    }

    @Override
    public void start()
    {
        reload();
    }

    @Override
    public void reload()
    {
        ConfigFile config = configs.get("items.yml");
        allowDuplicateRunes = config.getBoolean("sockets.allow-duplicate-runes", false);
        recoverOnExtract = config.getBoolean("sockets.recover-on-extract", false);
        // Clamped to the range 0 to 1, so 1.7 becomes 1.0 and -0.2 becomes 0.0. Because nextDouble
        // is below 1, a chance of 1.0 always recovers and 0.0 never does.
        recoverChance = Math.min(1.0, Math.max(0.0, config.getDouble("sockets.recover-chance", 1.0)));
        insertSound = config.getString("sockets.insert-sound", "block.amethyst_block.resonate");
        extractSound = config.getString("sockets.extract-sound", "block.grindstone.use");
    }

    /** Inserts the rune in the player's off hand into the item held in the main hand. */
    public Result insert(Player player, PlayerProfile profile)
    {
        ItemStack host = player.getInventory().getItemInMainHand();
        ItemStack rune = player.getInventory().getItemInOffHand();

        Optional<ItemInstance> hostInstance = items.inspect(host);
        Optional<ItemInstance> runeInstance = items.inspect(rune);
        // NOT_A_RUNE is reported even when it is the main-hand stack that is not an item instance.
        if (hostInstance.isEmpty() || runeInstance.isEmpty()) {
            return notify(player, Result.NOT_A_RUNE, null);
        }
        Optional<ItemDefinition> hostDefinition = items.byId(hostInstance.get().definitionId());
        Optional<ItemDefinition> runeDefinition = items.byId(runeInstance.get().definitionId());
        // The rune is checked before the host, so when both are wrong the player hears about the
        // rune.
        if (runeDefinition.isEmpty() || runeDefinition.get().category() != ItemCategory.RUNE) {
            return notify(player, Result.NOT_A_RUNE, runeDefinition.orElse(null));
        }
        if (hostDefinition.isEmpty() || !hostDefinition.get().category().isSocketable()) {
            return notify(player, Result.NOT_SOCKETABLE, hostDefinition.orElse(null));
        }
        if (hostInstance.get().freeSockets() <= 0) {
            return notify(player, Result.NO_FREE_SOCKET, hostDefinition.get());
        }
        // A duplicate means the rune definition id is already among the host's socket entries; the
        // check is skipped when duplicates are allowed.
        if (!allowDuplicateRunes && hostInstance.get().sockets().contains(runeDefinition.get().id())) {
            return notify(player, Result.DUPLICATE_RUNE, runeDefinition.get());
        }
        // insertRune can still refuse after the free-socket check, and that is also reported as
        // NO_FREE_SOCKET.
        if (!hostInstance.get().insertRune(runeDefinition.get().id())) {
            return notify(player, Result.NO_FREE_SOCKET, hostDefinition.get());
        }

        // The rune is consumed before the host stack is rewritten.
        consume(player, rune);
        // The refresh and the stat recalculation happen only after every check has passed and the
        // rune has been taken.
        items.refresh(host);
        stats.recalculate(profile);

        Sounds.play(player, insertSound, 0.8F, 1.4F);
        // <free> is read after insertRune succeeded.
        messages.send(player, "items.rune-inserted", Placeholders.create()
                .withMarkup("rune", runeDefinition.get().displayName())
                .withMarkup("item", hostDefinition.get().displayName())
                .with("free", hostInstance.get().freeSockets())
                .build());
        return Result.INSERTED;
    }

    /**
     * Removes the rune in the given socket. When recovery is enabled and the roll succeeds, a fresh
     * rune item is given to the player (dropped if the inventory is full); otherwise the rune is destroyed.
     */
    public Result extract(Player player, PlayerProfile profile, int socketIndex)
    {
        ItemStack host = player.getInventory().getItemInMainHand();
        Optional<ItemInstance> hostInstance = items.inspect(host);
        // A main-hand stack that is not an item instance is reported as NOT_SOCKETABLE; no
        // category check is made on extract.
        if (hostInstance.isEmpty()) {
            return notify(player, Result.NOT_SOCKETABLE, null);
        }
        Optional<ItemDefinition> hostDefinition = items.byId(hostInstance.get().definitionId());
        Optional<String> removed = hostInstance.get().removeRune(socketIndex);
        // When removeRune gives nothing back, EMPTY_SOCKET is reported and the stack is neither
        // refreshed nor recalculated.
        if (removed.isEmpty()) {
            return notify(player, Result.EMPTY_SOCKET, hostDefinition.orElse(null));
        }

        // The host is refreshed and stats are recalculated whether or not the rune is later
        // recovered.
        items.refresh(host);
        stats.recalculate(profile);
        Sounds.play(player, extractSound, 0.8F, 1.0F);

        Optional<ItemDefinition> runeDefinition = items.byId(removed.get());
        // Recovery needs the setting and a roll below recoverChance; with a chance of 0.25, rolls
        // from 0.0 to just under 0.25 succeed.
        boolean recovered = recoverOnExtract && ThreadLocalRandom.current().nextDouble() < recoverChance;
        // If the removed id no longer resolves to a definition, no item is given and
        // RUNE_DESTROYED is reported even when the roll succeeded.
        if (recovered && runeDefinition.isPresent()) {
            // addItem returns the stacks that did not fit, and each one is dropped at the player's
            // location. EXTRACTED is reported even if create yields nothing.
            items.create(runeDefinition.get().id(), 1).ifPresent(rune ->
                    player.getInventory().addItem(rune).values()
                            .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover)));
            return notify(player, Result.EXTRACTED, runeDefinition.get());
        }
        return notify(player, Result.RUNE_DESTROYED, runeDefinition.orElse(null));
    }

    public boolean recoversOnExtract()
    {
        return recoverOnExtract;
    }

    private void consume(Player player, ItemStack rune)
    {
        // A stack of one or fewer clears the off-hand slot; otherwise the amount drops by one,
        // e.g. 5 becomes 4, and the stack is set back.
        if (rune.getAmount() <= 1) {
            player.getInventory().setItemInOffHand(null);
        } else {
            rune.setAmount(rune.getAmount() - 1);
            player.getInventory().setItemInOffHand(rune);
        }
    }

    /**
     * Sends the message for the result and returns that result, so callers can return the call
     * directly. One definition fills both <rune> and <item>, with "?" when it is null.
     */
    private Result notify(Player player, Result result, ItemDefinition definition)
    {
        // The switch has no default branch, so each new Result constant needs a case here.
        String key = switch (result) {
            case NOT_A_RUNE -> "items.not-a-rune";
            case NOT_SOCKETABLE -> "items.not-socketable";
            case NO_FREE_SOCKET -> "items.no-free-socket";
            case DUPLICATE_RUNE -> "items.duplicate-rune";
            case EXTRACTED -> "items.rune-extracted";
            case RUNE_DESTROYED -> "items.rune-destroyed";
            case EMPTY_SOCKET -> "items.empty-socket";
            case INSERTED -> null;
        };
        if (key != null) {
            messages.send(player, key, Placeholders.create()
                    .withMarkup("rune", definition == null ? "?" : definition.displayName())
                    .withMarkup("item", definition == null ? "?" : definition.displayName())
                    .build());
        }
        return result;
    }
}
