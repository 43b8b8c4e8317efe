#version 330 core

// Distant terrain: the sprite texture (or its average colour when textures are off), tint and
// light, hidden where vanilla draws the section (FARLANDS_CLIP), then the fog.

layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogSkyEnd;
    float FogCloudEnd;
};

layout(std140) uniform FarlandsInfo {
    mat4 ViewMat;
    vec4 InfoParams;
    ivec4 CameraBlock;
    vec4 CameraFract;
};

uniform sampler2D Sampler0;
#ifdef FARLANDS_CLIP
uniform usamplerBuffer FarlandsMask;
#endif

in vec3 vRelative;
in vec2 vBlock;
in vec4 vTint;
flat in vec4 vRect;
flat in vec4 vAverage;
flat in uint vFlags;

out vec4 fragColor;

float linearFog(float distance, float start, float end) {
    if (distance <= start) return 0.0;
    if (distance >= end) return 1.0;
    return (distance - start) / (end - start);
}

void main() {
#ifdef FARLANDS_CLIP
    // 64 bits per chunk of a 128 x 128 wrapped grid, one per section from the lowest one.
    vec3 world = vec3(CameraBlock.xyz) + CameraFract.xyz + vRelative;
    ivec3 section = ivec3(floor(world / 16.0));
    ivec2 offset = section.xz - (CameraBlock.xz >> 4);
    int radius = int(InfoParams.z);
    int sy = section.y - int(InfoParams.w);
    if (abs(offset.x) <= radius && abs(offset.y) <= radius && sy >= 0 && sy < 64) {
        int index = ((section.z & 127) * 128 + (section.x & 127)) * 2 + (sy >> 5);
        if (((texelFetch(FarlandsMask, index).r >> uint(sy & 31)) & 1u) != 0u) discard;
    }
#endif
    vec4 color;
    bool fluid = (vFlags & 2u) != 0u;
    if (InfoParams.y > 0.5) {
        vec2 uv = mix(vRect.xy, vRect.zw, fract(vBlock));
        color = textureLod(Sampler0, uv, 0.0);
        if ((vFlags & 1u) != 0u && color.a < 0.1) discard;
    } else {
        color = vec4(vAverage.rgb, vAverage.a < 1.5 ? vAverage.a : 1.0);
    }
#ifdef FARLANDS_FLUID
    color.a = fluid ? max(color.a, 0.6) : color.a;
#else
    color.a = 1.0;
#endif
    color *= vTint;

    float distance = max(length(vRelative.xz), abs(vRelative.y));
    float fog = linearFog(distance, FogRenderDistanceStart, FogRenderDistanceEnd);
    if (CameraBlock.w != 0 || CameraFract.w > 0.5)
        fog = max(fog, linearFog(distance, FogEnvironmentalStart, FogEnvironmentalEnd));
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
