/*
 * Supplies chunk columns for distant terrain from chunks already saved by a ServerLevel, reading
 * their stored NBT through its chunk map. Only fully generated chunks are turned into columns by
 * ChunkIngest. The data is read in one of three ways: a blocking single load, a request that
 * starts every read at once and returns a supplier that waits for them, and a loadAll that works
 * in batches. Missing chunks, parse failures, exceptions and five-second timeouts all give null
 * entries.
 */
package net.calnolor.farlands.client;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.calnolor.farlands.gen.BiomeIds;
import net.calnolor.farlands.lod.ChunkColumns;
import net.calnolor.farlands.lod.ChunkSupplier;

import org.jspecify.annotations.Nullable;

public final class SavedChunks implements ChunkSupplier {

    /**
     * Bounds the reads loadAll keeps in flight: 200 chunks run as batches of 64, 64, 64 and 8.
     */
    private static final int BATCH = 64;

    private final ServerLevel level;
    private final BiomeIds biomes;
    /**
     * Light value passed to ChunkIngest: 15 with sky light, otherwise 0.
     */
    private final int sky;

    public SavedChunks(ServerLevel level, BiomeIds biomes, boolean skyLight) {
        this.level = level;
        this.biomes = biomes;
        this.sky = skyLight ? 15 : 0;
    }

    @Override
    public @Nullable ChunkColumns load(int chunkX, int chunkZ) {
        try {
            return parse(level.getChunkSource().chunkMap.read(new ChunkPos(chunkX, chunkZ)).get(5, TimeUnit.SECONDS), chunkX, chunkZ);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception failure) {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked") // generic arrays cannot be created directly, so the array of futures is raw
    public Supplier<@Nullable ChunkColumns[]> request(long[] chunks) {
        CompletableFuture<Optional<CompoundTag>>[] reads = new CompletableFuture[chunks.length];
        for (int i = 0; i < chunks.length; i++) {
            try {
                reads[i] = level.getChunkSource().chunkMap.read(new ChunkPos(ChunkPos.getX(chunks[i]), ChunkPos.getZ(chunks[i])));
            } catch (RuntimeException failure) {
                reads[i] = null;
            }
        }
        return () -> {
            ChunkColumns[] out = new ChunkColumns[chunks.length];
            for (int ix = 0; ix < chunks.length; ix++) {
                if (reads[ix] == null) continue;
                try {
                    out[ix] = parse(reads[ix].get(5, TimeUnit.SECONDS), ChunkPos.getX(chunks[ix]), ChunkPos.getZ(chunks[ix]));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return out;
                } catch (Exception failure) {
                    out[ix] = null;
                }
            }
            return out;
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable ChunkColumns[] loadAll(long[] chunks) {
        ChunkColumns[] out = new ChunkColumns[chunks.length];
        CompletableFuture<Optional<CompoundTag>>[] reads = new CompletableFuture[Math.min(BATCH, chunks.length)];
        for (int from = 0; from < chunks.length; from += BATCH) {
            int to = Math.min(chunks.length, from + BATCH);
            for (int i = from; i < to; i++) {
                try {
                    reads[i - from] = level.getChunkSource().chunkMap.read(new ChunkPos(ChunkPos.getX(chunks[i]), ChunkPos.getZ(chunks[i])));
                } catch (RuntimeException failure) {
                    reads[i - from] = null;
                }
            }
            for (int i = from; i < to; i++) {
                CompletableFuture<Optional<CompoundTag>> read = reads[i - from];
                reads[i - from] = null;
                if (read == null) continue;
                try {
                    out[i] = parse(read.get(5, TimeUnit.SECONDS), ChunkPos.getX(chunks[i]), ChunkPos.getZ(chunks[i]));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return out;
                } catch (Exception failure) {
                    out[i] = null;
                }
            }
        }
        return out;
    }

    private @Nullable ChunkColumns parse(Optional<CompoundTag> tag, int x, int z) {
        try {
            if (tag.isEmpty()) return null;
            SerializableChunkData data = SerializableChunkData.parse(level, level.palettedContainerFactory(), tag.get());
            // Chunks stored before FULL status count as absent.
            if (data == null || !data.chunkStatus().isOrAfter(ChunkStatus.FULL)) return null;
            LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
            for (SerializableChunkData.SectionData section : data.sectionData()) {
                // Sections outside the level's height range are dropped.
                int index = level.getSectionIndexFromSectionY(section.y());
                if (section.chunkSection() != null && index >= 0 && index < sections.length) {
                    sections[index] = section.chunkSection();
                }
            }
            return ChunkIngest.columns(sections, level.getMinSectionY(), level.getMinY(), x, z, biomes, sky);
        } catch (RuntimeException failure) {
            return null;
        }
    }
}
