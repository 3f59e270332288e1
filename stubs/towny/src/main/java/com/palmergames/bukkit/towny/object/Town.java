// Stand-in for Towny's Town: only what ValnoRel calls.
package com.palmergames.bukkit.towny.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A town: its name, its mayor and its residents (the mayor is one of them). */
public class Town {

    private final String name;
    private final Resident mayor;
    private final List<Resident> residents = new ArrayList<>();

    public Town(String name, Resident mayor) {
        this.name = name;
        this.mayor = mayor;
        residents.add(mayor);
    }

    public String getName() {
        return name;
    }

    public Resident getMayor() {
        return mayor;
    }

    public boolean hasResident(Resident resident) {
        return residents.contains(resident);
    }

    public List<Resident> getResidents() {
        return Collections.unmodifiableList(residents);
    }

    /** Returns false when the resident already lives here. */
    public boolean addResident(Resident resident) {
        if (residents.contains(resident)) return false;
        residents.add(resident);
        return true;
    }
}
