// Stand-in for a shader pack's program source: name and GLSL stages as read from the pack.
package net.calnolor.shader.shaderpack.programs;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class ProgramSource {
    private final String name;
    private final @Nullable String vertex;
    private final @Nullable String geometry;
    private final @Nullable String fragment;

    public ProgramSource(String name, @Nullable String vertex, @Nullable String geometry, @Nullable String fragment) {
        this.name = name;
        this.vertex = vertex;
        this.geometry = geometry;
        this.fragment = fragment;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getVertexSource() {
        return Optional.ofNullable(vertex);
    }

    public Optional<String> getGeometrySource() {
        return Optional.ofNullable(geometry);
    }

    public Optional<String> getFragmentSource() {
        return Optional.ofNullable(fragment);
    }
}
