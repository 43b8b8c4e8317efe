/*
 * Tests PrBetterSnow, which decides from a block's own state and its neighbours whether to draw a
 * snow layer in its cell, and then emits the snow model there. Test levels are maps from position
 * to state, with any missing position read as air. shouldRender is checked for fences, stair and
 * plant halves, tagged flowers and snow itself, and renderSnow's output is read back from
 * BlockQuadOutput.
 */
package net.calnolor.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.BlockStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

class PrBetterSnowTest {
    /**
     * A half-height box, passed as both shapes that the block constructors take.
     */
    private static final VoxelShape LOW = new VoxelShape(0, 0, 0, 1, 0.5, 1);
    /**
     * The host cell for every check.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    /**
     * A level backed by a map, where any position not in the map reads as air.
     */
    private static BlockAndTintGetter level(Map<BlockPos, BlockState> blocks) {
        return pos -> blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Places the host at POS with a snow layer to its east, the layout an eligible block needs to
     * qualify.
     */
    private static BlockAndTintGetter besideSnow(BlockState state) {
        return level(Map.of(POS, state, POS.relative(Direction.EAST), Blocks.SNOW.defaultBlockState()));
    }

    @Test
    void eligibleBlocksBesideSnowGetTheLayer() {
        BlockState fence = new FenceBlock(LOW, LOW).defaultBlockState();
        // A fence with snow beside it qualifies.
        assertTrue(PrBetterSnow.shouldRender(besideSnow(fence), fence, POS));
        // Snow above, or nothing around, does not count.
        assertFalse(PrBetterSnow.shouldRender(level(Map.of(POS.relative(Direction.UP),
                Blocks.SNOW_BLOCK.defaultBlockState())), fence, POS));
        // A snowy neighbour counts the same as snow.
        Block grass = new Block(LOW, LOW, RenderShape.MODEL, false);
        // A neighbour with SNOWY set counts as snow; the same block with SNOWY false does not.
        BlockState snowyGrass = grass.defaultBlockState().setValue(BlockStateProperties.SNOWY, true);
        assertTrue(PrBetterSnow.shouldRender(level(Map.of(POS.relative(Direction.NORTH), snowyGrass)),
                fence, POS));
        assertFalse(PrBetterSnow.shouldRender(level(Map.of(POS.relative(Direction.NORTH),
                snowyGrass.setValue(BlockStateProperties.SNOWY, false))), fence, POS));
    }

    @Test
    void onlyLowerHalvesAndTaggedPlantsQualify() {
        // A stair's default state is rejected; setting HALF to BOTTOM qualifies and TOP does not.
        BlockState stair = new StairBlock(LOW, LOW).defaultBlockState();
        assertFalse(PrBetterSnow.shouldRender(besideSnow(stair), stair, POS));
        BlockState bottom = stair.setValue(BlockStateProperties.HALF, Half.BOTTOM);
        assertTrue(PrBetterSnow.shouldRender(besideSnow(bottom), bottom, POS));
        BlockState top = stair.setValue(BlockStateProperties.HALF, Half.TOP);
        assertFalse(PrBetterSnow.shouldRender(besideSnow(top), top, POS));

        // For a two-block plant, only the LOWER half gets snow.
        BlockState tall = new DoublePlantBlock(LOW, VoxelShape.EMPTY).defaultBlockState();
        BlockState upper = tall.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
        BlockState lower = tall.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        assertFalse(PrBetterSnow.shouldRender(besideSnow(upper), upper, POS));
        assertTrue(PrBetterSnow.shouldRender(besideSnow(lower), lower, POS));

        // A block tagged FLOWERS qualifies, while an untagged block with solid shapes does not.
        BlockState flower = new Block(LOW, VoxelShape.EMPTY, RenderShape.MODEL, false, BlockTags.FLOWERS).defaultBlockState();
        BlockState stone = new Block(LOW, LOW, RenderShape.MODEL, false).defaultBlockState();
        assertTrue(PrBetterSnow.shouldRender(besideSnow(flower), flower, POS));
        assertFalse(PrBetterSnow.shouldRender(besideSnow(stone), stone, POS));
        // A snow layer is not given another layer on top.
        BlockState snow = Blocks.SNOW.defaultBlockState();
        assertFalse(PrBetterSnow.shouldRender(besideSnow(snow), snow, POS));
    }

    @Test
    void snowIsDrawnWithTheSnowModelInTheHostCell() {
        BlockState fence = new FenceBlock(LOW, LOW).defaultBlockState();
        BlockQuadOutput output = new BlockQuadOutput();
        // Clears cached state first so a snow model from an earlier run is not reused.
        PrBetterSnow.clearCaches();
        // With no models loaded, renderSnow emits nothing.
        Minecraft.getInstance().getModelManager().reload(new BlockStateModelSet(Map.of()));
        PrBetterSnow.renderSnow(new ModelBlockRenderer(), output, 1, 2, 3, besideSnow(fence), fence, POS, 99L);
        assertEquals(List.of(), output.blocks());

        BlockStateModel snowModel = new BlockStateModel() {};
        // Reloads with a model registered for the snow layer's default state.
        Minecraft.getInstance().getModelManager().reload(
                new BlockStateModelSet(Map.of(Blocks.SNOW.defaultBlockState(), snowModel)));
        PrBetterSnow.renderSnow(new ModelBlockRenderer(), output, 1, 2, 3, besideSnow(fence), fence, POS, 99L);
        // One block is emitted with the caller's offsets 1, 2, 3, the host's position, the snow
        // state, its model and seed 99.
        assertEquals(List.of(new BlockQuadOutput.Block(1, 2, 3, POS, Blocks.SNOW.defaultBlockState(), snowModel, 99L)),
                output.blocks());
        // The rendering flag is back to false once renderSnow returns.
        assertFalse(PrBetterSnow.isRenderingSnow());
    }
}
