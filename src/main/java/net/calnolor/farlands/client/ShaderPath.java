/*
 * Declares a shader render path: toggling and per-frame sky state, uploading and deleting vertex
 * buffers, and begin, draw and end calls that render them.
 */
package net.calnolor.farlands.client;

import java.nio.ByteBuffer;

public interface ShaderPath {

    boolean active();

    void enabledChanged(boolean enabled);

    void frame(float dayTime, float rainLevel);

    int[] upload(ByteBuffer vertices, int vertexCount);

    void delete(int vao, int vbo);

    void begin(boolean depth, float bias);

    void draw(boolean limited, int triangleVertexCount, float offsetX, float offsetY, float offsetZ, int maskStart, int maskEnd);

    void end(boolean limited);

    void clear();

    void close();
}
