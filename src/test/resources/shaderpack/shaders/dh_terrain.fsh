#version 330 core
in vec4 color;
/* DRAWBUFFERS:0 */
layout(location = 0) out vec4 outColor;

void main() {
    outColor = vec4(color.rgb, 1.0);
}
