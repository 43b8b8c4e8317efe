// Stand-in for blaze3d's BufferBuilder: the target of BufferBuilderAccessor.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
