// Stand-in for NeoForge's RegisterSpriteSourcesEvent (mod bus): sprite source types by id, with their codecs.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterSpriteSourcesEvent extends Event {
    private final Map<Identifier, MapCodec<? extends SpriteSource>> types = new HashMap<>();

    public void register(Identifier id, MapCodec<? extends SpriteSource> codec) {
        if (types.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("sprite source registered twice: " + id);
    }

    public Map<Identifier, MapCodec<? extends SpriteSource>> types() {
        return Map.copyOf(types);
    }
}
