/*
 * Manages player-to-player trades from the first request to the final swap. A request stores a
 * PENDING session keyed only by the initiator. Accepting it moves the session to NEGOTIATING, keys
 * the target as well and opens a TradeMenu for each player. Offer, withdrawal and money changes go
 * through the session and refresh both menus. Once both players confirm, execute re-checks range,
 * held items, free room and balances before it moves items and money and fires TradeCompleteEvent.
 * A repeating task expires stale requests, quitting closes the player's session, and start loads
 * social.yml before it registers the listener.
 */
package com.garvevel.social;

import com.garvevel.api.event.TradeCompleteEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.Sounds;
import com.garvevel.gui.menu.TradeMenu;
import com.garvevel.hook.VaultHook;
import com.garvevel.item.ItemInstance;
import com.garvevel.item.ItemService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Runs trade requests, confirmations and the final exchange. */
public final class TradeService implements Service, Reloadable, Listener {

    /**
     * Outcome codes returned by the public actions. notify maps every code except OK to a message
     * key under "trade.".
     */
    public enum Result { OK, DISABLED, SELF, ALREADY_TRADING, TARGET_BUSY, NO_REQUEST, TOO_FAR,
        OFFER_FULL, SOULBOUND, NOT_ENOUGH_MONEY, ITEMS_MISSING, NO_ROOM }

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ItemService items;
    private final VaultHook economy;

    /** Once accepted, both participants map to the same session so lookups work from either side. */
    private final Map<UUID, TradeSession> sessions = new LinkedHashMap<>();

    /**
     * These defaults hold only until start calls reload, which overwrites all six from social.yml.
     */
    private boolean enabled = true;
    private double maximumDistance = 12;
    private int offerLimit = 12;
    private int requestTimeoutSeconds = 60;
    private boolean allowSoulbound;
    private boolean allowMoney = true;

    public TradeService(Plugin plugin, ConfigService configs, MessageService messages,
                        TaskService tasks, ItemService items, VaultHook economy) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.items = items;
        this.economy = economy;
    }

    @Override
    public void start() {
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Sweeps for expired requests on a fixed interval. Because age is compared in whole
        // seconds, an expiry can come up to one interval after the timeout.
        tasks.timer(this::expirePending, 200, 200);
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("social.yml");
        enabled = config.getBoolean("trade.enabled", true);
        // Never below 1, so a zero or negative setting still allows trades between adjacent
        // players.
        maximumDistance = Math.max(1, config.getDouble("trade.maximum-distance", 12));
        // Clamped to 1..21: a setting of 30 becomes 21 and a setting of 0 becomes 1.
        offerLimit = Math.max(1, Math.min(21, config.getInt("trade.offer-slots", 12)));
        // At least 10 seconds: a setting of 5 becomes 10.
        requestTimeoutSeconds = Math.max(10, config.getInt("trade.request-timeout-seconds", 60));
        allowSoulbound = config.getBoolean("trade.allow-soulbound", false);
        allowMoney = config.getBoolean("trade.allow-money", true);
    }

    public boolean isEnabled() { return enabled; }
    public int offerLimit() { return offerLimit; }
    /**
     * Money trading needs both the config flag and an available economy hook.
     */
    public boolean allowsMoney() { return allowMoney && economy.isAvailable(); }

    public Optional<TradeSession> sessionOf(UUID playerId) {
        return Optional.ofNullable(sessions.get(playerId));
    }

    /** Opens a trade request; a reciprocal request accepts instantly. */
    public Result request(Player initiator, Player target) {
        if (!enabled) return notify(initiator, Result.DISABLED, null);
        if (initiator.equals(target)) return notify(initiator, Result.SELF, null);
        if (sessions.containsKey(initiator.getUniqueId())) {
            return notify(initiator, Result.ALREADY_TRADING, null);
        }
        // Only the target's own session is looked up. Another player's pending request aimed at
        // the target is not keyed under the target, so it does not make the target busy.
        TradeSession pending = sessions.get(target.getUniqueId());
        if (pending != null && pending.state() == TradeSession.State.PENDING
            && pending.target().equals(initiator.getUniqueId())) {
            return accept(initiator, pending);
        }
        // Any other session keyed by the target makes it busy, whether that is a negotiation or
        // the target's own request to someone else.
        if (pending != null) return notify(initiator, Result.TARGET_BUSY, target);
        if (!withinRange(initiator, target)) return notify(initiator, Result.TOO_FAR, target);

        TradeSession session = new TradeSession(initiator, target);
        // While pending, only the initiator is keyed, so several players can send requests to the
        // same target at once.
        sessions.put(initiator.getUniqueId(), session);
        messages.send(initiator, "trade.request-sent", Placeholders.of("player", target.getName()));
        messages.send(target, "trade.request-received", Placeholders.create()
            .with("player", initiator.getName()).with("seconds", requestTimeoutSeconds).build());
        return Result.OK;
    }

    public Result accept(Player player) {
        return accept(player, pendingFor(player.getUniqueId()));
    }

    /**
     * Shared by the explicit accept and by a reciprocal request from request.
     */
    private Result accept(Player player, TradeSession session) {
        if (session == null) return notify(player, Result.NO_REQUEST, null);
        // A player negotiating, or with a request of their own pending, is keyed already.
        if (sessions.containsKey(player.getUniqueId())) return notify(player, Result.ALREADY_TRADING, null);
        Player initiator = Bukkit.getPlayer(session.initiator());
        // An offline initiator ends the request, and close tells the accepting player that the
        // partner left.
        if (initiator == null || !initiator.isOnline()) {
            close(session, "trade.partner-left");
            return Result.NO_REQUEST;
        }
        // The request stays pending here, so it can still be accepted within range before it times
        // out.
        if (!withinRange(initiator, player)) return notify(player, Result.TOO_FAR, initiator);

        session.state(TradeSession.State.NEGOTIATING);
        sessions.put(player.getUniqueId(), session);
        openBoth(session);
        return Result.OK;
    }

    /**
     * Linear scan over all sessions. If several requests target the same player, the earliest
     * inserted one wins because LinkedHashMap iterates in insertion order.
     */
    private TradeSession pendingFor(UUID playerId) {
        for (TradeSession session : sessions.values()) {
            if (session.state() == TradeSession.State.PENDING && session.target().equals(playerId)) {
                return session;
            }
        }
        return null;
    }

    private void expirePending() {
        // Iterates over a copy because close removes entries from the map during the loop.
        for (TradeSession session : List.copyOf(sessions.values())) {
            if (session.state() == TradeSession.State.PENDING
                && session.ageSeconds() >= requestTimeoutSeconds) {
                close(session, "trade.request-expired");
            }
        }
    }

    public Result offer(Player player, ItemStack stack) {
        TradeSession session = sessions.get(player.getUniqueId());
        // A null or air stack fails silently with NO_REQUEST and sends no message.
        if (session == null || !session.isNegotiating() || stack == null || stack.getType().isAir()) {
            return Result.NO_REQUEST;
        }
        if (!allowSoulbound && isSoulbound(stack)) return notify(player, Result.SOULBOUND, null);
        // The offer keeps a clone, and the real items stay in the inventory until execute removes
        // them.
        if (!session.addOffer(player.getUniqueId(), stack, offerLimit)) {
            return notify(player, Result.OFFER_FULL, null);
        }
        announceChange(session, player);
        return Result.OK;
    }

    public Result withdrawOffer(Player player, int index) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isNegotiating()) return Result.NO_REQUEST;
        // An out-of-range index makes removeOffer return null.
        if (session.removeOffer(player.getUniqueId(), index) == null) return Result.NO_REQUEST;
        announceChange(session, player);
        return Result.OK;
    }

    public Result offerMoney(Player player, double amount) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isNegotiating()) return Result.NO_REQUEST;
        if (!allowsMoney()) return notify(player, Result.DISABLED, null);
        // A zero or negative amount skips the balance check. The session then stores it as 0, so
        // -5 becomes 0. Balances are checked again at execute.
        if (amount > 0 && !economy.has(player, amount)) {
            return notify(player, Result.NOT_ENOUGH_MONEY, null);
        }
        session.money(player.getUniqueId(), amount);
        announceChange(session, player);
        return Result.OK;
    }

    private boolean isSoulbound(ItemStack stack) {
        // Stacks that ItemService cannot inspect count as not soulbound.
        return items.inspect(stack).map(ItemInstance::isSoulbound).orElse(false);
    }

    private void announceChange(TradeSession session, Player changer) {
        forBoth(session, player -> {
            // Only the partner gets the change message, while both menus are refreshed.
            if (!player.equals(changer)) {
                messages.send(player, "trade.offer-changed",
                    Placeholders.of("player", changer.getName()));
            }
            refresh(player);
        });
    }

    public Result setConfirmed(Player player, boolean confirmed) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isNegotiating()) return Result.NO_REQUEST;
        session.confirm(player.getUniqueId(), confirmed);
        forBoth(session, this::refresh);

        // The second confirmation runs the exchange at once, and its result is returned.
        if (session.isFullyConfirmed()) return execute(session);

        Player partner = Bukkit.getPlayer(session.partnerOf(player.getUniqueId()));
        // The partner is told only about a confirmation, not about a withdrawn one.
        if (partner != null && confirmed) {
            messages.send(partner, "trade.partner-confirmed",
                Placeholders.of("player", player.getName()));
        }
        return Result.OK;
    }

    /** Swaps both offers after checking range, held items, free room and balances. */
    public Result execute(TradeSession session) {
        Player initiator = Bukkit.getPlayer(session.initiator());
        Player target = Bukkit.getPlayer(session.target());
        if (initiator == null || target == null || !initiator.isOnline() || !target.isOnline()) {
            close(session, "trade.partner-left");
            return Result.NO_REQUEST;
        }
        // State and confirmations are left unchanged, so another confirmation from either player
        // retries the exchange.
        if (!withinRange(initiator, target)) {
            forBoth(session, player -> messages.send(player, "trade.too-far"));
            return Result.TOO_FAR;
        }
        // While EXECUTING, isNegotiating is false, so offer and confirm calls get NO_REQUEST. Each
        // failure path below sets NEGOTIATING again, and both confirmations remain set.
        session.state(TradeSession.State.EXECUTING);

        List<ItemStack> fromInitiator = session.offerOf(session.initiator());
        List<ItemStack> fromTarget = session.offerOf(session.target());
        double initiatorMoney = session.moneyOf(session.initiator());
        double targetMoney = session.moneyOf(session.target());

        // Offers are copies, so the items may have been moved or dropped since they were offered.
        if (!holdsAll(initiator, fromInitiator) || !holdsAll(target, fromTarget)) {
            session.state(TradeSession.State.NEGOTIATING);
            forBoth(session, player -> messages.send(player, "trade.items-missing"));
            return Result.ITEMS_MISSING;
        }
        // Room is measured on the current inventories, before each player's own offered items are
        // removed.
        if (!hasRoomFor(initiator, fromTarget) || !hasRoomFor(target, fromInitiator)) {
            session.state(TradeSession.State.NEGOTIATING);
            forBoth(session, player -> messages.send(player, "trade.no-room"));
            return Result.NO_ROOM;
        }
        if (initiatorMoney > 0 && !economy.has(initiator, initiatorMoney)) {
            session.state(TradeSession.State.NEGOTIATING);
            forBoth(session, player -> messages.send(player, "trade.not-enough-money"));
            return Result.NOT_ENOUGH_MONEY;
        }
        if (targetMoney > 0 && !economy.has(target, targetMoney)) {
            session.state(TradeSession.State.NEGOTIATING);
            forBoth(session, player -> messages.send(player, "trade.not-enough-money"));
            return Result.NOT_ENOUGH_MONEY;
        }

        // Items are removed before incoming ones are added. addItem leftovers are not handled,
        // because hasRoomFor already fitted every stack into the fuller pre-removal inventory.
        removeAll(initiator, fromInitiator);
        removeAll(target, fromTarget);
        fromTarget.forEach(stack -> initiator.getInventory().addItem(stack.clone()));
        fromInitiator.forEach(stack -> target.getInventory().addItem(stack.clone()));
        // A deposit happens only if the matching withdrawal succeeded.
        if (initiatorMoney > 0 && economy.withdraw(initiator, initiatorMoney)) {
            economy.deposit(target, initiatorMoney);
        }
        if (targetMoney > 0 && economy.withdraw(target, targetMoney)) {
            economy.deposit(initiator, targetMoney);
        }

        Bukkit.getPluginManager().callEvent(new TradeCompleteEvent(initiator, target,
            fromInitiator, fromTarget, initiatorMoney, targetMoney));

        forBoth(session, player -> {
            messages.send(player, "trade.completed", Placeholders.of("player",
                player.equals(initiator) ? target.getName() : initiator.getName()));
            Sounds.play(player, "entity.player.levelup", 0.8f, 1.4f);
            player.closeInventory();
        });
        // dispose drops both map entries without sending the cancellation message that close would
        // send.
        dispose(session);
        return Result.OK;
    }

    /**
     * Sums the offered stacks that are isSimilar, then counts matching items across storage slots.
     * For example, two offered stacks of 40 need 80: slots of 64 and 20 give 84 and pass, while 64
     * alone fails.
     */
    private boolean holdsAll(Player player, List<ItemStack> offered) {
        Map<ItemStack, Integer> needed = new LinkedHashMap<>();
        for (ItemStack stack : offered) {
            boolean merged = false;
            for (Map.Entry<ItemStack, Integer> entry : needed.entrySet()) {
                if (entry.getKey().isSimilar(stack)) {
                    entry.setValue(entry.getValue() + stack.getAmount());
                    merged = true;
                    break;
                }
            }
            if (!merged) needed.put(stack.clone(), stack.getAmount());
        }
        for (Map.Entry<ItemStack, Integer> entry : needed.entrySet()) {
            int held = 0;
            for (ItemStack stack : player.getInventory().getStorageContents()) {
                if (stack != null && stack.isSimilar(entry.getKey())) held += stack.getAmount();
            }
            if (held < entry.getValue()) return false;
        }
        return true;
    }

    /**
     * Simulates the additions on a 36-slot scratch inventory that holds clones of the storage
     * contents, so the real inventory is untouched. Incoming stacks fill the scratch one after
     * another, so earlier stacks use up space that later ones need. Any leftover from addItem
     * means there is no room.
     */
    private boolean hasRoomFor(Player player, List<ItemStack> incoming) {
        ItemStack[] source = player.getInventory().getStorageContents();
        var scratch = Bukkit.createInventory(null, 36);
        ItemStack[] copy = new ItemStack[Math.min(36, source.length)];
        for (int i = 0; i < copy.length; i++) copy[i] = source[i] == null ? null : source[i].clone();
        scratch.setContents(copy);
        for (ItemStack stack : incoming) {
            if (!scratch.addItem(stack.clone()).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Takes each offered amount from the first similar storage slots. For example, an offer of 20
     * against slots of 15 and 10 empties the first slot and leaves 5 in the second. Contents are
     * written back after each offered stack.
     */
    private void removeAll(Player player, List<ItemStack> offered) {
        for (ItemStack stack : offered) {
            int remaining = stack.getAmount();
            ItemStack[] contents = player.getInventory().getStorageContents();
            for (int i = 0; i < contents.length && remaining > 0; i++) {
                ItemStack candidate = contents[i];
                if (candidate == null || !candidate.isSimilar(stack)) continue;
                int take = Math.min(candidate.getAmount(), remaining);
                remaining -= take;
                if (take >= candidate.getAmount()) contents[i] = null;
                else candidate.setAmount(candidate.getAmount() - take);
            }
            player.getInventory().setStorageContents(contents);
        }
    }

    /**
     * Calling it again on a CLOSED session does nothing.
     */
    public void close(TradeSession session, String messageKey) {
        if (session.state() == TradeSession.State.CLOSED) return;
        // Marked closed before the menus close, so their close hooks do not cancel again.
        boolean negotiating = session.isNegotiating();
        session.state(TradeSession.State.CLOSED);
        forBoth(session, player -> {
            messages.send(player, messageKey);
            // Only a negotiating session has menus open, so a pending request or an executing
            // session closes no inventory.
            if (negotiating) player.closeInventory();
        });
        dispose(session);
    }

    public void cancel(Player player) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session != null) close(session, "trade.cancelled");
    }

    /**
     * Removes the entries stored under both participants' ids and marks the session CLOSED.
     */
    private void dispose(TradeSession session) {
        session.state(TradeSession.State.CLOSED);
        sessions.remove(session.initiator());
        sessions.remove(session.target());
    }

    /**
     * MONITOR priority runs after other listeners have handled the quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        TradeSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) close(session, "trade.partner-left");
    }

    /**
     * Players in different worlds are never in range. Squared distances avoid a square root: with
     * a maximum of 12, the squared distance is compared with 144.
     */
    private boolean withinRange(Player first, Player second) {
        return first.getWorld().equals(second.getWorld())
            && first.getLocation().distanceSquared(second.getLocation()) <= maximumDistance * maximumDistance;
    }

    /**
     * Offline or unknown participants are skipped.
     */
    private void forBoth(TradeSession session, Consumer<Player> action) {
        for (UUID id : List.of(session.initiator(), session.target())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) action.accept(player);
        }
    }

    /**
     * Refreshes only when the player's open top inventory belongs to a TradeMenu.
     */
    private void refresh(Player player) {
        InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
        if (holder instanceof TradeMenu menu) menu.refresh();
    }

    /**
     * Returns the same result, so callers can write return notify(...). The "player" placeholder
     * is empty when no other player is given, and "limit" carries the current offer limit.
     */
    private Result notify(Player player, Result result, Player other) {
        String key = switch (result) {
            case OK -> null;
            case DISABLED -> "trade.disabled";
            case SELF -> "trade.self";
            case ALREADY_TRADING -> "trade.already-trading";
            case TARGET_BUSY -> "trade.target-busy";
            case NO_REQUEST -> "trade.no-request";
            case TOO_FAR -> "trade.too-far";
            case OFFER_FULL -> "trade.offer-full";
            case SOULBOUND -> "trade.soulbound";
            case NOT_ENOUGH_MONEY -> "trade.not-enough-money";
            case ITEMS_MISSING -> "trade.items-missing";
            case NO_ROOM -> "trade.no-room";
        };
        if (key != null) {
            messages.send(player, key, Placeholders.create()
                .with("player", other == null ? "" : other.getName())
                .with("limit", offerLimit).build());
        }
        return result;
    }

    private void openBoth(TradeSession session) {
        // Each participant gets a new menu bound to the same session.
        forBoth(session, player -> new TradeMenu(player, session, this, economy, messages, configs).open());
    }

    public MessageService messages() { return messages; }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
        for (TradeSession session : List.copyOf(sessions.values())) {
            close(session, "trade.cancelled");
        }
        sessions.clear();
    }
}
