/*
 * Converts a chunk's block sections into per-column span lists for the LOD world. submit finds the
 * highest section that holds more than air, snapshots the section states and biome ids up to it,
 * and queues a worker job that runs build and passes the result to LodWorld.ingest. columns does
 * the same walk at once on sections the caller supplies and returns the result. build reuses one
 * ChunkColumns.Builder per thread and walks each of the 256 columns from the top down once, adding
 * spans until the column grows too deep, varied or buried, after which the rest of that surface
 * collapses into one long span.
 */
package net.calnolor.farlands.client;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.calnolor.farlands.gen.BiomeIds;
import net.calnolor.farlands.lod.BlockShapes;
import net.calnolor.farlands.lod.ChunkColumns;
import net.calnolor.farlands.lod.LodWorld;
import net.calnolor.farlands.lod.Span;
import net.calnolor.farlands.work.WorkerPool;

import org.jspecify.annotations.Nullable;

/** Turns chunk sections into ChunkColumns span lists. */
public final class ChunkIngest {

    /**
     * Only static helpers; never instantiated.
     */
    private ChunkIngest() {
    }

    /** Submit one chunk's columns to be folded into the LodWorld. */
    public static void submit(LevelChunk chunk, LodWorld world, WorkerPool pool,
                              BiomeIds biomes, boolean hasSkyLight) {
        LevelChunkSection[] sections = chunk.getSections();
        // Scans from the top so the first non-air section found is the highest; sections above it
        // are left out of every array built below.
        int topSection = -1;
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) {
                topSection = i;
                break;
            }
        }
        // An all-air chunk queues no work at all.
        if (topSection < 0) {
            return;
        }
        int baseSection = 0;
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] data = new PalettedContainer[topSection - baseSection + 1];
        for (int s = baseSection; s <= topSection; s++) {
            // States are copied on the calling thread so the worker reads a snapshot that later
            // block changes in the live chunk cannot reach; all-air sections stay null and build
            // skips them whole.
            data[s - baseSection] = sections[s].hasOnlyAir() ? null : sections[s].getStates().copy();
        }
        int[] quads = biomeIds(sections, baseSection, topSection, biomes);
        int minY = chunk.getMinY();
        int baseSy = chunk.getMinSectionY();
        int cx = chunk.getPos().x();
        int cz = chunk.getPos().z();
        /** Without skylight the spans start dark. */
        int baseLight = hasSkyLight ? 15 : 0;
        // topSection is reassigned in the loop above, so the lambda needs this final copy to
        // capture it.
        final int lastSection = topSection;
        pool.submit(-500.0, () ->
                world.ingest(build(data, baseSection, lastSection, baseSy, minY, cx, cz, quads, baseLight)));
    }

    /** Builds columns from a section snapshot; null when every section is empty. */
    public static @Nullable ChunkColumns columns(LevelChunkSection[] sections, int baseSy,
                                                 int minY, int cx, int cz,
                                                 BiomeIds biomes, int baseLight) {
        int top = -1;
        for (int i = sections.length - 1; i >= 0; i--) {
            // Unlike submit, null entries are accepted here and treated like all-air sections.
            if (sections[i] != null && !sections[i].hasOnlyAir()) {
                top = i;
                break;
            }
        }
        if (top < 0) {
            return null;
        }
        int base = 0;
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] data = new PalettedContainer[top - base + 1];
        for (int s = base; s <= top; s++) {
            // The containers are passed on without a copy, so the caller must leave them unchanged
            // until this returns.
            data[s - base] = sections[s] == null || sections[s].hasOnlyAir() ? null : sections[s].getStates();
        }
        int[] quads = biomeIds(sections, base, top, biomes);
        return build(data, base, top, baseSy, minY, cx, cz, quads, baseLight);
    }

    /** Stride per-section biome through biomes.id. */
    private static int[] biomeIds(LevelChunkSection[] sections, int base, int top, BiomeIds biomes) {
        // 64 entries per section, one per 4x4x4 cell; null sections keep 0 in every entry.
        int[] quads = new int[(top - base + 1) * 64];
        for (int s = base; s <= top; s++) {
            LevelChunkSection section = sections[s];
            if (section == null) {
                continue;
            }
            for (int q = 0; q < 64; q++) {
                // q holds x in bits 0-1, z in bits 2-3 and y in bits 4-5, so each entry sits at
                // section*64 + y*16 + z*4 + x; build reads it back the same way, e.g. lx 5, lz 9
                // and y&15 13 give cell x 1, z 2, y 3 and index 57.
                quads[(s - base) * 64 + q] = biomes.id(section.getNoiseBiome(q & 3, q >> 4, q >> 2 & 3));
            }
        }
        return quads;
    }

    /**
     * Limits that end detailed spans in a column: distinct ids per surface, stacked occluding
     * blocks, depth below the surface top, and runs counted over the whole column (MAX_TOTAL).
     */
    private static final int MAX_SPANS = 14;
    private static final int SOLID_DEPTH = 6;
    private static final int MAX_DEPTH = 96;
    /** Air run that ends the current surface. */
    private static final int OPEN_GAP = 8;
    private static final int MAX_TOTAL = 40;

    /**
     * One builder per worker thread, reset at the start of every build, so concurrent builds never
     * share one.
     */
    private static final ThreadLocal<ChunkColumns.Builder> BUILDERS =
            ThreadLocal.withInitial(ChunkColumns.Builder::new);

    /** Walks each column top-down once and packs its spans; deep, busy or buried runs collapse into one span. */
    private static ChunkColumns build(PalettedContainer<BlockState>[] data, int baseSection, int topSection,
                                      int baseSy, int minY, int cx, int cz, int[] quads, int baseLight) {
        ChunkColumns.Builder builder = BUILDERS.get().reset();
        // World Y bounds of the walk: the top block of topSection down to the bottom of
        // baseSection, e.g. baseSy -4 and topSection 7 give 63 down to -64.
        int startY = (baseSy + topSection) * 16 + 15;
        int endY = (baseSy + baseSection) * 16;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                builder.beginColumn();
                int publicBiome = 0;
                int spanCount = 0;
                int solidRun = 0;
                // surfaceY is the top of the surface being described, MIN_VALUE while none has
                // begun; air above the first block never counts toward clearRun.
                int surfaceY = Integer.MIN_VALUE;
                int prevId = -1;
                int prevTop = Integer.MIN_VALUE;
                // covers counts fluid and ice blocks passed in this column; each new run takes
                // light baseLight minus covers, floored at 4.
                int covers = 0;
                int spanLight = baseLight;
                // Three modes: normal adds one span per block; shrouding swallows blocks into one
                // pending span from skipTop to skipBottom; takingOver scans a non-occluding
                // stretch without adding anything until liquid or SOLID_DEPTH stacked occluding
                // blocks switch it to shrouding.
                boolean shrouding = false;
                boolean takingOver = false;
                // skipHighNrun marks a shroud that began on liquid and is still waiting for the
                // occluding block beneath it.
                boolean skipHighNrun = false;
                int burialId = -1;
                int burialTop = 0;
                int skipId = -1;
                int skipTop = 0;
                int skipBottom = 0;
                int clearRun = 0;
                int used = 0;

                for (int y = startY; y >= endY; y--) {
                    // (y - endY) >> 4 is the section slot counted up from baseSection.
                    PalettedContainer<BlockState> container = data[(y - endY) >> 4];
                    if (container == null) {
                        // Empty section: y jumps to its bottom block and the loop's y-- lands in
                        // the section below; with endY -64 and y 47, sectionBottom is 32 and
                        // clearRun grows by 16.
                        int sectionBottom = endY + ((y - endY) >> 4 << 4);
                        if (surfaceY != Integer.MIN_VALUE) {
                            clearRun += y - sectionBottom + 1;
                            solidRun = 0;
                        }
                        y = sectionBottom;
                        continue;
                    }
                    BlockState state = container.get(lx, y & 15, lz);
                    int id = BlockShapes.stored(state);
                    // A -1 id is treated as air and only counts toward a gap once a surface has
                    // begun.
                    if (id == -1) {
                        if (surfaceY != Integer.MIN_VALUE) {
                            clearRun++;
                            solidRun = 0;
                        }
                        continue;
                    }
                    if (takingOver) {
                        // A gap shorter than OPEN_GAP keeps the takeover going; a longer one drops
                        // it below and restarts a surface at this block.
                        if (clearRun < OPEN_GAP) {
                            clearRun = 0;
                            BlockState existing = Block.stateById(id);
                            // Liquid under the non-occluding stretch starts a shroud at this
                            // block's top, flagged so the liquid part can later be split off.
                            if (existing.getBlock() instanceof LiquidBlock) {
                                takingOver = false;
                                skipHighNrun = true;
                                shrouding = true;
                                skipId = id;
                                skipTop = y + 1;
                                skipBottom = y;
                            } else if (existing.canOcclude()) {
                                // The first occluding block of a run records its id and top, so
                                // once SOLID_DEPTH are stacked the shroud starts at that first
                                // block rather than here.
                                if (solidRun++ == 0) {
                                    burialId = id;
                                    burialTop = y + 1;
                                }
                                if (solidRun >= SOLID_DEPTH) {
                                    takingOver = false;
                                    skipHighNrun = true;
                                    shrouding = true;
                                    skipId = burialId;
                                    skipTop = burialTop;
                                    skipBottom = y;
                                }
                            } else {
                                solidRun = 0;
                            }
                            continue;
                        }
                        // An open gap ended the takeover: nothing from it is added and this block
                        // starts a fresh surface.
                        takingOver = false;
                        surfaceY = Integer.MIN_VALUE;
                        spanCount = 0;
                        prevId = -1;
                    } else if (shrouding) {
                        if (clearRun < OPEN_GAP) {
                            clearRun = 0;
                            // When a liquid shroud reaches an occluding block, the liquid part is
                            // added alone and the shroud carries on with the solid id, losing
                            // light by the liquid depth; e.g. skipTop 64 with solid at y 59 adds a
                            // span from 64 to 60 and takes light 15 to 11.
                            if (skipHighNrun) {
                                BlockState above = Block.stateById(skipId);
                                BlockState below = Block.stateById(id);
                                if ((above.getBlock() instanceof LiquidBlock) && below.canOcclude()) {
                                    skipHighNrun = false;
                                    builder.add(Span.pack(skipTop, y + 1, skipId, publicBiome, spanLight, 0));
                                    used++;
                                    spanLight = Math.max(4, spanLight - (skipTop - y - 1));
                                    skipId = id;
                                    skipTop = y + 1;
                                }
                            }
                            skipBottom = y;
                            continue;
                        }
                        // The pending span is added only if it covers at least one block; this
                        // block, below an open gap, then starts a new surface.
                        if (skipBottom < skipTop) {
                            builder.add(Span.pack(skipTop, skipBottom, skipId, publicBiome, spanLight, 0));
                            used++;
                        }
                        shrouding = false;
                        surfaceY = Integer.MIN_VALUE;
                        spanCount = 0;
                        prevId = -1;
                    } else if (clearRun >= OPEN_GAP) {
                        surfaceY = Integer.MIN_VALUE;
                        spanCount = 0;
                    }
                    clearRun = 0;

                    if (surfaceY == Integer.MIN_VALUE) {
                        surfaceY = y;
                        // The surface's biome is sampled once at its top block with the same cell
                        // index as biomeIds and tags every span of that surface.
                        publicBiome = quads[((y - endY) >> 4) * 64
                                + (((y & 15) >> 2) * 4 + (lz >> 2)) * 4 + (lx >> 2)];
                    }
                    // A new run starts when the id changes or the block is not directly under the
                    // previous one.
                    if (id != prevId || y + 1 != prevTop) {
                        spanLight = Math.max(4, baseLight - covers);
                    }
                    // Light for the run was set before this block is counted, so a fluid or ice
                    // block darkens only runs below it.
                    if (!state.getFluidState().isEmpty() || state.is(BlockTags.ICE)) {
                        covers++;
                    }
                    BlockState blockState = Block.stateById(id);
                    if (id != prevId || y + 1 != prevTop) {
                        // used counts runs, not blocks: stacked blocks of one id each get a
                        // one-block span but count once.
                        used++;
                    }
                    builder.add(Span.pack(y + 1, y, id, publicBiome, spanLight,
                            blockState.getLightEmission()));
                    if (id != prevId) {
                        spanCount++;
                    }
                    prevId = id;
                    prevTop = y;

                    if (blockState.canOcclude()) {
                        solidRun++;
                    } else {
                        solidRun = 0;
                    }
                    // Once any limit is hit, an occluding or liquid block starts a shroud just
                    // below itself; any other block starts the takeover scan.
                    if (solidRun >= SOLID_DEPTH || spanCount >= MAX_SPANS || surfaceY - y >= MAX_DEPTH || used >= MAX_TOTAL) {
                        if (blockState.canOcclude() || (blockState.getBlock() instanceof LiquidBlock)) {
                            shrouding = true;
                            skipHighNrun = false;
                            skipId = prevId;
                            // skipTop is y, not y + 1, because this block already got its own span
                            // above.
                            skipTop = y;
                            skipBottom = y;
                        } else {
                            takingOver = true;
                            solidRun = 0;
                        }
                    }
                }
                // At the column's end an open shroud runs down to minY, unless the column ended in
                // an open gap, where it stops at its last block.
                if (shrouding) {
                    int stop = clearRun >= OPEN_GAP ? skipBottom : minY;
                    if (stop < skipTop) {
                        builder.add(Span.pack(skipTop, stop, skipId, publicBiome, spanLight, 0));
                    }
                } else if (takingOver && solidRun > 0 && burialTop > minY) {
                    builder.add(Span.pack(burialTop, minY, burialId, publicBiome, spanLight, 0));
                }
                builder.endColumn();
            }
        }
        return builder.build(cx, cz);
    }
}
