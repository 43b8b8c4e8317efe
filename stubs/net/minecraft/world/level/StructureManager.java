// Stand-in for Minecraft's StructureManager: structure queries of a level under its world options.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.StructureCheck;

import org.jspecify.annotations.Nullable;

/**
 * Only answers whether the world options generate structures.
 */
public class StructureManager {
    private final LevelAccessor level;
    private final WorldOptions options;
    private final @Nullable StructureCheck check;

    public StructureManager(LevelAccessor level, WorldOptions options, @Nullable StructureCheck check) {
        this.level = level;
        this.options = options;
        this.check = check;
    }

    public boolean shouldGenerateStructures() { return options.generateStructures(); }
}
