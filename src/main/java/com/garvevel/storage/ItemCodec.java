package com.garvevel.storage;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

/**
 * Text form of item lists for the database.
 *
 * <p>Format: {@code v1:} followed by one entry per slot, separated by {@code ;}. An entry is the
 * item's bytes in Base64, or {@code -} for an empty slot, so positions survive a round trip.
 */
public final class ItemCodec {

    private static final String VERSION = "v1:";
    private static final String EMPTY = "-";

    private ItemCodec() {
    }

    /** Encodes the list; null and air entries are kept as empty slots. */
    public static String encodeAll(List<ItemStack> items) {
        StringBuilder builder = new StringBuilder(VERSION);
        if (items == null) {
            return builder.toString();
        }
        for (int index = 0; index < items.size(); index++) {
            if (index > 0) {
                builder.append(';');
            }
            ItemStack item = items.get(index);
            builder.append(item == null || item.getType().isAir()
                    ? EMPTY : Base64.getEncoder().encodeToString(item.serializeAsBytes()));
        }
        return builder.toString();
    }

    /**
     * Decodes a list written by {@link #encodeAll}; null or blank gives an empty list. An entry
     * that cannot be read is logged and left as an empty slot.
     */
    public static List<ItemStack> decodeAll(String encoded, Logger logger) {
        List<ItemStack> items = new ArrayList<>();
        if (encoded == null || encoded.isBlank()) {
            return items;
        }
        String body = encoded.startsWith(VERSION) ? encoded.substring(VERSION.length()) : encoded;
        if (body.isEmpty()) {
            return items;
        }
        for (String entry : body.split(";", -1)) {
            if (entry.isEmpty() || entry.equals(EMPTY)) {
                items.add(null);
                continue;
            }
            try {
                items.add(ItemStack.deserializeBytes(Base64.getDecoder().decode(entry)));
            } catch (RuntimeException exception) {
                logger.warning("Could not decode a stored item (slot " + items.size() + "): " + exception.getMessage());
                items.add(null);
            }
        }
        return items;
    }
}
