#version 330 core

// LOD water: one packed 16-byte quad (LodMesher.waterFace) per 4 vertices. The tile origin comes
// from the ChunkSection block, or per instance when MULTIDRAW_TERRAIN is set.

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform TerrainUniform {
    mat4 ModelViewMat;
    vec4 TextureSize;
};

layout(std140) uniform FarlandsInfo {
    mat4 ViewMat;
    vec4 InfoParams;
    ivec4 CameraBlock;
    vec4 CameraFract;
};

#ifdef MULTIDRAW_TERRAIN
in uvec4 ChunkPosition; // tile origin x, 0, z, then 1.0 as bits
#else
layout(std140) uniform ChunkSection {
    ivec3 ChunkOrigin;
    float ChunkVisibility;
};
#endif

uniform usamplerBuffer FarlandsWater;
uniform samplerBuffer FarlandsWaterSprites;
uniform sampler2D Sampler2;

out vec3 vRelative;
out vec2 vBlock;
out vec4 vColor;
flat out vec4 vRect;
flat out uint vTiled;

const int TILED_SLOT = 16384;

void main() {
    uvec4 q = texelFetch(FarlandsWater, gl_VertexID >> 2);
    int corner = gl_VertexID & 3;
#ifdef MULTIDRAW_TERRAIN
    vec3 origin = vec3(ivec3(ChunkPosition.xyz));
#else
    vec3 origin = vec3(ChunkOrigin);
#endif
    float cell = float(1 << int((q.y >> 24) & 7u));
    float x0 = float(q.x & 127u) * cell, z0 = float((q.x >> 7) & 127u) * cell;
    float x1 = float((q.x >> 14) & 127u) * cell, z1 = float((q.x >> 21) & 127u) * cell;
    uint side = (q.x >> 28) & 7u;
    float low = (float(q.z & 0xFFFFu) - 32768.0) / 16.0;
    float high = (float(q.z >> 16) - 32768.0) / 16.0;
    bool lowEdge = corner == 0 || corner == 3;

    vec3 local;
    if (side < 2u) local = vec3(corner < 2 ? x0 : x1, side == 1u ? high : low, lowEdge ? z0 : z1);
    else if (side == 2u) local = vec3(corner < 2 ? x0 : x1, lowEdge ? low : high, z0);
    else if (side == 3u) local = vec3(corner < 2 ? x1 : x0, lowEdge ? low : high, z1);
    else if (side == 4u) local = vec3(x0, lowEdge ? low : high, corner < 2 ? z1 : z0);
    else local = vec3(x1, lowEdge ? low : high, corner < 2 ? z0 : z1);

    vRelative = origin + local - (vec3(CameraBlock.xyz) + CameraFract.xyz);
    gl_Position = ProjMat * ModelViewMat * vec4(vRelative, 1.0);
    vBlock = side < 2u ? (origin.xz + local.xz) / 16.0 : vec2(local.x + local.z, -local.y);

    uint light = lowEdge ? (q.w >> 14) & 255u : (q.w >> 22) & 255u;
    vec4 lit = texture(Sampler2, (vec2(float(light & 15u), float(light >> 4)) + 0.5) / 16.0);
    vec3 color = vec3(float((q.y >> 16) & 255u), float((q.y >> 8) & 255u), float(q.y & 255u)) / 255.0;
    vColor = vec4(color * lit.rgb, 1.0);
    vTiled = (q.y >> 27) & 1u;
    vRect = texelFetch(FarlandsWaterSprites, vTiled != 0u ? TILED_SLOT : int(q.w & 0x3FFFu));
}
