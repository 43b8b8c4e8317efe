// Stand-in for a world carver: opens tunnels through terrain, starting in some chunks and reaching into neighbours.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.CarverOutput;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public abstract class WorldCarver {
    public static final Codec<WorldCarver> DIRECT_CODEC = Codec.STRING.dispatch("type", c -> c instanceof CaveWorldCarver ? "cave" : null,
            type -> type.equals("cave") ? CaveWorldCarver.CODEC : null);

    /** Whether a carve starts in the chunk the random was seeded for. */
    public abstract boolean isStartChunk(WorldgenRandom random);

    /** Carves what the carve started in source opens inside chunk. */
    public abstract void carve(WorldGenerationContext context, WorldgenRandom random, ChunkPos chunk, ChunkPos source,
            CarverOutput output);
}
