// Stand-in for Minecraft's SpriteSource: one entry of an atlas file; run adds the sprites it provides.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public interface SpriteSource {
    FileToIdConverter TEXTURE_ID_CONVERTER = new FileToIdConverter("textures", ".png");

    void run(ResourceManager resources, Output output);

    MapCodec<? extends SpriteSource> codec();

    interface Output {
        void add(Identifier id, DiscardableLoader loader);
    }

    interface DiscardableLoader {
        @Nullable SpriteContents get(SpriteResourceLoader loader);

        default void discard() {
        }
    }
}
