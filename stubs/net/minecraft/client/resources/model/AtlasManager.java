// Stand-in for Minecraft's AtlasManager: the atlases by id (the blocks atlas, also registered with the
// texture manager under its location).
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases;

    public AtlasManager(TextureManager textures) {
        TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        atlases = Map.of(AtlasIds.BLOCKS, blocks);
        textures.register(TextureAtlas.LOCATION_BLOCKS, blocks);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("no atlas " + id);
        return atlas;
    }
}
