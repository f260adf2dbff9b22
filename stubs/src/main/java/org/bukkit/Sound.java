// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

/** Sound events, each with its resource key. */
public enum Sound implements Keyed {
    /**
     * Only these sounds exist in this stub, so Registry.SOUNDS gives null for any other vanilla
     * key, which Paper would resolve.
     */
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_GLASS_BREAK("block.glass.break"),
    BLOCK_AMETHYST_BLOCK_RESONATE("block.amethyst_block.resonate"),
    BLOCK_GRINDSTONE_USE("block.grindstone.use"),
    ENTITY_CAT_AMBIENT("entity.cat.ambient"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_ITEM_BREAK("entity.item.break"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_PLAYER_ATTACK_SWEEP("entity.player.attack.sweep"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"),
    ITEM_ARMOR_EQUIP_GENERIC("item.armor.equip_generic");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
