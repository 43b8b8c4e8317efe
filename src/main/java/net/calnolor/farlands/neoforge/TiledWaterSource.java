/*
 * run looks up the water texture file and, if it exists, registers a lazy loader that passes the
 * resource to loadSprite with tile as the image transform. tile copies each animation frame into a
 * REPEAT by REPEAT grid of itself. it returns contents with the enlarged frame size and keeps the
 * animation and metadata, so the sprite still animates frame by frame. TYPE and CODEC let atlas
 * definitions name this source; FarlandsEvents.onSpriteSources registers them.
 */
package net.calnolor.farlands.neoforge;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.calnolor.farlands.client.SpriteTable;

import org.jspecify.annotations.Nullable;

/** loads the vanilla water_still texture and registers it as SpriteTable.LOD_WATER_TILED,
 * with every frame repeated REPEAT times along each axis */
public final class TiledWaterSource implements SpriteSource {

    public static final Identifier TYPE =
            Identifier.fromNamespaceAndPath("calnolor", "tiled_water");
    public static final MapCodec<TiledWaterSource> CODEC = MapCodec.unit(TiledWaterSource::new);

    private static final Identifier WATER = Identifier.withDefaultNamespace("block/water_still");
    private static final int REPEAT = 16;
    /**
     * bounds each tiled frame side to at most 32 * 16 = 512 pixels.
     */
    private static final int MAX_FRAME = 32;

    @Override
    public void run(ResourceManager rm, Output output) {
        Optional<Resource> resource = rm.getResource(SpriteSource.TEXTURE_ID_CONVERTER.idToFile(WATER));
        // without the texture, no sprite is added under LOD_WATER_TILED.
        if (resource.isEmpty()) return;
        Resource water = resource.get();
        output.add(SpriteTable.LOD_WATER_TILED, new DiscardableLoader() {
            @Override
            public @Nullable SpriteContents get(SpriteResourceLoader loader) {
                return loader.loadSprite(SpriteTable.LOD_WATER_TILED, water, TiledWaterSource::tile);
            }
        });
    }

    @Override
    public MapCodec<? extends SpriteSource> codec() {
        return CODEC;
    }

    private static @Nullable SpriteContents tile(Identifier id, FrameSize frame, NativeImage src,
                                                 Optional<AnimationMetadataSection> anim,
                                                 List<MetadataSectionType.WithValue<?>> extra,
                                                 Optional<TextureMetadataSection> texture) {
        int fw = frame.width(), fh = frame.height();
        // frames larger than MAX_FRAME are not tiled
        if (fw > MAX_FRAME || fh > MAX_FRAME) {
            // the source image is closed on both exits. returning null yields no sprite contents.
            src.close();
            return null;
        }
        // scales the whole image, so every frame is tiled. for example, a 16x32 image holding two
        // 16x16 frames becomes 256x512 with 256x256 frames.
        int outW = src.getWidth() * REPEAT, outH = src.getHeight() * REPEAT;
        NativeImage out = new NativeImage(src.format(), outW, outH, false);
        for (int y = 0; y < outH; y++) {
            // frame index times frame height, plus the row inside the repeated frame
            int sy = (y / (fh * REPEAT)) * fh + y % fh;
            for (int x = 0; x < outW; x++) {
                // same mapping horizontally. frames laid out side by side keep their column order.
                int sx = (x / (fw * REPEAT)) * fw + x % fw;
                out.setPixel(x, y, src.getPixel(sx, sy));
            }
        }
        src.close();
        // the scaled frame size makes the animation slice `out` into frames of the same layout as
        // the source.
        return new SpriteContents(id, new FrameSize(fw * REPEAT, fh * REPEAT), out, anim, extra, texture);
    }
}
