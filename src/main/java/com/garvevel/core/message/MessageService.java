package com.garvevel.core.message;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

/**
 * MiniMessage rendering over {@code messages.yml}.
 *
 * <p>All output is built with the Adventure <em>component</em> API.
 *
 * <h2>Fail-soft parsing</h2>
 *
 * {@link #parse} and {@link #parseAll} never throw. If a line cannot be
 * rendered, its tags are stripped and it is sent as plain text, with a
 * one-time warning per distinct template.
 *
 * <h2>Prefix</h2>
 *
 * The global prefix is read on reload and offered to every template as the
 * {@code <prefix>} placeholder.
 */
public final class MessageService implements Service, Reloadable {

    /** Empty until the file is bound in {@link #start()}. */
    private static final Component MISSING_PREFIX = Component.empty();

    private final ConfigService configs;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Holds only placeholder-free renders, keyed by message key. Reload clears it because each
     * entry embeds the old template and prefix.
     */
    private final Map<String, Component> staticCache = new ConcurrentHashMap<>();
    private ConfigFile file;

    /** Template strings whose runtime failure was already reported once. */
    private final Set<String> brokenMarkup = ConcurrentHashMap.newKeySet();

    /**
     * Kept as raw markup so templates re-parse it through the prefix placeholder; the field below
     * holds the rendered form for prefix().
     */
    private String prefixMarkup = "";
    private Component prefix = MISSING_PREFIX;

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        // The file must be bound before the prefix is read from it, and the cache is cleared only
        // after both are replaced.
        file = configs.get("messages.yml");
        prefixMarkup = file.getString("prefix", "");
        prefix = miniMessage.deserialize(prefixMarkup);
        staticCache.clear();
    }

    /** Raw MiniMessage template, placeholders unresolved. */
    public String markup(String key) {
        // A missing key renders as a red marker naming the key rather than as an empty line, so
        // send() still delivers it.
        return file.getString(key, "<red>[missing message: " + key + "]");
    }

    /** Renders a template with no dynamic placeholders (result is cached). */
    public Component render(String key) {
        // Only the first call per key parses; later calls return the stored component until reload
        // or stop.
        return staticCache.computeIfAbsent(key, k ->
                miniMessage.deserialize(markup(k), prefixResolver()));
    }

    /** Renders a template against the supplied placeholders. */
    public Component render(String key, TagResolver... placeholders) {
        // No placeholders means the output depends only on the key, so the cached path applies.
        if (placeholders.length == 0) {
            return render(key);
        }
        // Not cached, because the output varies with the placeholders. Unlike parse, this does not
        // catch parse failures.
        return miniMessage.deserialize(markup(key), merge(placeholders));
    }

    /** Renders a list template: one Component per line. */
    public List<Component> renderList(String key, TagResolver... placeholders) {
        List<String> lines = file.getStringList(key);
        List<Component> rendered = new ArrayList<>(lines.size());
        // One resolver is built and shared by every line.
        TagResolver resolver = merge(placeholders);
        for (String line : lines) {
            rendered.add(miniMessage.deserialize(line, resolver));
        }
        return rendered;
    }

    /**
     * Parses an arbitrary MiniMessage string — skill/item names, display fields,
     * lore lines from edited config files. Never throws: a failure degrades to
     * plain text. {@code null} yields an empty component.
     */
    public Component parse(String markup, TagResolver... placeholders) {
        if (markup == null) {
            return Component.empty();
        }
        try {
            return miniMessage.deserialize(markup, merge(placeholders));
        } catch (RuntimeException failure) {
            return fallback(markup, failure);
        }
    }

    /**
     * Parses a list of lines with one shared resolver. A bad line degrades to
     * plain text instead of taking its neighbours down with it.
     */
    public List<Component> parseAll(List<String> markup, TagResolver... placeholders) {
        if (markup == null) {
            return List.of();
        }
        TagResolver resolver = merge(placeholders);
        List<Component> rendered = new ArrayList<>(markup.size());
        for (String line : markup) {
            // Null lines are dropped, so the result can be shorter than the input.
            if (line == null) {
                continue;
            }
            try {
                rendered.add(miniMessage.deserialize(line, resolver));
            } catch (RuntimeException failure) {
                rendered.add(fallback(line, failure));
            }
        }
        return rendered;
    }

    // ------------------------------------------------------------------ //
    // FAIL-SOFT CORE                                                     //
    // ------------------------------------------------------------------ //

    private Component fallback(String template, RuntimeException failure) {
        // add() is true only on first sight of a template, so each distinct template warns once.
        // Reload never clears this set.
        if (brokenMarkup.add(template)) {
            Logger.getLogger("GarveVel").warning(
                    "Could not render a message and fell back to plain text: "
                            + failure.getMessage() + " -- in: " + template);
        }
        // Removes everything from a "<" up to the next ">". For example "<red>Hi <name>!" becomes
        // "Hi !", so placeholders are dropped rather than filled in. A "<" with no later ">" is
        // kept.
        return Component.text(template.replaceAll("<[^>]*>", ""));
    }

    /** Sends a template to an audience; blank templates are skipped. */
    public void send(Audience audience, String key, TagResolver... placeholders) {
        // The check runs on the raw template before placeholders. A template that is non-blank but
        // renders empty is still sent.
        if (markup(key).isBlank()) {
            return;
        }
        audience.sendMessage(render(key, placeholders));
    }

    /** Sends a multi-line template as one message per line. */
    public void sendList(Audience audience, String key, TagResolver... placeholders) {
        renderList(key, placeholders).forEach(audience::sendMessage);
    }

    public void actionBar(Audience audience, String key, TagResolver... placeholders) {
        audience.sendActionBar(render(key, placeholders));
    }

    public void actionBarRaw(Audience audience, Component component) {
        audience.sendActionBar(component);
    }

    public void title(Audience audience, String titleKey, String subtitleKey, TagResolver... placeholders) {
        // Timings are read from the file on every call, with defaults of 250, 1500 and 500 ms.
        // Title and subtitle share the same placeholders.
        Title.Times times = Title.Times.times(
                Duration.ofMillis(file.getLong("titles.fade-in-millis", 250)),
                Duration.ofMillis(file.getLong("titles.stay-millis", 1_500)),
                Duration.ofMillis(file.getLong("titles.fade-out-millis", 500)));
        audience.showTitle(Title.title(render(titleKey, placeholders),
                render(subtitleKey, placeholders), times));
    }

    public Component prefix() {
        return prefix;
    }

    private TagResolver prefixResolver() {
        return Placeholder.parsed("prefix", prefixMarkup);
    }

    /**
     * The prefix resolver is always included, so every template can use the prefix placeholder
     * without callers supplying it.
     */
    private TagResolver merge(TagResolver... placeholders) {
        if (placeholders.length == 0) {
            return prefixResolver();
        }
        TagResolver[] merged = new TagResolver[placeholders.length + 1];
        merged[0] = prefixResolver();
        System.arraycopy(placeholders, 0, merged, 1, placeholders.length);
        return TagResolver.resolver(merged);
    }

    @Override
    public void stop() {
        // Only the cache is dropped; the bound file and prefix stay in place.
        staticCache.clear();
    }
}
