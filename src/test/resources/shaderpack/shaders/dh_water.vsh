#version 330 core
// A small pack's distant-water program: the LOD vertex (position + 2048 on y, colour) moved by the tile offset.
in uvec4 vPosition;
in vec4 iris_color;
uniform mat4 iris_ModelViewMatrix;
uniform mat4 iris_ProjectionMatrix;
uniform vec3 modelOffset;
out vec4 color;

void main() {
    color = iris_color;
    gl_Position = iris_ProjectionMatrix * iris_ModelViewMatrix * vec4(vec3(vPosition.xyz) + modelOffset, 1.0);
}
