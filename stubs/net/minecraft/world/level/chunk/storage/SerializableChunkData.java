// Stand-in for Minecraft's SerializableChunkData: a chunk as it is stored. The tag holds "Status" and a
// "sections" list of {Y, palette: block state ids, data: one palette index per block}; all-air sections are
// left out. The stored chunks carry no biomes, so parsed sections hold the level's default biome.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * Holds only the status and the block sections; Minecraft's SerializableChunkData also carries
 * light, heightmaps, entities, block entities and more.
 */
public final class SerializableChunkData {
    private final ChunkStatus status;
    private final List<SectionData> sections;

    private SerializableChunkData(ChunkStatus status, List<SectionData> sections) {
        this.status = status;
        this.sections = sections;
    }

    public ChunkStatus chunkStatus() {
        return status;
    }

    public List<SectionData> sectionData() {
        return sections;
    }

    /** The chunk's non-empty sections, read block by block; biomes are the level's default. */
    public static SerializableChunkData copyOf(LevelHeightAccessor level, PalettedContainerFactory palettes, ChunkAccess chunk) {
        List<SectionData> out = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = chunk.getPos().x() << 4, z0 = chunk.getPos().z() << 4;
        for (int sy = level.getMinSectionY(); sy < level.getMinSectionY() + (level.getHeight() >> 4); sy++) {
            PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState(), 16);
            boolean any = false;
            for (int i = 0; i < 4096; i++) {
                BlockState state = chunk.getBlockState(pos.set(x0 + (i & 15), (sy << 4) + (i >> 8), z0 + (i >> 4 & 15)));
                if (state.isAir()) continue;
                states.getAndSet(i & 15, i >> 8, i >> 4 & 15, state);
                any = true;
            }
            // Biomes are not copied from the chunk as Minecraft's copyOf does; every kept section
            // gets the default biome instead.
            if (any) out.add(new SectionData(sy, new LevelChunkSection(states, new PalettedContainer<>(palettes.defaultBiome(), 4))));
        }
        return new SerializableChunkData(chunk.getPersistedStatus(), out);
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", status.getSerializedName());
        ListTag list = new ListTag();
        for (SectionData section : sections) {
            if (section.chunkSection() == null) continue;
            PalettedContainer<BlockState> states = section.chunkSection().getStates();
            CompoundTag entry = new CompoundTag();
            entry.putInt("Y", section.y());
            // Writes numeric block state ids, while Minecraft writes each palette entry as block
            // state NBT under block_states.
            entry.putIntArray("palette", states.palette().stream().mapToInt(Block::getId).toArray());
            entry.putIntArray("data", states.indices());
            list.add(entry);
        }
        tag.put("sections", list);
        return tag;
    }

    /** Null for a tag without a status; a section whose data does not fit its palette fails the parse. */
    public static @Nullable SerializableChunkData parse(LevelHeightAccessor level, PalettedContainerFactory palettes, CompoundTag tag) {
        if (!tag.contains("Status")) return null;
        List<SectionData> sections = new ArrayList<>();
        ListTag list = tag.getListOrEmpty("sections");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            int[] ids = entry.getIntArray("palette").orElse(new int[0]);
            int[] data = entry.getIntArray("data").orElse(new int[0]);
            if (ids.length == 0 || data.length != 4096) throw new IllegalArgumentException("damaged section in stored chunk");
            List<BlockState> palette = new ArrayList<>();
            for (int id : ids) palette.add(Block.stateById(id));
            sections.add(new SectionData(entry.getIntOr("Y", 0),
                    new LevelChunkSection(PalettedContainer.of(palette, data), new PalettedContainer<>(palettes.defaultBiome(), 4))));
        }
        return new SerializableChunkData(ChunkStatus.byName(tag.getStringOr("Status", "")), sections);
    }

    public record SectionData(int y, @Nullable LevelChunkSection chunkSection) {
    }
}
