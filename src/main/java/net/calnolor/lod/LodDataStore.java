package net.calnolor.lod;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * All LOD chunk data held on the client, keyed by chunk coordinates.
 *
 * <p>Thread model: one {@link ReentrantReadWriteLock} guards the chunk map and the
 * sector registry. Mutations take the write lock; reads and sector snapshots take
 * the READ lock, so concurrent snapshots never contend and writes never run
 * mid-snapshot.
 *
 * <p>Versions: every write or removal bumps a global counter, and the touched
 * sectors - the chunk's own sector plus any sector it borders along an edge or corner -
 * record it as the sector version. Versions increase monotonically, so a content
 * change can never be mistaken for an unchanged snapshot. Incoming chunks whose
 * sequence is older than the stored one are rejected.
 */
public final class LodDataStore {

    public static final int SECTOR_SHIFT = 4;
    public static final int SECTOR_CHUNKS = 1 << SECTOR_SHIFT; // 16
    public static final int SECTOR_BLOCK_SHIFT = SECTOR_SHIFT + 4; // chunk = 16 blocks = 2^4
    public static final int SECTOR_BLOCKS = 1 << SECTOR_BLOCK_SHIFT; // 256
    /** Snapshot grid span (border chunks included). */
    public static final int SNAPSHOT_SPAN = SECTOR_CHUNKS + 2;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Long2ObjectOpenHashMap<LodChunkData> chunks = new Long2ObjectOpenHashMap<>();
    private final Long2IntOpenHashMap sectorVersions = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap sectorCounts = new Long2IntOpenHashMap();
    private int versionCounter;

    // ---- addressing ----

    public static long key(int x, int z) {
        // z fills the high 32 bits and x is masked to the low 32, so a negative x can't
        // sign-extend into z. For example, key(-1, 2) is 0x00000002_FFFFFFFF.
        return ((long) z << 32) | (x & 0xFFFFFFFFL);
    }

    public static int keyX(long key) {
        // Narrowing keeps the low 32 bits, which restores x with its sign. For example, 0xFFFFFFFF
        // becomes -1.
        return (int) key;
    }

    public static int keyZ(long key) {
        // The unsigned shift brings z down, and the int cast restores its sign.
        return (int) (key >>> 32);
    }

    public static int sectorCoord(int chunkCoord) {
        // The arithmetic shift floors toward negative infinity. Chunks -16..-1 map to sector -1
        // and chunk -17 maps to sector -2.
        return chunkCoord >> SECTOR_SHIFT;
    }

    public static long sectorKeyOf(int chunkX, int chunkZ) {
        return key(chunkX >> SECTOR_SHIFT, chunkZ >> SECTOR_SHIFT);
    }

    /** Index into a {@link SectorSnapshot} grid for chunk coords, borders at -1 and SIZE. */
    public static int snapshotIndex(int x, int z) {
        // Offset by one so the border at -1 lands on index 0. Coords -1..16 cover indices 0..323,
        // which is 18*18 - 1.
        return (x + 1) + (z + 1) * SNAPSHOT_SPAN;
    }

    /** Overflow-safe Pythagorean distance test. */
    public static boolean inRadius(int x, int z, int centerX, int centerZ, int radius) {
        long dx = (long) x - centerX;
        long dz = (long) z - centerZ;
        // The test compares squared distances, so it needs no square root and a point exactly on
        // the radius counts as inside.
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    // ---- writes ----

    /** Stores the chunk unless the stored one is newer. Returns whether it was stored. */
    public boolean put(LodChunkData data) {
        long key = data.key();
        this.lock.writeLock().lock();
        try {
            LodChunkData old = this.chunks.get(key);
            // Only a strictly older sequence is rejected. An equal sequence replaces the stored
            // chunk and still bumps versions.
            if (old != null && old.sequence() > data.sequence()) {
                return false;
            }
            this.chunks.put(key, data);
            // The sector count grows only for a new key, so replacing a chunk never counts it
            // twice.
            if (old == null) {
                this.sectorCounts.addTo(sectorKeyOf(data.chunkX(), data.chunkZ()), 1);
            }
            // Versions are bumped on replacement too, because the new data may differ from the
            // old.
            touch(data.chunkX(), data.chunkZ());
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public boolean remove(int x, int z) {
        this.lock.writeLock().lock();
        try {
            return removeLocked(x, z);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    // ---- reads ----

    public LodChunkData get(int x, int z) {
        this.lock.readLock().lock();
        try {
            return this.chunks.get(key(x, z));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public boolean contains(int x, int z) {
        this.lock.readLock().lock();
        try {
            return this.chunks.containsKey(key(x, z));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public int size() {
        this.lock.readLock().lock();
        try {
            return this.chunks.size();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /** 0 means no data has ever touched the sector. */
    public int sectorVersion(int sectorX, int sectorZ) {
        this.lock.readLock().lock();
        try {
            // A missing key yields the map's default return value of 0, which is what "never
            // touched" relies on.
            return this.sectorVersions.get(key(sectorX, sectorZ));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public boolean hasSectorData(int sectorX, int sectorZ) {
        this.lock.readLock().lock();
        try {
            return this.sectorCounts.get(key(sectorX, sectorZ)) > 0;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /** Snapshot of every sector key that currently holds at least one chunk. */
    public LongArrayList activeSectorKeys() {
        this.lock.readLock().lock();
        try {
            // removeLocked drops entries that reach zero, so the filter only guards against
            // non-positive leftovers.
            LongArrayList out = new LongArrayList(this.sectorCounts.size());
            for (Long2IntMap.Entry e : this.sectorCounts.long2IntEntrySet()) {
                if (e.getIntValue() > 0) {
                    out.add(e.getLongKey());
                }
            }
            return out;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    // ---- sector snapshot ----

    /**
     * Copy of one sector plus a one-chunk border, grabbed atomically. The border
     * lets a mesher look across sector seams without touching the live store.
     */
    public record SectorSnapshot(int sectorX, int sectorZ, int version, LodChunkData[] chunks) {

        public LodChunkData chunk(int x, int z) {
            return this.chunks[snapshotIndex(x, z)];
        }
    }

    /** Version is captured under the same lock as the grid, so the pair is consistent. */
    public SectorSnapshot snapshotSector(int sectorX, int sectorZ) {
        // The grid is allocated before locking to keep the read-lock hold short.
        LodChunkData[] out = new LodChunkData[SNAPSHOT_SPAN * SNAPSHOT_SPAN];
        // First chunk of the sector: sector 2 starts at chunk 32, and sector -1 starts at chunk
        // -16.
        int baseX = sectorX << SECTOR_SHIFT;
        int baseZ = sectorZ << SECTOR_SHIFT;
        this.lock.readLock().lock();
        try {
            // -1..SECTOR_CHUNKS inclusive gives 18 chunks per axis, including the one-chunk
            // border.
            for (int z = -1; z <= SECTOR_CHUNKS; z++) {
                for (int x = -1; x <= SECTOR_CHUNKS; x++) {
                    out[snapshotIndex(x, z)] = this.chunks.get(key(baseX + x, baseZ + z));
                }
            }
            // The version is read under the same lock as the grid. A write after unlock bumps it,
            // so a stale mesh can be detected.
            return new SectorSnapshot(sectorX, sectorZ, this.sectorVersions.get(key(sectorX, sectorZ)), out);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    // ---- queries ----

    public List<LodChunkData> all() {
        this.lock.readLock().lock();
        try {
            return new ArrayList<>(this.chunks.values());
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /** Inclusive chunk-coordinate rectangle. Chooses map-scan vs rect-scan by size. */
    public List<LodChunkData> queryRect(int minX, int minZ, int maxX, int maxZ) {
        List<LodChunkData> out = new ArrayList<>();
        if (maxX < minX || maxZ < minZ) {
            return out;
        }
        this.lock.readLock().lock();
        try {
            // Rect-scan probes every cell and map-scan visits every stored chunk, so the smaller
            // count wins. For example, a 10x10 rect against 5000 stored chunks is probed cell by
            // cell.
            long area = ((long) maxX - minX + 1L) * ((long) maxZ - minZ + 1L);
            if (area <= this.chunks.size()) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        LodChunkData data = this.chunks.get(key(x, z));
                        if (data != null) {
                            out.add(data);
                        }
                    }
                }
            } else {
                for (LodChunkData data : this.chunks.values()) {
                    if (data.chunkX() >= minX && data.chunkX() <= maxX
                            && data.chunkZ() >= minZ && data.chunkZ() <= maxZ) {
                        out.add(data);
                    }
                }
            }
        } finally {
            this.lock.readLock().unlock();
        }
        return out;
    }

    /** Chunks whose coordinates lie within {@code radius} of the given chunk. */
    public List<LodChunkData> queryRadius(int centerX, int centerZ, int radius) {
        // The square prefilter uses the cheaper rect query, and the circle test then trims its
        // corners.
        List<LodChunkData> out = queryRect(centerX - radius, centerZ - radius, centerX + radius, centerZ + radius);
        out.removeIf(data -> !inRadius(data.chunkX(), data.chunkZ(), centerX, centerZ, radius));
        return out;
    }

    // ---- eviction ----

    /** Drops every chunk outside the radius. Returns the number evicted. */
    public int evictOutside(int centerX, int centerZ, int radius) {
        this.lock.writeLock().lock();
        try {
            // Keys are collected first because removing from the map while iterating its values
            // view would disturb the iteration.
            LongArrayList doomed = new LongArrayList();
            for (LodChunkData data : this.chunks.values()) {
                if (!inRadius(data.chunkX(), data.chunkZ(), centerX, centerZ, radius)) {
                    doomed.add(data.key());
                }
            }
            for (int i = 0; i < doomed.size(); i++) {
                long key = doomed.getLong(i);
                removeLocked(keyX(key), keyZ(key));
            }
            return doomed.size();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void clear() {
        this.lock.writeLock().lock();
        try {
            this.chunks.clear();
            this.sectorCounts.clear();
            // Clearing versions makes every sector read 0 again. Later bumps continue from the old
            // counter.
            this.sectorVersions.clear();
            // versionCounter is not reset, so versions handed out later never repeat earlier ones.
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    // ---- internals ----

    private boolean removeLocked(int x, int z) {
        if (this.chunks.remove(key(x, z)) == null) {
            return false;
        }
        long sector = sectorKeyOf(x, z);
        // addTo returns the previous count. A previous count of 1 means the sector is now empty,
        // so its entry is dropped and only occupied sectors stay in the map.
        if (this.sectorCounts.addTo(sector, -1) <= 1) {
            this.sectorCounts.remove(sector);
        }
        touch(x, z);
        return true;
    }

    /**
     * Marks the sector of this chunk, plus any neighbor sector the chunk sits on the
     * border of: that neighbor's snapshot includes this chunk in its border.
     */
    private void touch(int x, int z) {
        int sx = x >> SECTOR_SHIFT;
        int sz = z >> SECTOR_SHIFT;
        // Masking works for negatives: chunk -1 gives local 15, the last column of sector -1.
        int localX = x & (SECTOR_CHUNKS - 1);
        int localZ = z & (SECTOR_CHUNKS - 1);
        bump(sx, sz);
        // A chunk at local 0 or 15 is in the border ring of the adjacent sector, so that sector's
        // snapshot changes as well.
        if (localX == 0) bump(sx - 1, sz);
        else if (localX == SECTOR_CHUNKS - 1) bump(sx + 1, sz);
        if (localZ == 0) bump(sx, sz - 1);
        else if (localZ == SECTOR_CHUNKS - 1) bump(sx, sz + 1);
        // A corner chunk is also in the border ring of the diagonal sector.
        int cornerX = localX == 0 ? -1 : localX == SECTOR_CHUNKS - 1 ? 1 : 0;
        int cornerZ = localZ == 0 ? -1 : localZ == SECTOR_CHUNKS - 1 ? 1 : 0;
        if (cornerX != 0 && cornerZ != 0) bump(sx + cornerX, sz + cornerZ);
    }

    private void bump(int sectorX, int sectorZ) {
        // Pre-increment makes the first version 1, which keeps 0 free to mean "never touched".
        this.sectorVersions.put(key(sectorX, sectorZ), ++this.versionCounter);
    }
}
