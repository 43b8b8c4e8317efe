package net.calnolor.entity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** The source block entity slot that BlockEntityRenderStateMixin adds to every block entity render state. */
public interface PrBlockEntityRenderStateDuck {
    BlockEntity prGetBlockEntity();

    void prSetBlockEntity(BlockEntity blockEntity);
}
