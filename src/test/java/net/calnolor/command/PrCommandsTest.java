/*
 * Runs /calnolor commands through a host's chat and waits for the replies. start builds a host,
 * starts its integrated server with a permission level and a singleplayer flag, and sends every
 * chat line into one shared list. run notes the list size, sends the command and polls only the
 * lines added after that point. completed waits for the pregeneration end message and then clears
 * the list. Each test stops its host afterwards.
 */
package net.calnolor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrCommandsTest {
    @TempDir
    Path dir;
    private ExampleHost host;
    /**
     * Every chat line received since the last clear, in arrival order.
     */
    private final List<String> chat = new CopyOnWriteArrayList<>();

    private void start(int permissionLevel, boolean singleplayer) throws Exception {
        host = new ExampleHost(dir, Dist.CLIENT);
        host.startServer(1L, singleplayer, permissionLevel);
        host.player.chatListener = c -> chat.add(c.getString());
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private String run(String command, String awaited) throws InterruptedException {
        int before = chat.size();
        host.chat(command);
        return await(before, awaited);
    }

    private String await(int before, String awaited) throws InterruptedException {
        // Polls every 50 ms for up to 1800 rounds, about 90 seconds, and looks only from index
        // before onward, so replies to earlier commands cannot match; on timeout the error shows
        // the whole chat.
        for (int i = 0; i < 1800; i++) {
            for (String line : chat.subList(before, chat.size())) {
                if (line.contains(awaited)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no '" + awaited + "': " + chat);
    }

    @Test
    void bareCommandAndHelpPrintTheHelp() throws Exception {
        start(0, true);
        assertTrue(run("/calnolor", "Calnolor commands:").contains("/calnolor pregen stop"));
        run("/calnolor help", "Calnolor commands:");
    }

    @Test
    void pregenGeneratesTheDiscThenSkipsItTheSecondTime() throws Exception {
        start(0, true);
        // Radius 2 covers 13 chunks, including (2, 0) but not (2, 1); lod mode stores them at
        // terrain status.
        run("/calnolor pregen 2 lod", "radius 2 chunks (32 blocks), mode lod, around chunk 0, 0 - 13 chunks");
        assertEquals("Pregeneration completed: 13 generated, 0 skipped, 0 errors", completed());
        CompoundTag stored = host.server.overworld().getChunkSource().chunkMap.read(new ChunkPos(2, 0)).join().orElseThrow();
        assertEquals("minecraft:terrain", stored.getString("Status").orElseThrow());
        assertTrue(host.server.overworld().getChunkSource().chunkMap.read(new ChunkPos(2, 1)).join().isEmpty());

        // A surface run over the same disc finds all 13 chunks already stored and skips them.
        run("/calnolor pregen start 2 surface", "Pregeneration started");
        assertEquals("Pregeneration completed: 0 generated, 13 skipped, 0 errors", completed());
        // A full run does not take the terrain-status chunks as done.
        run("/calnolor pregen 1 full", "Pregeneration started");
        // Radius 1 covers 5 chunks, and the full run generates all of them.
        assertEquals("Pregeneration completed: 5 generated, 0 skipped, 0 errors", completed());
    }

    private String completed() throws InterruptedException {
        // Waits 300 ms after the first match so a duplicate report would be counted, clears the
        // chat so the next await finds the next completion, and returns the line cut before " in
        // ".
        String line = await(0, "Pregeneration completed");
        Thread.sleep(300);
        // Reported once, though the last result and the background refill both see the end.
        assertEquals(1, chat.stream().filter(l -> l.startsWith("Pregeneration completed")).count());
        chat.clear();
        return line.substring(0, line.indexOf(" in "));
    }

    @Test
    void radiusOutsideOneTo256IsRejectedByTheParser() throws Exception {
        start(0, true);
        // Both the bare form and the start form reject radii outside 1 to 256 at parse time, with
        // the integer parser's messages.
        run("/calnolor pregen 0", "Integer must not be less than 1, found 0");
        run("/calnolor pregen start 300 lod", "Integer must not be more than 256, found 300");
    }

    @Test
    void secondStartStatusAndStopWhileRunning() throws Exception {
        start(0, true);
        run("/calnolor pregen stop", "No pregeneration is running");
        // Bare pregen with no task running gets the same reply as stop.
        run("/calnolor pregen", "No pregeneration is running");
        // Radius 200 keeps the task running long enough for the second start, status and cancel to
        // find it; status shows 125629 chunks in total, and cancel stops it like stop.
        run("/calnolor pregen 200 full", "Pregeneration started");
        run("/calnolor pregen 5", "already running");
        assertTrue(run("/calnolor pregen status", "mode full").contains("/125629 chunks"));
        run("/calnolor pregen cancel", "Pregeneration stopped at");
        run("/calnolor pregen status", "No pregeneration is running");
    }

    @Test
    void serverStopStopsTheRunningTask() throws Exception {
        start(0, true);
        run("/calnolor pregen 200 lod", "Pregeneration started");
        // Stopping the host while the task runs must post the stopped message, and a fresh host
        // then has no task.
        host.stop();
        assertTrue(chat.stream().anyMatch(l -> l.startsWith("Pregeneration stopped at")));
        start(0, true);
        run("/calnolor pregen status", "No pregeneration is running");
    }

    @Test
    void onMultiplayerServersOnlyGamemastersMayUseIt() throws Exception {
        // With singleplayer false, permission 0 does not see the command at all, while level 2
        // does.
        start(0, false);
        run("/calnolor help", "Unknown or incomplete command");
        host.stop();
        start(2, false);
        run("/calnolor help", "Calnolor commands:");
    }
}
