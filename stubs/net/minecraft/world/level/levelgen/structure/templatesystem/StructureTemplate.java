// Stand-in for Minecraft's StructureTemplate: a saved block arrangement, as palettes of blocks.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<Palette> palettes;

    public StructureTemplate(List<Palette> palettes) { this.palettes = palettes; }

    /** The blocks of one variant, with their lookup by block cached. */
    public static final class Palette {
        private final List<BlockState> blocks;
        private final Map<Block, List<BlockState>> cache = new ConcurrentHashMap<>();

        private Palette(List<BlockState> blocks) { this.blocks = blocks; }
    }
}
