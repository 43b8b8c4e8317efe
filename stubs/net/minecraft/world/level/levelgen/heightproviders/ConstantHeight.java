// Stand-in for Minecraft's ConstantHeight: always the same anchor.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class ConstantHeight extends HeightProvider {
    private final VerticalAnchor value;

    /**
     * Public here; Minecraft's constructor is private and callers use ConstantHeight.of.
     */
    public ConstantHeight(VerticalAnchor value) { this.value = value; }

    public VerticalAnchor getValue() { return value; }

    @Override public int sample(RandomSource random, WorldGenerationContext context) { return value.resolveY(context); }
}
