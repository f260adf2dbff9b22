package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.Menu;
import com.garvevel.social.Guild;
import com.garvevel.social.GuildRank;
import com.garvevel.social.GuildService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Shared guild storage shown as a chest with the guild's storage row count.
 *
 * <p>Unlike the other menus this one is <strong>live</strong>: it draws no
 * chrome of its own, lets items move freely, and watches the cursor to tell a
 * deposit (always allowed) from a withdrawal (rank-gated).</p>
 *
 * <p>The slots this viewer changed are written back when the inventory closes.</p>
 */
public final class GuildStorageMenu extends Menu {

    private final Guild guild;
    private final GuildService guilds;
    private final MessageService messages;
    private final ConfigFile messagesConfig;
    private final boolean canWithdraw;
    /** What each slot held when the menu was laid, to tell this viewer's changes from another member's. */
    private final List<ItemStack> opened = new ArrayList<>();

    public GuildStorageMenu(final Player viewer, final Guild guild, final GuildService guilds,
                            final MessageService messages, final ConfigService configs) {
        super(viewer, guilds.storageRows());
        this.guild = guild;
        this.guilds = guilds;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
        this.canWithdraw = guilds.can(guild, viewer.getUniqueId(), GuildRank.Permission.WITHDRAW_STORAGE);
    }

    @Override
    protected Component title() {
        return this.messages.parse(
                this.messagesConfig.getString("menus.guild-storage.title", "<dark_gray><guild> <dark_gray>Storage"),
                Placeholders.of("guild", this.guild.name()));
    }

    @Override
    protected void build() {
        final List<ItemStack> contents = this.guild.storage();
        this.opened.clear();
        for (int slot = 0; slot < this.size(); slot++) {
            final ItemStack stack = slot < contents.size() ? contents.get(slot) : null;
            this.inventory().setItem(slot, stack == null || stack.getType().isAir() ? null : stack.clone());
            this.opened.add(stack == null || stack.getType().isAir() ? null : stack.clone());
        }
    }

    @Override
    protected boolean usesChrome() {
        return false;
    }

    @Override
    public boolean allowsItemMovement() {
        return true;
    }

    @Override
    public boolean permitsClick(final InventoryClickEvent event) {
        if (this.canWithdraw) {
            return true;
        }

        // Depositing is free. Anything that would take an item out is not.
        // A double-click gathers matching items from every slot, storage included.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR && this.storageHolds(event.getCursor())) {
            this.messages.send(this.viewer, "guild.no-withdraw", Placeholders.of("guild", this.guild.name()));
            return false;
        }

        final boolean intoStorage = event.getRawSlot() < this.size();
        if (!intoStorage) {
            // Shift-clicking an item out of the player's own inventory puts it
            // into storage, which everyone may do.
            return !event.isShiftClick() || event.getCurrentItem() != null;
        }

        final boolean cursorHasItem = event.getCursor() != null && !event.getCursor().getType().isAir();
        final boolean slotIsEmpty = event.getCurrentItem() == null || event.getCurrentItem().getType().isAir();

        // Placing items in is a deposit.
        if (cursorHasItem && slotIsEmpty) {
            return true;
        }

        this.messages.send(this.viewer, "guild.no-withdraw", Placeholders.of("guild", this.guild.name()));
        return false;
    }

    private boolean storageHolds(final ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        for (int slot = 0; slot < this.size(); slot++) {
            final ItemStack stack = this.inventory().getItem(slot);
            if (stack != null && stack.isSimilar(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClose(final InventoryCloseEvent event) {
        final List<ItemStack> stored = this.guild.storage();
        final List<ItemStack> contents = new ArrayList<>(this.size());
        for (int slot = 0; slot < this.size(); slot++) {
            final ItemStack stack = this.inventory().getItem(slot);
            // A slot this viewer left as it was keeps what the guild holds now, which another
            // member's storage may have changed since.
            if (Objects.equals(stack, this.opened.get(slot))) {
                contents.add(slot < stored.size() ? stored.get(slot) : null);
                continue;
            }
            contents.add(stack == null ? null : stack.clone());
        }
        this.guild.storage(contents);
        this.guilds.persistStorage(this.guild);
    }
}
