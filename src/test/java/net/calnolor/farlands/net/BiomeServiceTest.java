/*
 * Runs the biome-sharing exchange between a client and a server joined through Multiplayer. The
 * client's RemoteWorldgen requests a surface biome grid for a level and tile, BiomeService answers
 * with a BiomeGridPayload, and the answer must match what SurfaceBiomes computes on the server.
 * Other tests check empty replies to requests the server will not serve and the spacing of one
 * player's requests by the configured rate. The last test checks that a server stop clears
 * BiomeService's cache of grids. Each test writes its server config text before the server starts.
 */
package net.calnolor.farlands.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.calnolor.farlands.LoaderHooks;
import net.calnolor.farlands.client.RemoteWorldgen;
import net.calnolor.farlands.gen.BiomeGrid;
import net.calnolor.farlands.gen.GenWorld;
import net.calnolor.farlands.gen.SurfaceBiomes;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BiomeServiceTest {
    @TempDir
    Path dir;

    @Test
    void theRemoteGeneratorGetsTheServersSurfaceBiomes() throws Exception {
        try (Multiplayer mp = new Multiplayer(dir, "")) {
            mp.join(true);
            // Joining with the mod lets the client switch to server-provided generation, and the
            // test waits for that before it asks.
            assertTrue(mp.await(RemoteWorldgen::fromServer));
            GenWorld world = RemoteWorldgen.forLevel(mp.clientLevel());
            CompletableFuture<BiomeGrid> reply = world.serverBiomes.request(3, 1, -2);
            assertTrue(mp.await(reply::isDone));
            BiomeGrid grid = reply.join();

            BiomeGrid.Layout layout = BiomeGrid.layout(3, 1, -2);
            // The expected grid is computed directly on the server's overworld for the same
            // layout, then compared cell by cell, biome key and quart height, over size × size
            // cells.
            SurfaceBiomes.Result expected = SurfaceBiomes.create(mp.overworld).compute(layout);
            for (int i = 0; i < layout.size() * layout.size(); i++) {
                assertEquals(expected.biomes()[i].unwrapKey(), grid.biome(i).unwrapKey());
                assertEquals(expected.quartY()[i], grid.quartY(i));
            }
        }
    }

    @Test
    void requestsAreAnsweredEmptyWhenNotSharedForUnknownDimensionsAndLevelsOutside0To7() throws Exception {
        try (Multiplayer mp = new Multiplayer(dir, "")) {
            mp.join(true);
            // The nether, a malformed id and levels 8 and -1 each still get a reply, but with an
            // empty palette and no packed data.
            assertEmpty(mp, new BiomeRequestPayload(1, "minecraft:the_nether", 0, 0, 0));
            assertEmpty(mp, new BiomeRequestPayload(2, "not an id", 0, 0, 0));
            assertEmpty(mp, new BiomeRequestPayload(3, "minecraft:overworld", 8, 0, 0));
            assertEmpty(mp, new BiomeRequestPayload(4, "minecraft:overworld", -1, 0, 0));
        }
        // A second session with sharing turned off in the config answers even a valid overworld
        // request with an empty grid.
        try (Multiplayer mp = new Multiplayer(dir, "shareWorldGeneration = false\n")) {
            mp.join(true);
            assertEmpty(mp, new BiomeRequestPayload(5, "minecraft:overworld", 0, 0, 0));
        }
    }

    /**
     * Sends the request as the client and waits for the reply carrying the same id, since replies
     * accumulate on the connection, then checks that it is empty.
     */
    private static void assertEmpty(Multiplayer mp, BiomeRequestPayload request) throws InterruptedException {
        LoaderHooks.clientSender.accept(request);
        assertTrue(mp.await(() -> mp.connection.receivedByClient.stream().anyMatch(p -> p instanceof BiomeGridPayload g && g.id() == request.id())));
        BiomeGridPayload reply = (BiomeGridPayload) mp.connection.receivedByClient.stream()
                .filter(p -> p instanceof BiomeGridPayload g && g.id() == request.id()).findFirst().orElseThrow();
        assertTrue(reply.palette().isEmpty());
        assertEquals(0, reply.packed().length);
    }

    @Test
    void eachPlayersRequestsAreSpacedByTheTileRate() throws Exception {
        try (Multiplayer mp = new Multiplayer(dir, "biomeTilesPerSecond = 5\n")) {
            mp.join(true);
            long start = System.nanoTime();
            for (int id = 1; id <= 3; id++) {
                // Three distinct tiles (x = 1, 2, 3) at level 2 are sent at once, so the server
                // must space them at 5 per second.
                LoaderHooks.clientSender.accept(new BiomeRequestPayload(id, "minecraft:overworld", 2, id, 0));
            }
            assertTrue(mp.await(() -> mp.connection.receivedByClient.stream().filter(p -> p instanceof BiomeGridPayload).count() == 3));
            // The third request starts two intervals of 200 ms after the first.
            assertTrue(System.nanoTime() - start >= 400_000_000L);
        }
    }

    @Test
    void serverStopDropsTheCachedGrids() throws Exception {
        try (Multiplayer mp = new Multiplayer(dir, "")) {
            mp.join(true);
            LoaderHooks.clientSender.accept(new BiomeRequestPayload(1, "minecraft:overworld", 4, 0, 0));
            assertTrue(mp.await(() -> mp.connection.receivedByClient.stream().anyMatch(p -> p instanceof BiomeGridPayload)));
            // Cached grids are keyed dimension/level/x/z, here level 4 at tile (0, 0).
            assertTrue(cache().containsKey("minecraft:overworld/4/0/0"));

            mp.gameBus.post(new ServerStoppedEvent(mp.server));
            // Posting ServerStoppedEvent on the game bus empties the cache; the test polls until
            // it is empty.
            assertTrue(mp.await(() -> cache().isEmpty()));
        }
    }

    /**
     * Reads BiomeService's private static CACHE by reflection and fails with an
     * IllegalStateException if the field cannot be read.
     */
    private static Map<?, ?> cache() {
        try {
            var field = BiomeService.class.getDeclaredField("CACHE");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
