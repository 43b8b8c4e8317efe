/*
 * Checks that each Farlands render pipeline's vertex and fragment shaders compile under
 * glslangValidator with that pipeline's defines, and skips the test when the tool is not
 * installed. compile assembles the source the way the host does, writes it to a temp file, and
 * fails with the tool's log on a nonzero exit.
 */
package net.calnolor.farlands.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FarlandsPipelinesTest {
    private static final List<RenderPipeline> PIPELINES = List.of(FarlandsPipelines.TERRAIN, FarlandsPipelines.TERRAIN_CLIP,
            FarlandsPipelines.FLUID, FarlandsPipelines.FLUID_CLIP, FarlandsPipelines.WATER, FarlandsPipelines.WATER_MULTIDRAW,
            FarlandsPipelines.TERRAIN_COMPACT, FarlandsPipelines.TERRAIN_COMPACT_CLIP);

    /** Each pipeline's core shaders compile as the host builds them: its defines after the version line. */
    @Test
    void coreShadersCompileWithEachPipelinesDefines(@TempDir Path dir) throws Exception {
        // assumeTrue turns a missing validator into a skipped test rather than a failure.
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/glslangValidator")), "glslangValidator (glslang-tools) missing");
        for (RenderPipeline pipeline : PIPELINES) {
            compile(dir, pipeline.vertexShader(), ".vsh", "vert", pipeline.defines());
            compile(dir, pipeline.fragmentShader(), ".fsh", "frag", pipeline.defines());
        }
    }

    private static void compile(Path dir, Identifier shader, String suffix, String stage, Map<String, Float> defines)
            throws IOException, InterruptedException {
        // Builds the resource path from the identifier, e.g. namespace calnolor, path x and suffix
        // ".vsh" give assets/calnolor/shaders/x.vsh.
        String path = "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + suffix;
        String source;
        try (InputStream in = FarlandsPipelinesTest.class.getClassLoader().getResourceAsStream(path)) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Defines go right after the first line because GLSL requires #version to come first; the
        // substring up to indexOf('\n') + 1 keeps that line with its newline.
        StringBuilder text = new StringBuilder(source.substring(0, source.indexOf('\n') + 1));
        // A null value gives a bare "#define NAME"; any other value gives "#define NAME value".
        defines.forEach((name, value) -> text.append("#define ").append(name).append(value == null ? "" : " " + value).append('\n'));
        text.append(source.substring(source.indexOf('\n') + 1));
        // The .vert or .frag extension tells glslangValidator which stage to compile; the same
        // file is overwritten for each shader.
        Path file = dir.resolve("shader." + stage);
        Files.writeString(file, text);
        Process process = new ProcessBuilder("glslangValidator", file.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("log").toFile()).start();
        // The message is a supplier, so the log is read only when the exit code is not 0.
        assertEquals(0, process.waitFor(), () -> path + " " + defines + ": " + read(dir.resolve("log").toFile()));
    }

    private static String read(File log) {
        try {
            return Files.readString(log.toPath());
        } catch (IOException e) {
            // An unreadable log yields the exception text as the message instead of a second
            // failure.
            return e.toString();
        }
    }
}
