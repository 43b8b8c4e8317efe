// Stand-in for renderpearl's BlendFunction: source and destination factors by name.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String source, String destination) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA");
}
