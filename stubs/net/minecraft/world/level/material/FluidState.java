// Stand-in for Minecraft's FluidState: the fluid a block state holds, or none.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    /** The liquid block this fluid places; null for no fluid. */
    private final @Nullable Block liquid;

    public FluidState(@Nullable Block liquid) {
        this.liquid = liquid;
    }

    public boolean isEmpty() {
        return liquid == null;
    }

    public BlockState createLegacyBlock() {
        return (liquid == null ? Blocks.AIR : liquid).defaultBlockState();
    }

    /** A fluid tag holds the fluid whose liquid block has the tag's name. */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return liquid != null && tag.location().equals(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(liquid)));
    }
}
