package net.calnolor.farlands.client;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.jspecify.annotations.Nullable;

/**
 * Keeps a remembered sky fog and swaps it into a private fog UBO, while tracking the final
 * environmental fog so changes made by others can be detected.
 */
public final class SkyFog {

    private static @Nullable MappableRingBuffer ring;
    // The remembered fog region, written into the next swapped buffer.
    private static float environmentalStart, environmentalEnd;
    private static float renderDistanceStart, renderDistanceEnd;
    private static boolean pending;
    static volatile boolean legacy;
    // Last final environmental fog seen in swap; Float.NaN is none captured yet.
    private static volatile float finalEnvironmentalStart = Float.NaN;
    private static volatile float finalEnvironmentalEnd = Float.NaN;

    private SkyFog() {}

    /** True when the final environmental fog differs from the remembered one by more than a block. */
    static boolean environmentSetByOthers() {
        // NaN means no swap has run yet, so nothing counts as set by others until one has.
        return !Float.isNaN(finalEnvironmentalEnd)
            && (Math.abs(finalEnvironmentalStart - environmentalStart) > 1.0f
                || Math.abs(finalEnvironmentalEnd - environmentalEnd) > 1.0f);
    }

    /** Store the sky fog to apply on the next swap. */
    static void remember(FogData fog) {
        environmentalStart = fog.environmentalStart;
        environmentalEnd = fog.environmentalEnd;
        renderDistanceStart = fog.renderDistanceStart;
        renderDistanceEnd = fog.renderDistanceEnd;
        pending = true;
    }

    /**
     * Records the final fog and, when a remembered fog is pending, returns a fresh UBO holding it
     * with the final fog's color, sky and cloud ends.
     */
    public static GpuBufferSlice swap(GpuBufferSlice fog, FogData last) {
        // Recorded before the pending check, so the final fog is tracked on every call, even when
        // nothing is swapped.
        finalEnvironmentalStart = last.environmentalStart;
        finalEnvironmentalEnd = last.environmentalEnd;
        if (!pending) return fog;
        // Cleared here so that one remember applies to one swap only; later swaps pass the given
        // fog through.
        pending = false;

        // The ring is created lazily on the first swap that has a pending fog.
        if (ring == null) {
            ring = new MappableRingBuffer(
                () -> "Farlands sky fog", 130,
                FogRenderer.FOG_UBO_SIZE);
        }
        // Rotating before writing moves to the next buffer in the ring, so the slice returned by
        // the previous swap is not overwritten.
        ring.rotate();
        // std140: the vec4 color followed by six floats.
        try (GpuBufferSlice.MappedView view = ring.currentBuffer().map(false, true)) {
            Std140Builder.intoBuffer(view.data())
                .putVec4(last.color)
                .putFloat(environmentalStart)
                .putFloat(environmentalEnd)
                .putFloat(renderDistanceStart)
                .putFloat(renderDistanceEnd)
                .putFloat(last.skyEnd)
                .putFloat(last.cloudEnd);
        }
        // The slice covers exactly one fog UBO from the buffer just written.
        return ring.currentBuffer().slice(0, FogRenderer.FOG_UBO_SIZE);
    }
}
