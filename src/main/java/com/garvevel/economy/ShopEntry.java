package com.garvevel.economy;

import com.garvevel.item.RarityTier;

/**
 * One purchasable line: what it is, what it costs, and what it costs to sell back.
 *
 * <p>A shop may list a plain vanilla item ({@code materialName}) or one of the generated RPG items
 * ({@code itemId}); it never lists both, which is enforced at load time.
 */
public record ShopEntry(
        String id,
        String itemId,
        String materialName,
        int amount,
        double buyPrice,
        double sellPrice,
        /** Remaining stock for this entry, or {@code -1} for unlimited. */
        int stock,
        /** Seconds before exhausted stock refills, or {@code 0} for no restock. */
        int restockSeconds,
        /** A rarity to force on this entry, or {@code null} for none. */
        RarityTier forcedRarity,
        /** An additional permission the player needs for this entry. Empty disables it. */
        String permission,
        /** The menu slot this entry occupies, or {@code -1} if none is set. */
        int menuSlot,
        /** The level a player needs for this entry. */
        int requiredLevel) {

    public boolean canBuy() {
        // A price of 0 turns that direction off; the loader keeps at least one of the two prices
        // positive.
        return buyPrice > 0.0;
    }

    public boolean canSell() {
        return sellPrice > 0.0;
    }

    public boolean isUnlimited() {
        // Any negative stock counts as unlimited, not only -1.
        return stock < 0;
    }

    public boolean restocks() {
        // Unlimited entries never restock, whatever restockSeconds says.
        return restockSeconds > 0 && !isUnlimited();
    }

    public boolean requiresPermission() {
        return permission != null && !permission.isBlank();
    }

    /** {@code true} when this entry grants a generated RPG item rather than a vanilla material. */
    public boolean isRpgItem() {
        // A blank itemId counts as a vanilla entry.
        return itemId != null && !itemId.isBlank();
    }

    /** The key used to look this entry up when a player tries to sell something. */
    public String matchKey() {
        // RPG entries match on their lowercased item id, vanilla ones on the upper-case material
        // enum name.
        return isRpgItem() ? itemId : materialName;
    }
}
