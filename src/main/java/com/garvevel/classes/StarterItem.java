package com.garvevel.classes;

import com.garvevel.core.message.MessageService;
import com.garvevel.gui.ItemBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One entry of a class starter kit.
 */
  public record StarterItem(Material material,
                          int amount,
                          String name,
                          List<String> lore,
                          Map<String, Integer> enchantments,
                          int modelData,
                          boolean unbreakable,
                          int slot) {
    /** Builds the stack; {@code messages} parses authored text. */
    public ItemStack build(MessageService messages) {
      // Attribute tooltips are hidden on every kit item.
      ItemBuilder builder = ItemBuilder.of(material, amount).hideAttributes();
      if (name != null && !name.isBlank()) {
        builder.name(messages.parse(name));
      }
      if (lore != null && !lore.isEmpty()) {
        builder.lore(messages.parseAll(lore));
      }
      builder.modelData(modelData);
      ItemStack stack = builder.build();
      ItemMeta meta = stack.getItemMeta();
      // Unbreakable is set through the meta and written back, since changing the meta copy alone
      // does not alter the stack.
      if (meta != null) {
        meta.setUnbreakable(unbreakable);
        stack.setItemMeta(meta);
      }
      // Enchanting after setItemMeta keeps the meta write from replacing the enchantments; unsafe
      // adds allow levels above the vanilla maximum.
      enchantments.forEach((enchantmentKey, level) -> {
        Enchantment enchantment = resolveEnchantment(enchantmentKey);
        // Unknown keys and levels of 0 or less are skipped silently.
        if (enchantment != null && level > 0) {
          stack.addUnsafeEnchantment(enchantment, level);
        }
      });
      return stack;
    }

    /**
     * Resolves an enchantment authored as a namespaced key
     * ({@code minecraft:sharpness}); a bare key gets the default
     * {@code minecraft:} namespace. Returns null when the key is blank,
     * malformed, or matches nothing.
     */
    public static Enchantment resolveEnchantment(String configured) {
      if (configured == null || configured.isBlank()) {
        return null;
      }
      // " Sharpness " becomes "sharpness", which NamespacedKey.fromString reads as
      // minecraft:sharpness.
      String normalised = configured.trim().toLowerCase(Locale.ROOT);
      NamespacedKey key = NamespacedKey.fromString(normalised);
      if (key == null) {
        return null;
      }
      // Any registry failure is treated as an unknown enchantment.
      try {
        return Registry.ENCHANTMENT.get(key);
      } catch (Throwable ignored) {
        return null;
      }
    }

    /** Display name of the stack, falling back to the material name. */
    public Component displayName(MessageService messages) {
      // Without a name this falls back to the raw enum name, e.g. DIAMOND_SWORD.
      return name != null && !name.isBlank() ? messages.parse(name) : Component.text(material.name());
    }
  }
