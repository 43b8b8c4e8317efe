/*
 * Serialises LodTile instances into Deflate-compressed, CRC-checked records and parses them back.
 * encode fills buffers owned by the instance, read through blob, blobLength and blobCrc, so its
 * output lasts only until the next encode. The raw form is realMask, the cell count, a varint span
 * count per cell, the total span count, then the spans as byte planes; the blob prefixes its
 * compressed bytes with a 24-byte header. decode reverses this with a caller-supplied Inflater and
 * throws Corrupt on any failed check.
 */
package net.calnolor.farlands.lod;

import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jspecify.annotations.Nullable;

final class TileCodec {
    static final int BLOB_MAGIC = 0x5654424C; // "VTBL"
    static final int BLOB_HEAD = 24; // magic, key, flags, rawLength, packedLength
    static final int FLAG_COMPLETE = 1 << 1;
    // Upper bounds checked before allocating or feeding data to the inflater.
    static final int MAX_SPANS = 4194304;
    /**
     * Worst-case raw size: 12 bytes of mask and cell count, up to 5 varint bytes per cell, 4 bytes
     * of span count and 8 bytes per span.
     */
    static final int MAX_RAW = 12 + LodTile.CELLS * 5 + 4 + MAX_SPANS * Long.BYTES;
    static final int MAX_PACKED = MAX_RAW + (MAX_RAW >> 10) + 64; // conservative Deflate ceiling
    static final int MAX_BLOB = BLOB_HEAD + MAX_PACKED;

    // Highest accepted ratio of raw to compressed size.
    private static final long MAX_RATIO = 1032L;

    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    private final CRC32 crc = new CRC32();
    private byte[] raw = new byte[64 * 1024];
    private byte[] blob = new byte[64 * 1024];
    private int rawLength;
    private int blobLength;
    private int blobCrc;

    byte[] blob() {
        return blob;
    }

    int blobLength() {
        return blobLength;
    }

    int blobCrc() {
        return blobCrc;
    }

    /** Encodes into reusable buffers; returns an error message, or null on success. */
    @Nullable String encode(LodTile tile) {
        var offsets = tile.offsets;
        var spans = tile.spans;
        if (offsets.length != LodTile.CELLS + 1 || offsets[0] != 0 || offsets[LodTile.CELLS] != spans.length)
            return "inconsistent tile layout";
        if (spans.length > MAX_SPANS) return "tile too large (" + spans.length + " spans)";
        int needed = 12 + LodTile.CELLS * 5 + 4 + spans.length * Long.BYTES;
        // Grows to at least double the old size, capped at MAX_RAW; needed never exceeds MAX_RAW
        // because spans.length was checked first.
        if (raw.length < needed) raw = new byte[Math.min(MAX_RAW, Math.max(needed, raw.length * 2))];
        byte[] buffer = raw;
        int offset = TileCodec.putLong(buffer, 0, tile.realMask);
        offset = TileCodec.putInt(buffer, offset, LodTile.CELLS);
        for (int cell = 0; cell < LodTile.CELLS; cell++) {
            int count = offsets[cell + 1] - offsets[cell];
            if (count < 0) return "inconsistent tile layout";
            // Writes the count as a little-endian base-128 varint, 7 bits per byte with the high
            // bit set on all but the last; 300 becomes 0xAC 0x02.
            while ((count & ~0x7F) != 0) {
                buffer[offset++] = (byte) (count & 0x7F | 0x80);
                count >>>= 7;
            }
            buffer[offset++] = (byte) count;
        }
        offset = TileCodec.putInt(buffer, offset, spans.length);
        // Plane 0 holds the top byte of every span and plane 7 the lowest, so fields that repeat
        // across spans become long runs of equal bytes.
        for (int plane = 0; plane < Long.BYTES; plane++) { // byte-plane: these longs compress by lanes
            int shift = 56 - 8 * plane;
            for (int index = 0; index < spans.length; index++) buffer[offset++] = (byte) (spans[index] >>> shift);
        }
        rawLength = offset;
        int bound = BLOB_HEAD + rawLength + (rawLength >> 10) + 64; // deflate worst case
        if (blob.length < bound) blob = new byte[bound];
        deflater.reset();
        deflater.setInput(buffer, 0, rawLength);
        deflater.finish();
        offset = BLOB_HEAD;
        while (!deflater.finished()) {
            if (offset == blob.length) {
                if (blob.length >= MAX_BLOB) return "tile does not compress";
                blob = Arrays.copyOf(blob, Math.min(MAX_BLOB, blob.length * 2));
            }
            offset += deflater.deflate(blob, offset, blob.length - offset);
        }
        int packedLength = offset - BLOB_HEAD;
        if (packedLength > MAX_PACKED) return "tile does not compress";
        TileCodec.putInt(blob, 0, BLOB_MAGIC);
        TileCodec.putLong(blob, 4, tile.key());
        TileCodec.putInt(blob, 12, tile.complete ? FLAG_COMPLETE : 0);
        TileCodec.putInt(blob, 16, rawLength);
        TileCodec.putInt(blob, 20, packedLength);
        crc.reset();
        // The checksum covers the header as well as the compressed data, so it is computed only
        // after every header field is written.
        crc.update(blob, 0, offset);
        blobCrc = (int) crc.getValue();
        blobLength = offset;
        return null;
    }

    /**
     * Releases the native Deflater; encode must not be called on this instance afterwards.
     */
    void end() {
        deflater.end();
    }

    static int crc(byte[] data, int offset, int length) {
        var crc = new CRC32();
        crc.update(data, offset, length);
        return (int) crc.getValue();
    }

    // Checks the record header and checksum without decompressing.
    static boolean verify(long key, byte[] blob, int expectedCrc) {
        // Returns false rather than throwing; the whole array is taken as the record, so it must
        // not carry spare trailing bytes.
        return blob.length >= BLOB_HEAD
                && TileCodec.crc(blob, 0, blob.length) == expectedCrc
                && TileCodec.getInt(blob, 0) == BLOB_MAGIC
                && TileCodec.getLong(blob, 4) == key;
    }

    static LodTile decode(long key, byte[] blob, int expectedCrc, Inflater inflater) throws Corrupt {
        if (blob.length < BLOB_HEAD) throw new Corrupt("short record");
        if (crc(blob, 0, blob.length) != expectedCrc) throw new Corrupt("checksum mismatch");
        if (getInt(blob, 0) != BLOB_MAGIC) throw new Corrupt("bad record magic");
        if (getLong(blob, 4) != key) throw new Corrupt("record belongs to another tile");
        int flags = getInt(blob, 12);
        int rawLength = getInt(blob, 16);
        int packedLength = getInt(blob, 20);
        if ((flags & ~FLAG_COMPLETE) != 0) throw new Corrupt("unknown record flags");
        if (packedLength != blob.length - BLOB_HEAD) throw new Corrupt("record length mismatch");
        // Bounding rawLength by MAX_RAW and by the compression ratio keeps a small corrupt record
        // from forcing a huge allocation before any data is inflated.
        if (rawLength < 16 || rawLength > MAX_RAW || rawLength > packedLength * MAX_RATIO + 1024)
            throw new Corrupt("implausible tile size " + rawLength);
        var buffer = new byte[rawLength];
        inflater.reset();
        inflater.setInput(blob, BLOB_HEAD, packedLength);
        try {
            int pos = 0, stalls = 0;
            while (pos < rawLength) {
                int got = inflater.inflate(buffer, pos, rawLength - pos);
                if (got == 0) {
                    // A zero-byte inflate means the stream ended early, ran out of input or wants
                    // a dictionary; a third consecutive zero result with none of those is also
                    // treated as truncation.
                    if (inflater.finished() || inflater.needsInput() || inflater.needsDictionary() || ++stalls > 2)
                        throw new Corrupt("truncated tile data");
                    continue;
                }
                stalls = 0;
                pos += got;
            }
            // After exactly rawLength bytes the Deflate stream must be at its end; one extra
            // inflate call detects both surplus output and an unterminated stream.
            if (!inflater.finished() && (inflater.inflate(new byte[1]) != 0 || !inflater.finished()))
                throw new Corrupt("trailing tile data");
            // Bytes left after the end of the stream mean packedLength covered more than the
            // compressed data.
            if (inflater.getRemaining() != 0) throw new Corrupt("trailing record bytes");
        } catch (DataFormatException failure) {
            throw new Corrupt("bad compressed data");
        }
        long realMask = getLong(buffer, 0);
        if (getInt(buffer, 8) != LodTile.CELLS) throw new Corrupt("cell count mismatch");
        int pos = 12, total = 0, cell = 0;
        var offsets = new int[LodTile.CELLS + 1];
        while (cell < LodTile.CELLS) {
            int count = 0, shift = 0;
            while (true) {
                // More than five varint bytes, or running off the buffer, is rejected before the
                // shift can reach 35.
                if (pos >= rawLength || shift > 28) throw new Corrupt("bad cell table");
                int value = buffer[pos++] & 0xFF;
                count |= (value & 0x7F) << shift;
                if ((value & 0x80) == 0) break;
                shift += 7;
            }
            // A fifth byte can set the sign bit; limiting each count to MAX_SPANS - total keeps
            // the running total within MAX_SPANS and free of overflow.
            if (count < 0 || count > MAX_SPANS - total) throw new Corrupt("bad cell table");
            offsets[cell++] = total;
            total += count;
        }
        offsets[LodTile.CELLS] = total;
        if (pos + 4 > rawLength || getInt(buffer, pos) != total) throw new Corrupt("span count mismatch");
        pos += 4;
        if ((long) (rawLength - pos) != (long) total * Long.BYTES)
            throw new Corrupt("span data length mismatch");
        var spans = new long[total];
        for (int plane = 0; plane < Long.BYTES; plane++) {
            int shift = 56 - 8 * plane;
            for (int index = 0; index < total; index++) spans[index] |= ((long) (buffer[pos++] & 0xFF)) << shift;
        }
        try {
            return new LodTile(LodTile.keyLevel(key), LodTile.keyX(key), LodTile.keyZ(key), offsets, spans, realMask,
                    (flags & FLAG_COMPLETE) != 0);
        } catch (RuntimeException invalid) {
            // Any RuntimeException from the LodTile constructor is reported as corruption rather
            // than escaping the decoder.
            throw new Corrupt("invalid tile content");
        }
    }

    /**
     * Big-endian; returns the offset just past the written bytes so calls can be chained.
     */
    static int putInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
        return offset + 4;
    }

    static int putLong(byte[] out, int offset, long value) {
        putInt(out, offset, (int) (value >>> 32));
        putInt(out, offset + 4, (int) value);
        return offset + 8;
    }

    static int getInt(byte[] in, int offset) {
        return ((in[offset] & 0xFF) << 24) | ((in[offset + 1] & 0xFF) << 16) | ((in[offset + 2] & 0xFF) << 8)
                | (in[offset + 3] & 0xFF);
    }

    static long getLong(byte[] in, int offset) {
        // The low half is masked so its sign bit does not fill the upper 32 bits.
        return ((long) getInt(in, offset) << 32) | (getInt(in, offset + 4) & 0xFFFFFFFFL);
    }

    static final class Corrupt extends Exception {
        Corrupt(String message) {
            // Suppression and stack-trace capture are disabled, so constructing one records no
            // stack trace.
            super(message, null, false, false);
        }
    }
}
