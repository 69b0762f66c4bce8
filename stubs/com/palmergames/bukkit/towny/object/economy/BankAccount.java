/* Stand-in for Towny's BankAccount. */
package com.palmergames.bukkit.towny.object.economy;

public class BankAccount {
    private final double balance;

    public BankAccount(double balance) { this.balance = balance; }

    /**
     * Fixed at construction; Towny reads the balance from the economy.
     */
    public double getHoldingBalance() { return balance; }
}
