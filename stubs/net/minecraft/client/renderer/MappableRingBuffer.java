// Stand-in for Minecraft's MappableRingBuffer: three in-memory buffers used in turn, one per frame in flight.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.function.Supplier;

/**
 * Creates three device buffers labelled "#0" to "#2". rotate steps current through them cyclically
 * (2 wraps to 0), and close closes all three.
 */
public class MappableRingBuffer implements AutoCloseable {
    private final GpuBuffer[] buffers = new GpuBuffer[3];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < buffers.length; i++) {
            int index = i;
            buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + index, usage, size);
        }
    }

    public void rotate() {
        current = (current + 1) % buffers.length;
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) buffer.close();
    }
}
