/*
 * Drives the Farlands client end to end in one singleplayer session, with the host, client and run
 * directory static and shared by every test. The tests run in their @Order sequence, and each
 * leans on the state the earlier ones leave behind. That sequence is: resources reloaded, warm
 * tiles built before joining, the world bound and filled, and frames drawn. Fog, resource reload
 * and config changes follow, and last comes leaving and a restart. A test run alone or out of
 * order will not find the state it expects, so fog modes and config text changed along the way are
 * put back before the next test.
 */
package net.calnolor.farlands.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import example.ExampleClient;
import example.ExampleHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.calnolor.CalnolorConfig;
import net.calnolor.farlands.FarlandsSettings;
import net.calnolor.farlands.lod.LodWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client jobs in the running example host: one singleplayer world, render distance 1, LOD distance 16. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FarlandsClientTest {
    /**
     * The first server and the restart in the last test use the same seed, so the second start can
     * be served from tiles cached in the same run directory.
     */
    private static final long SEED = 12345L;
    private static Path runDir;
    private static ExampleHost host;
    private static ExampleClient client;
    private static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // A fresh temp directory per run, so no tile cache or world from an earlier run is
        // present.
        runDir = Files.createTempDirectory("farlands-client");
        Files.createDirectories(runDir.resolve("config"));
        // Only lodDistance is written here; the vegetation test later rewrites this same file and
        // then restores its text.
        Files.writeString(runDir.resolve("config/calnolor-farlands-client.toml"), "lodDistance = 16\n");
        host = new ExampleHost(runDir, Dist.CLIENT);
        host.startServer(SEED, true, 0);
        // Chunks a pregen stored, out of the player's view but inside the LOD reach; the row z = 2 only to noise.
        for (int x = 6; x <= 8; x++)
            for (int z = -1; z <= 2; z++) host.server.overworld().getChunkSource().getChunk(x, z, z == 2 ? ChunkStatus.NOISE : ChunkStatus.FULL, true);
        // The loops above make 3 by 4 = 12 stored chunks: the 9 with z from -1 to 1 reach FULL and
        // the 3 at z = 2 stop at NOISE, which is why the ingestion test expects 9 loaded + 9
        // stored = 18 and not 21. The second argument is the render distance of 1.
        client = new ExampleClient(host, 1);
        client.reloadResources();
        // Points the client singleton at this host's server; the last test sets it again after
        // restarting the host.
        MC.singleplayerServer = host.server;
    }

    @AfterAll
    static void stop() {
        // Stops whichever server is running last, which is the one the final test restarted.
        host.stop();
    }

    private static FarlandsClient farlands() {
        return FarlandsClient.get();
    }

    /** Ticks at 20 a second until the condition holds, at most 60 s. */
    private static void tickUntil(BooleanSupplier done) throws InterruptedException {
        // 1200 tries with a 50 ms sleep each gives the 60 s limit; the condition is checked before
        // each tick, so a condition already true costs no tick.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            client.tick();
            Thread.sleep(50);
        }
        // The failure message carries the client's debug line and is built only when the assertion
        // fails.
        assertTrue(done.getAsBoolean(), () -> "not reached: " + client.debugLine());
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, ?> warmTiles() throws ReflectiveOperationException {
        // warmTiles is a private field read by reflection, so renaming it in FarlandsClient breaks
        // these tests at run time rather than at compile time.
        Field field = FarlandsClient.class.getDeclaredField("warmTiles");
        field.setAccessible(true);
        return (Map<Long, ?>) field.get(farlands());
    }

    @Test
    @Order(1)
    void reloadRegistersPipelinesTiledWaterAndSpriteRects() {
        // Eight is the same count as the pipeline list in FarlandsPipelinesTest.
        assertEquals(8, client.pipelines.stream().filter(id -> id.getNamespace().equals("calnolor")).count());
        var atlas = MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        var tiled = atlas.getSprite(SpriteTable.LOD_WATER_TILED);
        // Differing from the missing sprite shows the tiled water texture was stitched into the
        // block atlas; the width check shows it kept its full 256 pixels.
        assertNotSame(atlas.missingSprite(), tiled);
        assertEquals(256, tiled.contents().width());
        // A composite under an overlay keeps its base's flat rect.
        SpriteTable table = new SpriteTable();
        int base = table.index(atlas.getSprite(Identifier.withDefaultNamespace("block/stone")));
        float[] flat = new float[4];
        float[] layered = new float[4];
        // rect fills four floats for an index; the layered index of stone under a dirt overlay
        // must yield exactly the four values of plain stone.
        table.rect(base, flat);
        table.rect(table.layered(base, table.index(atlas.getSprite(Identifier.withDefaultNamespace("block/dirt")))), layered);
        assertArrayEquals(flat, layered);
    }

    @Test
    @Order(2)
    void warmUpBeforeTheLevelIsAdoptedOnEntry() throws Exception {
        // Warm tiles are built while no LodWorld exists yet; the assertNull right after confirms
        // the world is still unbound.
        tickUntil(() -> {
            try {
                return warmTiles().size() >= 8;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertNull(farlands().world());
        // Snapshot taken before joining; a later drop below it shows the new world took tiles out
        // of the warm map.
        int warmed = warmTiles().size();
        client.join();
        // The world takes warm tiles instead of generating them.
        tickUntil(() -> {
            try {
                return warmTiles().size() < warmed;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Order(3)
    void levelBindingPutsTheTileCacheInTheWorld() {
        // Joining in the previous test bound the world, and the tile cache directory sits inside
        // the world save.
        assertNotNull(farlands().world());
        assertTrue(Files.isDirectory(runDir.resolve("world/calnolor/minecraft_overworld/v1_veg")));
    }

    @Test
    @Order(4)
    void loadedAndSavedChunksAreIngested() throws Exception {
        // 9 loaded chunks, then the 9 stored full ones as their tiles are built; the 3 stored unfinished ones
        // (noise only) in the same tiles are not taken.
        tickUntil(() -> farlands().world().realChunkCount() >= 18);
        // 40 more ticks give the three noise-only chunks a chance to be taken; the count must
        // still be exactly 18 afterwards.
        for (int i = 0; i < 40; i++) client.tick();
        assertEquals(18, farlands().world().realChunkCount());
    }

    @Test
    @Order(5)
    void framesDrawTilesOnTheFarlandsPipelines() throws Exception {
        // The device draws indirect, so tiles come as compact meshes in batches; water in its own pass.
        tickUntil(() -> client.solidPass.draws > 0 && client.fluidPass.draws > 0);
        // The compact pipeline and its FarlandsCompact uniform show solid tiles went through the
        // compact mesh path, while water used the multidraw water pipeline in the fluid pass.
        assertTrue(client.solidPass.calls.contains("pipeline calnolor:pipeline/farlands_terrain_compact"));
        assertTrue(client.solidPass.uniforms.containsKey("FarlandsCompact"));
        assertTrue(client.fluidPass.calls.contains("pipeline calnolor:pipeline/farlands_water_multidraw"));
        // [1-9]\d* rejects a drawn count of 0, so at least one mesh must have been drawn.
        assertTrue(client.debugLine().matches("Farlands: \\d+ tiles, \\d+ meshes, [1-9]\\d* drawn, .*"), client.debugLine());
    }

    @Test
    @Order(6)
    void coveredSectionsAreMaskedOut() throws Exception {
        // The loaded chunks count as drawn by the game: tiles over them take the clip pipeline and mask.
        // Sections count once they stayed visible for 150 ms; their bits then reach the mask buffer.
        tickUntil(() -> client.solidPass.calls.contains("pipeline calnolor:pipeline/farlands_terrain_compact_clip") && maskHasBits());
        // Besides the clip pipeline, the mask uniform must be bound on the solid pass.
        assertTrue(client.solidPass.uniforms.containsKey("FarlandsMask"));
    }

    private static boolean maskHasBits() {
        // Picks the first open buffer labelled "Farlands mask", skipping closed ones with the same
        // label; orElseThrow fails the check when none is open.
        var mask = RenderSystem.getDevice().buffers.stream().filter(b -> b.label.equals("Farlands mask") && !b.isClosed()).findFirst().orElseThrow();
        // Reads the buffer as size / 4 32-bit ints and returns true on the first nonzero one; an
        // all-zero mask means no section has been masked yet.
        for (int i = 0; i < mask.size() / 4; i++) if (mask.data.getInt(i * 4) != 0) return true;
        return false;
    }

    @Test
    @Order(7)
    void fogMovesToTheLodReachByMode() {
        // reach 16 (render distance 1), total 16 + (16 - 3) * 16 = 224
        FarlandsSettings.fogMode = 2;
        client.tick();
        // Mode 2 puts fog start at the vanilla reach of 16 and both the render and environmental
        // ends at the total of 224.
        assertEquals(16, client.fog.renderDistanceStart);
        assertEquals(224, client.fog.renderDistanceEnd);
        assertEquals(224, client.fog.environmentalEnd);
        FarlandsSettings.fogMode = 1;
        client.tick();
        // Mode 1 starts fog at 85 percent of the total: 224 * 0.85 = 190.4.
        assertEquals(224 * 0.85F, client.fog.renderDistanceStart);
        FarlandsSettings.fogMode = 3;
        client.tick();
        // Mode 3 pushes the start to one million, far past any reach.
        assertEquals(1_000_000F, client.fog.renderDistanceStart);
        // Put back to mode 2 before the next test.
        FarlandsSettings.fogMode = 2;
    }

    @Test
    @Order(8)
    void fogOffAndForeignFog() {
        // With prFog off and mode 1, the environmental start also lands at 190.4, the same 85
        // percent of 224.
        CalnolorConfig.prFog = false;
        FarlandsSettings.fogMode = 1;
        client.tick();
        assertEquals(224 * 0.85F, client.fog.environmentalStart);
        CalnolorConfig.prFog = true;
        FarlandsSettings.fogMode = 2;
        // A mod's fog ending short of the vanilla reach is scaled out by total / reach only when asked.
        FogData foreign = new FogData();
        foreign.renderDistanceStart = 4;
        foreign.renderDistanceEnd = 8;
        foreign.environmentalEnd = 1024;
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(foreign, FogType.ATMOSPHERIC, new AtmosphericFogEnvironment()));
        // Without scaleModFog, the foreign end of 8 is moved straight to the total of 224.
        assertEquals(224, foreign.renderDistanceEnd);
        foreign.renderDistanceEnd = 8;
        FarlandsSettings.scaleModFog = true;
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(foreign, FogType.ATMOSPHERIC, new AtmosphericFogEnvironment()));
        // Cleared before the assertion so a failure does not leave scaling switched on for later
        // tests.
        FarlandsSettings.scaleModFog = false;
        // With scaling, the end is multiplied by total / reach = 224 / 16 = 14, giving 8 * 14 =
        // 112.
        assertEquals(8 * 14, foreign.renderDistanceEnd);
    }

    @Test
    @Order(9)
    void atlasRestitchClearsMeshes() {
        // Meshes must exist first, otherwise a count of 0 after the reload would prove nothing.
        assertTrue(farlands().renderer().meshCount() > 0);
        client.reloadResources();
        assertEquals(0, farlands().renderer().meshCount());
    }

    @Test
    @Order(10)
    void generationSettingsChangeRebuildsTheWorld() throws Exception {
        LodWorld before = farlands().world();
        Path config = runDir.resolve("config/calnolor-farlands-client.toml");
        String text = Files.readString(config);
        // Turns vegetation off in the file; the test relies on the text containing "vegetation =
        // true", else replace changes nothing and no rebuild happens.
        Files.writeString(config, text.replace("vegetation = true", "vegetation = false"));
        host.reloadConfigs(ModConfig.Type.CLIENT);
        client.tick();
        // A different LodWorld instance shows the change rebuilt the world rather than editing it
        // in place.
        assertNotSame(before, farlands().world());
        // The original text and a second reload put vegetation back for the last test.
        Files.writeString(config, text);
        host.reloadConfigs(ModConfig.Type.CLIENT);
        client.tick();
    }

    @Test
    @Order(11)
    void leavingFreesTheGpuAndASecondStartIsServedFromTheCache() throws Exception {
        // Waits for at least 20 tiles generated or read from cache, so the restart has cached
        // tiles to find.
        tickUntil(() -> farlands().world().generatedCount() + farlands().world().cacheHits() >= 20);
        client.leave();
        client.tick();
        assertNull(farlands().world());
        // After leaving, the renderer's GPU byte count must be 0 and every buffer whose label
        // starts with "Farlands terrain" must be closed.
        assertEquals(0, farlands().renderer().gpuBytes());
        assertTrue(RenderSystem.getDevice().buffers.stream().filter(b -> b.label.startsWith("Farlands terrain")).allMatch(b -> b.isClosed()));

        host.stop();
        // Same seed and same run directory, so the new world can read the tiles the first session
        // cached.
        host.startServer(SEED, true, 0);
        MC.singleplayerServer = host.server;
        client.join();
        // cacheHits above 0 shows at least one tile came from that cache rather than from
        // generation.
        tickUntil(() -> farlands().world() != null && farlands().world().cacheHits() > 0);
        assertNotEquals(0, farlands().world().tileCount());
    }
}
