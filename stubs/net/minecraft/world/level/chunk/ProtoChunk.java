// Stand-in for Minecraft's ProtoChunk: a chunk while it is being generated.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.jspecify.annotations.Nullable;

public class ProtoChunk extends ChunkAccess {
    private final UpgradeData upgradeData;
    private final PalettedContainerFactory palettes;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heights, PalettedContainerFactory palettes,
            @Nullable BlendingData blending) {
        // Drops the blending data, which Minecraft's proto chunk keeps.
        super(pos, heights);
        this.upgradeData = upgradeData;
        this.palettes = palettes;
    }
}
