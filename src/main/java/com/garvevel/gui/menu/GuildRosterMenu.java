/*
 * Pages through every guild member as a clickable head and turns clicks into rank changes, kicks
 * or leadership transfers. entries() sorts members by rank weight and then by name, building one
 * item per member. icon() describes the actions allowed on that member, and act() carries them out
 * under the same self, leader and outrank guards. shift() moves a member one step along the
 * weight-sorted rank list. The only state between clicks is pendingKick, which act() sets and
 * clears and icon() reads; every act() that passes the guards ends in refresh().
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.PaginatedMenu;
import com.garvevel.gui.Theme;
import com.garvevel.hook.VaultHook;
import com.garvevel.social.Guild;
import com.garvevel.social.GuildRank;
import com.garvevel.social.GuildService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Lists every member with their rank and status, and manages the rank of
 * anyone the manager outranks.
 *
 * <p>Each managed row shows what can be done to that member. Promotion and
 * demotion follow the guild's own rank ladder, and kicking takes two clicks.</p>
 */
public final class GuildRosterMenu extends PaginatedMenu {

    private final GuildService guilds;
    private final VaultHook economy;
    private final MessageService messages;
    private final ConfigService configs;
    private final Guild guild;

    /** The member a pending kick is waiting to confirm. */
    private UUID pendingKick;

    public GuildRosterMenu(final Player viewer, final Guild guild, final GuildService guilds,
                           final VaultHook economy, final MessageService messages, final ConfigService configs) {
        super(viewer, 6);
        this.guild = guild;
        this.guilds = guilds;
        this.economy = economy;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    protected Component title() {
        // Read on each title call rather than cached in a field; the title can use the guild, size
        // and slots placeholders.
        final ConfigFile file = this.configs.get("messages.yml");
        return this.messages.parse(
                file.getString("menus.guild.roster.title", "<dark_gray>◆ <#F5C24A>Roster"),
                Placeholders.create()
                        .with("guild", this.guild.name())
                        .with("size", this.guild.size())
                        .with("slots", this.guilds.memberSlots(this.guild))
                        .build());
    }

    @Override
    protected void decorate() {
        // The back button sits five slots before the end, slot 49 in a 54-slot menu. It opens a
        // new hub rather than returning to an earlier instance, so that hub's leave confirmation
        // starts unarmed.
        this.set(this.size() - 5, MenuItem.clickable(Theme.back(this.messages),
                event -> new GuildMenu(
                        this.viewer, this.guild, this.guilds, this.economy, this.messages, this.configs).open()));
    }

    @Override
    protected List<MenuItem> entries() {
        // The viewer's rank is read once per listing and captured by every click handler, so act()
        // compares against the rank held when the page was built.
        final GuildRank viewerRank = this.guilds.rankOf(this.guild, this.viewer.getUniqueId());
        final List<UUID> ordered = new ArrayList<>(this.guild.memberIds());
        // For example, weights 20, 10 and 10 with names "bo" and "Al" put the 20 first, then Al
        // before bo, because names are compared in lower case.
        ordered.sort(Comparator
                // Highest rank first, then by name for a stable order.
                .comparingInt((UUID id) -> -this.guilds.rankOf(this.guild, id).weight())
                .thenComparing(id -> nameOf(id).toLowerCase(Locale.ROOT)));

        final List<MenuItem> items = new ArrayList<>(ordered.size());
        for (final UUID memberId : ordered) {
            items.add(MenuItem.clickable(this.icon(memberId, viewerRank),
                    event -> this.act(memberId, viewerRank, event.getClick())));
        }
        return items;
    }

    /**
     * Checks the same three refusals as act(), in the same order: self, leader, not outranked.
     * Only a member who passes all three gets the permission lines for PROMOTE, KICK and, when the
     * viewer leads, leadership transfer.
     */
    private ItemStack icon(final UUID memberId, final GuildRank viewerRank) {
        final OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
        final GuildRank rank = this.guilds.rankOf(this.guild, memberId);
        final boolean online = member.isOnline();
        final boolean self = memberId.equals(this.viewer.getUniqueId());

        final List<String> lines = new ArrayList<>();
        lines.add(Theme.row("Rank", rank.displayName()));
        lines.add(Theme.row("Status", online ? "<#63D471>Online" : "<#8A8F9C>Offline"));
        if (this.guild.isLeader(memberId)) {
            lines.add(Theme.row("Role", "<#F5C24A>Guild Leader"));
        }

        // Spell out exactly what can and cannot be done to this member.
        lines.add("");
        if (self) {
            lines.add(Theme.locked("This is you"));
        } else if (this.guild.isLeader(memberId)) {
            lines.add(Theme.locked("The leader cannot be managed"));
        } else if (!viewerRank.outranks(rank)) {
            lines.add(Theme.locked("They outrank you"));
        } else {
            if (this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.PROMOTE)) {
                lines.add(Theme.available("Left click to promote"));
                lines.add(Theme.available("Right click to demote"));
            } else {
                lines.add(Theme.locked("You cannot change ranks"));
            }
            if (this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.KICK)) {
                lines.add(memberId.equals(this.pendingKick)
                        ? "<#E05A5A>⚠ Shift+right again to confirm removal"
                        : "<#5A5F6B>Shift+right click to remove");
            }
            if (this.guild.isLeader(this.viewer.getUniqueId())) {
                lines.add("<#5A5F6B>Drop key to transfer leadership");
            }
        }

        final List<Component> lore = new ArrayList<>();
        for (final String line : lines) {
            // Blank entries stay as empty spacer lines; every other line gets the gray "▎ "
            // prefix.
            lore.add(this.messages.parse(line.isEmpty() ? "" : "<#5A5F6B>▎ " + line));
        }

        final Component name = this.messages.parse((online ? "<#63D471>" : "<#8A8F9C>")
                + nameOf(memberId) + "<#5A5F6B> · <#C8CBD4>" + rank.displayName());

        // An online member resolves to a Player and gets a real head from Theme.playerHead;
        // otherwise the material follows the online flag read above.
        if (member instanceof Player onlineMember) {
            return Theme.playerHead(onlineMember, name, lore);
        }
        return ItemBuilder.of(online ? Material.PLAYER_HEAD : Material.SKELETON_SKULL)
                .name(name).lore(lore).build();
    }

    /**
     * Refuses with a sound, without refreshing, when the target is the viewer, the leader, or
     * someone the viewer does not outrank. Right click demotes, shift-right arms or confirms a
     * kick, and drop keys transfer leadership for a leader. Every other click, including left and
     * shift-left, promotes. Any action except shift-right clears pendingKick.
     */
    private void act(final UUID memberId, final GuildRank viewerRank, final ClickType click) {
        final OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
        final GuildRank rank = this.guilds.rankOf(this.guild, memberId);

        if (memberId.equals(this.viewer.getUniqueId())
                || this.guild.isLeader(memberId) || !viewerRank.outranks(rank)) {
            this.viewer.playSound(this.viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }

        switch (click) {
            case RIGHT -> {
                this.pendingKick = null;
                this.shift(member, rank, false);
            }
            case SHIFT_RIGHT -> {
                // A kick needs a second shift+right click to confirm.
                if (memberId.equals(this.pendingKick)) {
                    this.pendingKick = null;
                    this.guilds.kick(this.viewer, member);
                } else {
                    // Arming a different member replaces the earlier one, so only one kick can be
                    // pending; the refresh below shows the confirm line on that member's row.
                    this.pendingKick = memberId;
                    this.viewer.playSound(this.viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 0.8f);
                }
            }
            case DROP, CONTROL_DROP -> {
                if (this.guild.isLeader(this.viewer.getUniqueId())) {
                    // For a non-leader, a drop press does nothing beyond clearing pendingKick.
                    this.guilds.transferLeadership(this.viewer, member);
                }
                this.pendingKick = null;
            }
            default -> {
                // Any other click promotes.
                this.pendingKick = null;
                this.shift(member, rank, true);
            }
        }
        this.refresh();
    }

    /** Steps a member one place up or down the guild's own rank ladder. */
    private void shift(final OfflinePlayer member, final GuildRank current, final boolean up) {
        // Promotion and demotion both need PROMOTE.
        if (!this.guilds.can(this.guild, this.viewer.getUniqueId(), GuildRank.Permission.PROMOTE)) {
            this.viewer.playSound(this.viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }

        // The ladder is every rank the service lists, sorted by ascending weight and searched by
        // id, so each step moves to the next heavier or lighter rank. For example, with weights 0,
        // 10 and 20, a member at 10 goes to 20 on promote and to 0 on demote. At either end the
        // target falls outside the list, and the click is refused with a sound.
        final List<GuildRank> ladder = new ArrayList<>(this.guilds.ranks());
        ladder.sort(Comparator.comparingInt(GuildRank::weight));

        int index = -1;
        for (int i = 0; i < ladder.size(); i++) {
            if (ladder.get(i).id().equals(current.id())) {
                index = i;
                break;
            }
        }
        // A rank missing from the ladder ends the click silently, with no sound.
        if (index < 0) {
            return;
        }

        final int target = up ? index + 1 : index - 1;
        if (target < 0 || target >= ladder.size()) {
            this.viewer.playSound(this.viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }

        final GuildRank newRank = ladder.get(target);
        // Promotion only goes to ranks the manager outranks.
        final GuildRank actorRank = this.guilds.rankOf(this.guild, this.viewer.getUniqueId());
        // Only promotions face this check; a demotion moves to a lighter rank than the one the
        // member already holds.
        if (up && !actorRank.outranks(newRank)) {
            this.viewer.playSound(this.viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }

        this.guilds.setRank(this.viewer, member, newRank.id());
        this.viewer.playSound(this.viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, up ? 1.5f : 0.8f);
    }

    private String nameOf(final UUID playerId) {
        final String name = Bukkit.getOfflinePlayer(playerId).getName();
        // A player the server has never seen may have no name; the first eight characters of the
        // UUID are shown instead, and the name sort uses them too.
        return name == null ? playerId.toString().substring(0, 8) : name;
    }
}
