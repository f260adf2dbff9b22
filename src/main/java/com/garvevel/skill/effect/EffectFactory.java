/*
 * Builds the effect objects of one skill from raw YAML data. build walks the list in order and
 * hands each map entry to create, which dispatches on its type. The static helpers text and number
 * read values leniently, and formula checks each expression once at load time against the loader's
 * sample variables. Bad entries are logged through the shared logger and dropped, while the rest
 * of the skill's effects still load.
 */
package com.garvevel.skill.effect;

import com.garvevel.combat.damage.DamageType;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.resource.ResourceType;
import com.garvevel.skill.SkillDefinitionLoader;
import com.garvevel.skill.SkillEffect;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.entity.EntityType;

/**
 * Turns the {@code effects:} list of a {@code skills.yml} entry into
 * {@link SkillEffect}s.
 *
 * <p>Each list element is a map whose {@code type:} picks the effect:
 * {@code damage}, {@code resource}, {@code sound}, {@code buff},
 * {@code debuff}, {@code summon}, {@code teleport} or {@code velocity}.
 * Unknown types and unusable entries are skipped with a warning. A formula
 * that fails validation is replaced with {@code "0"}; an absent one is left
 * out, so the effect uses its own default.
 */
public final class EffectFactory {

    private final Logger logger;

    public EffectFactory(Logger logger) {
        this.logger = logger;
    }

    /** Builds the effects of one skill in their configured order. */
    public List<SkillEffect> build(String skillId, List<?> raw) {
        // A null or empty list yields an immutable empty list, so callers need no null check.
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        // Fetched once per skill and shared by every formula check of every entry below.
        Map<String, Double> sample = SkillDefinitionLoader.sampleVariables();
        List<SkillEffect> effects = new ArrayList<>();
        int index = 0;
        for (Object element : raw) {
            // The counter is 1-based and also counts skipped elements, so warning numbers match
            // list positions: the third element is #3 even if the second was skipped.
            index++;
            if (!(element instanceof Map<?, ?> entry)) {
                logger.warning("Skill '" + skillId + "' effect #" + index + " is not a map and was skipped.");
                continue;
            }
            SkillEffect effect = create(skillId, index, entry, sample);
            if (effect != null) {
                effects.add(effect);
            }
        }
        // An unmodifiable copy, so later changes to the working list cannot reach the skill.
        return List.copyOf(effects);
    }

    private SkillEffect create(String skillId, int index, Map<?, ?> entry, Map<String, Double> sample) {
        // Trimmed and lower-cased, so " Damage " selects the damage case; a missing type becomes
        // the empty string and falls to the default branch.
        String type = text(entry, "type", "").trim().toLowerCase(Locale.ROOT);
        String where = "Skill '" + skillId + "' effect #" + index + " (" + type + ")";
        switch (type) {
            case "damage" -> {
                // With no damage-type key the effect deals physical damage, but a named type that
                // is unknown skips the entry rather than falling back.
                DamageType damageType = DamageType.byId(text(entry, "damage-type", "physical")).orElse(null);
                if (damageType == null) {
                    logger.warning(where + " names an unknown damage type and was skipped.");
                    return null;
                }
                return new DamageEffect(damageType, formula(where, entry, "amount", sample));
            }
            case "resource" -> {
                // Unlike damage-type, resource has no fallback name; the entry is kept only when
                // ResourceType.byId recognises the text.
                ResourceType resource = ResourceType.byId(text(entry, "resource", "")).orElse(null);
                if (resource == null) {
                    logger.warning(where + " names an unknown resource and was skipped.");
                    return null;
                }
                return new ResourceEffect(resource, formula(where, entry, "amount", sample));
            }
            case "sound" -> {
                // Volume and pitch default to 1 and are narrowed to float; the sound name is
                // passed through without a check here.
                return new SoundStep(text(entry, "sound", ""),
                        (float) number(entry, "volume", 1D), (float) number(entry, "pitch", 1D));
            }
            case "buff", "debuff" -> {
                Stat stat = Stat.byId(text(entry, "stat", "")).orElse(null);
                if (stat == null) {
                    logger.warning(where + " names an unknown stat and was skipped.");
                    return null;
                }
                StatModifier.Operation operation;
                try {
                    // Accepts YAML spelling: "multiply-total" becomes MULTIPLY_TOTAL, and a
                    // missing key means ADD.
                    operation = StatModifier.Operation.valueOf(
                            text(entry, "operation", "add").trim().replace('-', '_').toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException exception) {
                    logger.warning(where + " names an unknown operation and was skipped.");
                    return null;
                }
                // Buff and debuff build the same effect; the last flag is true only for debuff.
                // Amount and duration are each null when absent.
                return new StatBuffEffect(stat, operation, formula(where, entry, "amount", sample),
                        formula(where, entry, "duration", sample), type.equals("debuff"));
            }
            case "summon" -> {
                String mobId = text(entry, "mob", "");
                EntityType entityType = null;
                // A mob id wins: when one is given, entityType stays null and the entity key is
                // ignored. Otherwise entity must name an EntityType constant, and a missing entity
                // makes valueOf fail on the empty string and skips the entry.
                if (mobId.isBlank()) {
                    try {
                        entityType = EntityType.valueOf(text(entry, "entity", "").trim().toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException exception) {
                        logger.warning(where + " names neither a mob nor a known entity and was skipped.");
                        return null;
                    }
                }
                // Boolean.parseBoolean reads only "true", in any case, as true; any other text, a
                // typo included, gives false.
                return new SummonEffect(mobId, entityType, formula(where, entry, "count", sample),
                        formula(where, entry, "duration", sample), formula(where, entry, "health", sample),
                        formula(where, entry, "damage", sample), text(entry, "name", ""),
                        Boolean.parseBoolean(text(entry, "target-caster-target", "false")));
            }
            case "teleport" -> {
                // The mode text defaults to "forward" when the key is absent.
                return new TeleportEffect(TeleportEffect.Mode.byId(text(entry, "mode", "forward")),
                        formula(where, entry, "distance", sample));
            }
            case "velocity" -> {
                return new VelocityEffect(VelocityEffect.Mode.byId(text(entry, "mode", "forward")),
                        formula(where, entry, "forward", sample), formula(where, entry, "upward", sample));
            }
            default -> {
                logger.warning("Skill '" + skillId + "' effect #" + index + " has unknown type '" + type
                        + "' and was skipped.");
                return null;
            }
        }
    }

    /**
     * A formula value, checked against the sample variables. Absent or blank
     * gives {@code null}; an invalid formula is reported and becomes {@code "0"}.
     */
    private String formula(String where, Map<?, ?> entry, String key, Map<String, Double> sample) {
        // Checked once at load, so a bad expression is logged with its skill and key rather than
        // surfacing at each cast.
        String formula = text(entry, key, "");
        if (formula.isBlank()) {
            return null;
        }
        if (ExpressionEvaluator.isValid(formula, sample)) {
            return formula;
        }
        logger.severe(where + " has an invalid formula in '" + key + "'; it will evaluate to 0: " + formula);
        // "0" keeps the effect in the list but gives it no strength.
        return "0";
    }

    /** A value as text; numbers and booleans arrive unquoted from YAML. */
    private static String text(Map<?, ?> entry, String key, String fallback) {
        // A YAML value such as 10 arrives as an Integer and becomes "10"; only an absent key or an
        // explicit null yields the fallback.
        Object value = entry.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static double number(Map<?, ?> entry, String key, double fallback) {
        Object value = entry.get(key);
        // Numbers are taken as they are; text such as " 0.8 " is trimmed and parsed, and
        // unparsable text like "loud" returns the fallback.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return value == null ? fallback : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
