// Stand-in for Minecraft's TextureAtlas: sprites laid out in rows on one texture by stitch(), looked up
// by name; unknown names give the missing sprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * stitch appends a magenta missing sprite and starts with a square side that is a power of two. It
 * doubles the side until the rows fit, and each sprite's UVs are its pixel bounds divided by that
 * side.
 */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private final Identifier location;
    private Map<Identifier, TextureAtlasSprite> sprites = Map.of();
    private TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        super(new GpuTexture(location.toString(), 16, 16, 1));
        this.location = location;
        stitch(List.of());
    }

    public Identifier location() {
        return location;
    }

    /** Lays the sprites (plus the missing sprite) out left to right in rows of a square power-of-two atlas. */
    public void stitch(List<SpriteContents> contents) {
        NativeImage magenta = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) magenta.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        List<SpriteContents> all = new java.util.ArrayList<>(contents);
        all.add(new SpriteContents(MISSING, magenta));
        long area = all.stream().mapToLong(c -> (long) c.width() * c.height()).sum();
        int widest = all.stream().mapToInt(SpriteContents::width).max().orElse(16);
        // Example: widest 16 with area 512 gives ceil(sqrt) 23, and highestOneBit(22) << 1 gives
        // 32.
        int side = Integer.highestOneBit((int) Math.max(widest, Math.ceil(Math.sqrt(area))) - 1) << 1;
        int[][] places = new int[all.size()][];
        int height;
        while (true) {
            int x = 0, y = 0, row = 0;
            for (int i = 0; i < all.size(); i++) {
                SpriteContents c = all.get(i);
                if (x + c.width() > side) {
                    x = 0;
                    y += row;
                    row = 0;
                }
                places[i] = new int[] { x, y };
                x += c.width();
                row = Math.max(row, c.height());
            }
            height = y + row;
            if (height <= side) break;
            side *= 2;
        }
        Map<Identifier, TextureAtlasSprite> made = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            SpriteContents c = all.get(i);
            made.put(c.name(), new TextureAtlasSprite(location, c, places[i][0] / (float) side, places[i][1] / (float) side,
                    (places[i][0] + c.width()) / (float) side, (places[i][1] + c.height()) / (float) side));
        }
        sprites = made;
        missing = made.get(MISSING);
        texture = new GpuTexture(location.toString(), side, side, 5);
        view = new com.mojang.renderpearl.api.textures.GpuTextureView(texture);
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missing);
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }
}
