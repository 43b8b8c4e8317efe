// Stand-in for Minecraft's RandomSpreadStructurePlacement: one seeded chunk per spacing-by-spacing region.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomSupport;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    /**
     * Spacing may be at most separation here, while Minecraft's codec rejects that.
     */
    static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.INT.fieldOf("separation").forGetter((RandomSpreadStructurePlacement p) -> p.separation),
            Codec.INT.fieldOf("salt").forGetter((RandomSpreadStructurePlacement p) -> p.salt)).apply(i, RandomSpreadStructurePlacement::new));

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() { return spacing; }

    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, spacing), rz = Math.floorDiv(chunkZ, spacing);
        // A hash of seed, region and salt picks the chunk here, not Minecraft's salted random, so
        // positions differ from the game's.
        long mixed = RandomSupport.mix(seed ^ RandomSupport.mix(((long) rx << 32) + rz) + salt);
        int range = spacing - separation;
        return new ChunkPos(rx * spacing + (int) Math.floorMod(mixed, (long) range),
                rz * spacing + (int) Math.floorMod(mixed >>> 32, (long) range));
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ).equals(new ChunkPos(chunkX, chunkZ));
    }
}
