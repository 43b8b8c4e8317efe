// Stand-in for blaze3d's Std140Builder: writes values into a buffer with std140 alignment
// (scalars 4 bytes, vec4/ivec4/mat4 on 16-byte boundaries).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector4fc;

public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int to) {
        int rel = buffer.position() - start;
        buffer.position(start + (rel + to - 1) / to * to);
    }

    public Std140Builder putFloat(float v) {
        align(4);
        buffer.putFloat(v);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec4(Vector4fc v) {
        return putVec4(v.x(), v.y(), v.z(), v.w());
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    public Std140Builder putMat4f(Matrix4fc m) {
        align(16);
        m.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }
}
