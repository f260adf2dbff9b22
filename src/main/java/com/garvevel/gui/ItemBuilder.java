package com.garvevel.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fluent {@link ItemStack} builder for menu icons and kit items.
 *
 * <p>Every setter changes this builder and returns it, so a kept builder needs no reassignment.
 * Names and lore lines are shown upright unless their markup asks for italics.</p>
 */
public final class ItemBuilder {

	private final Material material;
	private int amount;
	private Component name;
	private List<Component> lore;
	private boolean glow;
	private boolean hideAttributes;
	private int modelData;

	private ItemBuilder(Material material, int amount) {
		this.material = material;
		amount(amount);
	}

	public static ItemBuilder of(Material material) {
		return new ItemBuilder(material, 1);
	}

	public static ItemBuilder of(Material material, int amount) {
		return new ItemBuilder(material, amount);
	}

	/** The material named by a config value, or the fallback when the name is unknown. */
	public static ItemBuilder ofName(String materialName, Material fallback) {
		Material material = materialName == null ? null : Material.matchMaterial(materialName);
		return of(material == null ? fallback : material);
	}

	public ItemBuilder name(Component name) {
		this.name = upright(name);
		return this;
	}

	/** Replaces the lore. */
	public ItemBuilder lore(List<Component> lore) {
		List<Component> lines = new ArrayList<>(lore.size());
		for (Component line : lore) {
			lines.add(upright(line));
		}
		this.lore = lines;
		return this;
	}

	/** Clamped to a stack of 1 to 64. */
	public ItemBuilder amount(int amount) {
		this.amount = Math.max(1, Math.min(64, amount));
		return this;
	}

	/** An enchantment glint without any enchantment text. */
	public ItemBuilder glow(boolean glow) {
		this.glow = glow;
		return this;
	}

	public ItemBuilder hideAttributes() {
		this.hideAttributes = true;
		return this;
	}

	/** Custom model data; zero or less leaves it unset. */
	public ItemBuilder modelData(int modelData) {
		this.modelData = modelData;
		return this;
	}

	/** A new stack on every call. */
	public ItemStack build() {
		ItemStack stack = new ItemStack(material, amount);
		ItemMeta meta = stack.getItemMeta();
		if (meta == null) {
			return stack;
		}
		if (name != null) {
			meta.displayName(name);
		}
		if (lore != null) {
			meta.lore(lore);
		}
		if (glow) {
			meta.setEnchantmentGlintOverride(true);
		}
		if (hideAttributes) {
			meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
		}
		if (modelData > 0) {
			meta.setCustomModelData(modelData);
		}
		stack.setItemMeta(meta);
		return stack;
	}

	private static Component upright(Component text) {
		return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
	}
}
