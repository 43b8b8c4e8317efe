/*
 * Runs the server's worldgen export end to end through a Multiplayer harness rooted in a temporary
 * directory, with config text passed as the harness's second argument. Each test joins a client
 * with mp.join, where join(false) is the case the test names a client without the channels. It
 * then polls with mp.await until RemoteWorldgen reports data from the server. Assertions read the
 * payloads the harness records in connection.receivedByClient, and the session helper pulls the
 * export's session id out of them so that repeated joins can be compared.
 */
package net.calnolor.farlands.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.calnolor.farlands.client.RemoteWorldgen;
import net.calnolor.farlands.gen.GenWorld;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldgenExportTest {
    /**
     * JUnit creates a fresh directory for each test, so the harness's files from one test are not
     * seen by the next.
     */
    @TempDir
    Path dir;

    @Test
    void aJoiningRemoteClientGeneratesWithTheServersWorldgen() throws Exception {
        // An empty config string leaves every setting at its default.
        try (Multiplayer mp = new Multiplayer(dir, "")) {
            mp.join(true);
            // The boolean from await must be true, so the client has received the server's
            // worldgen before anything is compared.
            assertTrue(mp.await(RemoteWorldgen::fromServer));
            GenWorld world = RemoteWorldgen.forLevel(mp.clientLevel());
            // The rebuilt client world must carry the server world's seed, 42 here.
            assertEquals(42L, world.seed);
            ChunkGenerator server = mp.overworld.getChunkSource().getGenerator();
            // Samples a 5 by 5 grid where x and z each take -400, -200, 0, 200 and 400, so 25
            // columns on both sides of the origin are compared.
            for (int x = -400; x <= 400; x += 200) {
                for (int z = -400; z <= 400; z += 200) {
                    // Each column's WORLD_SURFACE_WG height from the server's generator and random
                    // state must equal the height from the client's generator, level and random
                    // state.
                    assertEquals(server.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, mp.overworld, mp.overworld.getChunkSource().randomState()),
                            world.generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, world.level, world.randomState));
                }
            }
        }
    }

    @Test
    void theFourChannelsAreOptionalAndAClientWithoutThemIsSentNothing() throws Exception {
        try (Multiplayer mp = new Multiplayer(dir, "")) {
            // All four payload types must be registered at version "1" and marked optional, so a
            // client lacking them can still connect.
            for (CustomPacketPayload.Type<?> type : List.of(WorldgenPayload.TYPE, LimitsPayload.TYPE, BiomeGridPayload.TYPE, BiomeRequestPayload.TYPE)) {
                NetworkRegistry.Channel<?> channel = NetworkRegistry.channel(type.id());
                assertEquals("1", channel.version());
                assertTrue(channel.optional());
            }
            mp.join(false);
            // A fixed 200 ms pause gives the server time to send whatever it would send; an empty
            // receive list afterwards shows nothing was pushed.
            Thread.sleep(200);
            assertTrue(mp.connection.receivedByClient.isEmpty());
        }
    }

    @Test
    void sendsToAPlayerArePacedByTheUploadRate() throws Exception {
        // Limits the upload rate for each player to 16 KB/s through config.
        try (Multiplayer mp = new Multiplayer(dir, "uploadKilobytesPerSecond = 16\n")) {
            mp.join(true);
            assertTrue(mp.await(RemoteWorldgen::fromServer));
            // Counting first lets the check below isolate the two new payloads from what the join
            // delivered.
            int before = mp.connection.receivedByClient.size();
            long start = System.nanoTime();
            // 4 KiB at 16 KB/s: the next send to this player waits a quarter of a second.
            PlayerUpload.send(mp.server, mp.player, new LimitsPayload(64, 1), 4096);
            // This send is charged 0 bytes but still has to wait behind the 4096 bytes charged to
            // the previous one.
            PlayerUpload.send(mp.server, mp.player, new LimitsPayload(64, 2), 0);
            assertTrue(mp.await(() -> mp.connection.receivedByClient.size() == before + 2));
            // The expected wait is 4096 / 16384 = 0.25 s; the 240 ms bound leaves 10 ms of slack
            // for timer resolution.
            assertTrue(System.nanoTime() - start >= 240_000_000L);
        }
    }

    @Test
    void serverStopDropsTheExport() throws Exception {
        try (Multiplayer mp = new Multiplayer(dir, "")) {
            mp.join(true);
            assertTrue(mp.await(RemoteWorldgen::fromServer));
            int first = session(mp);
            mp.join(true);
            assertTrue(mp.await(RemoteWorldgen::fromServer));
            // A second join while the server is still running reuses the export, so the session id
            // is unchanged.
            assertEquals(first, session(mp));

            // Posting the stop event straight on the game bus, without stopping the server, is
            // enough to drop the export, so the next join gets a new session.
            mp.gameBus.post(new ServerStoppedEvent(mp.server));
            mp.join(true);
            assertTrue(mp.await(RemoteWorldgen::fromServer));
            assertNotEquals(first, session(mp));
        }
    }

    /**
     * Returns the session of the first WorldgenPayload in the received list; orElseThrow fails the
     * test if none arrived.
     */
    private static int session(Multiplayer mp) {
        return mp.connection.receivedByClient.stream().filter(p -> p instanceof WorldgenPayload).map(p -> ((WorldgenPayload) p).session())
                .findFirst().orElseThrow();
    }
}
