#version 330 core

// LOD water: the tiled water sprite across 16 blocks on tops, else the flat centre of the sprite.

layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogSkyEnd;
    float FogCloudEnd;
};

uniform sampler2D Sampler0;

in vec3 vRelative;
in vec2 vBlock;
in vec4 vColor;
flat in vec4 vRect;
flat in uint vTiled;

out vec4 fragColor;

float linearFog(float distance, float start, float end) {
    if (distance <= start) return 0.0;
    if (distance >= end) return 1.0;
    return (distance - start) / (end - start);
}

void main() {
    vec2 uv = vTiled != 0u ? mix(vRect.xy, vRect.zw, fract(vBlock)) : (vRect.xy + vRect.zw) * 0.5;
    vec4 color = textureLod(Sampler0, uv, 0.0) * vColor;
    if (color.a < ALPHA_CUTOUT) discard;
    float distance = max(length(vRelative.xz), abs(vRelative.y));
    float fog = max(linearFog(distance, FogRenderDistanceStart, FogRenderDistanceEnd),
                    linearFog(distance, FogEnvironmentalStart, FogEnvironmentalEnd));
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
