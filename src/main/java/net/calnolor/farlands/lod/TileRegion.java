/*
 * Stores up to 256 encoded tiles for one level and one 16x16 tile area in a single file: a fixed
 * header of checksummed slot entries, followed by blobs that are only ever appended. ensureLoaded
 * parses the header lazily into an in-memory slot array, and read, append and compact then work
 * from that array. The RandomAccessFile is opened on demand by file() and released by close or
 * tryClose. Reads hold the read lock, while recreate, the swap step of compact and closing take
 * the write lock. The file object's own monitor keeps each seek and its read or write together.
 */
package net.calnolor.farlands.lod;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jspecify.annotations.Nullable;

/** One region file: a 256-slot table (16x16 tiles) over an append-only data area. */
final class TileRegion {

    /**
     * SIDE is 16 and SLOTS is 256, so HEADER_BYTES is 64 + 256 * 32 = 8256 and blob data never
     * starts before offset 8256.
     */
    static final int SHIFT = 4;
    static final int SIDE = 1 << SHIFT;
    static final int SLOTS = SIDE * SIDE;

    static final int MAGIC = 0x5654_5247;
    static final int FILE_HEAD = 64;
    static final int SLOT_BYTES = 32;
    static final int HEADER_BYTES = FILE_HEAD + SLOTS * SLOT_BYTES;
    /**
     * Bit 0 marks a used entry; bit 1 (value 2) carries Slot.complete, and loadHeader rejects
     * flags with any other bit set.
     */
    static final int FLAG_PRESENT = 1;

    static final String SUFFIX = ".prtr";
    static final String COMPACT_SUFFIX = ".compact";

    /** Minimum dead space before a compaction is considered. */
    static final long COMPACT_MIN_DEAD = 1L << 20;

    final TileStore store;
    final int level;
    final int rx;
    final int rz;
    final String name;
    final Path path;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * A null element means the slot holds no readable tile; elements are replaced with
     * compareAndSet in invalidate and compact so a newer append is not overwritten.
     */
    private final AtomicReferenceArray<Slot> slots = new AtomicReferenceArray<>(SLOTS);

    /**
     * broken is set when the header fails validation or cannot be read, and it makes the next
     * append wipe and rewrite the whole file.
     */
    private volatile boolean loaded;
    private volatile boolean exists;
    private volatile boolean broken;
    private volatile @Nullable RandomAccessFile file;
    /**
     * Byte offset where the next blob is written; loadHeader sets it to the file length, and
     * recreate and compact reset it.
     */
    private volatile long end;

    /**
     * Refreshed with System.nanoTime() after each successful read or append.
     */
    volatile long lastUse;
    // Earliest time for the next compaction attempt, in System.nanoTime() units.
    long compactAfter = System.nanoTime();

    TileRegion(TileStore store, long regionKey) {
        this.store = store;
        level = LodTile.keyLevel(regionKey);
        rx = LodTile.keyX(regionKey);
        rz = LodTile.keyZ(regionKey);
        // Level 2, rx -3, rz 5 gives the name "2.-3.5.prtr", resolved inside the store directory.
        name = level + "." + rx + "." + rz + SUFFIX;
        path = store.dir.resolve(name);
    }

    /**
     * The arithmetic shift floors negative coordinates: tile x 17 lands in region 1, and tile x -1
     * lands in region -1 rather than 0.
     */
    static long regionKey(long tileKey) {
        return LodTile.key(LodTile.keyLevel(tileKey),
                LodTile.keyX(tileKey) >> SHIFT, LodTile.keyZ(tileKey) >> SHIFT);
    }

    /**
     * The low four bits of z pick the row and those of x the column; tile x 17, z -1 gives 15 * 16
     * + 1 = 241.
     */
    static int slotIndex(long tileKey) {
        return ((LodTile.keyZ(tileKey) & (SIDE - 1)) << SHIFT) | (LodTile.keyX(tileKey) & (SIDE - 1));
    }

    /**
     * Double-checked on the volatile flag, so the header is parsed at most once per region object,
     * and concurrent callers wait on the monitor until it is done.
     */
    void ensureLoaded() {
        if (loaded) return;
        synchronized (this) {
            if (loaded) return;
            // Consult the file listing instead of stat'ing: a region that was
            // never written costs no syscall.
            if (store.knownFile(name)) loadHeader();
            // A missing file is treated as empty; it is recreated on first write.
            loaded = true;
        }
    }

    private void loadHeader() {
        if (!Files.isRegularFile(path)) {
            exists = false;
            return;
        }
        exists = true;
        try (RandomAccessFile f = new RandomAccessFile(path.toFile(), "r")) {
            long size = f.length();
            // end takes the real file length even when the header is later rejected.
            end = size;
            if (size < HEADER_BYTES) {
                broken = true;
                store.corrupt("region header truncated", path);
                return;
            }
            byte[] head = new byte[HEADER_BYTES];
            f.readFully(head);
            // The 64-byte file head must hold the magic, 8 at offset 4, this region's level, rx,
            // rz and a side of 16, plus a CRC of bytes 0 to 59 in bytes 60 to 63.
            if (TileCodec.getInt(head, 0) != MAGIC || TileCodec.getInt(head, 4) != 8
                    || TileCodec.getInt(head, 8) != level || TileCodec.getInt(head, 12) != rx
                    || TileCodec.getInt(head, 16) != rz || TileCodec.getInt(head, 20) != SIDE
                    || TileCodec.crc(head, 0, FILE_HEAD - 4) != TileCodec.getInt(head, FILE_HEAD - 4)) {
                broken = true;
                store.corrupt("region header invalid", path);
                return;
            }
            int bad = 0;
            // Entry layout: long offset at 0, length at 8, flags at 12, blob CRC at 16 and an
            // entry CRC over bytes 0 to 27 at 28; an all-zero entry is an empty slot and is not
            // counted as damaged.
            for (int i = 0; i < SLOTS; i++) {
                int at = FILE_HEAD + i * SLOT_BYTES;
                if (zero(head, at, SLOT_BYTES)) continue;
                long offset = TileCodec.getLong(head, at);
                int length = TileCodec.getInt(head, at + 8);
                int flags = TileCodec.getInt(head, at + 12);
                int crc = TileCodec.getInt(head, at + 16);
                int entryCrc = TileCodec.getInt(head, at + 28);
                // Writing the bound as offset > size - length keeps offset + length from
                // overflowing; a rejected entry stays null and is counted once in the single
                // corruption report.
                if (TileCodec.crc(head, at, SLOT_BYTES - 4) != entryCrc
                        || (flags & FLAG_PRESENT) == 0 || (flags & ~3) != 0
                        || offset < HEADER_BYTES || length < 24
                        || length > 33609105 || offset > size - length) {
                    bad++;
                    continue;
                }
                slots.set(i, new Slot(offset, length, crc, (flags & 2) != 0));
            }
            if (bad > 0) store.corrupt(bad + " damaged slot(s) ignored", path);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // A file that disappears between the listing check and the open counts as missing, not
            // broken.
            exists = false;
        } catch (IOException e) {
            broken = true;
            store.corrupt("region unreadable: " + e, path);
        }
    }

    /**
     * Inverts regionKey and slotIndex: slot 241 in region rx 1, rz -1 gives x = 16 | 1 = 17 and z
     * = -16 | 15 = -1.
     */
    static long tileKey(int level, int rx, int rz, int slot) {
        return LodTile.key(level, (rx << SHIFT) | (slot & (SIDE - 1)),
                (rz << SHIFT) | (slot >>> SHIFT));
    }

    private static boolean zero(byte[] data, int from, int length) {
        for (int i = from; i < from + length; i++) if (data[i] != 0) return false;
        return true;
    }

    @Nullable Slot slot(int slot) {
        return slots.get(slot);
    }

    void invalidate(int slot, Slot expected) {
        // Clears the slot only if it still holds the entry that failed, so a blob appended
        // meanwhile survives.
        slots.compareAndSet(slot, expected, null);
    }

    /** @throws EOFException if the file is shorter than a slot claims (undetected truncation) */
    @Nullable Blob read(int slot) throws IOException {
        // The read lock keeps recreate, compact's swap and close from closing the handle during
        // the read.
        lock.readLock().lock();
        try {
            Slot s = slots.get(slot);
            if (s == null) return null;
            RandomAccessFile f = file();
            // file() returns null when the store is shut down or the file is gone, so the tile
            // reads as absent.
            if (f == null) return null;
            byte[] blob = new byte[s.length];
            try {
                synchronized (f) {
                    f.seek(s.offset);
                    f.readFully(blob);
                }
            } catch (EOFException e) {
                // Dropping the entry makes later reads of this slot return null instead of hitting
                // the same EOF.
                invalidate(slot, s);
                throw e;
            }
            lastUse = System.nanoTime();
            return new Blob(s, blob);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Opens in "rw" mode once and shares the handle for reads and appends; store.fileOpened is
     * paired with fileClosed in closeQuietly.
     */
    private @Nullable RandomAccessFile file() throws IOException {
        RandomAccessFile f = file;
        if (f != null) return f;
        synchronized (this) {
            if (file == null) {
                if (store.isShut() || !exists || !Files.isRegularFile(path)) return null;
                file = new RandomAccessFile(path.toFile(), "rw");
                store.fileOpened();
            }
            return file;
        }
    }

    boolean isOpen() {
        return file != null;
    }

    /**
     * Appends a blob at the end of the file and then points the slot entry
     * at it; the data goes before the table entry, so a partial write costs
     * at most the blob.
     */
    void append(int slot, byte[] blob, int length, int crc, boolean complete) throws IOException {
        // Missing or broken files are truncated and given a fresh header first, so any earlier
        // content of a broken file is discarded.
        if (!exists || broken) {
            recreate();
        }
        RandomAccessFile f = file();
        if (f == null) throw new IOException("region file vanished");
        long offset = end;
        synchronized (f) {
            f.seek(offset);
            f.write(blob, 0, length);
        }
        // The in-memory slot is updated before its table entry reaches the file, so reads see the
        // new blob even if the entry write later fails.
        end = offset + length;
        Slot s = new Slot(offset, length, crc, complete);
        slots.set(slot, s);
        byte[] entry = slotBytes(s);
        synchronized (f) {
            f.seek(FILE_HEAD + (long) slot * SLOT_BYTES);
            f.write(entry);
        }
        lastUse = System.nanoTime();
    }

    private void recreate() throws IOException {
        // Waiting for the write lock lets in-flight reads finish before the handle is closed and
        // the file truncated.
        lock.writeLock().lock();
        try {
            closeQuietly();
            // Every slot is cleared because truncation discards all blobs the old entries pointed
            // to.
            for (int i = 0; i < SLOTS; i++) slots.set(i, null);
            RandomAccessFile f = new RandomAccessFile(path.toFile(), "rw");
            try {
                f.setLength(0L);
                f.write(emptyHeader());
            } catch (IOException e) {
                // On failure the new handle is closed and exists and broken keep their old values,
                // so the next append tries again.
                f.close();
                throw e;
            }
            file = f;
            store.fileOpened();
            exists = true;
            broken = false;
            end = HEADER_BYTES;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The slot area stays all zero, which loadHeader reads as 256 empty slots.
     */
    private byte[] emptyHeader() {
        byte[] head = new byte[HEADER_BYTES];
        TileCodec.putInt(head, 0, MAGIC);
        TileCodec.putInt(head, 4, 8);
        TileCodec.putInt(head, 8, level);
        TileCodec.putInt(head, 12, rx);
        TileCodec.putInt(head, 16, rz);
        TileCodec.putInt(head, 20, SIDE);
        TileCodec.putInt(head, FILE_HEAD - 4, TileCodec.crc(head, 0, FILE_HEAD - 4));
        return head;
    }

    /**
     * Mirrors the layout loadHeader checks; bytes 20 to 27 stay zero and are covered by the entry
     * CRC.
     */
    static byte[] slotBytes(Slot s) {
        byte[] b = new byte[SLOT_BYTES];
        TileCodec.putLong(b, 0, s.offset);
        TileCodec.putInt(b, 8, s.length);
        TileCodec.putInt(b, 12, FLAG_PRESENT | (s.complete ? 2 : 0));
        TileCodec.putInt(b, 16, s.crc);
        TileCodec.putInt(b, SLOT_BYTES - 4, TileCodec.crc(b, 0, SLOT_BYTES - 4));
        return b;
    }

    /**
     * Sums slot lengths without the lock, so the result is a snapshot that concurrent appends may
     * change.
     */
    long liveBytes() {
        long live = 0L;
        for (int i = 0; i < SLOTS; i++) {
            Slot s = slots.get(i);
            if (s != null) live += s.length;
        }
        return live;
    }

    long fileBytes() {
        return exists ? end : 0L;
    }

    boolean needsCompaction() {
        if (!exists || broken) return false;
        long live = liveBytes();
        long dead = end - HEADER_BYTES - live;
        // Both limits must hold: with 3 MiB dead and 1 MiB live it compacts, while 0.9 MiB dead
        // fails the 1 MiB minimum however small live is.
        return dead > COMPACT_MIN_DEAD && dead > live;
    }

    /**
     * Rewrites the file with dense slot data into a swap file, verifying
     * each blob on the way: compaction never launders a rotten blob into a
     * fresh checksum.
     */
    void compact() throws IOException {
        // The copy phase takes no region lock, so reads and appends keep running; before records
        // which entry each copied blob came from.
        RandomAccessFile src = file();
        if (src == null) return;
        Path temp = path.resolveSibling(name + COMPACT_SUFFIX);
        Slot[] before = new Slot[SLOTS];
        Slot[] after = new Slot[SLOTS];
        long position = HEADER_BYTES;
        try (RandomAccessFile out = new RandomAccessFile(temp.toFile(), "rw")) {
            out.setLength(0L);
            out.write(emptyHeader());
            for (int i = 0; i < SLOTS; i++) {
                Slot s = slots.get(i);
                if (s == null) continue;
                before[i] = s;
                byte[] blob = new byte[s.length];
                try {
                    synchronized (src) {
                        src.seek(s.offset);
                        src.readFully(blob);
                    }
                } catch (EOFException e) {
                    continue; // truncated since load; drop the entry
                }
                if (!TileCodec.verify(tileKey(level, rx, rz, i), blob, s.crc)) {
                    store.corrupt("damaged record dropped during compaction", path);
                    continue;
                }
                out.write(blob);
                // Surviving blobs are packed in slot order from offset 8256, so the new end is
                // 8256 plus the sum of their lengths.
                after[i] = new Slot(position, s.length, s.crc, s.complete);
                position += s.length;
            }
            for (int i = 0; i < SLOTS; i++) {
                if (after[i] != null) {
                    out.seek(FILE_HEAD + (long) i * SLOT_BYTES);
                    out.write(slotBytes(after[i]));
                }
            }
            // The data is forced to disk before the rename, so the replaced file never points at
            // unwritten blobs; any failure so far deletes the swap file and leaves the original
            // untouched.
            out.getFD().sync();
        } catch (IOException e) {
            Files.deleteIfExists(temp);
            throw e;
        }
        lock.writeLock().lock();
        try {
            // The old handle is closed before the move; file() reopens the new file on the next
            // access.
            closeQuietly();
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.deleteIfExists(temp);
                throw e;
            }
            // Slots changed after the snapshot point into the replaced file
            // and are dropped.
            for (int i = 0; i < SLOTS; i++) {
                // A slot still equal to its snapshot moves to its new location; a slot appended to
                // meanwhile points at offsets in the old file and is cleared, and a blob dropped
                // during the copy leaves its slot null.
                if (!slots.compareAndSet(i, before[i], after[i]) && slots.get(i) != null) {
                    slots.set(i, null);
                }
            }
            end = position;
        } finally {
            lock.writeLock().unlock();
        }
    }

    boolean tryClose() {
        // Returns false without blocking while reads or another exclusive step hold the lock.
        if (!lock.writeLock().tryLock()) return false;
        try {
            closeQuietly();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    void close() {
        lock.writeLock().lock();
        try {
            closeQuietly();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Synchronizing on this pairs with the open in file(); the field is cleared before closing so
     * the next file() call opens a fresh handle, and close errors are ignored.
     */
    private void closeQuietly() {
        synchronized (this) {
            RandomAccessFile f = file;
            if (f != null) {
                file = null;
                store.fileClosed();
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** A slot entry: location, length, checksum and completeness of the stored blob. */
    record Slot(long offset, int length, int crc, boolean complete) {}

    /** A raw blob read back from the file, not yet decoded. */
    record Blob(Slot slot, byte[] data) {}
}
