/*
 * Rewrites an item stack's visible presentation from its item definition, per-item instance data
 * and resolved rarity settings. render builds one set of placeholders for the name, then appends
 * lore sections in a fixed order. Each helper adds its lines to a shared list and opens with a
 * blank separator only when it has something to show. Message templates come from items.yml with
 * built-in fallbacks, and stat names come from stats.yml. Italics are stripped from every line and
 * the meta is written back; only then is the glow added, on a freshly read meta.
 */
package com.garvevel.item;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Rebuilds an item's display name, lore, glow and custom-model-data so that everything a player
 * sees is derived from the {@link ItemInstance} on the stack.
 */
public final class LoreRenderer
{
    private final ConfigService configs;
    private final MessageService messages;
    private final ItemKeys keys;

    public LoreRenderer(ConfigService configs, MessageService messages, ItemKeys keys)
    {
        this.configs = configs;
        this.messages = messages;
        this.keys = keys;
    }

    /**
     * Renders the full lore block.
     *
     * @param socketStats stats contributed by inserted runes
     */
    public void render(ItemStack stack, ItemDefinition definition, ItemInstance instance,
            RaritySettings settings, Map<Stat, Double> socketStats)
    {
        // Without item meta there is nothing to render, so the stack is left untouched.
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        ConfigFile config = configs.get("items.yml");
        int upgrade = instance.upgradeLevel();

        // The suffix is empty at upgrade 0; otherwise the configured format has <upgrade>
        // replaced, so upgrade 3 with no config entry gives " +3".
        TagResolver[] vars = Placeholders.create()
                .withMarkup("name", definition.displayName())
                .withMarkup("color", settings.color())
                .withMarkup("rarity", settings.coloredName())
                .with("upgrade", upgrade)
                .with("upgrade_suffix", upgrade > 0
                        ? config.getString("lore.upgrade-suffix-format", " +" + upgrade).replace("<upgrade>", String.valueOf(upgrade))
                        : "")
                .with("item_level", instance.itemLevel())
                .build();
        // Custom names render in italics by default in the client, so italics are turned off
        // explicitly.
        meta.displayName(messages.parse(config.getString("lore.name-format", "<color><name><upgrade_suffix>"), vars).decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();

        // The call order here is the order players see the sections in; the rarity line always
        // comes first, directly under the name, with no blank line before it.
        addRarityLine(lore, config, settings, definition);
        addStats(lore, config, instance, socketStats);
        addSockets(lore, config, instance);
        addRequirements(lore, config, definition, instance);
        addGrantedSkills(lore, config, definition);
        addDescription(lore, definition);
        addFooter(lore, config, instance);

        // Lore lines also default to italic, so each line is copied with italics disabled before
        // it is stored.
        List<Component> cleaned = new ArrayList<>(lore.size());
        for (Component line : lore) {
            cleaned.add(line.decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(cleaned);

        meta.setUnbreakable(definition.unbreakable());
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
        // A model data of zero or below leaves any custom model data already on the meta
        // unchanged.
        if (definition.modelData() > 0) {
            meta.setCustomModelData(definition.modelData());
        }
        // The meta must be stored before applyGlow, which reads its own copy from the stack;
        // glowing first would be overwritten by this call.
        stack.setItemMeta(meta);
        applyGlow(stack, settings);
    }

    private void addRarityLine(List<Component> lore, ConfigFile config, RaritySettings settings, ItemDefinition definition)
    {
        lore.add(messages.parse(config.getString("lore.rarity-line", "<rarity> <dark_gray><category>"),
                Placeholders.create()
                        .withMarkup("rarity", settings.coloredName())
                        .with("category", definition.category().displayName())
                        .build()));
    }

    private void addStats(List<Component> lore, ConfigFile config, ItemInstance instance, Map<Stat, Double> socketStats)
    {
        Map<Stat, Double> stats = instance.stats();
        // The blank separator is added only when either map has entries.
        if (stats.isEmpty() && socketStats.isEmpty()) {
            return;
        }
        lore.add(Component.empty());
        stats.forEach((stat, value) -> {
            double fromSockets = socketStats.getOrDefault(stat, 0.0);
            // The socketed template is chosen only for a positive rune share, and it shows the
            // instance value and the rune share separately. For example, a value of 10 with 4 from
            // runes fills <value> and <socket> with the formatted 10 and 4, each prefixed with
            // "+".
            String format = fromSockets > 0
                    ? config.getString("lore.stat-line-socketed", "<gray><stat>: <green><value> <dark_aqua>(<socket>)")
                    : config.getString("lore.stat-line", "<gray><stat>: <green><value>");
            lore.add(messages.parse(format, Placeholders.create()
                    .with("stat", displayName(stat))
                    .with("value", format(stat, value))
                    .with("socket", format(stat, fromSockets))
                    .build()));
        });
        // Stats granted only by runes.
        socketStats.forEach((stat, value) -> {
            // Stats already listed above are skipped, so each stat appears once; rune-only stats
            // get a line whatever their sign.
            if (!stats.containsKey(stat)) {
                lore.add(messages.parse(config.getString("lore.stat-line-rune", "<gray><stat>: <dark_aqua><value>"),
                        Placeholders.create()
                                .with("stat", displayName(stat))
                                .with("value", format(stat, value))
                                .build()));
            }
        });
    }

    private void addSockets(List<Component> lore, ConfigFile config, ItemInstance instance)
    {
        List<String> sockets = instance.sockets();
        if (sockets.isEmpty()) {
            return;
        }
        lore.add(Component.empty());
        lore.add(messages.parse(config.getString("lore.sockets-header", "<gray>Sockets:")));
        for (String content : sockets) {
            Component line;
            // A blank entry marks an empty socket. A filled entry is shown as stored;
            // SocketService.insert passes the rune definition id to insertRune.
            if (content.isBlank()) {
                line = messages.parse(config.getString("lore.socket-empty", "<dark_gray> ◆ Empty Socket"),
                        Placeholders.of("rune", content));
            } else {
                line = messages.parse(config.getString("lore.socket-filled", "<dark_aqua> ◆ <rune>"),
                        Placeholders.of("rune", content));
            }
            lore.add(line);
        }
    }

    private void addRequirements(List<Component> lore, ConfigFile config, ItemDefinition definition, ItemInstance instance)
    {
        boolean hasClassRequirement = !definition.allowedClasses().isEmpty();
        // Levels of 1 and below count as no level requirement; with no class list either, the
        // section and its blank line are skipped.
        if (instance.itemLevel() <= 1 && !hasClassRequirement) {
            return;
        }
        lore.add(Component.empty());
        if (instance.itemLevel() > 1) {
            lore.add(messages.parse(config.getString("lore.level-requirement", "<gray>Requires level <white><level>"),
                    Placeholders.of("level", instance.itemLevel())));
        }
        if (hasClassRequirement) {
            // Classes are joined with commas, so a list of mage and cleric gives "mage, cleric".
            lore.add(messages.parse(config.getString("lore.class-requirement", "<gray>Classes: <white><classes>"),
                    Placeholders.of("classes", String.join(", ", definition.allowedClasses()))));
        }
    }

    private void addGrantedSkills(List<Component> lore, ConfigFile config, ItemDefinition definition)
    {
        if (definition.grantedSkills().isEmpty()) {
            return;
        }
        lore.add(Component.empty());
        lore.add(messages.parse(config.getString("lore.skills-header", "<gray>Grants:")));
        // One line per granted skill, in list order.
        for (String skill : definition.grantedSkills()) {
            lore.add(messages.parse(config.getString("lore.skill-line", "<dark_gray> ✦ <light_purple><skill>"),
                    Placeholders.of("skill", skill)));
        }
    }

    private void addDescription(List<Component> lore, ItemDefinition definition)
    {
        if (definition.description().isEmpty()) {
            return;
        }
        lore.add(Component.empty());
        // Description lines are parsed as given, with no placeholders.
        lore.addAll(messages.parseAll(definition.description()));
    }

    private void addFooter(List<Component> lore, ConfigFile config, ItemInstance instance)
    {
        // The footer exists only for soulbound items; otherwise the lore ends with the previous
        // section.
        if (!instance.isSoulbound()) {
            return;
        }
        lore.add(Component.empty());
        lore.add(messages.parse(config.getString("lore.soulbound", "<red>Soulbound")));
    }

    private void applyGlow(ItemStack stack, RaritySettings settings)
    {
        // Glow is decided by the rarity settings alone, not by the item definition.
        if (!settings.glow()) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        // A hidden enchantment gives the item its glint.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        stack.setItemMeta(meta);
    }

    private String displayName(Stat stat)
    {
        // Looks up display.<id>.name in stats.yml, falling back to the stat's built-in default
        // name.
        return configs.get("stats.yml").section("display." + stat.id()).getString("name", stat.defaultName());
    }

    private String format(Stat stat, double value)
    {
        // The switch has no default branch, so every display mode needs a case here.
        String formatted = switch (stat.display()) {
            case PERCENT -> Numbers.percent(value);
            case DECIMAL -> Numbers.precise(value);
            case FLAT -> Numbers.format(value);
        };
        // Zero and positive values gain a leading "+"; negative values get no added sign.
        return (value >= 0 ? "+" : "") + formatted;
    }
}
