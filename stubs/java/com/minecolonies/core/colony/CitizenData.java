// Stand-in de com.minecolonies.core.colony.CitizenData (MineColonies 1.21.1) : un citoyen, vu du serveur comme du client (CitizenDataView).
package com.minecolonies.core.colony;

import com.minecolonies.api.inventory.InventoryCitizen;

import net.minecraft.network.chat.Component;

public class CitizenData {

    private final int id;
    private final String name;
    private final int entityId;
    private final String status;
    private final Object job;
    private final InventoryCitizen inventory;

    /** job : JobBuilder, JobDeliveryman, ou null sans métier suivi. */
    public CitizenData(int id, String name, int entityId, String status, Object job, InventoryCitizen inventory) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        this.status = status;
        this.job = job;
        this.inventory = inventory;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    /** Id de l'entité du citoyen dans le monde client. */
    public int getEntityId() { return entityId; }

    public Component getStatus() { return Component.literal(status); }

    public Object getJob() { return job; }

    public InventoryCitizen getInventory() { return inventory; }
}
