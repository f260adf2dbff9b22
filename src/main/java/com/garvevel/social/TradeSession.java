/*
 * Holds the two participants, each side's offered item copies and money amount, a confirmation
 * flag per side and the lifecycle state. Per-player accessors choose the initiator's field when
 * the id matches the initiator and the target's field for any other id, including an id that is
 * neither participant. Every change to an offer or a money amount clears both confirmations, so a
 * confirmation covers only the offers as they stood when it was given.
 */
package com.garvevel.social;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** State shared by both halves of a trade. */
public final class TradeSession {

    /**
     * TradeService moves a session from PENDING to NEGOTIATING on accept, to EXECUTING during the
     * swap checks, and to CLOSED when it ends.
     */
    public enum State { PENDING, NEGOTIATING, EXECUTING, CLOSED }

    private final UUID sessionId = UUID.randomUUID();
    private final UUID initiator;
    private final UUID target;
    /**
     * Wall-clock milliseconds. ageSeconds derives whole seconds from this value.
     */
    private final long createdAt = System.currentTimeMillis();

    private final List<ItemStack> initiatorOffer = new ArrayList<>();
    private final List<ItemStack> targetOffer = new ArrayList<>();
    private double initiatorMoney;
    private double targetMoney;
    private boolean initiatorConfirmed;
    private boolean targetConfirmed;
    private State state = State.PENDING;

    public TradeSession(Player initiator, Player target) {
        this.initiator = initiator.getUniqueId();
        this.target = target.getUniqueId();
    }

    public UUID sessionId() { return sessionId; }
    public UUID initiator() { return initiator; }
    public UUID target() { return target; }
    public long createdAt() { return createdAt; }
    public State state() { return state; }
    public void state(State state) { this.state = state; }
    public boolean isNegotiating() { return state == State.NEGOTIATING; }

    public boolean involves(UUID playerId) {
        return initiator.equals(playerId) || target.equals(playerId);
    }

    public UUID partnerOf(UUID playerId) {
        return initiator.equals(playerId) ? target : initiator;
    }

    /**
     * Returns the live list, not a copy, and execute reads it directly.
     */
    public List<ItemStack> offerOf(UUID playerId) {
        return initiator.equals(playerId) ? initiatorOffer : targetOffer;
    }

    public double moneyOf(UUID playerId) {
        return initiator.equals(playerId) ? initiatorMoney : targetMoney;
    }

    public boolean addOffer(UUID playerId, ItemStack stack, int limit) {
        List<ItemStack> offer = offerOf(playerId);
        // The limit counts stacks, not items: with a limit of 12 and 12 stacks already offered,
        // nothing is added and the confirmations stay as they are.
        if (offer.size() >= limit) return false;
        offer.add(stack.clone());
        resetConfirmations();                       // any change resets both confirmations
        return true;
    }

    public ItemStack removeOffer(UUID playerId, int index) {
        List<ItemStack> offer = offerOf(playerId);
        if (index < 0 || index >= offer.size()) return null;
        ItemStack removed = offer.remove(index);
        resetConfirmations();
        return removed;
    }

    public void money(UUID playerId, double amount) {
        // Negative amounts become 0.
        double clamped = Math.max(0, amount);
        if (initiator.equals(playerId)) initiatorMoney = clamped;
        else targetMoney = clamped;
        resetConfirmations();
    }

    /**
     * True only when neither side has offered any item or a positive amount of money.
     */
    public boolean isEmpty() {
        return initiatorOffer.isEmpty() && targetOffer.isEmpty()
            && initiatorMoney <= 0 && targetMoney <= 0;
    }

    public boolean isConfirmed(UUID playerId) {
        return initiator.equals(playerId) ? initiatorConfirmed : targetConfirmed;
    }

    /**
     * Does not touch the other side's flag, unlike offer and money changes.
     */
    public void confirm(UUID playerId, boolean confirmed) {
        if (initiator.equals(playerId)) initiatorConfirmed = confirmed;
        else targetConfirmed = confirmed;
    }

    public boolean isFullyConfirmed() {
        return initiatorConfirmed && targetConfirmed;
    }

    private void resetConfirmations() {
        initiatorConfirmed = false;
        targetConfirmed = false;
    }

    public long ageSeconds() {
        // Integer division truncates, so 59,999 ms reads as 59 seconds.
        return (System.currentTimeMillis() - createdAt) / 1000L;
    }
}
