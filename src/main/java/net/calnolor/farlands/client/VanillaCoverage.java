/*
 * Builds, for each loaded chunk column, a 64-bit mask of the sections the vanilla renderer already
 * shows, and publishes it through bits along with a version counter that rises on every applied
 * change. update walks the loaded chunks in slices with a rotating cursor. refresh scans one
 * column and merges the result into the applied mask, removing lost bits at once but holding
 * gained bits in waiting until they stay identical through the stability window. loaded, unloaded
 * and clear mark the walk order stale, so the next update rebuilds it from the loaded set.
 */
package net.calnolor.farlands.client;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Tracks, per loaded chunk, which vanilla sections are covered. Lost sections drop at once; newly
 * gained sections apply only after staying unchanged for a short stability window.
 */
final class VanillaCoverage {

    /** How long a gained set of sections must stay unchanged before it applies. */
    private static final long STABLE_MILLIS = 150L;
    /** Sections tracked per chunk, one bit each. */
    private static final int MAX_SECTIONS = 64;

    /**
     * Masks in effect for each chunk key; bit i stands for section minSection + i, and a missing
     * key reads as 0.
     */
    private final Long2LongOpenHashMap applied = new Long2LongOpenHashMap();
    /**
     * Pending gained bits for each chunk and the time they were first seen in that exact form.
     */
    private final Long2LongOpenHashMap waiting = new Long2LongOpenHashMap();
    private final Long2LongOpenHashMap waitingSince = new Long2LongOpenHashMap();
    private final LongArrayList order = new LongArrayList();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private boolean orderDirty = true;
    private int cursor, version, minSection;

    long bits(long chunkKey) {
        return applied.get(chunkKey);
    }

    int version() {
        return version;
    }

    int minSection() {
        return minSection;
    }

    void loaded() {
        orderDirty = true;
    }

    void unloaded(long chunkKey) {
        orderDirty = true;
        waiting.remove(chunkKey);
        waitingSince.remove(chunkKey);
        // The map returns 0 for an absent key, so the version only moves when a non-empty mask was
        // dropped.
        if (applied.remove(chunkKey) != 0L) {
            version++;
        }
    }

    void clear() {
        if (!applied.isEmpty()) {
            version++;
        }
        applied.clear();
        waiting.clear();
        waitingSince.clear();
        orderDirty = true;
    }

    /** Refresh a slice of the loaded chunks: at least 64, or a third of them. */
    void update(Minecraft mc, ClientLevel level, LongSet loaded) {
        minSection = level.getMinSectionY();
        if (orderDirty) {
            orderDirty = false;
            order.clear();
            order.addAll(loaded);
            cursor = 0;
        }
        int size = order.size();
        if (size == 0) {
            return;
        }
        long now = Util.getMillis();
        // Example: 90 chunks give 64 per call, 300 give 100, and 20 give all 20.
        int budget = Math.min(size, Math.max(64, size / 3));
        for (int i = 0; i < budget; i++) {
            if (cursor >= size) {
                cursor = 0;
            }
            long chunkKey = order.getLong(cursor++);
            refresh(mc, level, loaded, chunkKey, now);
        }
    }

    private void refresh(Minecraft mc, ClientLevel level, LongSet loaded, long chunkKey, long now) {
        long built = scan(mc, level, loaded, chunkKey);
        long current = applied.get(chunkKey);
        // Hiding is instant.
        long next = current & built;

        // Example: current 0011 and built 0110 give next 0010 and gained 0100; the lost bit hides
        // now while the gained one waits.
        long gained = built & ~current;
        if (gained == 0L) {
            waiting.remove(chunkKey);
            waitingSince.remove(chunkKey);
            if (next != current) {
                update(chunkKey, next);
            }
            return;
        }

        // Reveal only gained sections that have stayed the same through the stability window.
        if (waiting.get(chunkKey) != gained || !waitingSince.containsKey(chunkKey)) {
            // A new or changed gained mask restarts the window; a missing key reads 0, which never
            // equals a non-zero gained mask.
            waiting.put(chunkKey, gained);
            waitingSince.put(chunkKey, now);
        } else if (now - waitingSince.get(chunkKey) >= STABLE_MILLIS) {
            next |= gained;
            waiting.remove(chunkKey);
            waitingSince.remove(chunkKey);
        }

        if (next != current) {
            update(chunkKey, next);
        }
    }

    private void update(long chunkKey, long bits) {
        if (bits == 0L) {
            applied.remove(chunkKey);
        } else {
            applied.put(chunkKey, bits);
        }
        // Every change, including a removal down to zero, bumps the version that readers compare
        // against.
        version++;
    }

    private long scan(Minecraft mc, ClientLevel level, LongSet loaded, long chunkKey) {
        int cx = ChunkPos.getX(chunkKey);
        int cz = ChunkPos.getZ(chunkKey);
        LevelChunk column = level.getChunkSource().getChunkNow(cx, cz);
        if (column == null) {
            return 0L;
        }
        // The column is ready only when all eight neighbours are loaded.
        boolean ready = true;
        for (int dz = -1; dz <= 1 && ready; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Any missing neighbour marks the column not ready, and the outer loop condition
                // then ends the search.
                if ((dx != 0 || dz != 0) && !loaded.contains(ChunkPos.pack(cx + dx, cz + dz))) {
                    ready = false;
                    break;
                }
            }
        }
        LevelChunkSection[] sections = column.getSections();
        int count = Math.min(MAX_SECTIONS, sections.length);
        long bits = 0L;
        for (int i = 0; i < count; i++) {
            if (sections[i] == null || sections[i].hasOnlyAir()) {
                // Empty sections count as covered once the column is ready.
                if (ready) {
                    bits |= 1L << i;
                }
                continue;
            }
            // Centre of section i in block coordinates, the point passed to the vanilla visibility
            // check.
            pos.set(cx * 16 + 8, (minSection + i) * 16 + 8, cz * 16 + 8);
            if (mc.levelRenderer.isSectionCompiledAndVisible(pos, 0L)) {
                bits |= 1L << i;
            }
        }
        return bits;
    }
}
