package com.garvevel.economy;

import java.util.UUID;

/** A player's persistent bank ledger. */
public final class BankAccount {

    private final UUID owner;
    private double balance;

    /** Epoch millis of the last compounding pass, or 0 if interest has never accrued. */
    private long lastInterestAt;

    private double totalDeposited;
    private double totalWithdrawn;

    /**
     * A negative stored balance is raised to zero here; the interest timestamp is kept as given,
     * including 0 for never accrued.
     */
    public BankAccount(UUID owner, double balance, long lastInterestAt) {
        this.owner = owner;
        this.balance = Math.max(0.0, balance);
        this.lastInterestAt = lastInterestAt;
    }

    public UUID owner() {
        return owner;
    }

    public double balance() {
        return balance;
    }

    /** Credits {@code amount}, returning the new balance. Clamping to a capacity is the caller's business. */
    public double deposit(double amount) {
        // Zero and negative amounts leave both the balance and the deposit total unchanged.
        if (amount <= 0.0) {
            return balance;
        }
        balance += amount;
        totalDeposited += amount;
        return balance;
    }

    /** Debits {@code amount} if funds allow, reporting whether the debit happened. */
    public boolean withdraw(double amount) {
        // Withdrawing the exact balance is allowed and leaves zero, so this path never drives the
        // balance negative.
        if (amount <= 0.0 || balance < amount) {
            return false;
        }
        balance -= amount;
        totalWithdrawn += amount;
        return true;
    }

    /** Overwrites the balance outright, clamped to zero. */
    public void balance(double balance) {
        // The lifetime totals are not touched, so an outright set does not show in lifetimeNet.
        this.balance = Math.max(0.0, balance);
    }

    public long lastInterestAt() {
        return lastInterestAt;
    }

    public void lastInterestAt(long lastInterestAt) {
        this.lastInterestAt = lastInterestAt;
    }

    public double totalDeposited() {
        return totalDeposited;
    }

    public void totalDeposited(double totalDeposited) {
        this.totalDeposited = Math.max(0.0, totalDeposited);
    }

    public double totalWithdrawn() {
        return totalWithdrawn;
    }

    public void totalWithdrawn(double totalWithdrawn) {
        this.totalWithdrawn = Math.max(0.0, totalWithdrawn);
    }

    /** The lifetime net flow: total deposited minus total withdrawn. */
    public double lifetimeNet() {
        // Can be negative because interest is taken back out of the deposit total: depositing 100,
        // earning 10 and withdrawing 110 gives -10.
        return totalDeposited - totalWithdrawn;
    }
}
