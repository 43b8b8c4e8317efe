// Stand-in for renderpearl's GpuSampler: the sampling state it was made with.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag) {
    public void close() {
    }
}
