// Stand-in de net.minecraft.world.entity.Entity (Minecraft 1.21.1) : entité avec id, position, monde et lueur.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Entity {

    // Prochain id libre (comme ENTITY_COUNTER de MC), toujours au-dessus des ids donnés.
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private boolean hasGlowingTag;

    /**
     * Takes the id directly, where the game's Entity(EntityType, Level) draws it from the counter
     * itself.
     */
    public Entity(int id) {
        this.id = id;
        ENTITY_COUNTER.accumulateAndGet(id, Math::max);
    }

    protected static int nextId() { return ENTITY_COUNTER.incrementAndGet(); }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setGlowingTag(boolean hasGlowingTag) { this.hasGlowingTag = hasGlowingTag; }

    public boolean hasGlowingTag() { return hasGlowingTag; }
}
