package com.garvevel.gui;

import com.garvevel.core.message.MessageService;
import com.garvevel.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * A {@link Menu} that spreads a list of entries over pages: each page fills the
 * slots inside the outer frame, row by row, and Previous/Next arrows appear on
 * the bottom row when there are more pages.
 *
 * <p>Subclasses supply the content via {@link #entries()} and (optionally) the
 * {@link #header} band; everything grid-shaped is handled here. Page state
 * survives a {@code refresh()}.</p>
 */
public abstract class PaginatedMenu extends Menu {

	/**
	 * Never reset by open or refresh, so the page survives rebuilds. build() clamps it to the
	 * current page count.
	 */
	private int page;

	protected PaginatedMenu(Player viewer, int rows) {
		super(viewer, rows);
	}

	/** The full, ordered set of entries to present (across all pages). */
	protected abstract List<MenuItem> entries();

	/** Optional extra chrome drawn before content. */
	protected void decorate() {
	}

	/**
	 * Write the header band: the viewer's head at the top centre, with the subtitle
	 * and, if a profile is given, its level and class.
	 */
	protected void header(MessageService messages, PlayerProfile profile, String subtitle) {
		List<Component> lore = new ArrayList<>();
		lore.add(messages.parse(Theme.MUTED + subtitle));
		lore.add(messages.parse(Theme.RULE));
		if (profile != null) {
			lore.add(messages.parse(Theme.row("Level", String.valueOf(profile.level()))));
			lore.add(messages.parse(Theme.row("Class", profile.hasClass() ? profile.classId() : "None")));
		}
		set(4, MenuItem.display(Theme.playerHead(
				viewer,
				messages.parse(Theme.GOLD + "◆ " + viewer.getName()),
				lore)));
	}

	/** Label for the back-to-previous-page arrow. */
	protected Component previousLabel() {
		return Component.text("« Previous Page");
	}

	/** Label for the forward-to-next-page arrow. */
	protected Component nextLabel() {
		return Component.text("Next Page »");
	}

	/**
	 * The content rectangle for the current menu size: every slot inside the outer
	 * frame, row by row.
	 */
	protected int[] contentLayout() {
		int rows = size() / 9;
		// At least one body row. Two rows still use row 1, slots 10..16 less 12 to 14, where the
		// arrows and the menus' middle button sit, since that row is also the bottom row. One row gives slots past size, which set() drops.
		// Six rows give 4 × 7 = 28 slots.
		int bodyRows = Math.max(1, rows - 2);
		int[] slots = new int[bodyRows * 7];
		int index = 0;
		for (int row = 1; row <= bodyRows; row++) {
			for (int col = 1; col <= 7; col++) {
				if (row == rows - 1 && col >= 3 && col <= 5) continue;
				slots[index++] = row * 9 + col;
			}
		}
		return Arrays.copyOf(slots, index);
	}

	/** How many entries one page can hold for the current layout. */
	protected int contentSlots() {
		return contentLayout().length;
	}

	protected int page() {
		return page;
	}

	protected int pageCount(int entryCount) {
		// With 28 slots per page, 29 entries gives 2 pages. 0 entries still gives 1 page, so the
		// clamp below stays at 0 or above.
		return Math.max(1, (int) Math.ceil(entryCount / (double) contentSlots()));
	}

	@Override
	protected void build() {
		decorate();

		List<MenuItem> all = entries();
		int perPage = contentSlots();
		int pages = pageCount(all.size());
		// Pulls the page back if the entries shrank, e.g. page 2 with only 2 pages left becomes
		// page 1.
		page = Math.min(page, pages - 1);

		// Lay this page into the content rectangle.
		int[] layout = contentLayout();
		// Page 1 with 28 per page shows entries 28..55, cut short at the list end.
		int start = page * perPage;
		int end = Math.min(all.size(), start + perPage);
		for (int index = start; index < end; index++) {
			set(layout[index - start], all.get(index));
		}

		// Page arrows on the bottom row.
		if (page > 0) {
			set(size() - 6, ItemBuilder.of(Material.ARROW).name(previousLabel()).build(), event -> {
				page--;
				playClick();
				// refresh() re-lays the same inventory without reopening it, and build() keeps the
				// updated page.
				refresh();
			});
		}
		if (page < pages - 1) {
			set(size() - 4, ItemBuilder.of(Material.ARROW).name(nextLabel()).build(), event -> {
				page++;
				playClick();
				refresh();
			});
		}
	}

	/** A short, soft tick for menu navigation. */
	protected void playClick() {
		viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
	}
}
