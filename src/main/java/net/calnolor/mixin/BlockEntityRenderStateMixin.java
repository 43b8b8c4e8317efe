/*
 * Adds a field to each BlockEntityRenderState that holds the BlockEntity it was built from. The
 * duck interface's getter and setter read and write this field.
 */
package net.calnolor.mixin;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calnolor.entity.PrBlockEntityRenderStateDuck;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BlockEntityRenderState.class)
abstract class BlockEntityRenderStateMixin implements PrBlockEntityRenderStateDuck {
    /**
     * Marked unique so the added field cannot clash with fields of the target class. It stays null
     * until the setter is called.
     */
    @Unique
    private BlockEntity prBlockEntity;

    @Override
    public BlockEntity prGetBlockEntity() {
        return prBlockEntity;
    }

    @Override
    public void prSetBlockEntity(BlockEntity blockEntity) {
        this.prBlockEntity = blockEntity;
    }
}
