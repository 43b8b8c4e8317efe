// Stand-in for renderpearl's GpuTextureView: a view of a texture, bound as a sampler uniform.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(GpuTexture texture) {
}
