#version 150 core
// Stand-in for Distant Horizons' terrain vertex shader: the lines Seed Renderer rewrites.

in vec3 vPosition;
uniform mat4 uCombinedMatrix;
uniform vec3 uModelOffset;
out vec3 vertexWorldPos;

void main() {
    vertexWorldPos = vPosition.xyz + uModelOffset;
    gl_Position = uCombinedMatrix * vec4(vertexWorldPos, 1.0);
}
