/*
 * Holds the persistent-data keys that mark an entity as a summon, and converts a SummonRecord to
 * and from tags in the entity's PersistentDataContainer. write stores every record field as a
 * string, long or byte tag. read rebuilds a record, returning null unless both the owner and
 * summon id tags parse as UUIDs, and fills defaults for any other missing tag. clear removes all
 * nine keys.
 */
package com.garvevel.entity;

import com.garvevel.core.service.Service;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Named {@link NamespacedKey}s used to tag summoned entities.
 *
 * <p>Every key is built once from the owning plugin so all reads and writes agree on the namespace.
 */
public final class SummonKeys implements Service {
    private final NamespacedKey summonId;
    private final NamespacedKey owner;
    private final NamespacedKey type;
    private final NamespacedKey sourceSkill;
    private final NamespacedKey createdAt;
    private final NamespacedKey expiresAt;
    private final NamespacedKey behavior;
    private final NamespacedKey persistent;
    private final NamespacedKey petId;

    /**
     * Key names are fixed strings, so renaming one would leave tags already saved on entities
     * unreadable.
     */
    public SummonKeys(Plugin plugin) {
        this.summonId = new NamespacedKey(plugin, "summon_id");
        this.owner = new NamespacedKey(plugin, "summon_owner");
        this.type = new NamespacedKey(plugin, "summon_type");
        this.sourceSkill = new NamespacedKey(plugin, "summon_skill");
        this.createdAt = new NamespacedKey(plugin, "summon_created");
        this.expiresAt = new NamespacedKey(plugin, "summon_expires");
        this.persistent = new NamespacedKey(plugin, "summon_persistent");
        this.petId = new NamespacedKey(plugin, "summon_pet");
        this.behavior = new NamespacedKey(plugin, "summon_behavior");
    }

    @Override
    public void start() {
    }

    public NamespacedKey summonId() {
        return summonId;
    }

    public NamespacedKey owner() {
        return owner;
    }

    public NamespacedKey type() {
        return type;
    }

    public NamespacedKey sourceSkill() {
        return sourceSkill;
    }

    public NamespacedKey behavior() {
        return behavior;
    }

    public void write(Entity entity, SummonRecord record) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        pdc.set(summonId, PersistentDataType.STRING, record.summonId().toString());
        pdc.set(owner, PersistentDataType.STRING, record.ownerId().toString());
        pdc.set(type, PersistentDataType.STRING, record.type().id());
        pdc.set(sourceSkill, PersistentDataType.STRING, record.sourceSkill());
        pdc.set(createdAt, PersistentDataType.LONG, record.createdAt());
        pdc.set(expiresAt, PersistentDataType.LONG, record.expiresAt());
        // Stored as byte 1 or 0 from the summon type's isPersistent.
        pdc.set(persistent, PersistentDataType.BYTE, (byte) (record.type().isPersistent() ? 1 : 0));
        pdc.set(behavior, PersistentDataType.STRING, record.behavior().id());
        // The pet tag is written only when the record has a pet id.
        if (record.petId() != null) {
            pdc.set(petId, PersistentDataType.STRING, record.petId());
        }
    }

    public void writeBehavior(Entity entity, BehaviorMode mode) {
        entity.getPersistentDataContainer()
            .set(behavior, PersistentDataType.STRING, mode.id());
    }

    /**
     * Only the owner tag is tested, so an entity can count as a summon while read still returns
     * null for it.
     */
    public boolean isSummon(Entity entity) {
        return entity != null
            && entity.getPersistentDataContainer().has(owner, PersistentDataType.STRING);
    }

    /**
     * Returns null for a null entity or a missing or malformed owner tag.
     */
    public UUID ownerOf(Entity entity) {
        if (entity == null) {
            return null;
        }
        return parse(entity.getPersistentDataContainer().get(owner, PersistentDataType.STRING));
    }

    public UUID summonIdOf(Entity entity) {
        if (entity == null) {
            return null;
        }
        return parse(entity.getPersistentDataContainer().get(summonId, PersistentDataType.STRING));
    }

    public SummonRecord read(Entity entity) {
        if (entity == null) {
            return null;
        }
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        UUID ownerId = parse(pdc.get(owner, PersistentDataType.STRING));
        UUID id = parse(pdc.get(summonId, PersistentDataType.STRING));
        if (ownerId == null || id == null) {
            return null;
        }
        // A missing or unknown type falls back to COMBAT, and a missing or unknown behavior falls
        // back to DEFENSIVE.
        SummonType summonType = SummonType.byId(pdc.get(type, PersistentDataType.STRING))
            .orElse(SummonType.COMBAT);
        BehaviorMode mode = BehaviorMode.byId(pdc.get(behavior, PersistentDataType.STRING))
            .orElse(BehaviorMode.DEFENSIVE);
        Long created = pdc.get(createdAt, PersistentDataType.LONG);
        Long expires = pdc.get(expiresAt, PersistentDataType.LONG);
        String skill = pdc.get(sourceSkill, PersistentDataType.STRING);
        String pet = pdc.get(petId, PersistentDataType.STRING);
        // A missing created time becomes the current time, a missing expiry becomes 0, and a
        // missing skill becomes an empty string.
        return new SummonRecord(id, ownerId, entity.getUniqueId(), summonType,
            skill == null ? "" : skill,
            created == null ? System.currentTimeMillis() : created,
            expires == null ? 0 : expires,
            mode,
            pet);
    }

    public void clear(Entity entity) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        // Lists all nine keys, including the persistent flag and the pet tag, which have no
        // getters here.
        for (NamespacedKey key : new NamespacedKey[]{
            summonId, owner, type, sourceSkill, createdAt, expiresAt, persistent, petId, behavior
        }) {
            pdc.remove(key);
        }
    }

    private UUID parse(String raw) {
        // Null, blank or malformed text yields null instead of throwing, so callers only need a
        // null check.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
