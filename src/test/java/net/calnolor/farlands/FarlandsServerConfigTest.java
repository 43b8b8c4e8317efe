/*
 * Checks that the server config's four getters return coded defaults while no file is attached,
 * and the file's values once a ModConfig loads it from a directory.
 */
package net.calnolor.farlands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FarlandsServerConfigTest {
    @TempDir
    Path dir;

    @Test
    void theFourOptionsComeFromTheFileAndBeforeItLoadsFromTheCodedDefaults() throws Exception {
        // acceptConfig(null) detaches any loaded values, leaving the getters on their defaults:
        // sharing on, 128, 50 and 512.
        FarlandsServerConfig.SPEC.acceptConfig(null);
        assertTrue(FarlandsServerConfig.share());
        assertEquals(128, FarlandsServerConfig.maxLodDistance());
        assertEquals(50, FarlandsServerConfig.tilesPerSecond());
        assertEquals(512, FarlandsServerConfig.kilobytesPerSecond());

        Files.writeString(dir.resolve("calnolor-server.toml"),
                "shareWorldGeneration = false\nmaxLodDistance = 200\nbiomeTilesPerSecond = 7\nuploadKilobytesPerSecond = 64\n");
        // Loads calnolor-server.toml from the temporary directory into the spec, so the static
        // getters now read the file's values.
        new ModConfig(ModConfig.Type.SERVER, FarlandsServerConfig.SPEC, new ModContainer("calnolor", BusBuilder.builder().build()),
                "calnolor-server.toml").load(dir);
        try {
            assertFalse(FarlandsServerConfig.share());
            assertEquals(200, FarlandsServerConfig.maxLodDistance());
            assertEquals(7, FarlandsServerConfig.tilesPerSecond());
            assertEquals(64, FarlandsServerConfig.kilobytesPerSecond());
        } finally {
            // Detached again in finally, so later tests see the defaults even when an assertion
            // fails.
            FarlandsServerConfig.SPEC.acceptConfig(null);
        }
    }
}
