/* Stand-in for Towny's TownEntersBankruptcyEvent. */
package com.palmergames.bukkit.towny.event.economy;

import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.economy.BankAccount;

import org.bukkit.event.Event;

public class TownEntersBankruptcyEvent extends Event {
    private final Town town;
    private final double balance;

    public TownEntersBankruptcyEvent(Town town, double balance) {
        this.town = town;
        this.balance = balance;
    }

    public Town getTown() { return town; }
    /**
     * Builds a fixed-balance account each call; Towny returns the town's own account.
     */
    public BankAccount getTownBankAccount() { return new BankAccount(balance); }
}
