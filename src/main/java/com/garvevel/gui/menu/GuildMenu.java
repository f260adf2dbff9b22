/*
 * Builds the six-row guild hub a player sees and routes each button click either to the guild
 * service or to a sub-menu. build() lays out the banner, storage, bank, upgrades, roster,
 * message-of-the-day and leave buttons, plus a strip of online members. Icons read the viewer's
 * rank permissions when drawn, and the click handlers check the same permissions again before
 * acting. The only state kept between clicks is confirmingExit, which the leave handler sets and
 * leaveIcon reads, so bank actions and the first leave click end in refresh() to redraw the icons.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.Theme;
import com.garvevel.hook.VaultHook;
import com.garvevel.social.Guild;
import com.garvevel.social.GuildRank;
import com.garvevel.social.GuildService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The guild hub. Rank-gated features show whether the viewer may use them,
 * and leaving or disbanding asks for a second click before acting.
 */
public final class GuildMenu extends Menu {

    /**
     * Fixed at construction; the sub-menus opened from here receive these same service instances,
     * and the roster menu passes them back when it reopens the hub.
     */
    private final Guild guild;
    private final GuildService guilds;
    private final VaultHook economy;
    private final MessageService messages;
    private final ConfigService configs;
    private final ConfigFile messagesConfig;

    /** While true, the leave/disband button asks the player to confirm. */
    private boolean confirmingExit;

    public GuildMenu(final Player viewer, final Guild guild, final GuildService guilds,
                     final VaultHook economy, final MessageService messages, final ConfigService configs) {
        super(viewer, 6);
        this.guild = guild;
        this.guilds = guilds;
        this.economy = economy;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        // Falls back to a dark-gray guild name when messages.yml has no menus.guild.title; only
        // the guild and tag placeholders are offered here, not the full set that placeholders()
        // builds.
        final String raw = this.messagesConfig.getString("menus.guild.title", "<dark_gray><guild>");
        return this.messages.parse(raw, Placeholders.create()
                .with("guild", this.guild.name())
                .with("tag", this.guild.tag())
                .build());
    }

    @Override
    protected void build() {
        this.footer(this.messages, null);

        // Slot 4, the middle of the top row, holds a display item with no click handler.
        this.set(4, MenuItem.display(this.bannerIcon()));

        // -- Shared storage ------------------------------------------------
        this.set(19, this.storageIcon(), event -> {
            // The permission is checked again at click time because the chest-or-barrier look was
            // chosen when build() ran, and the viewer's rank may have changed since.
            if (!this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.USE_STORAGE)) {
                this.deny();
                return;
            }
            new GuildStorageMenu(this.viewer, this.guild, this.guilds, this.messages, this.configs).open();
        });

        // -- Guild bank ----------------------------------------------------
        this.set(21, this.bankIcon(), this::bank);

        // -- Upgrades ------------------------------------------------------
        this.set(23, this.upgradesIcon(), event -> new GuildUpgradeMenu(
                this.viewer, this.guild, this.guilds, this.economy, this.messages, this.configs).open());

        // -- Roster --------------------------------------------------------
        this.set(25, this.rosterIcon(), event -> new GuildRosterMenu(
                this.viewer, this.guild, this.guilds, this.economy, this.messages, this.configs).open());

        // -- Message of the day --------------------------------------------
        this.set(30, this.motdIcon(), event -> {
            // This is the same click-time recheck as for storage; without the permission the
            // inventory stays open and only the denial message and sound play.
            if (!this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.SET_MOTD)) {
                this.deny();
                return;
            }
            // The new message is typed in chat.
            this.viewer.closeInventory();
            this.messages.send(this.viewer, "guild.motd-prompt");
        });

        // -- Leave / disband (two-step confirmation) -----------------------
        this.set(32, this.leaveIcon(), this::leave);

        this.drawOnline();
    }

    /**
     * Maps the click type to a signed amount: left and shift-left deposit 1,000 and 10,000, right
     * and shift-right withdraw the same amounts, and any other click gives 0 and returns without a
     * message. For example, a right click gives -1,000, which fails the positive test, is checked
     * against WITHDRAW_BANK and reaches withdrawBank as 1,000. Deposit and withdrawal have
     * separate permissions, so a rank may be able to pay in but not take out.
     */
    private void bank(final InventoryClickEvent event) {
        final double amount;
        switch (event.getClick()) {
            case LEFT -> amount = 1_000D;
            case RIGHT -> amount = -1_000D;
            case SHIFT_LEFT -> amount = 10_000D;
            case SHIFT_RIGHT -> amount = -10_000D;
            default -> amount = 0D;
        }
        if (amount == 0D) {
            return;
        }

        if (amount > 0D) {
            if (!this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.DEPOSIT_BANK)) {
                this.deny();
                return;
            }
            this.guilds.depositBank(this.viewer, amount);
        } else {
            if (!this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.WITHDRAW_BANK)) {
                this.deny();
                return;
            }
            this.guilds.withdrawBank(this.viewer, -amount);
        }
        // Redraws so the bank icon, whose lore reads the bank placeholder from the current
        // balance, shows the new total.
        this.refresh();
    }

    /**
     * Works as a two-step confirmation. The first click only arms confirmingExit, plays a chime
     * and redraws, so leaveIcon shows the warning line. The second click disarms the flag, closes
     * the inventory, and then disbands if the viewer leads the guild or leaves otherwise. The flag
     * lives on this menu instance, so a newly constructed hub always starts at the first step.
     */
    private void leave(final InventoryClickEvent event) {
        if (!this.confirmingExit) {
            this.confirmingExit = true;
            this.viewer.playSound(this.viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 0.8f);
            this.refresh();
            return;
        }
        this.confirmingExit = false;
        this.viewer.closeInventory();
        // Leadership is read at the second click rather than taken from when the icon was drawn,
        // so the action follows the viewer's role at that moment.
        if (this.guild.isLeader(this.viewer.getUniqueId())) {
            this.guilds.disband(this.viewer);
        } else {
            this.guilds.leave(this.viewer);
        }
    }

    /**
     * Gives the shared refusal feedback for every rank-gated button: a no-permission message
     * naming the guild, plus the villager "no" sound.
     */
    private void deny() {
        this.messages.send(this.viewer, "guild.no-permission", Placeholders.of("guild", this.guild.name()));
        this.viewer.playSound(this.viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
    }

    /** Compact strip of who is currently around. */
    private void drawOnline() {
        // Seven slots, 37 to 43, form the strip; slot 44 is reserved for the overflow button.
        final int[] slots = {37, 38, 39, 40, 41, 42, 43};
        // getOfflinePlayer is used because memberIds holds plain UUIDs that may belong to absent
        // players; only those online right now are kept.
        final List<UUID> online = new ArrayList<>();
        for (final UUID memberId : this.guild.memberIds()) {
            final OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
            if (member.isOnline()) {
                online.add(memberId);
            }
        }
        // Negating the weight turns the ascending comparator into highest rank first, so weights
        // 30, 10 and 20 sort as 30, 20, 10. Members of equal rank keep the order memberIds gave
        // them, because List.sort is stable.
        online.sort(Comparator.comparingInt((UUID id) -> -this.guilds.rankOf(this.guild, id).weight()));

        for (int index = 0; index < slots.length && index < online.size(); index++) {
            final UUID memberId = online.get(index);
            final GuildRank rank = this.guilds.rankOf(this.guild, memberId);
            final Player member = Bukkit.getPlayer(memberId);
            // A member who went offline after the scan yields null; that slot stays empty, and
            // later members keep their own slots rather than moving up.
            if (member == null) {
                continue;
            }
            this.set(slots[index], MenuItem.display(Theme.playerHead(member,
                    this.messages.parse("<#63D471>" + member.getName() + "<#5A5F6B> · <#C8CBD4>" + rank.displayName()),
                    List.of(this.messages.parse("<#5A5F6B>▎ <#8A8F9C>Online now")))));
        }

        // The overflow count is the online total minus seven, so ten online members show "+3 more
        // online". The paper opens the roster, just like the slot 25 button.
        if (online.size() > slots.length) {
            this.set(44, MenuItem.clickable(
                    ItemBuilder.of(Material.PAPER)
                            .name(this.messages.parse("<#C8CBD4>+" + (online.size() - slots.length) + " more online"))
                            .lore(List.of(this.messages.parse("<#F5C24A>➤ <#C8CBD4>Click for the full roster")))
                            .build(),
                    event -> new GuildRosterMenu(
                            this.viewer, this.guild, this.guilds, this.economy, this.messages, this.configs).open()));
        }
    }

    /**
     * Shows membership as the current size over memberSlots, for example 4/10; the empty parse
     * adds a blank spacer line to the lore.
     */
    private ItemStack rosterIcon() {
        return ItemBuilder.of(Material.PLAYER_HEAD)
                .name(this.messages.parse("<#4FD6D2>◆ Roster"))
                .lore(List.of(
                        this.messages.parse("<#5A5F6B>▎ " + Theme.row("Members",
                                this.guild.size() + "<#5A5F6B>/<#F0F2F6>" + this.guilds.memberSlots(this.guild))),
                        this.messages.parse(""),
                        this.messages.parse("<#F5C24A>➤ <#C8CBD4>Click to manage members")))
                .build();
    }

    private ItemStack motdIcon() {
        // The permission picks either a writable book with a "click to change" hint, or a plain
        // book with the locked line. A blank MOTD is shown as "No message set".
        final boolean allowed = this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.SET_MOTD);
        return ItemBuilder.of(allowed ? Material.WRITABLE_BOOK : Material.BOOK)
                .name(this.messages.parse("<#5B9BE8>◆ Message of the Day"))
                .lore(List.of(
                        this.messages.parse("<#5A5F6B>▎ <#8A8F9C>"
                                + (this.guild.motd().isBlank() ? "No message set" : this.guild.motd())),
                        this.messages.parse(""),
                        this.messages.parse(allowed
                                ? "<#F5C24A>➤ <#C8CBD4>Click to change it"
                                : Theme.locked("Your rank cannot change this"))))
                .build();
    }

    private ItemStack leaveIcon() {
        // Leaders get a TNT "Disband Guild" button and everyone else an oak door "Leave Guild"
        // button. The last lore line switches to the red warning while confirmingExit is armed.
        final boolean leader = this.guild.isLeader(this.viewer.getUniqueId());
        return ItemBuilder.of(leader ? Material.TNT : Material.OAK_DOOR)
                .name(this.messages.parse("<#E05A5A>✖ " + (leader ? "Disband Guild" : "Leave Guild")))
                .lore(List.of(
                        this.messages.parse("<#5A5F6B>▎ <#8A8F9C>"
                                + (leader ? "Destroys the guild for every member." : "You keep nothing stored in the guild.")),
                        this.messages.parse(""),
                        this.messages.parse(this.confirmingExit
                                ? "<#E05A5A>⚠ Click again to confirm"
                                : "<#5A5F6B>Click, then click again to confirm")))
                .build();
    }

    // ---------------------------------------------------------------------
    // Icon builders
    // ---------------------------------------------------------------------

    private ItemStack bannerIcon() {
        // Built once so the name and the lore resolve the same placeholder values; the lore list
        // comes only from config and has no default in code.
        final TagResolver[] placeholders = this.placeholders();
        return ItemBuilder.of(Material.WHITE_BANNER)
                .name(this.messages.parse(
                        this.messagesConfig.getString("menus.guild.banner-name",
                                "<gold><bold><guild> <dark_gray>[<yellow><tag><dark_gray>]"),
                        placeholders))
                .lore(this.messages.parseAll(
                        this.messagesConfig.getStringList("menus.guild.banner-lore"), placeholders))
                .hideAttributes()
                .build();
    }

    private ItemStack storageIcon() {
        final boolean allowed = this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.USE_STORAGE);
        return ItemBuilder.of(allowed ? Material.CHEST : Material.BARRIER)
                .name(this.messages.parse(this.messagesConfig.getString("menus.guild.storage-name",
                        "<yellow>Shared Storage")))
                .lore(this.messages.parseAll(
                        this.messagesConfig.getStringList(allowed ? "menus.guild.storage-lore" : "menus.guild.storage-locked"),
                        this.placeholders()))
                .build();
    }

    private ItemStack bankIcon() {
        return ItemBuilder.of(Material.GOLD_BLOCK)
                .name(this.messages.parse(this.messagesConfig.getString("menus.guild.bank-name", "<gold>Guild Bank")))
                .lore(this.messages.parseAll(
                        this.messagesConfig.getStringList("menus.guild.bank-lore"), this.placeholders()))
                .build();
    }

    private ItemStack upgradesIcon() {
        return ItemBuilder.of(Material.NETHER_STAR)
                .name(this.messages.parse(this.messagesConfig.getString("menus.guild.upgrades-name",
                        "<light_purple>Upgrades")))
                .lore(this.messages.parseAll(
                        this.messagesConfig.getStringList("menus.guild.upgrades-lore"), this.placeholders()))
                .build();
    }

    /**
     * Builds the full placeholder set for config-driven text. A blank MOTD becomes "-" and the
     * economy hook formats the bank balance. created is the guild's age in seconds: for example,
     * 90,000 ms since createdAt gives 90 to Numbers.duration. Each call recomputes every value,
     * including the progress and slot lookups on the guild service.
     */
    private TagResolver[] placeholders() {
        return Placeholders.create()
                .with("guild", this.guild.name())
                .with("tag", this.guild.tag())
                .with("level", this.guild.level())
                .with("progress", this.guilds.progressOf(this.guild))
                .with("members", this.guild.size())
                .with("slots", this.guilds.memberSlots(this.guild))
                .with("bank", this.economy.format(this.guild.bank()))
                .with("motd", this.guild.motd().isBlank() ? "-" : this.guild.motd())
                .with("created", Numbers.duration((System.currentTimeMillis() - this.guild.createdAt()) / 1000L))
                .build();
    }
}
