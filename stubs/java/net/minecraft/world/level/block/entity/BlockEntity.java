// Stand-in de net.minecraft.world.level.block.entity.BlockEntity (Minecraft 1.21.1) : donnée attachée à un bloc.
// Simplification : construite avec sa seule position (ni type ni état de bloc).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {

    private final BlockPos worldPosition;

    public BlockEntity(BlockPos pos) {
        this.worldPosition = pos;
    }

    public BlockPos getBlockPos() { return worldPosition; }
}
