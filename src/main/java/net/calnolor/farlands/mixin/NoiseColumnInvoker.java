/*
 * Accessor interface: casting a NoiseBasedChunkGenerator to it exposes createNoiseChunk and doFill
 * as public calls with the same arguments. A caller builds the NoiseChunk for a ChunkAccess first,
 * because doFill needs that NoiseChunk to fill the chunk.
 */
package net.calnolor.farlands.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Direct access to the generator's two private noise-chunk steps.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseColumnInvoker {

    @Invoker("createNoiseChunk")
    NoiseChunk prFarlands$createNoiseChunk(ChunkAccess chunk, StructureManager structures,
                                           Blender blender, RandomState random,
                                           NoiseSettings noiseSettings);

    @Invoker("doFill")
    void prFarlands$doFill(NoiseChunk noiseChunk, ChunkAccess chunk);
}
