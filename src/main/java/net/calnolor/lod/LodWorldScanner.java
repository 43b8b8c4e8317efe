/*
 * Summarizes each of a chunk's 256 columns into a RawChunk: the top solid block, the top fluid, an
 * optional leaf canopy, the surface light and a biome. It then turns that into LodChunkData with
 * block ids and biome tints. Two sources feed the same per-column path. captureChunk reads a
 * loaded chunk through its heightmap and light engine, and decode reads saved chunk NBT through
 * NbtSection, using the stored heightmap or a downward scan. Both hand every column to
 * resolveColumn, which classifies blocks through kind via ColumnKinds and LodColumnScan. A
 * Finisher then converts the RawChunk, setting its TintGetter's biome before each color query.
 */
package net.calnolor.lod;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * Builds {@link LodChunkData} summaries from loaded chunks and saved chunk NBT.
 */
public final class LodWorldScanner {
    static final int MAX_FLUID_DEPTH = 64;
    /** Oldest DataVersion whose block-state palette layout this reader understands. */
    static final int MIN_DATA_VERSION = 2860;
    /** Sky light assumed under a canopy when the stored value is zero or missing. */
    static final int SHADED_SKY_FALLBACK = 12;

    private LodWorldScanner() {}

    @FunctionalInterface
    interface BlockReader {
        /** The block state at chunk-local x/z and absolute y. */
        BlockState state(int x, int y, int z);
    }

    /**
     * Intermediate result of a scan: block states by reference, light per column,
     * biomes as holders. Block ids and biome tints are added by {@link #finisher}.
     */
    static final class RawChunk {
        final int chunkX;
        final int chunkZ;
        final long sequence;
        /**
         * Per-column arrays, indexed by LodChunkData.index(x, z); finish reads each column back as
         * x = i & 15 and z = i >> 4. Heights are exclusive tops, one above the top block, and
         * -32768 means absent, in which case the matching state slot stays null.
         */
        final int[] solidTop = new int[256];
        final BlockState[] solid = new BlockState[256];
        final int[] fluidTop = new int[256];
        final BlockState[] fluid = new BlockState[256];
        /**
         * canopyTop is one above the highest leaf block, while canopyBottom is stored exactly as
         * the scan reports it, without the +1.
         */
        final int[] canopyTop = new int[256];
        final int[] canopyBottom = new int[256];
        final BlockState[] canopy = new BlockState[256];
        /**
         * Packed with block light in the high nibble and sky light in the low nibble, so block 3
         * and sky 12 give 0x3C.
         */
        final byte[] canopyLight = new byte[256];

        /** Per column: the biome holder, or null when unknown. */
        final Object[] biome = new Object[256];
        /**
         * Light is sampled at the surface height, which is the cell just above the top block.
         */
        final byte[] skyLight = new byte[256];
        final byte[] blockLight = new byte[256];

        RawChunk(int chunkX, int chunkZ, long sequence) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.sequence = sequence;
            // -32768 marks an empty slot, and hasSurface and hasCanopy test against it.
            Arrays.fill(solidTop, -32768);
            Arrays.fill(fluidTop, -32768);
            Arrays.fill(canopyTop, -32768);
            Arrays.fill(canopyBottom, -32768);
        }

        /**
         * Unchecked cast: the array is Object[] because Java cannot create a generic Holder array.
         */
        @Nullable
        Holder<Biome> biome(int i) {
            return (Holder<Biome>) biome[i];
        }

        /**
         * A column counts as present if either a solid top or a fluid top was found.
         */
        boolean hasSurface(int i) {
            return solidTop[i] != -32768 || fluidTop[i] != -32768;
        }

        boolean hasCanopy(int i) {
            return canopyTop[i] != -32768;
        }
    }

    /** Reusable y-to-kind view of one column over a {@link BlockReader}, never allocating per probe. */
    static final class ColumnKinds implements IntUnaryOperator {
        private final BlockReader reader;
        private int x;
        private int z;

        ColumnKinds(BlockReader reader) {
            this.reader = reader;
        }

        /**
         * Re-targets this shared instance and returns it, so one ColumnKinds serves all 256
         * columns; the previous column's view is lost.
         */
        ColumnKinds at(int x, int z) {
            this.x = x;
            this.z = z;
            return this;
        }

        @Override
        public int applyAsInt(int y) {
            return kind(reader.state(x, y, z));
        }
    }

    /**
     * Scan a loaded client chunk into the intermediate representation, using the
     * level's light engine.
     */
    static RawChunk capture(ClientLevel level, LevelChunk chunk, long sequence) {
        // Sky presence comes from the dimension type, so only skylit dimensions get the zero-light
        // fallbacks in captureChunk.
        return captureChunk(level, level.dimensionType().hasSkyLight(), level.getLightEngine(), chunk, sequence);
    }

    /**
     * Core of {@link #capture}: reads one chunk. With a null {@code light} engine, sky
     * light reads as 15 and block light as 0. Block colors are prepared only when
     * running on the render thread.
     */
    public static RawChunk captureChunk(LevelHeightAccessor level, boolean skyLit, @Nullable LevelLightEngine light,
            ChunkAccess chunk, long sequence) {
        ChunkPos pos = chunk.getPos();
        RawChunk raw = new RawChunk(pos.x, pos.z, sequence);
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        // Layers are fetched once per chunk; a null engine leaves both null, which selects the
        // constant defaults below.
        LayerLightEventListener skyLayer = light != null ? light.getLayerListener(LightLayer.SKY) : null;
        LayerLightEventListener blockLayer = light != null ? light.getLayerListener(LightLayer.BLOCK) : null;
        int baseX = pos.getMinBlockX();
        int baseZ = pos.getMinBlockZ();
        // One mutable cursor serves every reader call, and the reader turns chunk-local x/z into
        // world coordinates.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockReader reader = (x, y, z) -> chunk.getBlockState(cursor.set(baseX + x, y, baseZ + z));
        ColumnKinds kinds = new ColumnKinds(reader);
        LodColumnScan.Result scan = new LodColumnScan.Result();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        // Checked once per chunk; LodBlockColors.ensure is only called when this is true.
        boolean renderThread = RenderSystem.isOnRenderThread();

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // topY is the top motion-blocking block's y, the same value decode derives as minY
                // + stored height - 1.
                int topY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                int i = LodChunkData.index(x, z);
                if (resolveColumn(reader, kinds, scan, x, z, topY, minY, maxY, raw, i)) {
                    // The fluid top wins over the solid top, so over water the light and biome
                    // come from the water surface: seabed top 40 and water top block 62 give
                    // surfaceY 63.
                    int surfaceY = raw.fluidTop[i] != -32768 ? raw.fluidTop[i] : raw.solidTop[i];
                    lightPos.set(baseX + x, surfaceY, baseZ + z);
                    int sky = skyLayer != null ? skyLayer.getLightValue(lightPos) : 15;
                    // In a skylit dimension a zero reading is replaced, by 12 when leaves cover
                    // the column and by 15 otherwise, so zero never reaches the summary there.
                    if (skyLit && sky == 0) {
                        sky = raw.hasCanopy(i) ? SHADED_SKY_FALLBACK : 15;
                    }
                    raw.skyLight[i] = (byte) sky;
                    raw.blockLight[i] = (byte) (blockLayer != null ? blockLayer.getLightValue(lightPos) : 0);
                    // The biome is taken at the top block itself, one below the exclusive top.
                    int biomeY = surfaceY - 1;

                    if (raw.hasCanopy(i)) {
                        lightPos.set(baseX + x, raw.canopyTop[i], baseZ + z);
                        int canopySky = skyLayer != null ? skyLayer.getLightValue(lightPos) : 15;
                        // A zero canopy reading becomes full light rather than the shaded
                        // fallback, since the canopy is the column's top.
                        if (skyLit && canopySky == 0) {
                            canopySky = 15;
                        }
                        int canopyBlock = blockLayer != null ? blockLayer.getLightValue(lightPos) : 0;
                        // Masking keeps each value to four bits before packing.
                        raw.canopyLight[i] = (byte) (((canopyBlock & 0xF) << 4) | (canopySky & 0xF));
                        biomeY = raw.canopyTop[i] - 1;
                    }

                    // QuartPos.fromBlock shifts by 2 to address 4x4x4 biome cells; biomeY is
                    // clamped to minY so a surface at the floor never queries below it.
                    raw.biome[i] = chunk.getNoiseBiome(
                            QuartPos.fromBlock(baseX + x), QuartPos.fromBlock(Math.max(minY, biomeY)),
                            QuartPos.fromBlock(baseZ + z));
                    if (renderThread) {
                        // Called even when a slot is null, such as a column with fluid but no
                        // solid block.
                        LodBlockColors.ensure(raw.solid[i]);
                        LodBlockColors.ensure(raw.fluid[i]);
                        LodBlockColors.ensure(raw.canopy[i]);
                    }
                }
            }
        }
        return raw;
    }

    /**
     * Fill one column of {@code raw} from block states. Shared with {@link #decode}:
     * non-terrain plants at the top are skipped before scanning, and snow lying on
     * the canopy or on dry ground replaces its state.
     */
    static boolean resolveColumn(BlockReader reader, ColumnKinds kinds, LodColumnScan.Result scan,
            int x, int z, int topY, int minY, int maxY, RawChunk raw, int i) {
        // Plants stacked on top of the column are stepped over so the scan starts at the terrain
        // below; in a column made only of plants the loop ends below minY.
        while (topY >= minY && isNonTerrainPlant(reader.state(x, topY, z))) {
            topY--;
        }

        // A false result leaves every slot of this column at its empty default.
        if (!LodColumnScan.scan(kinds.at(x, z), topY, minY, scan)) {
            return false;
        }

        if (scan.hasCanopy()) {
            BlockState canopy = reader.state(x, scan.canopyTop, z);
            // The maxY test keeps the snow probe inside the build height.
            if (scan.canopyTop + 1 < maxY) {
                BlockState cover = reader.state(x, scan.canopyTop + 1, z);
                if (cover.is(Blocks.SNOW)) {
                    canopy = cover;
                }
            }
            // Stored exclusive: a canopy whose highest leaf is at 80 gets canopyTop 81.
            raw.canopyTop[i] = scan.canopyTop + 1;
            raw.canopyBottom[i] = scan.canopyBottom;
            raw.canopy[i] = canopy;
        }
        if (scan.hasFluid()) {
            raw.fluidTop[i] = scan.fluid + 1;
            // createLegacyBlock turns the fluid into its plain fluid block, so a waterlogged block
            // is summarized as water rather than as the block holding it.
            raw.fluid[i] = reader.state(x, scan.fluid, z).getFluidState().createLegacyBlock();
        }
        if (scan.hasGround()) {
            BlockState ground = reader.state(x, scan.ground, z);
            // Kind 6 is lava that does not block motion (see kind), so ground of that kind is
            // stored as the lava block itself.
            if (scan.groundKind == 6) {
                ground = ground.getFluidState().createLegacyBlock();
            } else if (!scan.hasFluid() && scan.ground + 1 < maxY) {
                BlockState cover = reader.state(x, scan.ground + 1, z);
                if (cover.is(Blocks.SNOW)) {
                    ground = cover;
                }
            }
            raw.solidTop[i] = scan.ground + 1;
            raw.solid[i] = ground;
        }
        return true;
    }

    /**
     * Plants and thin spikes the height column skips: a fixed set of blocks, plus any
     * block that is a bush or growing plant by class.
     */
    static boolean isNonTerrainPlant(BlockState state) {
        if (state.is(Blocks.BAMBOO) || state.is(Blocks.BAMBOO_SAPLING)
                || state.is(Blocks.POINTED_DRIPSTONE)
                || state.is(Blocks.CACTUS) || state.is(Blocks.CHORUS_PLANT) || state.is(Blocks.CHORUS_FLOWER)
                || state.is(Blocks.SUGAR_CANE)
                || state.is(Blocks.AMETHYST_CLUSTER) || state.is(Blocks.SMALL_AMETHYST_BUD)
                || state.is(Blocks.MEDIUM_AMETHYST_BUD) || state.is(Blocks.LARGE_AMETHYST_BUD)) {
            return true;
        }
        Block block = state.getBlock();
        // Any subclass of these two types also matches.
        return block instanceof BushBlock || block instanceof GrowingPlantBlock;
    }

    /** Surface kind code of a block for {@link LodColumnScan}. */
    static int kind(BlockState state) {
        // Codes: 0 air, 1 anything else, 2 leaves, 3 logs, 4 other motion-blocking terrain, 5
        // fluid, 6 lava. Fluid is tested first, so a fluid that does not block motion is a fluid,
        // while a waterlogged block that blocks motion falls through to the later checks.
        if (state.isAir()) {
            return 0;
        }
        boolean motion = state.blocksMotion();
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty() && !motion) {
            return fluid.is(FluidTags.LAVA) ? 6 : 5;
        }
        // Leaves block motion, so they must be caught here before the solid check turns them into
        // kind 4.
        if (isFoliage(state)) {
            return 2;
        }
        // Motion-blocking blocks that isNonTerrainPlant accepts fall through to kind 1.
        if (motion && !isNonTerrainPlant(state)) {
            return state.is(BlockTags.LOGS) ? 3 : 4;
        }
        return 1;
    }

    /** Leaves, by tag or by class. */
    static boolean isFoliage(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock;
    }

    /**
     * Whether a block counts as the top of a column when no heightmap is available:
     * a motion-blocking block that is not a non-terrain plant, or any fluid.
     */
    static boolean isHeightmapTop(BlockState state) {
        // Unlike kind, any fluid counts here, including a waterlogged block that blocks motion.
        return (state.blocksMotion() && !isNonTerrainPlant(state)) || !state.getFluidState().isEmpty();
    }

    /**
     * One 16x16x16 saved section: block states and biomes as a palette plus packed index data, and
     * optional light nibble arrays. A null data array makes every position read palette entry 0.
     */
    static final class NbtSection {
        private final BlockState[] palette;
        private final int bits;
        private final long[] data;
        private final Object[] biomePalette;
        private final int biomeBits;
        private final long[] biomeData;
        private final byte[] blockLight;
        private final byte[] skyLight;

        private NbtSection(BlockState[] palette, int bits, long[] data, Object[] biomePalette, int biomeBits,
                long[] biomeData, byte[] blockLight, byte[] skyLight) {
            this.palette = palette;
            this.bits = bits;
            this.data = data;
            this.biomePalette = biomePalette;
            this.biomeBits = biomeBits;
            this.biomeData = biomeData;
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        static NbtSection read(CompoundTag tag, DecodeContext context) {
            CompoundTag states = tag.getCompound("block_states");
            ListTag paletteTag = states.getList("palette", Tag.TAG_COMPOUND);
            // At least one slot, so palette[0] exists even when the palette list is empty; that
            // slot is air until the loop overwrites it.
            BlockState[] palette = new BlockState[Math.max(1, paletteTag.size())];
            palette[0] = Blocks.AIR.defaultBlockState(); // empty palette section
            for (int p = 0; p < paletteTag.size(); p++) {
                palette[p] = NbtUtils.readBlockState(context.blocks(), paletteTag.getCompound(p));
            }
            // With a bit width of 0 no data is read, and every block reads palette[0].
            int bits = LodPalette.blockStateBits(paletteTag.size());
            long[] data = bits == 0 ? null : states.getLongArray("data");
            // Packed data of the wrong length is dropped, and the section then reads as palette[0]
            // everywhere.
            if (data != null && data.length != LodPalette.expectedLongs(4096, bits)) {
                data = null;
            }

            CompoundTag biomes = tag.getCompound("biomes");
            ListTag biomeTag = biomes.getList("palette", Tag.TAG_STRING);
            Object[] biomePalette = new Object[Math.max(1, biomeTag.size())];
            for (int p = 0; p < biomeTag.size(); p++) {
                ResourceLocation id = ResourceLocation.tryParse(biomeTag.getString(p));
                // Resolved by id in the level's biome registry.
                biomePalette[p] = id == null ? null : context.biomes().getHolder(id).orElse(null);
            }
            int biomeBits = LodPalette.biomeBits(biomeTag.size());
            long[] biomeData = biomeBits == 0 ? null : biomes.getLongArray("data");
            // 64 entries, one for each 4x4x4 biome cell in the section.
            if (biomeData != null && biomeData.length != LodPalette.expectedLongs(64, biomeBits)) {
                biomeData = null;
            }

            return new NbtSection(palette, bits, data, biomePalette, biomeBits, biomeData,
                    lightLayer(tag, "BlockLight"), lightLayer(tag, "SkyLight"));
        }

        /** A light byte layer, or null when absent or malformed. */
        private static byte @Nullable [] lightLayer(CompoundTag tag, String name) {
            byte[] layer = tag.contains(name, Tag.TAG_BYTE_ARRAY) ? tag.getByteArray(name) : null;
            // 2048 bytes hold 4096 four-bit values, one per block of the section; any other length
            // is ignored.
            return layer != null && layer.length == 2048 ? layer : null;
        }

        boolean isAir() {
            // Only a section with no data whose sole entry is air counts as air; decode uses this
            // to find the highest section worth scanning.
            return data == null && palette[0].isAir();
        }

        BlockState state(int x, int y, int z) {
            if (data == null) {
                return palette[0];
            }
            int p = LodPalette.get(data, bits, LodPalette.blockIndex(x, y, z));
            // An index past the end of the palette reads as air instead of throwing.
            return p < palette.length ? palette[p] : Blocks.AIR.defaultBlockState();
        }

        int blockLight(int x, int y, int z) {
            return blockLight == null ? 0 : LodPalette.nibble(blockLight, LodPalette.blockIndex(x, y, z));
        }

        int skyLight(int x, int y, int z) {
            // -1 signals a missing layer so callers can pick their own fallback, while missing
            // block light simply reads as 0.
            return skyLight == null ? -1 : LodPalette.nibble(skyLight, LodPalette.blockIndex(x, y, z));
        }

        /** The biome cell covering a block, or null when unknown or outside the palette. */
        @Nullable
        Object biome(int x, int y, int z) {
            if (biomeData == null) {
                return biomePalette[0];
            }
            // x and z are already chunk-local; y & 15 makes y section-local before dividing by 4,
            // so y = 70 gives 6 and cell 1.
            int p = LodPalette.get(biomeData, biomeBits,
                    LodPalette.biomeIndex(x >> 2, (y & 15) >> 2, z >> 2));
            return p < biomePalette.length ? biomePalette[p] : null;
        }
    }

    /** Everything block-dependent {@link #decode} needs, resolved once per level. */
    record DecodeContext(int minY, int height, boolean skyLit, HolderGetter<Block> blocks, Registry<Biome> biomes) {}

    /**
     * Built from the client level once, so decode needs nothing else from it; block states resolve
     * through the built-in block registry.
     */
    static DecodeContext decodeContext(ClientLevel level) {
        return new DecodeContext(
                level.getMinBuildHeight(), level.getHeight(), level.dimensionType().hasSkyLight(),
                BuiltInRegistries.BLOCK.asLookup(),
                level.registryAccess().registryOrThrow(Registries.BIOME));
    }

    /**
     * Decode one saved chunk NBT compound into the intermediate representation, with
     * the same column semantics as {@link #capture}. Light and biomes come from the
     * stored sections.
     *
     * @return the summary, or null for chunks that are too old or not fully generated
     */
    @Nullable
    static RawChunk decode(CompoundTag tag, int chunkX, int chunkZ, DecodeContext context) {
        // Chunks older than MIN_DATA_VERSION, or without a sections list, are rejected before any
        // parsing.
        if (tag.getInt("DataVersion") < MIN_DATA_VERSION || !tag.contains("sections", Tag.TAG_LIST)) {
            return null;
        }
        String status = tag.getString("Status");
        // Both the namespaced and the bare status spelling are accepted.
        if (!"minecraft:full".equals(status) && !"full".equals(status)) {
            return null; // not fully generated
        }

        // >> 4 floors, so minY -64 gives minSection -4 and height 384 gives 24 sections.
        int minSection = context.minY() >> 4;
        int sectionCount = context.height() >> 4;
        NbtSection[] sections = new NbtSection[sectionCount];
        int highest = -1;
        ListTag list = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int s = 0; s < list.size(); s++) {
            CompoundTag sectionTag = list.getCompound(s);
            // Y is read as a signed byte and shifted to an array index; sections outside the
            // level's height are skipped.
            int index = sectionTag.getByte("Y") - minSection;
            if (index < 0 || index >= sectionCount) {
                continue;
            }
            NbtSection section = NbtSection.read(sectionTag, context);
            sections[index] = section;
            // highest tracks the top non-air section, which bounds the fallback scan.
            if (!section.isAir()) {
                highest = Math.max(highest, index);
            }
        }
        // Saved chunks carry sequence 0.
        RawChunk raw = new RawChunk(chunkX, chunkZ, 0);
        if (highest < 0) {
            return raw; // all air
        }

        int heightBits = LodPalette.heightmapBits(context.height());
        long[] heights = null;
        CompoundTag heightmaps = tag.getCompound("Heightmaps");
        if (heightmaps.contains("MOTION_BLOCKING", Tag.TAG_LONG_ARRAY)) {
            long[] data = heightmaps.getLongArray("MOTION_BLOCKING");
            // The stored heightmap is used only when its length matches the packing for 256
            // columns; otherwise every column is found by scanTop.
            if (data.length == LodPalette.expectedLongs(256, heightBits)) {
                heights = data;
            }
        }

        // Positions in missing or out-of-range sections read as air.
        BlockReader reader = (x, y, z) -> {
            int index = (y >> 4) - minSection;
            NbtSection section = index >= 0 && index < sectionCount ? sections[index] : null;
            return section == null ? Blocks.AIR.defaultBlockState() : section.state(x, y, z);
        };
        ColumnKinds kinds = new ColumnKinds(reader);
        LodColumnScan.Result scan = new LodColumnScan.Result();
        // Exclusive upper bound, one above the highest buildable y.
        int maxY = context.minY() + context.height();
        // Top y of the highest non-air section: with minSection -4 and highest 7 this is section
        // 3, so the scan starts at 63.
        int scanFrom = ((highest + minSection) << 4) + 15;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // A stored height h counts the first free y from minY, so the top block is minY +
                // h - 1: minY -64 and h 128 give 63. An empty column yields minY - 1 either way
                // and is skipped below.
                int topY = heights != null
                        ? context.minY() + LodPalette.get(heights, heightBits, LodPalette.heightmapIndex(x, z)) - 1
                        : scanTop(reader, x, z, scanFrom, context.minY());
                int i = LodChunkData.index(x, z);
                if (topY < context.minY() || topY >= maxY
                        || !resolveColumn(reader, kinds, scan, x, z, topY, context.minY(), maxY, raw, i)) {
                    continue;
                }

                int surfaceY = raw.fluidTop[i] != -32768 ? raw.fluidTop[i] : raw.solidTop[i];
                // Unlike capture, a stored sky light of 0 is kept here; only a missing section or
                // layer (-1) takes the fallback, which is 12 under a canopy and 15 in the open.
                int light = sectionSky(sections, minSection, x, surfaceY, z, context.skyLit());
                raw.skyLight[i] = (byte) (light >= 0 ? light
                        : context.skyLit() ? (raw.hasCanopy(i) ? SHADED_SKY_FALLBACK : 15) : 0);
                raw.blockLight[i] = (byte) sectionBlock(sections, minSection, x, surfaceY, z);

                int biomeY = surfaceY - 1;
                if (raw.hasCanopy(i)) {
                    light = sectionSky(sections, minSection, x, raw.canopyTop[i], z, context.skyLit());
                    int block = sectionBlock(sections, minSection, x, raw.canopyTop[i], z);
                    // Same packing as capture, with block light in the high nibble; missing sky
                    // light becomes 15 under a sky.
                    raw.canopyLight[i] = (byte) ((block << 4)
                            | (light >= 0 ? light : context.skyLit() ? 15 : 0));
                    biomeY = raw.canopyTop[i] - 1;
                }
                // The section is picked from the clamped y, and a missing section leaves the biome
                // slot null.
                int biomeIndex = (Math.max(context.minY(), biomeY) >> 4) - minSection;
                NbtSection biomeSection = biomeIndex >= 0 && biomeIndex < sectionCount ? sections[biomeIndex] : null;
                if (biomeSection != null) {
                    raw.biome[i] = biomeSection.biome(x, biomeY, z);
                }
            }
        }
        return raw;
    }

    /**
     * Stored sky light at a block: 0 in dimensions without sky, 15 above the section
     * stack, and {@code -1} when the section or its sky-light layer is missing.
     */
    private static int sectionSky(NbtSection[] sections, int minSection, int x, int y, int z, boolean skyLit) {
        if (!skyLit) {
            return 0;
        }
        int index = (y >> 4) - minSection;
        // y >> 4 floors, so a surface one above the top section lands past the array: y 320 with
        // minY -64 and height 384 gives index 24 and reads as open sky.
        if (index >= sections.length) {
            return 15; // above the section stack: open sky
        }
        NbtSection section = index >= 0 ? sections[index] : null;
        return section == null ? -1 : section.skyLight(x, y, z);
    }

    /**
     * Block light at a position: 0 when the section or its layer is missing or y lies outside the
     * stack.
     */
    private static int sectionBlock(NbtSection[] sections, int minSection, int x, int y, int z) {
        int index = (y >> 4) - minSection;
        NbtSection section = index >= 0 && index < sections.length ? sections[index] : null;
        return section == null ? 0 : section.blockLight(x, y, z);
    }

    /**
     * Scans down from {@code fromY} for the first block that {@link #isHeightmapTop}
     * accepts; {@code minY - 1} when there is none.
     */
    static int scanTop(BlockReader reader, int x, int z, int fromY, int minY) {
        // Both ends are inclusive, and the first match wins, so a fluid or a solid block alike
        // ends the scan.
        for (int y = fromY; y >= minY; y--) {
            if (isHeightmapTop(reader.state(x, y, z))) {
                return y;
            }
        }
        return minY - 1;
    }

    /** A finisher using this level's block colors, light engine and biome registry. */
    static Finisher finisher(ClientLevel level) {
        // The TintGetter shares the level's light engine and height range, while its biome is set
        // per query by tint.
        return new Finisher(Minecraft.getInstance().getBlockColors(),
                new TintGetter(level.getLightEngine(), level.getMinBuildHeight(), level.getHeight()),
                level.registryAccess().registryOrThrow(Registries.BIOME));
    }

    /**
     * Turns raw scans into {@link LodChunkData} with block ids and biome tints, and
     * re-tints existing data.
     */
    static final class Finisher {
        private final BlockColors blockColors;
        private final TintGetter tints;
        private final Registry<Biome> biomes;
        /**
         * Reused by every tint call in finish and retint; each set overwrites the previous
         * position.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        Finisher(BlockColors blockColors, TintGetter tints, Registry<Biome> biomes) {
            this.blockColors = blockColors;
            this.tints = tints;
            this.biomes = biomes;
        }

        LodChunkData finish(RawChunk raw) {
            LodChunkData data = new LodChunkData(raw.chunkX, raw.chunkZ, raw.sequence);
            int baseX = raw.chunkX << 4;
            int baseZ = raw.chunkZ << 4;
            for (int i = 0; i < 256; i++) {
                if (!raw.hasSurface(i)) {
                    continue;
                }
                int x = baseX + (i & 15);
                int z = baseZ + (i >> 4);
                // The same holder feeds both the stored biome id and the tint lookups.
                Biome biome = raw.biome(i) == null ? null : raw.biome(i).value();
                BlockState solid = raw.solid[i];
                BlockState fluid = raw.fluid[i];
                // A null state stores id 0, while its height stays at -32768.
                data.setColumn(i, raw.solidTop[i], solid == null ? 0 : Block.getId(solid),
                        raw.fluidTop[i], fluid == null ? 0 : Block.getId(fluid), raw.skyLight[i], raw.blockLight[i]);
                data.biomeId[i] = biomeId(raw.biome(i));

                // The tint is sampled at the top block, one below the exclusive top; 0xFFFFFF
                // means no tint.
                int solidTint = solid == null ? 0xFFFFFF : tint(solid, biome, cursor.set(x, raw.solidTop[i] - 1, z));
                int fluidTint = fluid == null ? 0xFFFFFF : tint(fluid, biome, cursor.set(x, raw.fluidTop[i] - 1, z));
                data.setTints(i, solidTint, fluidTint);

                BlockState canopy = raw.canopy[i];
                if (raw.hasCanopy(i) && canopy != null) {
                    // Canopy data is written only when a leaf top was recorded.
                    data.setCanopy(i, raw.canopyTop[i], raw.canopyBottom[i],
                            Block.getId(canopy), tint(canopy, biome, cursor.set(x, raw.canopyTop[i] - 1, z)),
                            raw.canopyLight[i]);
                }
            }
            return data;
        }

        /**
         * Registry id of a biome holder, looked up by key first and by value otherwise.
         * -1 for a null holder or a biome unknown to the registry.
         */
        private int biomeId(@Nullable Holder<Biome> holder) {
            if (holder == null) {
                return -1;
            }
            // A key lookup first maps a holder from another biome registry onto this one, and only
            // if that fails is the holder's own value tried; Registry.getId gives -1 for unknown
            // values, normalized below.
            Biome biome = holder.unwrapKey().map(biomes::get).orElse(null);
            int id = biomes.getId(biome != null ? biome : holder.value());
            return id < 0 ? -1 : id;
        }

        /** Re-apply biome tints to a copy of existing column data. */
        LodChunkData retint(LodChunkData data) {
            // The input is left untouched; only the copy's tints change.
            LodChunkData out = data.copy();
            int baseX = data.chunkX() << 4;
            int baseZ = data.chunkZ() << 4;
            for (int i = 0; i < 256; i++) {
                if (!out.hasSurface(i)) {
                    continue;
                }
                int x = baseX + (i & 15);
                int z = baseZ + (i >> 4);
                int biomeId = out.biomeId[i];
                // byId may give null for an id this registry lacks, and tint then returns white.
                Biome biome = biomeId == -1 ? null : biomes.byId(biomeId);
                // Solid and fluid states are rebuilt from their stored ids, and tints are sampled
                // at the same positions as in finish.
                int solidTint = out.heightSolid[i] == -32768 ? 0xFFFFFF
                        : tint(Block.stateById(out.blockStateId[i]), biome, cursor.set(x, out.heightSolid[i] - 1, z));
                int fluidTint = !out.hasFluid(i) ? 0xFFFFFF
                        : tint(Block.stateById(out.fluidStateId[i]), biome, cursor.set(x, out.heightFluid[i] - 1, z));
                out.setTints(i, solidTint, fluidTint);
                if (out.hasCanopy(i)) {
                    out.canopyTint[i] = tint(Block.stateById(out.canopyStateId[i]), biome,
                            cursor.set(x, out.canopyTop[i] - 1, z)) & 0xFFFFFF;
                }
            }
            return out;
        }

        private int tint(BlockState state, @Nullable Biome biome, BlockPos pos) {
            if (biome == null) {
                return 0xFFFFFF;
            }
            // A negative index from LodBlockColors means the block takes no tint.
            int index = LodBlockColors.tintIndex(state);
            if (index < 0) {
                return 0xFFFFFF;
            }
            // Must be set before getColor, because TintGetter.getBlockTint reads this field and
            // answers with this biome at any position.
            tints.biome = biome;
            try {
                int color = blockColors.getColor(state, tints, pos, index);
                // BlockColors returns -1 when no color provider is registered; that and any
                // runtime exception from a provider both yield white.
                return color == -1 ? 0xFFFFFF : (color & 0xFFFFFF);
            } catch (RuntimeException ignored) {
                return 0xFFFFFF;
            }
        }
    }

    /** Empty world view that answers tint queries with the current biome's colors. */
    static final class TintGetter implements BlockAndTintGetter {
        private final LevelLightEngine lightEngine;
        private final int minY;
        private final int height;
        /**
         * Set by Finisher.tint before each color query; null makes getBlockTint answer -1.
         */
        @Nullable
        Biome biome;

        TintGetter(LevelLightEngine lightEngine, int minY, int height) {
            this.lightEngine = lightEngine;
            this.minY = minY;
            this.height = height;
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            // No directional shading: every face reads at full brightness.
            return 1.0F;
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return lightEngine;
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            Biome current = biome;
            // Only x and z reach the resolver; the block's y plays no part.
            return current == null ? -1 : resolver.getColor(current, pos.getX(), pos.getZ());
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Every position reads as air and empty fluid, so color providers that inspect
            // neighbours find nothing there.
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return Fluids.EMPTY.defaultFluidState();
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getMinBuildHeight() {
            return minY;
        }
    }
}
