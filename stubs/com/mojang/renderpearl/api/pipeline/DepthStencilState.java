// Stand-in for renderpearl's DepthStencilState: depth compare and write (reverse Z by default).
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp compare, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
}
