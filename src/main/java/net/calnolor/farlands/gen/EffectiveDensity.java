package net.calnolor.farlands.gen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.mixin.NoiseColumnInvoker;

/**
 * Finds the density function a generator's terrain pass actually fills with.
 * <p>
 * Runs the generator's own noise chunk creation and fill on a throwaway chunk
 * and records the first density function reported through {@link #seen} during
 * that pass. If the pass fails or reports nothing, the fallback is used.
 */
public final class EffectiveDensity {

    // Set only while a capture runs on this thread.
    private static final ThreadLocal<DensityFunction[]> CAPTURE = new ThreadLocal<>();

    private EffectiveDensity() {}

    /** Records the first density function seen during a capture; does nothing otherwise. */
    public static void seen(DensityFunction density) {
        // Captures are per thread, so fills on other threads neither report here nor overwrite
        // this slot.
        DensityFunction[] slot = CAPTURE.get();
        if (slot != null && slot[0] == null) {
            slot[0] = density;
        }
    }

    /**
     * Runs a full terrain fill once, so this is costly; the result is what the generator fills
     * with after any changes to its final density.
     */
    public static DensityFunction of(NoiseBasedChunkGenerator generator, GenWorld world, DensityFunction fallback) {
        DensityFunction[] slot = new DensityFunction[1];
        // Set before the fill, so density functions reported during it land in this slot.
        CAPTURE.set(slot);
        try {
            // Run the generator's own fill on an empty chunk at the origin.
            ProtoChunk proto = new ProtoChunk(new ChunkPos(0, 0),
                    UpgradeData.EMPTY, world.level, world.palettes, null);
            NoiseSettings noise = generator.generatorSettings().value().noiseSettings()
                    .clampToHeightAccessor(proto.getHeightAccessorForGeneration());

            // A generator not carrying the invoker fails this cast with a ClassCastException,
            // which the catch below turns into the fallback.
            NoiseColumnInvoker invoker = (NoiseColumnInvoker) generator;
            try (NoiseChunk chunk = invoker.prFarlands$createNoiseChunk(proto, world.structures,
                    Blender.empty(), world.randomState, noise)) {
                invoker.prFarlands$doFill(chunk, proto);
            }
        } catch (RuntimeException | LinkageError e) {
            // The capture fails and the fallback stands.
            Farlands.LOG.warn("Generator density capture failed", e);
            return fallback;
        } finally {
            // Always cleared, so later seen calls on this thread do nothing.
            CAPTURE.remove();
        }
        DensityFunction found = slot[0];
        if (found == null) {
            return fallback;
        }
        // Only logs when the generator's density differs from the fallback.
        if (found != fallback) {
            Farlands.LOG.info("Distant terrain uses the generator's modified final density {}", found.getClass().getName());
        }
        return found;
    }
}
