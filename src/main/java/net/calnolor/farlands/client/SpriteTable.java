package net.calnolor.farlands.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/**
 * Maps vanilla BLOCKS-atlas sprites to indices and builds the per-sprite data for the GPU table.
 * Each entry holds the sprite's atlas UV rect plus its average color and an alpha marker.
 * Entries are appended as new sprites are seen.
 */
public final class SpriteTable {

    /** Data slots per sprite: the atlas UV rect, then RGB and the alpha marker. */
    private static final int FIELDS = 8;

    // Floats per flat rectangle.
    private static final int STRIDE = 4;
    // Table capacity; sprites beyond it map to entry 0.
    public static final int MAX = 16384;

    private static final Field MIPS = mipField();

    // Vanilla water and its LOD replacement textures.
    private static final Identifier WATER_STILL = Identifier.withDefaultNamespace("block/water_still");
    private static final Identifier LOD_WATER = Identifier.fromNamespaceAndPath("calnolor", "block/farlands_water");
    public static final Identifier LOD_WATER_TILED = Identifier.fromNamespaceAndPath("calnolor", "block/lod_water_tiled");

    private final Map<TextureAtlasSprite, Integer> indices = new ConcurrentHashMap<>();
    private final Map<Long, Integer> layers = new ConcurrentHashMap<>();
    private final float[] data = new float[MAX * FIELDS];
    private final float[] coverage = new float[MAX];
    // Four floats per index: a small rect at the sprite's centre.
    private final float[] flats = new float[MAX * STRIDE];
    private final boolean[] water = new boolean[MAX];
    private final float[] tiledRect = new float[4];
    private boolean tiledReady;
    // Read without lock; written under lock.
    private volatile int count;
    /**
     * Raised on every change, including clear, so a consumer can compare versions to tell whether
     * to upload the table again.
     */
    private volatile int version;

    /**
     * The table index for this sprite, adding it on first sight. A new sprite takes the next slot.
     */
    public int index(TextureAtlasSprite sprite) {
        // Lock-free fast path; the lookup is repeated under the lock so two threads can't add the
        // same sprite twice.
        Integer known = indices.get(sprite);
        if (known != null) return known;
        synchronized (this) {
            known = indices.get(sprite);
            if (known != null) return known;
            // When the table is full the sprite shares entry 0 and is not recorded, so every later
            // call retries.
            if (count >= MAX) return 0;
            int i = count;
            // The entry is filled before its index is published, and count is raised last.
            fill(i, sprite);
            indices.put(sprite, i);
            count = i + 1;
            version++;
            return i;
        }
    }

    /**
     * Composite index for a base sprite under an overlay: the base's UV rect and color with a
     * marker that carries the overlay index and its coverage.
     */
    public int layered(int base, int overlay) {
        // Base in the high 32 bits, overlay in the low; the mask stops a negative overlay from
        // sign-extending over the base. Base 3 and overlay 5 give 0x0000000300000005.
        long key = ((long) base << 32) | (overlay & 0xFFFFFFFFL);
        Integer known = layers.get(key);
        if (known != null) return known;
        synchronized (this) {
            known = layers.get(key);
            if (known != null) return known;
            // With the table full the composite falls back to the plain base entry.
            if (count >= MAX) return base;
            int index = count;
            // Copies the base's UV rect and RGB (seven floats); the marker is written separately.
            System.arraycopy(data, base * FIELDS, data, index * FIELDS, FIELDS - 1);
            // The composite shares the base's flat rect.
            System.arraycopy(flats, base * STRIDE, flats, index * STRIDE, STRIDE);
            // Marker 4 plus the overlay index, with half the overlay's coverage as fraction.
            data[index * FIELDS + FIELDS - 1] = 4 + overlay + Math.min(0.995f, coverage[overlay]) * 0.5f;
            // A composite counts as fully covered when it is itself used as an overlay.
            coverage[index] = 1.0f;
            layers.put(key, index);
            count = index + 1;
            version++;
            return index;
        }
    }

    /** The sprite's flat rect: a quarter texel around the centre texel corner of the first frame. */
    private void fillFlat(int index, TextureAtlasSprite sprite) {
        // Still water uses the LOD water textures when they are registered.
        TextureAtlasSprite source = sprite;
        if (WATER_STILL.equals(sprite.contents().name())) {
            try {
                TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
                TextureAtlasSprite flat = atlas.getSprite(LOD_WATER);
                if (flat != atlas.missingSprite()) source = flat;
                TextureAtlasSprite tiled = atlas.getSprite(LOD_WATER_TILED);
                if (tiled != atlas.missingSprite()) {
                    tiledRect[0] = tiled.getU0();
                    tiledRect[1] = tiled.getV0();
                    tiledRect[2] = tiled.getU1();
                    tiledRect[3] = tiled.getV1();
                    tiledReady = true;
                    // Only marked as water when the tiled sprite exists, so tiled() stays false
                    // otherwise.
                    this.water[index] = true;
                }
            } catch (RuntimeException ignored) {
                // Fall back to the vanilla water sprite.
                source = sprite;
            }
        }
        // The floor of 1 keeps the texel size finite for a zero-sized sprite.
        int w = Math.max(1, source.contents().width());
        int h = Math.max(1, source.contents().height());
        float du = (source.getU1() - source.getU0()) / w;
        float dv = (source.getV1() - source.getV0()) / h;
        int n = index * STRIDE;
        // For a 16-texel sprite the rect spans texels 8.25 to 8.75; integer division puts a
        // 15-texel sprite at 7.25 to 7.75.
        flats[n    ] = source.getU0() + (w / 2 + 0.25f) * du;
        flats[n + 1] = source.getV0() + (h / 2 + 0.25f) * dv;
        flats[n + 2] = source.getU0() + (w / 2 + 0.75f) * du;
        flats[n + 3] = source.getV0() + (h / 2 + 0.75f) * dv;
    }

    private void fill(int index, TextureAtlasSprite sprite) {
        fillFlat(index, sprite);
        int base = index * FIELDS;
        data[base    ] = sprite.getU0();
        data[base + 1] = sprite.getV0();
        data[base + 2] = sprite.getU1();
        data[base + 3] = sprite.getV1();

        // A blend of sRGB colors lands gray, so the average works in linear light.
        double r = 0, g = 0, b = 0, weight = 0, alpha = 0;
        int opaque = 0, transparent = 0;
        int width = 16, height = 16;
        try {
            width = sprite.contents().width();
            height = sprite.contents().height();
            // Throws when the mip field could not be reached; the catch below then leaves weight
            // at zero.
            NativeImage image = firstMip(sprite);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // ARGB; pixels under half alpha count as transparent.
                    int argb = image.getPixel(x, y);
                    int a = argb >>> 24;
                    if (a < 128) { transparent++; continue; }
                    double w = a / 255.0;
                    alpha += w;
                    opaque++;
                    r += srgbToLinear(argb >> 16 & 0xFF) * w;
                    g += srgbToLinear(argb >> 8 & 0xFF) * w;
                    b += srgbToLinear(argb & 0xFF) * w;
                    weight += w;
                }
            }
        } catch (RuntimeException | IllegalAccessException ignored) {
            // Sprites without readable pixels fall back to neutral gray and full coverage.
        }
        // Weight stays zero when every pixel is transparent or the pixels could not be read.
        if (weight <= 0) {
            data[base + 4] = 0.5f;
            data[base + 5] = 0.5f;
            data[base + 6] = 0.5f;
        } else {
            data[base + 4] = (float) linearToSrgb(r / weight);
            data[base + 5] = (float) linearToSrgb(g / weight);
            data[base + 6] = (float) linearToSrgb(b / weight);
        }
        // Any transparent pixel marks a cutout (2); otherwise the mean alpha of the opaque pixels.
        data[base + 7] = transparent > 0 ? 2f : opaque > 0 ? (float) (alpha / opaque) : 1.0f;
        // The share of opaque pixels: 192 of 256 gives 0.75. Unreadable sprites count as fully
        // covered.
        coverage[index] = opaque + transparent > 0 ? (float) opaque / (opaque + transparent) : 1.0f;
    }

    /** The sRGB→linear transfer for one 8-bit channel. */
    private static double srgbToLinear(int channel) {
        double c = channel / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Its linear→sRGB inverse. */
    private static double linearToSrgb(double linear) {
        return linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
    }

    private static Field mipField() {
        try {
            // Private field read by reflection; any failure yields null so class loading succeeds
            // and fill falls back to gray.
            Field f = SpriteContents.class.getDeclaredField("byMipLevel");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static NativeImage firstMip(TextureAtlasSprite sprite) throws IllegalAccessException {
        if (MIPS == null) throw new IllegalStateException("No sprite pixels");
        NativeImage[] images = (NativeImage[]) MIPS.get(sprite.contents());
        // Level 0 is the full-resolution image.
        return images[0];
    }

    /** Whether this entry is a cutout texture. */
    public boolean hasTransparency(int index) {
        float marker = data[index * FIELDS + FIELDS - 1];
        // Cutouts carry marker 2; plain entries stay at or below 1 and composites at 4 or above,
        // so both are excluded.
        return marker > 1.5f && marker < 3.5f;
    }

    /**
     * Copies the tiled water rect into out when this entry is water and the tiled sprite is
     * registered.
     */
    public synchronized boolean tiled(int index, float[] out) {
        if (!tiledReady || !water[index]) return false;
        System.arraycopy(tiledRect, 0, out, 0, 4);
        return true;
    }

    /** Flat rectangles followed by the tiled water rect at the given slot. */
    public synchronized boolean waterData(FloatBuffer out, int tiledSlot) {
        // Only the first count entries are written; after clear that is none.
        int entries = count;
        out.put(flats, 0, entries * STRIDE);
        // The tiled rect is always written at its slot; the return value tells whether it holds a
        // registered sprite.
        out.position(tiledSlot * STRIDE);
        out.put(tiledRect, 0, STRIDE);
        return tiledReady;
    }

    /** The flat rectangle of one entry. */
    public synchronized void rect(int index, float[] out) {
        int n = index * STRIDE;
        out[0] = flats[n    ];
        out[1] = flats[n + 1];
        out[2] = flats[n + 2];
        out[3] = flats[n + 3];
    }

    public int count() { return count; }

    public int version() { return version; }

    /** The whole table, MAX × FIELDS floats. */
    public float[] data() { return data; }

    /**
     * Data and flat rects are not zeroed; entries are overwritten as count grows again.
     */
    public synchronized void clear() {
        Arrays.fill(water, false);
        tiledReady = false;
        indices.clear();
        layers.clear();
        count = 0;
        version++;
    }
}
