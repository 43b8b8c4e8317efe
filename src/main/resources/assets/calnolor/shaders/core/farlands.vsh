#version 330 core

// Distant terrain. Each quad is expanded from gl_VertexID (4 vertices per quad) out of the packed
// quad words LodMesher writes; FARLANDS_COMPACT reads the 8-byte compact quads behind their
// material dictionary and takes the tile from the instance attributes instead.

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform FarlandsInfo {
    mat4 ViewMat;
    vec4 InfoParams;   // max mip, textures on, vanilla radius in chunks, lowest coverage section
    ivec4 CameraBlock; // camera block, environmental fog set by others
    vec4 CameraFract;  // camera offset inside its block, legacy fog
};

uniform samplerBuffer FarlandsSprites;
uniform sampler2D Sampler2;

#ifdef FARLANDS_COMPACT
uniform usamplerBuffer FarlandsCompact;
in vec4 TileOrigin; // offset x, camera y, offset z, quad mask + 16 * size
in uvec4 TileExtra; // height base, dictionary offset in 8-byte units
#else
uniform samplerBuffer FarlandsTiles;
uniform usamplerBuffer FarlandsQuads;
#endif

out vec3 vRelative;
out vec2 vBlock;
out vec4 vTint;
flat out vec4 vRect;
flat out vec4 vAverage;
flat out uint vFlags;

const float FACE_SHADE[8] = float[](0.5, 1.0, 0.8, 0.8, 0.6, 0.6, 0.9, 0.9);

void main() {
    int quad = gl_VertexID >> 2;
    int corner = gl_VertexID & 3;
    uint w0, w1, w2, w3;
    vec4 tile;
#ifdef FARLANDS_COMPACT
    uvec2 c = texelFetch(FarlandsCompact, quad).xy;
    uint cface = (c.x >> 24) & 7u;
    uint id;
    uint base = TileExtra.x;
    if (cface < 2u) {
        id = (c.x >> 28) | ((c.y >> 21) & 0x7FFu) << 4;
        w0 = c.x & 0x0FFFFFFFu;
        w2 = ((c.y & 0x1FFFu) + base) | ((c.y >> 13) & 0xFFu) << 16;
    } else {
        uint low = (c.y & 0x1FFFu) + base, high = ((c.y >> 13) & 0x1FFFu) + base;
        if (cface == 2u || cface == 3u) {
            id = ((c.x >> 18) & 63u) | ((c.x >> 28) & 15u) << 6;
            w0 = c.x & 0x0F03FFFFu;
        } else {
            id = ((c.x >> 12) & 63u) | ((c.x >> 28) & 15u) << 6;
            w0 = c.x & 0x0FFC0FFFu;
        }
        id |= ((c.y >> 26) & 63u) << 10;
        w2 = low | high << 16;
    }
    uvec2 material = texelFetch(FarlandsCompact, int(TileExtra.y + id)).xy;
    w1 = material.x;
    w0 |= ((material.y >> 20) & 15u) << 28;
    w3 = (material.y & 0x3FFFu) | ((material.y >> 14) & 63u) << 26;
    tile = TileOrigin;
#else
    uvec4 q = texelFetch(FarlandsQuads, quad);
    w0 = q.x; w1 = q.y; w2 = q.z; w3 = q.w;
    tile = texelFetch(FarlandsTiles, int((w3 >> 14) & 0xFFFu));
#endif
    uint face = (w0 >> 24) & 7u;
    int x = int(w0 & 63u), z = int((w0 >> 6) & 63u);
    int w = int((w0 >> 12) & 63u) + 1, h = int((w0 >> 18) & 63u) + 1;
    int size = int(tile.w) / 16;
    int quadMask = int(tile.w) - size * 16;
    float scale = float(size) / 64.0;

    // A quadrant of the tile that a finer tile has taken over is not drawn.
    int quadrant = (2 * x + w > 64 ? 1 : 0) | (2 * z + h > 64 ? 2 : 0);
    if (((quadMask >> quadrant) & 1) == 0) {
        gl_Position = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }

    float x0 = float(x) * scale, z0 = float(z) * scale;
    float x1 = float(x + w) * scale, z1 = float(z + h) * scale;
    float low = (float(w2 & 0xFFFFu) - 32768.0) / 16.0;
    float high = face < 2u ? low : (float(w2 >> 16) - 32768.0) / 16.0;
    bool lowEdge = corner == 0 || corner == 3;
    float y = face < 2u ? low : (lowEdge ? low : high);
    vec2 xz;
    if (face == 1u) xz = vec2(corner < 2 ? x0 : x1, corner == 0 || corner == 3 ? z0 : z1);
    else if (face == 0u) xz = vec2(corner < 2 ? x1 : x0, corner == 0 || corner == 3 ? z0 : z1);
    else if (face == 2u) xz = vec2(corner < 2 ? x0 : x1, z0);
    else if (face == 3u) xz = vec2(corner < 2 ? x1 : x0, z1);
    else if (face == 4u) xz = vec2(x0, corner < 2 ? z1 : z0);
    else if (face == 5u) xz = vec2(x1, corner < 2 ? z0 : z1);
    else if (face == 6u) xz = vec2(corner < 2 ? x0 : x1, corner < 2 ? z0 : z1);
    else xz = vec2(corner < 2 ? x0 : x1, corner < 2 ? z1 : z0);

    vRelative = vec3(tile.x + xz.x, y - tile.y, tile.z + xz.y);
    gl_Position = ProjMat * ViewMat * vec4(vRelative, 1.0);
    vBlock = face < 2u ? xz : vec2(face == 4u || face == 5u ? xz.y : xz.x + xz.y * float(face >= 6u), -y);

    // Sky light sits in the high nibble of the light byte; a side's low edge has its own sky.
    uint light = w1 >> 24;
    uint sky = face >= 2u && lowEdge ? w0 >> 28 : light >> 4;
    vec4 lit = texture(Sampler2, (vec2(float(light & 15u), float(sky)) + 0.5) / 16.0);
    float shade = FACE_SHADE[face];
    if (face == 1u) shade *= 1.0 - 0.15 * float((w2 >> (16 + 2 * corner)) & 3u);
    vec3 tint = vec3(float((w1 >> 16) & 255u), float((w1 >> 8) & 255u), float(w1 & 255u)) / 255.0;
    vTint = vec4(tint * lit.rgb * shade, 1.0);

    int sprite = int(w3 & 0x3FFFu);
    vRect = texelFetch(FarlandsSprites, sprite * 2);
    vAverage = texelFetch(FarlandsSprites, sprite * 2 + 1);
    vFlags = (w3 >> 26) & 63u;
}
