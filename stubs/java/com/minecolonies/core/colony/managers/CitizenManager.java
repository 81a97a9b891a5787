// Stand-in de com.minecolonies.core.colony.managers.CitizenManager (MineColonies 1.21.1) : les citoyens d'une colonie par id.
package com.minecolonies.core.colony.managers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.minecolonies.core.colony.CitizenData;

public class CitizenManager {

    private final Map<Integer, CitizenData> citizens = new LinkedHashMap<>();

    public void addCitizen(CitizenData citizen) { citizens.put(citizen.getId(), citizen); }

    public List<CitizenData> getCitizens() { return new ArrayList<>(citizens.values()); }

    public CitizenData getCitizen(int id) { return citizens.get(id); }
}
