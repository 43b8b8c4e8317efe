// Stand-in for Minecraft's cave carver: a winding tunnel of radius 2 to 3 between y -56 and 100.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.CarverOutput;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public class CaveWorldCarver extends WorldCarver {
    private final int chance;

    static final MapCodec<CaveWorldCarver> CODEC = Codec.INT.fieldOf("chance").xmap(CaveWorldCarver::new, c -> c.chance);

    public CaveWorldCarver(int chance) { this.chance = chance; }

    /**
     * A carve starts with odds of one in chance, and a chance of 0 makes nextInt throw;
     * Minecraft's cave carver instead compares nextFloat with a probability from its
     * configuration.
     */
    @Override
    public boolean isStartChunk(WorldgenRandom random) { return random.nextInt(chance) == 0; }

    /**
     * This stub winds one tunnel per start chunk; Minecraft's cave carver makes a random number of
     * tunnels and rooms per start.
     */
    @Override
    public void carve(WorldGenerationContext context, WorldgenRandom random, ChunkPos chunk, ChunkPos source,
            CarverOutput output) {
        double x = source.getMinBlockX() + random.nextInt(16);
        double y = -50 + random.nextInt(140);
        double z = source.getMinBlockZ() + random.nextInt(16);
        double yaw = random.nextDouble() * Math.PI * 2;
        int length = 40 + random.nextInt(60);
        double radius = 2 + random.nextDouble();
        int minX = chunk.getMinBlockX(), minZ = chunk.getMinBlockZ();
        for (int step = 0; step < length; step++) {
            x += Math.cos(yaw);
            z += Math.sin(yaw);
            y = Math.clamp(y + (random.nextDouble() - 0.5), -56, 100);
            yaw += (random.nextDouble() - 0.5) * 0.5;
            if (x + radius < minX || x - radius > minX + 15 || z + radius < minZ || z - radius > minZ + 15) continue;
            for (int bx = (int) Math.floor(x - radius); bx <= x + radius; bx++) {
                for (int bz = (int) Math.floor(z - radius); bz <= z + radius; bz++) {
                    if (bx < minX || bx > minX + 15 || bz < minZ || bz > minZ + 15) continue;
                    for (int by = (int) Math.floor(y - radius); by <= y + radius; by++) {
                        double dx = bx + 0.5 - x, dy = by + 0.5 - y, dz = bz + 0.5 - z;
                        if (dx * dx + dy * dy + dz * dz <= radius * radius
                                && by >= output.minY() && by <= output.maxY()) {
                            output.carve(bx, by, bz);
                        }
                    }
                }
            }
        }
    }
}
