/*
 * Generates a LOD tile from a flat world whose base columns throw west of x 0, and checks the
 * vertical spans BaseColumnTerrain stores per column. The five flat layers, three stone then dirt
 * then grass from the bottom, must collapse into three spans stored top first: grass, dirt and one
 * merged stone run.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Proxy;
import java.util.List;
import java.util.Optional;

import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;

class BaseColumnTerrainTest {
    @Test
    void flatWorldColumnsAreItsLayers() {
        TestWorld w = TestWorld.get();
        Holder<Biome> plains = w.world.registries.lookupOrThrow(Registries.BIOME).get(Biomes.PLAINS).orElseThrow();
        BlockState stone = Blocks.STONE.defaultBlockState();
        List<BlockState> layers = List.of(stone, stone, stone, Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
        // columns west of x 0 fail to generate
        FlatLevelSource flat = new FlatLevelSource(new FixedBiomeSource(plains), layers) {
            @Override
            public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
                if (x < 0) throw new IllegalStateException("no column");
                return super.getBaseColumn(x, z, level, random);
            }
        };
        // Only the dimension stem and the seed of 7 get real values here; the other constructor
        // arguments are null.
        MinecraftServer server = new MinecraftServer(null, null, null, null, Optional.empty(), Proxy.NO_PROXY, null, null,
                null, true, null);
        ServerLevel level = new ServerLevel(server, null, null, null, null, new LevelStem(DimensionType.OVERWORLD, flat),
                false, 7L, null, false);
        LodTile tile = new BaseColumnTerrain(GenWorld.of(level), flat, w.ids).generate(2, 0, 0);
        // The tile still reports complete although some columns threw, and the column at -1 holds
        // no spans.
        assertTrue(tile.complete);
        assertEquals(0, tile.count(-1, 10));
        for (int[] c : new int[][] {{0, 0}, {63, 64}, {17, 5}}) {
            assertEquals(3, tile.count(c[0], c[1]));
            long grass = tile.spans[tile.first(c[0], c[1])];
            // Top is one above the highest block: grass fills only y -60, so its span runs from
            // bottom -60 to top -59, with sky light 15 and the plains biome id.
            assertEquals(List.of(-59, -60, true, w.id(Biomes.PLAINS), 15),
                    List.of(Span.top(grass), Span.bottom(grass), TestWorld.state(grass).is(Blocks.GRASS_BLOCK), Span.biome(grass), Span.sky(grass)));
            long rest = tile.spans[tile.first(c[0], c[1]) + 2];
            // The three stone layers at y -64 to -62 merge into one span with bottom -64 and top
            // -61; the dirt span between is not checked.
            assertEquals(List.of(-61, -64, true), List.of(Span.top(rest), Span.bottom(rest), TestWorld.state(rest).is(Blocks.STONE)));
        }
    }
}
