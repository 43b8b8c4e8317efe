// Stand-in for blaze3d's RenderSystem: holds the one (recording) GpuDevice, compiles pipelines by
// checking that their shader sources exist on the class path (namespaces other than minecraft), the
// sequential quad index buffer, the dynamic terrain transform ring and the default uniforms.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static final DynamicUniforms DYNAMIC = new DynamicUniforms();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final GpuBuffer PROJECTION = DEVICE.createBuffer(() -> "Projection", 136, 64);
    private static final GpuBuffer FOG = DEVICE.createBuffer(() -> "Fog", 136, 64);
    private static final GpuBuffer GLOBALS = DEVICE.createBuffer(() -> "Globals", 136, 64);

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static synchronized CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, RenderSystem::compile);
    }

    /** Null when the pipeline's shaders cannot be found. */
    public static synchronized @Nullable CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        try {
            return getCompiledPipeline(pipeline);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Nothing is compiled here. Shaders in the minecraft namespace pass unchecked, and the others
     * only need a matching file on the class path. Shader sources that blaze3d would reject at
     * compile time therefore still give a pipeline here.
     */
    private static CompiledRenderPipeline compile(RenderPipeline pipeline) {
        for (Identifier shader : new Identifier[] { pipeline.vertexShader(), pipeline.fragmentShader() }) {
            if (shader.getNamespace().equals("minecraft")) continue;
            String base = "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath();
            String suffix = shader == pipeline.vertexShader() ? ".vsh" : ".fsh";
            if (RenderSystem.class.getClassLoader().getResource(base + suffix) == null)
                throw new IllegalStateException("shader source missing: " + base + suffix + " for " + pipeline.location());
        }
        return new CompiledRenderPipeline(pipeline);
    }

    public static synchronized AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", PROJECTION);
        pass.setUniform("Fog", FOG);
        pass.setUniform("Globals", GLOBALS);
    }

    /** Index buffer for drawing every 4 (quads) or 3 (triangles) vertices as triangles, grown on request. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private @Nullable GpuBuffer buffer;
        private int count;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public void requestIndexCount(int indices) {
            if (indices <= count) return;
            if (buffer != null) buffer.close();
            count = indices;
            buffer = DEVICE.createBuffer(() -> "Sequential " + topology, 72, (long) indices * 4);
            int[] quad = topology == PrimitiveTopology.QUADS ? new int[] { 0, 1, 2, 2, 3, 0 } : new int[] { 0, 1, 2 };
            int step = topology == PrimitiveTopology.QUADS ? 4 : 3;
            for (int i = 0; i < indices; i++)
                buffer.data.putInt(i * 4, i / quad.length * step + quad[i % quad.length]);
        }

        public GpuBuffer getBuffer() {
            if (buffer == null) requestIndexCount(topology == PrimitiveTopology.QUADS ? 6 : 3);
            return buffer;
        }

        public RenderPass.IndexType type() {
            // The highest index decides: vertex numbers above 65535 need 32-bit indices.
            return (long) count / 6 * 4 > 65535 ? RenderPass.IndexType.INT : RenderPass.IndexType.SHORT;
        }
    }

    /** Per-frame transform blocks, written into a ring of 64 slots of 256 bytes. */
    public static final class DynamicUniforms {
        private final GpuBuffer ring = DEVICE.createBuffer(() -> "Dynamic uniforms", 136, 64 * 256);
        private int next;

        public synchronized GpuBufferSlice writeTerrainTransform(Matrix4fc view, int atlasWidth, int atlasHeight) {
            int offset = (next++ & 63) * 256;
            try (GpuBufferSlice.MappedView mapped = ring.slice(offset, 256).map(false, true)) {
                Std140Builder.intoBuffer(mapped.data()).putMat4f(view).putVec4(atlasWidth, atlasHeight, 0, 0);
            }
            return ring.slice(offset, 80);
        }
    }

    public static final class SamplerCache {
        private final Map<FilterMode, GpuSampler> clamp = new EnumMap<>(FilterMode.class);

        public synchronized GpuSampler getClampToEdge(FilterMode filter) {
            return clamp.computeIfAbsent(filter, f -> DEVICE.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, f, f, 1, java.util.OptionalDouble.empty()));
        }
    }
}
