/*
 * Checks LodPalette's layout of values packed into longs, plus index and nibble helpers.
 */
package net.calnolor.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LodPaletteTest {

    @Test
    void packedValuesNeverSpanTwoLongs() {
        assertEquals(4, LodPalette.blockStateBits(5));
        // At 5 bits a 64-bit long holds 12 values, so 4096 values need ceil(4096 / 12) = 342
        // longs.
        assertEquals(342, LodPalette.expectedLongs(4096, 5));
        long[] data = new long[2];
        data[1] = 21L << 5; // index 13 at 5 bits: word 1, shift 5
        assertEquals(21, LodPalette.get(data, 5, 13));
        // 561 = 2 × 256 + 3 × 16 + 1.
        assertEquals(561, LodPalette.blockIndex(1, 2, 3));
        // Index 5 is the high nibble of byte 2, giving 0xB from 0xB0.
        assertEquals(0xB, LodPalette.nibble(new byte[]{0, 0, (byte) 0xB0}, 5));
    }
}
