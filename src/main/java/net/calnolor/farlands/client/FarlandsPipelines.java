/*
 * Declares the bind group layouts, the compact tile vertex format and eight render pipelines for
 * far terrain, fluids and water, all built once when the class initializes. Three factory methods
 * build the pipelines: terrain and compact share the core/farlands shaders and differ by shader
 * defines and bound resources, while water uses its own core/farlands_water shaders. Each clip
 * variant adds the FARLANDS_CLIP define together with the LOD_MASK layout. The layouts and vertex
 * format sit above the pipelines because static fields initialize in text order and the factories
 * read them.
 */
package net.calnolor.farlands.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/** Render pipelines and bind group layouts for the LOD terrain, fluids and water. */
public final class FarlandsPipelines {

   /**
    * Resources for the full terrain and fluid pipelines, which take no vertex binding: tiles,
    * sprites and quads all come from texel buffers, with FarlandsInfo as the uniform block also
    * found in LOD_COMPACT and LOD_INFO.
    */
   public static final BindGroupLayout LOD_DATA = BindGroupLayout.builder()
            .withUniform("FarlandsInfo", UniformType.UNIFORM_BUFFER)
            .withUniform("FarlandsTiles", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .withUniform("FarlandsSprites", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .withUniform("FarlandsQuads", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_UINT)
            .build();

    /**
     * Resources for the compact pipelines; tile data arrives through the COMPACT_TILE vertex
     * binding instead, leaving only sprites and the two-channel compact buffer as texel buffers.
     */
    public static final BindGroupLayout LOD_COMPACT = BindGroupLayout.builder()
            .withUniform("FarlandsInfo", UniformType.UNIFORM_BUFFER)
            .withUniform("FarlandsSprites", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .withUniform("FarlandsCompact", UniformType.TEXEL_BUFFER, GpuFormat.RG32_UINT)
            .build();

    /**
     * Per-tile attributes for the compact pipelines, a float origin and four unsigned extras,
     * bound at slot 0.
     */
    public static final VertexFormat COMPACT_TILE = VertexFormat.builder(1)
            .addAttribute("TileOrigin", GpuFormat.RGBA32_FLOAT)
            .addAttribute("TileExtra", GpuFormat.RGBA32_UINT)
            .build();

    /**
     * Water draws read their quads and sprites here and get FarlandsInfo separately through
     * LOD_INFO.
     */
    public static final BindGroupLayout LOD_WATER = BindGroupLayout.builder()
            .withUniform("FarlandsWater", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_UINT)
            .withUniform("FarlandsWaterSprites", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .build();

    /**
     * Single-channel mask buffer, bound only by the clip variants.
     */
    public static final BindGroupLayout LOD_MASK = BindGroupLayout.builder()
            .withUniform("FarlandsMask", UniformType.TEXEL_BUFFER, GpuFormat.R32_UINT)
            .build();

    /**
     * Lets the water pipelines bind FarlandsInfo without the terrain texel buffers.
     */
    public static final BindGroupLayout LOD_INFO = BindGroupLayout.builder()
            .withUniform("FarlandsInfo", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Water with the chunk section bound per draw; the multidraw variant instead takes
     * per-instance chunk data from a vertex binding.
     */
    public static final RenderPipeline WATER = water("pipeline/farlands_water", false);

    public static final RenderPipeline WATER_MULTIDRAW = water("pipeline/farlands_water_multidraw", true);

    /**
     * Opaque terrain and its clipped variant; the fluid pair below differs only by translucent
     * blending and depth state.
     */
    public static final RenderPipeline TERRAIN = terrain("pipeline/farlands_terrain", false, false);

    public static final RenderPipeline TERRAIN_CLIP = terrain("pipeline/farlands_terrain_clip", true, false);

    public static final RenderPipeline FLUID = terrain("pipeline/farlands_fluid", false, true);

    public static final RenderPipeline FLUID_CLIP = terrain("pipeline/farlands_fluid_clip", true, true);

    /**
     * Compact-format terrain, unclipped and clipped.
     */
    public static final RenderPipeline TERRAIN_COMPACT = compact("pipeline/farlands_terrain_compact", false);

    public static final RenderPipeline TERRAIN_COMPACT_CLIP = compact("pipeline/farlands_terrain_compact_clip", true);

    private FarlandsPipelines() {
    }

    /**
     * FARLANDS_COMPACT marks the compact path in the shared core/farlands shaders and goes with
     * the LOD_COMPACT layout and COMPACT_TILE binding added here.
     */
    private static RenderPipeline compact(String name, boolean clip) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("calnolor", name))
                .withVertexShader(Identifier.fromNamespaceAndPath("calnolor", "core/farlands"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("calnolor", "core/farlands"))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withBindGroupLayout(LOD_COMPACT)
                .withVertexBinding(0, COMPACT_TILE)
                .withShaderDefine("FARLANDS_COMPACT")
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withCull(true);
        // The mask layout is added after the base layouts, so clipped pipelines carry it as their
        // last bind group.
        if (clip) {
            builder.withShaderDefine("FARLANDS_CLIP").withBindGroupLayout(LOD_MASK);
        }
        return builder.build();
    }

    /**
     * Both flags can be combined; fluid pipelines keep the LOD_DATA resources and add
     * FARLANDS_FLUID.
     */
    private static RenderPipeline terrain(String name, boolean clip, boolean fluid) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("calnolor", name))
                .withVertexShader(Identifier.fromNamespaceAndPath("calnolor", "core/farlands"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("calnolor", "core/farlands"))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withBindGroupLayout(LOD_DATA)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withCull(true);
        if (clip) {
            builder.withShaderDefine("FARLANDS_CLIP")
                    .withBindGroupLayout(LOD_MASK);
        }
        if (fluid) {
            // Fluid surfaces use translucent blending and a GREATER_THAN_OR_EQUAL depth comparison
            // with the state's flag false, in place of the defaults set above.
            builder.withShaderDefine("FARLANDS_FLUID")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false));
        }
        return builder.build();
    }

    /**
     * Water pipelines always blend translucently, cut out below alpha 0.1 and, unlike the terrain
     * ones, set no culling.
     */
    private static RenderPipeline water(String name, boolean multidraw) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("calnolor", name))
                .withVertexShader(Identifier.fromNamespaceAndPath("calnolor", "core/farlands_water"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("calnolor", "core/farlands_water"))
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO)
                .withBindGroupLayout(LOD_INFO)
                .withBindGroupLayout(LOD_WATER)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withShaderDefine("ALPHA_CUTOUT", 0.1F);
        // Multidraw reads chunk data per instance from vertex binding 0; otherwise the chunk
        // section comes from its bind group.
        if (multidraw) {
            builder.withVertexBinding(0, DefaultVertexFormat.CHUNK_DATA_INSTANCED)
                    .withShaderDefine("MULTIDRAW_TERRAIN");
        } else {
            builder.withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION);
        }
        return builder.build();
    }
}
