// Stand-in for renderpearl's PrimitiveTopology: vertices per primitive as drawn.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { TRIANGLES, QUADS }
