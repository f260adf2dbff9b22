package com.garvevel.core.message;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Fluent {@link TagResolver} builder.
 *
 * <p>Plain values are inserted via {@link Placeholder#unparsed}, so player-supplied
 * strings (names, custom values) are never re-parsed as MiniMessage tags — a name
 * containing {@code <} cannot inject markup.
 */
public final class Placeholders {

    private final List<TagResolver> resolvers = new ArrayList<>(6);

    private Placeholders() {
    }

    public static Placeholders create() {
        return new Placeholders();
    }

    /**
     * The array feeds straight into the TagResolver varargs of MessageService.
     */
    public static TagResolver[] of(String key, Object value) {
        return create().with(key, value).build();
    }

    public static TagResolver[] of(String firstKey, Object firstValue, String secondKey, Object secondValue) {
        return create().with(firstKey, firstValue).with(secondKey, secondValue).build();
    }

    public Placeholders with(String key, Object value) {
        // String.valueOf turns a null value into the text "null". Any markup in the value shows as
        // literal text.
        resolvers.add(Placeholder.unparsed(key, String.valueOf(value)));
        return this;
    }

    public Placeholders with(String key, Component value) {
        // The component is inserted as given and is not parsed again.
        resolvers.add(Placeholder.component(key, value));
        return this;
    }

    /** Inserts a MiniMessage fragment that should be rendered (e.g. a prefix). */
    public Placeholders withMarkup(String key, String markup) {
        // Markup in the value is rendered, so player-supplied text must go through with() instead.
        resolvers.add(Placeholder.parsed(key, markup));
        return this;
    }

    public TagResolver[] build() {
        // Returns a new array, so later with() calls do not change arrays already built.
        return resolvers.toArray(TagResolver[]::new);
    }
}
