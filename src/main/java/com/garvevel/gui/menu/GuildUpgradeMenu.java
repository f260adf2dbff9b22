/*
 * Builds a six-row paginated screen with one clickable icon for each upgrade that GuildService
 * lists. icon() reads the guild's current level for the upgrade, the cost of the next level, the
 * bank balance and the guild level. It turns them into MiniMessage placeholders that fill the
 * lore, a status line and the icon's material. A click asks GuildService to buy the upgrade for
 * the viewer, plays a sound chosen by the returned Result, then calls refresh(). All text comes
 * from messages.yml keys, with inline defaults.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.PaginatedMenu;
import com.garvevel.hook.VaultHook;
import com.garvevel.social.Guild;
import com.garvevel.social.GuildRank;
import com.garvevel.social.GuildService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Guild-wide upgrades funded by the shared bank. */
public final class GuildUpgradeMenu extends PaginatedMenu {

    /**
     * Supplies the name, upgrade levels, bank and guild level shown on icons; purchases pass only
     * the viewer and upgrade id to GuildService, never this object.
     */
    private final Guild guild;
    private final GuildService guilds;
    private final VaultHook economy;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public GuildUpgradeMenu(Player viewer, Guild guild, GuildService guilds, VaultHook economy,
                            MessageService messages, ConfigService configs) {
        super(viewer, 6);
        this.guild = guild;
        this.guilds = guilds;
        this.economy = economy;
        this.messages = messages;
        // Read once at construction and reused for every title, name, lore and status lookup.
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(
                messagesConfig.getString("menus.guild-upgrades.title", "<dark_gray><guild> <dark_gray>Upgrades"),
                Placeholders.of("guild", guild.name()));
    }

    @Override
    protected List<MenuItem> entries() {
        List<MenuItem> items = new ArrayList<>();
        for (GuildService.Upgrade upgrade : guilds.upgrades()) {
            // Each lambda captures its own upgrade, so a click buys the upgrade the icon was built
            // for.
            items.add(MenuItem.clickable(icon(upgrade), event -> {
                GuildService.Result result = guilds.purchaseUpgrade(viewer, upgrade.id());
                // OK plays the level-up sound at pitch 1.4; any other Result plays the villager
                // refusal at pitch 1.0; volume is 0.8 either way. refresh() follows whatever the
                // outcome.
                viewer.playSound(viewer.getLocation(),
                        result == GuildService.Result.OK ? Sound.ENTITY_PLAYER_LEVELUP : Sound.ENTITY_VILLAGER_NO,
                        0.8F, result == GuildService.Result.OK ? 1.4F : 1.0F);
                refresh();
            }));
        }
        return items;
    }

    private ItemStack icon(GuildService.Upgrade upgrade) {
        int current = guild.upgradeLevel(upgrade.id());
        // Uses >= so a stored level above the maximum still counts as maxed.
        boolean maxed = current >= upgrade.maximumLevel();
        // A maxed upgrade gets cost 0 and upgradeCost is never asked for a level past the cap;
        // otherwise it prices current + 1, e.g. level 2 of 5 shows the price of level 3.
        double cost = maxed ? 0.0D : guilds.upgradeCost(upgrade, current + 1);
        // Combines bank funds and the required guild level but not the viewer's permission, which
        // only the status chain checks.
        boolean affordable = !maxed && guild.bank() >= cost && guild.level() >= upgrade.requiredGuildLevel();

        // "next" is clamped to the maximum, so an upgrade at 5/5 shows 5, not 6.
        TagResolver[] placeholders = Placeholders.create()
                .with("upgrade", upgrade.displayName())
                .with("level", current)
                .with("maximum", upgrade.maximumLevel())
                .with("next", Math.min(upgrade.maximumLevel(), current + 1))
                .with("cost", economy.format(cost))
                .with("bank", economy.format(guild.bank()))
                .with("required_level", upgrade.requiredGuildLevel())
                .with("guild_level", guild.level())
                .build();

        List<Component> lore = new ArrayList<>(messages.parseAll(upgrade.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(messagesConfig.getStringList(
                maxed ? "menus.guild-upgrades.maxed-lore" : "menus.guild-upgrades.entry-lore"), placeholders));
        lore.add(Component.empty());
        // The first matching case wins, in this order: maxed, guild level, permission, funds. A
        // guild that is both under-level and short of money shows only the level status.
        String statusKey;
        if (maxed) {
            statusKey = "menus.guild-upgrades.status.maxed";
        } else if (guild.level() < upgrade.requiredGuildLevel()) {
            statusKey = "menus.guild-upgrades.status.level";
        } else if (!guilds.can(guild, viewer.getUniqueId(), GuildRank.Permission.PURCHASE_UPGRADE)) {
            statusKey = "menus.guild-upgrades.status.no-permission";
        } else if (!affordable) {
            statusKey = "menus.guild-upgrades.status.cost";
        } else {
            statusKey = "menus.guild-upgrades.status.available";
        }
        lore.add(messages.parse(messagesConfig.getString(statusKey, "<gray>-"), placeholders));

        // Maxed shows a nether star and affordable shows the upgrade's own icon; anything else
        // shows gray dye. Because affordable ignores permission, a viewer without PURCHASE_UPGRADE
        // still sees the real icon.
        return ItemBuilder.of(maxed ? Material.NETHER_STAR : (affordable ? upgrade.icon() : Material.GRAY_DYE))
                .name(messages.parse(messagesConfig.getString(
                        "menus.guild-upgrades.entry-name",
                        "<light_purple><upgrade> <dark_gray>(<white><level><dark_gray>/<white><maximum><dark_gray>)"),
                        placeholders))
                .lore(lore)
                .glow(maxed)
                .hideAttributes()
                .build();
    }
}
