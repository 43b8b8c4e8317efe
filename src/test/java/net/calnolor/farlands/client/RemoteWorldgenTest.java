/*
 * Runs a client against a Multiplayer test server and checks how RemoteWorldgen chooses its world
 * generation. The cases are: the server's LOD cap and its release on leaving, a configured seed
 * when the server does not share generation, joining a payload sent in parts, and rejecting
 * unreadable data. FarlandsSettings.serverSeed is static, so the tests that set it reset it in a
 * finally block to keep it from leaking into the next test.
 */
package net.calnolor.farlands.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import net.calnolor.farlands.FarlandsSettings;
import net.calnolor.farlands.LoaderHooks;
import net.calnolor.farlands.gen.GenWorld;
import net.calnolor.farlands.net.Multiplayer;
import net.calnolor.farlands.net.WorldgenPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteWorldgenTest {
    @TempDir
    Path dir;

    @Test
    void theServersLodCapHoldsUntilTheClientLeaves() throws Exception {
        // The config text is the server's, and its cap of 64 must reach the client as lodChunks.
        try (Multiplayer mp = new Multiplayer(dir, "maxLodDistance = 64\n")) {
            mp.join(true);
            assertTrue(mp.await(() -> FarlandsSettings.lodChunks == 64));
            // A null connection stands for having left; the next tick must restore the requested
            // distance and lift the limit to Integer.MAX_VALUE.
            mp.client.connection = null;
            RemoteWorldgen.tick(mp.client);
            assertEquals(FarlandsSettings.requestedLodChunks, FarlandsSettings.lodChunks);
            assertEquals(Integer.MAX_VALUE, FarlandsSettings.serverLodLimit);
        }
    }

    @Test
    void withoutAnExportTheConfiguredSeedBuildsTheWorldgen() throws Exception {
        FarlandsSettings.serverSeed = "42";
        try (Multiplayer mp = new Multiplayer(dir, "shareWorldGeneration = false\n")) {
            mp.join(true);
            // Ticks inside the await so RemoteWorldgen gets the chance to build its world from the
            // seed.
            assertTrue(mp.await(() -> {
                RemoteWorldgen.tick(mp.client);
                return RemoteWorldgen.active();
            }));
            assertFalse(RemoteWorldgen.fromServer());
            GenWorld world = RemoteWorldgen.forLevel(mp.clientLevel());
            assertEquals(42L, world.seed);
            // Equal surface heights at (100, -300) from the server's generator and the client's
            // show the seed 42 worldgen matches the server.
            assertEquals(mp.overworld.getChunkSource().getGenerator().getBaseHeight(100, -300, Heightmap.Types.WORLD_SURFACE_WG, mp.overworld,
                            mp.overworld.getChunkSource().randomState()),
                    world.generator.getBaseHeight(100, -300, Heightmap.Types.WORLD_SURFACE_WG, world.level, world.randomState));
        } finally {
            FarlandsSettings.serverSeed = "";
        }
    }

    @Test
    void partsAreJoinedInAnyOrderAndRepeatsAreIgnored() throws Exception {
        try (Multiplayer mp = new Multiplayer(dir, "")) {
            mp.join(true);
            assertTrue(mp.await(RemoteWorldgen::fromServer));
            byte[] data = mp.connection.receivedByClient.stream().filter(p -> p instanceof WorldgenPayload)
                    .map(p -> ((WorldgenPayload) p).data()).findFirst().orElseThrow();
            int version = RemoteWorldgen.version();
            // Splits the received data in three, with the last part taking the remainder; e.g. 100
            // bytes give parts of 33, 33 and 34.
            int third = data.length / 3;
            byte[][] parts = {Arrays.copyOfRange(data, 0, third), Arrays.copyOfRange(data, third, 2 * third), Arrays.copyOfRange(data, 2 * third, data.length)};
            // Sends the parts out of order with part 0 twice; the version must rise by exactly
            // one, so the repeat neither breaks the join nor installs a second time.
            for (int index : new int[] {2, 0, 0, 1}) {
                LoaderHooks.sender.accept(mp.player, new WorldgenPayload(-5, index, 3, parts[index]));
            }
            assertTrue(mp.await(() -> RemoteWorldgen.version() == version + 1));
            assertTrue(RemoteWorldgen.fromServer());
        }
    }

    @Test
    void unreadableServerDataIsNotInstalledAndTheConfiguredSeedTakesOver() throws Exception {
        FarlandsSettings.serverSeed = "42";
        try (Multiplayer mp = new Multiplayer(dir, "shareWorldGeneration = false\n")) {
            mp.join(true);
            CompoundTag root = new CompoundTag();
            // A compressed tag holding only a format number is readable NBT but not usable
            // worldgen data.
            root.putInt("format", 2);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.writeCompressed(root, bytes);
            // Sent as part 0 of a single-part payload.
            LoaderHooks.sender.accept(mp.player, new WorldgenPayload(7, 0, 1, bytes.toByteArray()));
            assertTrue(mp.await(() -> {
                RemoteWorldgen.tick(mp.client);
                return RemoteWorldgen.active();
            }));
            // Generation still becomes active, but from the configured seed rather than from the
            // server's data.
            assertFalse(RemoteWorldgen.fromServer());
        } finally {
            FarlandsSettings.serverSeed = "";
        }
    }
}
