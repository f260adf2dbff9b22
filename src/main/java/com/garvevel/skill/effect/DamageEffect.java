package com.garvevel.skill.effect;

import com.garvevel.combat.damage.DamageEngine;
import com.garvevel.combat.damage.DamageType;
import com.garvevel.skill.CastContext;
import com.garvevel.skill.SkillEffect;

import org.bukkit.entity.LivingEntity;

/**
 * Deals damage of one {@link DamageType} to every target other than the
 * caster, through the {@link DamageEngine}: combos, criticals, armour and
 * resistances apply exactly as they do to a melee hit.
 */
public record DamageEffect(DamageType type, String amountFormula) implements SkillEffect {

    @Override
    public void apply(CastContext context) {
        double amount = context.evaluate(amountFormula, 0D);
        DamageEngine engine = context.services().damage();
        // Nothing to deal, or no engine to deal it with.
        if (amount <= 0D || engine == null) {
            return;
        }

        // The source label names the skill, e.g. "skill:fireball".
        String source = "skill:" + context.definition().id();
        for (LivingEntity target : context.targets()) {
            if (target.equals(context.caster()) || target.isDead()) {
                continue;
            }
            engine.applyDirect(context.caster(), target, type, amount, source);
        }
    }

    @Override
    public String id() {
        return "damage";
    }
}
