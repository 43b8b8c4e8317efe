/*
 * Exposes the private vertices counter of a BufferBuilder as an int through a Mixin accessor.
 */
package net.calnolor.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface BufferBuilderAccessor {
    @Accessor("vertices")
    int calnolor$getVertices();
}
