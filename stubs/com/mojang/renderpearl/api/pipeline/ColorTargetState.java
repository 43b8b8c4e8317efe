// Stand-in for renderpearl's ColorTargetState: blending of the colour target (null: none).
package com.mojang.renderpearl.api.pipeline;

import org.jspecify.annotations.Nullable;

public record ColorTargetState(@Nullable BlendFunction blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
