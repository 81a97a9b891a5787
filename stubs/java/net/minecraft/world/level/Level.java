// Stand-in de net.minecraft.world.level.Level (Minecraft 1.21.1) : l'état d'une dimension (block entities, entités).
// Client et serveur voient UN seul monde : le stockage est statique, partagé par dimension,
// donc un ClientLevel et un ServerLevel de même dimension lisent les mêmes block entities et entités.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");

    private static final Map<ResourceKey<Level>, Map<BlockPos, BlockEntity>> BLOCK_ENTITIES = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Map<Integer, Entity>> ENTITIES = new ConcurrentHashMap<>();

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockEntity> blockEntities;
    protected final Map<Integer, Entity> entities;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        this.blockEntities = BLOCK_ENTITIES.computeIfAbsent(dimension, key -> new ConcurrentHashMap<>());
        this.entities = ENTITIES.computeIfAbsent(dimension, key -> new ConcurrentHashMap<>());
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /** Tout le monde du stand-in est chargé. */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** Capacité de bloc NeoForge : la block entity à pos si elle est du type demandé, sinon null (la face est ignorée). */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return capability.typeClass().isInstance(blockEntity) ? capability.typeClass().cast(blockEntity) : null;
    }
}
