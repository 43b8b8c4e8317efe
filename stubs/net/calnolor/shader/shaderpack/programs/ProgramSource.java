// Stand-in for a shader pack's program source: name and GLSL stages as read from the pack.
package net.calnolor.shader.shaderpack.programs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /** The program NAME of a pack's shaders folder (NAME.vsh, .gsh, .fsh); null when it has no stage. */
    public static @Nullable ProgramSource read(Path shaders, String name) throws IOException {
        String[] stages = new String[3];
        String[] ext = {".vsh", ".gsh", ".fsh"};
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            Path file = shaders.resolve(name + ext[i]);
            if (Files.isRegularFile(file)) {
                stages[i] = Files.readString(file);
                any = true;
            }
        }
        return any ? new ProgramSource(name, stages[0], stages[1], stages[2]) : null;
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
