// Stand-in for Minecraft's BlockTags: the block tags the code tests.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> CANNOT_SUPPORT_SNOW_LAYER = create("cannot_support_snow_layer");
    public static final TagKey<Block> SUPPORT_OVERRIDE_SNOW_LAYER = create("support_override_snow_layer");
    public static final TagKey<Block> DIRT = create("dirt");

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
