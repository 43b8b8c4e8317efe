// Stand-in for Minecraft's RenderPipelines: the game's translucent terrain pipeline.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * Defines only the translucent terrain pipeline: terrain shaders, the terrain-info and
 * chunk-section layouts, quad topology and translucent blending.
 */
public final class RenderPipelines {
    public static final RenderPipeline TRANSLUCENT_TERRAIN = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/translucent_terrain"))
            .withVertexShader(Identifier.withDefaultNamespace("core/terrain"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/terrain"))
            .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO)
            .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    private RenderPipelines() {
    }
}
