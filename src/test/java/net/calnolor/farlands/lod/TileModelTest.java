/*
 * Tests how block columns become LodTiles and ChunkColumns. TileBuilder and ChunkColumns.Builder
 * collect packed spans per column, merge touching spans and, at coarser levels, close small gaps
 * below solid spans. LodTile derives height bounds, a surface height and a packed key. BlockShapes
 * decides which block id a state is stored as and how tall it counts. The blocks here are built
 * directly from two shapes, a render shape and a flag, so each case isolates one property.
 */
package net.calnolor.farlands.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.phys.shapes.VoxelShape;

class TileModelTest {
    static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1), NONE = VoxelShape.EMPTY;
    static final Block STONE = new Block(FULL, FULL, RenderShape.MODEL, false);
    static final Block WATER = new Block(NONE, NONE, RenderShape.INVISIBLE, true);
    static final Block GRASS = new Block(new VoxelShape(0.1, 0, 0.1, 0.9, 0.8, 0.9), NONE, RenderShape.MODEL, false);
    /**
     * Ids come from each block's default state, the same id that BlockShapes.stored returns for a
     * block it keeps as itself.
     */
    static final int STONE_ID = id(STONE), WATER_ID = id(WATER), GRASS_ID = id(GRASS);

    static int id(Block block) {
        return Block.getId(block.defaultBlockState());
    }

    @Test
    void spansBuildIntoATileGrid() {
        TileBuilder builder = new TileBuilder();
        builder.begin();
        // Column (0, 0) gets water from 64 to 70 over two touching stone spans, 60 to 64 and 50 to
        // 60.
        builder.add(Span.pack(70, 64, WATER_ID, 3, 15, 0));
        builder.add(Span.pack(64, 60, STONE_ID, 3, 15, 0));
        builder.add(Span.pack(60, 50, STONE_ID, 3, 15, 0)); // touches the one above: merged
        builder.end(0, 0);
        builder.begin();
        builder.add(Span.pack(80, 10, STONE_ID, 3, 15, 0));
        builder.end(63, 63);
        LodTile tile = builder.build(0, 2, -3, 5L, true);

        // The two stone spans merge into one from 50 to 64, so the column holds water plus one
        // stone span, and that second span's bottom is 50.
        assertEquals(2, tile.count(0, 0));
        assertEquals(50, Span.bottom(tile.spans[tile.first(0, 0) + 1]));
        assertEquals(0, tile.count(1, 0));
        assertEquals(80, tile.maxY);
        // minY comes from the stone in cell (63, 63): 80 - 48 = 32, which is below the other
        // column's lowest block at 50.
        assertEquals(32, tile.minY); // a span counts at most 48 blocks below its top
        assertEquals(64, tile.surfaceY); // the water on top is skipped
        // The key packs level, x and z, and the origin is the tile coordinate times 64 cells: -3 *
        // 64 = -192.
        long key = tile.key();
        assertEquals(0, LodTile.keyLevel(key));
        assertEquals(2, LodTile.keyX(key));
        assertEquals(-3, LodTile.keyZ(key));
        assertEquals(-3 * 64, tile.originZ());

        ChunkColumns.Builder columns = new ChunkColumns.Builder().reset();
        for (int i = 0; i < 256; i++) {
            columns.beginColumn();
            // The two spans of each column touch at 60 and merge into one reaching down to 40, so
            // every column, (15, 15) included, counts one span.
            columns.add(Span.pack(70, 60, STONE_ID, 1, 0, 0));
            columns.add(Span.pack(60, 40, STONE_ID, 1, 0, 0));
            columns.endColumn();
        }
        ChunkColumns chunk = columns.build(4, 5);
        assertEquals(1, chunk.count(15, 15));
        assertEquals(40, Span.bottom(chunk.spans[chunk.first(3, 2)]));
    }

    @Test
    void coarseLevelsCloseSmallGapsUnderSolidSpansOnly() {
        // Each level gets a fresh builder with three columns that differ only in what lies above
        // the same lower stone: stone, grass or water, each with a 10-block gap down to 70.
        for (int level = 0; level < 3; level++) {
            TileBuilder builder = new TileBuilder();
            builder.set(0, 0, new long[] {Span.pack(90, 80, STONE_ID, 0, 0, 0), Span.pack(70, 60, STONE_ID, 0, 0, 0)}, 0, 2);
            builder.set(1, 0, new long[] {Span.pack(81, 80, GRASS_ID, 0, 0, 0), Span.pack(70, 60, STONE_ID, 0, 0, 0)}, 0, 2);
            builder.set(2, 0, new long[] {Span.pack(90, 80, WATER_ID, 0, 0, 0), Span.pack(70, 60, STONE_ID, 0, 0, 0)}, 0, 2);
            LodTile tile = builder.build(level, 0, 0, 0L, true);
            // A gap of 10 stays at level 0 and 1 (up to 8) and closes from level 2 (up to 16).
            assertEquals(level == 2 ? 70 : 80, Span.bottom(tile.spans[tile.first(0, 0)]));
            // Grass and water above the gap keep it open at every level; only the solid stone span
            // is extended down to 70.
            assertEquals(80, Span.bottom(tile.spans[tile.first(1, 0)]));
            assertEquals(80, Span.bottom(tile.spans[tile.first(2, 0)]));
        }
    }

    @Test
    void storedKeepsSolidModelsAndFallsBackToTheHeldFluid() {
        Block kelpLike = new Block(new VoxelShape(0.4, 0, 0.4, 0.6, 1, 0.6), new VoxelShape(0.4, 0, 0.4, 0.6, 1, 0.6),
                RenderShape.MODEL, false);
        Block bubbles = new Block(NONE, NONE, RenderShape.INVISIBLE, false);
        Block post = new Block(new VoxelShape(0.25, 0, 0.25, 0.75, 1, 0.75), new VoxelShape(0.25, 0, 0.25, 0.75, 1, 0.75),
                RenderShape.MODEL, false);
        Block snow = new SnowLayerBlock(new VoxelShape(0, 0, 0, 1, 0.125, 1), NONE);

        // stored gives the block id a column keeps for a state, or SKIP when nothing is kept, as
        // for air.
        assertEquals(BlockShapes.SKIP, BlockShapes.stored(Blocks.AIR.defaultBlockState()));
        assertEquals(WATER_ID, BlockShapes.stored(WATER.defaultBlockState()));
        assertEquals(GRASS_ID, BlockShapes.stored(GRASS.defaultBlockState())); // passable but drawn
        // An invisible, non-solid block holding water is stored as the water, not as itself.
        assertEquals(WATER_ID, BlockShapes.stored(bubbles.withFluid(WATER)));
        assertEquals(WATER_ID, BlockShapes.stored(kelpLike.withFluid(WATER))); // narrow: only its water
        // Without water the narrow block, 0.2 wide, keeps nothing, while the 0.5-wide post is kept
        // as itself.
        assertEquals(BlockShapes.SKIP, BlockShapes.stored(kelpLike.defaultBlockState()));
        assertEquals(id(post), BlockShapes.stored(post.defaultBlockState())); // half the cell wide
        // Snow layers and powder snow are kept as themselves.
        assertEquals(id(snow), BlockShapes.stored(snow.defaultBlockState()));
        assertEquals(id(Blocks.POWDER_SNOW), BlockShapes.stored(Blocks.POWDER_SNOW.defaultBlockState()));
    }

    @Test
    void heightsFollowShapesRestingOnTheFloor() {
        Block slab = new Block(new VoxelShape(0, 0, 0, 1, 0.5, 1), new VoxelShape(0, 0, 0, 1, 0.5, 1), RenderShape.MODEL, false);
        Block upper = new Block(new VoxelShape(0, 0.5, 0, 1, 1, 1), new VoxelShape(0, 0.5, 0, 1, 1, 1), RenderShape.MODEL, false);
        Block carpet = new Block(new VoxelShape(0, 0, 0, 1, 0.02, 1), NONE, RenderShape.MODEL, false);
        Block leaves = new Block(new VoxelShape(0, 0, 0, 1, 0.5, 1), FULL, RenderShape.MODEL, false, BlockTags.LEAVES);

        // heightSixteenths follows the top of the shape: a slab up to 0.5 gives 8, and the upper
        // slab, though it starts at 0.5, reaches 1 and gives 16.
        assertEquals(8, BlockShapes.heightSixteenths(slab.defaultBlockState()));
        assertEquals(16, BlockShapes.heightSixteenths(upper.defaultBlockState()));
        // A 0.02-thick carpet still counts as 1 sixteenth rather than 0.
        assertEquals(1, BlockShapes.heightSixteenths(carpet.defaultBlockState()));
        // The leaf block has a half-height first shape but a full second shape and the leaves tag,
        // and counts as a full 16.
        assertEquals(16, BlockShapes.heightSixteenths(leaves.defaultBlockState()));
        // loose is true for the passable grass and false for stone.
        assertTrue(BlockShapes.loose(GRASS_ID));
        assertFalse(BlockShapes.loose(STONE_ID));
    }
}
