package com.garvevel.skill.effect;

import com.garvevel.profile.PlayerProfile;
import com.garvevel.skill.CastContext;
import com.garvevel.skill.SkillEffect;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatModifier;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Applies a temporary {@link StatModifier} to every targeted player, filed under
 * the debuff source when {@code debuff} is set and the buff source otherwise.
 *
 * <ul>
 *   <li><b>Expiry.</b> The modifiers are {@linkplain StatModifier#temporary timed}.</li>
 *   <li><b>No stacking.</b> Any modifier still carrying this skill's name is
 *       removed before the new one lands. Re-casting refreshes the duration; it
 *       does not add another copy.</li>
 * </ul>
 */
public record StatBuffEffect(Stat stat, StatModifier.Operation operation, String amountFormula,
        String durationFormula, boolean debuff) implements SkillEffect {

    @Override
    public void apply(CastContext context) {
        double amount = context.evaluate(amountFormula, 0D);
        // A zero amount would add a modifier that changes nothing, so no targets are touched.
        if (amount == 0D) {
            return;
        }

        // The formula is in seconds and defaults to 5: 2.5 becomes 2500 ms. The cast drops any
        // fraction of a millisecond, and zero or negative results skip the effect.
        long durationMillis = (long) (context.evaluate(durationFormula, 5D) * 1_000D);
        if (durationMillis <= 0L) {
            return;
        }

        // Labelling with the skill name is what lets us clear a previous copy of
        // the same buff without touching an unrelated modifier of the same stat.
        String label = context.definition().displayName();
        ModifierSource source = debuff ? ModifierSource.DEBUFF : ModifierSource.BUFF;

        for (LivingEntity target : context.targets()) {
            if (!(target instanceof Player targetPlayer)) {
                continue;
            }

            PlayerProfile profile;
            // The caster's profile is taken from the context. Any other player is looked up.
            if (targetPlayer.equals(context.caster()) && context.profile() != null) {
                profile = context.profile();
            } else {
                profile = context.services().profiles().find(targetPlayer).orElse(null);
            }
            if (profile == null) {
                continue;
            }

            // Removing before adding is what makes a re-cast refresh the buff instead of stacking
            // it. Swapping these two lines would delete the new modifier.
            profile.stats().removeLabel(source, label);
            profile.stats().add(StatModifier.temporary(stat, source, operation, amount, durationMillis, label));
            // Recalculated per target, after the modifier change, so derived values include the
            // new modifier.
            context.services().stats().recalculate(profile);
        }
    }

    @Override
    public String id() {
        return debuff ? "debuff" : "buff";
    }
}
