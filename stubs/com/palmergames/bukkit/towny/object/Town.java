/* Stand-in for Towny's Town: its name, mayor, nation and residents. */
package com.palmergames.bukkit.towny.object;

import java.util.Collections;
import java.util.List;

public class Town extends TownyObject {
    private final String mayor;
    private final String nation;
    private final int residents;

    public Town(String name, String mayor, String nation, int residents) {
        super(name);
        this.mayor = mayor;
        this.nation = nation;
        this.residents = residents;
    }

    public boolean hasMayor() { return mayor != null; }
    public TownyObject getMayor() { return new TownyObject(mayor); }
    public boolean hasNation() { return nation != null; }
    public TownyObject getNation() { return new TownyObject(nation); }
    /**
     * Gives copies of one object named resident, unlike Towny, which returns the town's actual
     * residents.
     */
    public List<TownyObject> getResidents() { return Collections.nCopies(residents, new TownyObject("resident")); }
}
