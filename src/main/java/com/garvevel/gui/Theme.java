package com.garvevel.gui;

import com.garvevel.core.message.MessageService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The shared look of the plugin's menus: colour tags, chrome items, progress
 * bars, player heads, navigation buttons and lore helpers.
 */
public final class Theme {

	// — Palette ————————————————————————————————————————————————

	public static final String GOLD     = "<#F5C24A>";
	/**
	 * These are markup tags, not colours; they only take effect once passed through
	 * MessageService.parse.
	 */
	public static final String PURPLE   = "<#A874E8>";
	public static final String BLUE     = "<#5B9BE8>";
	public static final String CYAN     = "<#4FD6D2>";
	public static final String RED      = "<#E05A5A>";
	public static final String GREEN    = "<#63D471>";
	public static final String AMBER    = "<#E8A33D>";
	public static final String TEXT    = "<#C8CBD4>"; // body copy
	public static final String MUTED   = "<#8A8F9C>"; // secondary copy
	public static final String FAINT   = "<#5A5F6B>"; // chrome / dividers
	public static final String VALUE   = "<#F0F2F6>"; // emphasised values

	/** The faint rule rendered between lore sections. */
	public static final String RULE    = FAINT + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬";

	/** A vertical accent for structured rows in lore. */
	public static final String BULLET  = FAINT + "▎ ";

	/** A gold arrow prefix for action lines. */
	public static final String ACTION  = GOLD + "➤ ";

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private Theme() {}

	// — Chrome ————————————————————————————————————————————————

	/** The recessed panel that fills every slot of a screen. */
	public static ItemStack panel() {
		return blank(Material.BLACK_STAINED_GLASS_PANE);
	}

	/** The frame border framing the whole viewport. */
	public static ItemStack frame() {
		return blank(Material.GRAY_STAINED_GLASS_PANE);
	}

	/** A purple divider pane. */
	public static ItemStack divider() {
		return blank(Material.PURPLE_STAINED_GLASS_PANE);
	}

	/** An empty content slot in light grey glass, quieter than {@link #panel}. */
	public static ItemStack slot() {
		return blank(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
	}

	/** A stack with no visible name or lore, used purely as chrome. */
	public static ItemStack blank(Material material) {
		// The empty name and hidden attributes keep filler panes from showing a tooltip name or
		// attribute text.
		return ItemBuilder.of(material)
				.name(Component.empty())
				.hideAttributes()
				.build();
	}

	// — Typography ——————————————————————————————————————————

	/**
	 * A segmented progress bar: the filled part in {@code filledColour}, the rest in
	 * the faint chrome colour. {@code width} is the segment count.
	 */
	public static String bar(double fraction, int width, String filledColour) {
		// A width of 0 or below still draws one segment.
		int segments = Math.max(1, width);
		// The fraction is clamped to 0..1 before rounding: 0.36 at width 10 gives 3.6, so 4 lit
		// and 6 faint. NaN rounds to 0 lit.
		int lit = (int) Math.round(Math.min(1.0, Math.max(0.0, fraction)) * segments);
		StringBuilder bar = new StringBuilder(filledColour);
		bar.append("▍".repeat(lit));
		// A full bar gets no trailing FAINT tag.
		if (lit < segments) {
			bar.append(FAINT).append("▍".repeat(segments - lit));
		}
		return bar.toString();
	}

	/** A bar in the default filled colour (purple). */
	public static String bar(double fraction) {
		return bar(fraction, 10, PURPLE);
	}

	// — Player identity ————————————————————————————————————

	/** A player head with an owning-skin and the supplied name + lore. */
	public static ItemStack playerHead(Player player, Component name, List<Component> lore) {
		ItemStack head = new ItemStack(Material.PLAYER_HEAD);
		// If the meta is not a SkullMeta, a bare head with no name or lore is returned.
		if (head.getItemMeta() instanceof SkullMeta meta) {
			meta.setOwningPlayer(player);
			meta.displayName(name);
			meta.lore(lore);
			// Required: edits to the meta do not reach the stack until it is set back.
			head.setItemMeta(meta);
		}
		return head;
	}

	// — Navigation buttons —————————————————————————————————

	/** A "back" button. */
	public static ItemStack back(MessageService m) {
		return button(m, Material.ARROW, GOLD + "‹ Back", MUTED + "Return to the previous screen");
	}

	/** A "close" button. */
	public static ItemStack close(MessageService m) {
		return button(m, Material.BARRIER, RED + "✖ Close", MUTED + "Close this window");
	}

	/** A paging "previous" arrow. */
	public static ItemStack previous(MessageService m) {
		return button(m, Material.ARROW, GOLD + "‹ Previous", MUTED + "Go back a page");
	}

	/** A paging "next" arrow. */
	public static ItemStack next(MessageService m) {
		return button(m, Material.ARROW, GOLD + "Next ›", MUTED + "Go forward a page");
	}

	private static ItemStack button(MessageService m, Material material, String name, String hint) {
		return ItemBuilder.of(material)
				.name(m.parse(name))
				.lore(List.of(m.parse(hint)))
				.hideAttributes()
				.build();
	}

	// — Lore composition ————————————————————————————————————

	/**
	 * Joins {@code sections} into one lore list, separated by a faint rule so
	 * each block of information reads as its own card. Empty sections are skipped
	 * and no rule is emitted before the first or after the last.
	 */
	public static List<Component> compose(MessageService m, List<List<Component>> sections) {
		List<Component> lore = new ArrayList<>();
		for (List<Component> section : sections) {
			// Null sections are skipped the same way as empty ones.
			if (section == null || section.isEmpty()) continue;
			// The rule goes only between kept sections: [A, empty, B] gives A, rule, B.
			if (!lore.isEmpty()) {
				lore.add(m.parse(RULE));
			}
			lore.addAll(section);
		}
		return lore;
	}

	/** A "label: value" row with the standard muted/value split and bullet accent. */
	public static String row(String label, String value) {
		// Returns unparsed markup, e.g. row("Level", "5") is BULLET + MUTED + "Level " + VALUE +
		// "5".
		return BULLET + MUTED + label + " " + VALUE + value;
	}

	/** A locked/unmet line, readable but plainly red. */
	public static String locked(String reason) {
		return RED + "✖ " + MUTED + reason;
	}

	/** An available/active line, plainly green. */
	public static String available(String action) {
		return GREEN + "✔ " + TEXT + action;
	}
}
