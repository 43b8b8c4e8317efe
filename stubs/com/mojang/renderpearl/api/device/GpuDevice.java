// Stand-in for renderpearl's GpuDevice: creates in-memory buffers and samplers and keeps them listed;
// its DeviceInfo is set by whoever plays the host (a GL 4.6-class device by default).
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public class GpuDevice {
    public DeviceInfo info = new DeviceInfo(new DeviceFeatures(true, true, true, true),
            new DeviceInfo.Limits(65536, 256), new DeviceInfo.Hints(false));
    public final List<GpuBuffer> buffers = new ArrayList<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        GpuBuffer buffer = new GpuBuffer(label, usage, size);
        buffers.add(buffer);
        return buffer;
    }

    public GpuSampler createSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, int maxAnisotropy,
                                    OptionalDouble maxLod) {
        return new GpuSampler(u, v, min, mag);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** Bytes held by buffers not yet closed. */
    public long liveBytes() {
        return buffers.stream().filter(b -> !b.isClosed()).mapToLong(GpuBuffer::size).sum();
    }
}
