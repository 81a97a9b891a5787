// Stand-in de net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.21.1) : le monde vu par le client.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }
}
