// Stand-in for Minecraft's HeightProvider: chooses a y within the generation range.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public abstract class HeightProvider {
    public abstract int sample(RandomSource random, WorldGenerationContext context);
}
