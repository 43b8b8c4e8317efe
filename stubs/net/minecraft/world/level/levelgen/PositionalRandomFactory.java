// Stand-in for Minecraft's PositionalRandomFactory: a random source per block position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public record PositionalRandomFactory(long seed) {
    public RandomSource at(int x, int y, int z) {
        return new XoroshiroRandomSource(seed ^ RandomSupport.mix(((long) x * 3129871L) ^ ((long) z * 116129781L) ^ y));
    }
}
