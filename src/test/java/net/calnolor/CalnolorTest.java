/*
 * Drives one client host through config loading. Files written before the host exists are applied
 * when it starts. A rewritten file is applied again on a client reload, and a per-world server
 * file is applied when the integrated server starts. The settings are static fields, so the checks
 * read them directly after each step.
 */
package net.calnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.calnolor.farlands.FarlandsServerConfig;
import net.calnolor.farlands.FarlandsSettings;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalnolorTest {
    @TempDir
    Path dir;

    @Test
    void startRegistersTheConfigsAndAppliesTheFilesOnLoadAndReload() throws Exception {
        // The files go into the host directory's config folder before the host is built, so the
        // first values come from the initial load, not from a reload.
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("calnolor-client.toml"), "farlandsFog = 1\nfog = false\nchunkUpdates = 1\n");
        Files.writeString(config.resolve("calnolor-farlands-client.toml"), "lodDistance = 64\ndistantFog = true\n");
        // Before any server config has been loaded, the LOD limit reads 128.
        assertEquals(128, FarlandsServerConfig.maxLodDistance());

        ExampleHost host = new ExampleHost(dir, Dist.CLIENT);
        assertEquals(1, FarlandsSettings.fogMode);
        assertTrue(CalnolorConfig.isFogOff());
        assertEquals(64, FarlandsSettings.lodChunks);
        // Sync budget: the generation threads follow chunkUpdates level 1.
        assertEquals(1, FarlandsSettings.threads);
        // Missing entries were written back with their defaults.
        assertTrue(Files.readString(config.resolve("calnolor-farlands-client.toml")).contains("generateTerrain = true"));

        // The rewritten file leaves out lodDistance, so the reload must put lodChunks back to 128
        // instead of keeping 64. Changing only distantFog moves fogMode from 1 to 3.
        Files.writeString(config.resolve("calnolor-farlands-client.toml"), "distantFog = false\n");
        host.reloadConfigs(ModConfig.Type.CLIENT);
        assertEquals(3, FarlandsSettings.fogMode);
        assertEquals(128, FarlandsSettings.lodChunks);

        Files.createDirectories(dir.resolve("world/serverconfig"));
        // The server file sits in the world's serverconfig folder and is read only when
        // startServer runs, which lowers the limit from 128 to 32.
        Files.writeString(dir.resolve("world/serverconfig/calnolor-server.toml"), "maxLodDistance = 32\n");
        host.startServer(1L, true, 0);
        assertEquals(32, FarlandsServerConfig.maxLodDistance());
        host.stop();
    }
}
