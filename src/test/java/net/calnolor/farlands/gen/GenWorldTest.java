/*
 * Checks the pieces that tie farlands generation to the world built by TestWorld. A GenWorld
 * rebuilt from settings must yield the same tiles as the live one. EffectiveDensity must return
 * the first density reported during a fill, or the fallback. BaseHeights must memoise per owner
 * and heightmap type, and BiomeIds must map registry holders to their registry ids. The Reporting
 * generator takes the mixin's part by calling EffectiveDensity.seen from its fill hook.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.mixin.NoiseColumnInvoker;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.junit.jupiter.api.Test;

class GenWorldTest {
    private final TestWorld w = TestWorld.get();

    @Test
    void remoteWorldFromSettingsGeneratesLikeTheLiveOne() {
        // remote builds its own ServerLevel from the registries, seed and generator. The next
        // lines check that it carries that seed, the same generator instance and GenWorld's
        // structure manager.
        GenWorld remote = GenWorld.remote(w.level, w.world.registries, TestWorld.SEED, w.generator, true, null);
        ServerLevel stub = remote.serverLevel;
        assertNotNull(stub);
        assertEquals(TestWorld.SEED, stub.getSeed());
        assertSame(w.generator, stub.getChunkSource().getGenerator());
        assertSame(remote.structures, stub.structureManager());
        // A level 2 tile at (1, -1) from each world must have identical span arrays.
        LodTile live = w.terrain(false).generate(2, 1, -1);
        LodTile built = new NoiseTerrain(remote, w.generator, w.ids, null).generate(2, 1, -1);
        assertArrayEquals(live.spans, built.spans);
    }

    /** A generator whose fill reports densities as the mixin into doFill would. */
    private static final class Reporting extends NoiseBasedChunkGenerator implements NoiseColumnInvoker {
        /**
         * These are handed to EffectiveDensity.seen in this order each time the fill hook runs.
         */
        final DensityFunction[] reports;

        Reporting(NoiseBasedChunkGenerator like, DensityFunction... reports) {
            super(like.getBiomeSource(), like.generatorSettings());
            this.reports = reports;
        }

        @Override
        public NoiseChunk prFarlands$createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender,
                RandomState random, NoiseSettings noiseSettings) {
            DensityBufferPool pool = new DensityBufferPool(1);
            // The chunk gets a one-buffer pool and a default sampler context; doFill below never
            // reads it.
            return new NoiseChunk(random.samplersWithContext(SamplerContext.builder().build()), pool, noiseSettings, chunk.getPos());
        }

        @Override
        public void prFarlands$doFill(NoiseChunk noiseChunk, ChunkAccess chunk) {
            // Reporting in array order is what makes the first entry the effective density.
            for (DensityFunction report : reports) EffectiveDensity.seen(report);
        }
    }

    @Test
    void effectiveDensityIsTheFirstReportedOrTheFallback() {
        DensityFunction fallback = DensityFunctions.constant(1);
        DensityFunction modified = DensityFunctions.constant(2);
        // the stand-in generator carries no mixin
        assertSame(fallback, EffectiveDensity.of(w.generator, w.world, fallback));
        // When the fill reports nothing, the fallback passed in is returned.
        assertSame(fallback, EffectiveDensity.of(new Reporting(w.generator), w.world, fallback));
        // Both densities are reported and modified comes first, so it wins over the fallback.
        assertSame(modified, EffectiveDensity.of(new Reporting(w.generator, modified, fallback), w.world, fallback));
        // reports outside a capture land nowhere
        EffectiveDensity.seen(modified);
        // The stray report above does not carry into this capture, which again reports nothing.
        assertSame(fallback, EffectiveDensity.of(new Reporting(w.generator), w.world, fallback));
    }

    @Test
    void baseHeightsAreMemoisedPerOwnerAndType() {
        Object owner = new Object();
        AtomicInteger calls = new AtomicInteger();
        // The first lookup runs the supplier, which yields 70 and advances calls to 1.
        assertEquals(70, BaseHeights.get(owner, Heightmap.Types.WORLD_SURFACE_WG, 5, -9, () -> 70 + calls.getAndIncrement()));
        // Same owner, type and column, so the cached 70 is returned and the supplier giving 99
        // never runs.
        assertEquals(70, BaseHeights.get(owner, Heightmap.Types.WORLD_SURFACE_WG, 5, -9, () -> 99));
        // A different heightmap type misses, and the shared supplier now yields 71.
        assertEquals(71, BaseHeights.get(owner, Heightmap.Types.OCEAN_FLOOR_WG, 5, -9, () -> 70 + calls.getAndIncrement()));
        // A new owner misses as well, even for a type and column already cached under another
        // owner.
        assertEquals(5, BaseHeights.get(new Object(), Heightmap.Types.WORLD_SURFACE_WG, 5, -9, () -> 5));
        // the miss sentinel is never kept
        BaseHeights.get(owner, Heightmap.Types.WORLD_SURFACE, 0, 0, () -> Integer.MIN_VALUE);
        // Because the sentinel was not stored, this key misses and its supplier's 3 is returned.
        assertEquals(3, BaseHeights.get(owner, Heightmap.Types.WORLD_SURFACE, 0, 0, () -> 3));
    }

    @Test
    void biomeIdsFollowTheRegistryAndDefaultToZero() {
        var registry = w.world.registries.lookupOrThrow(net.minecraft.core.registries.Registries.BIOME);
        var forest = registry.get(Biomes.FOREST).orElseThrow();
        // A registry holder maps to the registry's own numeric id for its biome.
        assertEquals(registry.getId(forest.value()), w.ids.id(forest));
        // A direct holder around the same biome value is not the registry's entry and maps to 0.
        assertEquals(0, w.ids.id(Holder.direct(forest.value())));
    }
}
