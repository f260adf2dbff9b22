package com.garvevel.skill.effect;

import com.garvevel.profile.PlayerProfile;
import com.garvevel.resource.ResourceType;
import com.garvevel.skill.CastContext;
import com.garvevel.skill.SkillEffect;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Feeds or drains a progression resource on every targeted player. Positive
 * amounts credit the pool, negative amounts spend from it.
 */
public record ResourceEffect(ResourceType resource, String amountFormula) implements SkillEffect {

    @Override
    public void apply(CastContext context) {
        // The formula defaults to 0, and a zero amount would neither give nor drain, so the target
        // loop is skipped.
        double amount = context.evaluate(amountFormula, 0D);
        if (amount == 0D) {
            return;
        }

        for (LivingEntity target : context.targets()) {
            // Only players have profiles, so mobs and other living targets are passed over.
            if (!(target instanceof Player targetPlayer)) {
                continue;
            }

            // The caster's own profile is already held by the context.
            // Any other target is looked up, and a player without a profile
            // is skipped.
            PlayerProfile profile = profileOf(targetPlayer, context);
            if (profile == null) {
                continue;
            }

            if (amount > 0D) {
                profile.resources().give(resource, amount);
            } else {
                // drain takes a positive quantity, so the sign is flipped: an amount of -5 drains
                // 5.
                profile.resources().drain(resource, -amount);
            }
        }
    }

    private static PlayerProfile profileOf(Player player, CastContext context) {
        // A caster whose context has no profile falls through to the normal lookup.
        if (player.equals(context.caster()) && context.profile() != null) {
            return context.profile();
        }
        return context.services().profiles().find(player).orElse(null);
    }

    @Override
    public String id() {
        return "resource";
    }
}
