// Stand-in for renderpearl's UniformType.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType { UNIFORM_BUFFER, TEXEL_BUFFER, SAMPLER }
