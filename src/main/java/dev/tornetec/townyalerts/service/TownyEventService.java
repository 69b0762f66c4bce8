/*
 * Copies the fields alerts need out of Towny's new-day, bankruptcy and ruin events into model
 * records, so later work holds only strings, numbers and instants. The new-day summary takes its
 * time from the event, while bankruptcy and ruin alerts are stamped with the current clock.
 */
package dev.tornetec.townyalerts.service;

import com.palmergames.bukkit.towny.event.NewDayEvent;
import com.palmergames.bukkit.towny.event.economy.TownEntersBankruptcyEvent;
import com.palmergames.bukkit.towny.event.town.TownRuinedEvent;
import com.palmergames.bukkit.towny.object.Town;

import dev.tornetec.townyalerts.model.BankruptcyAlert;
import dev.tornetec.townyalerts.model.NewDaySummary;
import dev.tornetec.townyalerts.model.RuinAlert;

import java.time.Instant;

/**
 * Converts synchronous Towny events into immutable snapshots. Towny objects are never retained.
 */
public final class TownyEventService {
    public NewDaySummary snapshot(NewDayEvent event) {
        return new NewDaySummary(Instant.ofEpochMilli(event.getTime()), event.getTownUpkeepCollected(),
                event.getNationUpkeepCollected(), event.getBankruptedTowns(), event.getFallenTowns(),
                event.getFallenNations());
    }

    public BankruptcyAlert snapshot(TownEntersBankruptcyEvent event) {
        Town town = event.getTown();
        return new BankruptcyAlert(Instant.now(), town.getName(), mayor(town), nation(town), balance(event),
                town.getResidents().size());
    }

    public RuinAlert snapshot(TownRuinedEvent event) {
        Town town = event.getTown();
        return new RuinAlert(Instant.now(), town.getName(), event.getOldMayorName(), nation(town),
                town.getResidents().size());
    }

    /**
     * This helper and the two below turn a lookup that throws into null, so a town with a broken
     * mayor, nation or bank lookup still yields an alert with that field empty.
     */
    private static String mayor(Town town) {
        try {return town.hasMayor() ? town.getMayor().getName() : null;}
        catch (RuntimeException ignored) {return null;}
    }

    private static String nation(Town town) {
        try {return town.hasNation() ? town.getNation().getName() : null;}
        catch (Exception ignored) {return null;}
    }

    /**
     * The boxed Double lets a failed bank lookup be recorded as null rather than zero.
     */
    private static Double balance(TownEntersBankruptcyEvent event) {
        try {return event.getTownBankAccount().getHoldingBalance();}
        catch (RuntimeException ignored) {return null;}
    }
}
