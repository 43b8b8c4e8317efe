// Stand-in for renderpearl's RenderPass: records the pipeline, bindings and draws it is given as
// text lines (calls) and keeps the current state; it rasterises nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;

public class RenderPass {
    public enum IndexType { SHORT, INT }

    public final List<String> calls = new ArrayList<>();
    public final Map<String, Object> uniforms = new HashMap<>();
    public @Nullable CompiledRenderPipeline pipeline;
    public @Nullable GpuBufferSlice vertexBuffer;
    public @Nullable GpuBuffer indexBuffer;
    /** Draw commands issued (each indirect command and each multi-draw entry counts), and their indices. */
    public int draws;
    public long indices;

    public void record(String call) {
        calls.add(call);
    }

    public void pushDebugGroup(Supplier<String> name) {
        record("push " + name.get());
    }

    public void popDebugGroup() {
        record("pop");
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
        record("pipeline " + pipeline.pipeline().location());
    }

    public void setUniform(String name, GpuBuffer buffer) {
        bindUniform(name, buffer, buffer.label);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        bindUniform(name, slice, slice.buffer().label + "@" + slice.offset());
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        bindUniform(name, view, view.texture().label);
    }

    private void bindUniform(String name, Object value, String what) {
        uniforms.put(name, value);
        record("uniform " + name + "=" + what);
    }

    public void setVertexBuffer(int slot, @Nullable GpuBufferSlice slice) {
        vertexBuffer = slice;
        record("vertex " + slot + "=" + (slice == null ? "none" : slice.buffer().label));
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        indexBuffer = buffer;
        record("index " + type);
    }

    private void checkDraw() {
        if (pipeline == null) throw new IllegalStateException("draw without a pipeline");
        if (indexBuffer == null) throw new IllegalStateException("indexed draw without an index buffer");
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        checkDraw();
        draws++;
        indices += (long) indexCount * instanceCount;
        record("draw " + indexCount + " x" + instanceCount + " first " + firstIndex + " base " + baseVertex);
    }

    /** Commands are 5 ints each: index count, instance count, first index, base vertex, first instance. */
    public void drawIndexedIndirect(GpuBufferSlice commands, int drawCount) {
        checkDraw();
        if (drawCount * 20L > commands.length()) throw new IllegalArgumentException("indirect commands overrun");
        var data = commands.buffer().data;
        for (int i = 0; i < drawCount; i++) {
            int at = (int) commands.offset() + i * 20;
            indices += (long) data.getInt(at) * data.getInt(at + 4);
        }
        draws += drawCount;
        record("drawIndirect " + drawCount + " from " + commands.buffer().label + "@" + commands.offset());
    }

    public void multiDrawIndexed(PointerBuffer firstIndexByteOffsets, IntBuffer indexCounts, IntBuffer baseVertices, int drawCount) {
        checkDraw();
        for (int i = 0; i < drawCount; i++) indices += indexCounts.get(indexCounts.position() + i);
        draws += drawCount;
        record("multiDraw " + drawCount);
    }
}
