// Stand-in for Minecraft's BindGroupLayouts: the layouts of the game's own uniforms.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

/**
 * Holds one bind group layout per game uniform block or sampler, named as the shaders bind them;
 * SAMPLER0_SAMPLER2 combines both samplers in one group.
 */
public final class BindGroupLayouts {
    public static final BindGroupLayout PROJECTION = BindGroupLayout.builder().withUniform("Projection", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout FOG = BindGroupLayout.builder().withUniform("Fog", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout GLOBALS = BindGroupLayout.builder().withUniform("Globals", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder().withUniform("Sampler0", UniformType.SAMPLER).build();
    public static final BindGroupLayout SAMPLER2 = BindGroupLayout.builder().withUniform("Sampler2", UniformType.SAMPLER).build();
    public static final BindGroupLayout SAMPLER0_SAMPLER2 = BindGroupLayout.builder().withUniform("Sampler0", UniformType.SAMPLER)
            .withUniform("Sampler2", UniformType.SAMPLER).build();
    public static final BindGroupLayout TERRAIN_INFO = BindGroupLayout.builder().withUniform("TerrainUniform", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout CHUNK_SECTION = BindGroupLayout.builder().withUniform("ChunkSection", UniformType.UNIFORM_BUFFER).build();

    private BindGroupLayouts() {
    }
}
