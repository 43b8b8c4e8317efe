/*
 * Keeps the client's copy of the world generators used to draw distant terrain on a multiplayer
 * server. The data comes either from compressed NBT that the server sends in numbered parts, or,
 * after a delay, from the installed data packs and a seed typed into the settings. Loading runs on
 * the background executor, and its result is handled back on the client thread. There it is
 * dropped and closed if a reset, server data or a changed seed has made it stale. GenWorld
 * instances are built per dimension from the installed Data, and the version counter rises on
 * every change so callers can notice it.
 */
package net.calnolor.farlands.client;

import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.util.Util;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.FarlandsSettings;
import net.calnolor.farlands.LoaderHooks;
import net.calnolor.farlands.gen.GenWorld;
import net.calnolor.farlands.net.LimitsPayload;
import net.calnolor.farlands.net.WorldgenPayload;

import org.jspecify.annotations.Nullable;

public final class RemoteWorldgen {

    /**
     * Connected ticks tick waits before building generation locally; server parts that arrive in
     * this window set serverDataPending and block the local load.
     */
    private static final int LOCAL_DELAY_TICKS = 100;

    /**
     * Listener from the last check, compared by identity, so any new or lost connection resets all
     * state.
     */
    private static @Nullable Object connection;
    private static @Nullable Data data;
    /**
     * Incremented on every install that actually changes data; volatile because version() may be
     * read from other threads.
     */
    private static volatile int version;
    private static int ticksConnected;

    /**
     * Reassembly state for the numbered parts of one server transfer; reset sets session to -1 and
     * clears the buffer.
     */
    private static int session = -1;
    private static byte[][] parts;
    private static int received;

    /**
     * Bumped by reset; each asynchronous load captures it at start and discards its result if it
     * changed before the load finished.
     */
    private static int generation;
    /**
     * localStarted blocks repeat local loads, localSeedText is the seed text the current local
     * load used, and serverDataPending is set while a server transfer is arriving or decoding.
     */
    private static boolean localStarted;
    private static String localSeedText = "";
    private static boolean serverDataPending;

    private RemoteWorldgen() {}

    public static int version() {
        return version;
    }

    public static boolean fromServer() {
        Data current = data;
        return current != null && current.fromServer();
    }

    public static boolean active() {
        return data != null;
    }

    // Suffix that keeps cached terrain apart by seed hash, data source and biome service
    public static String cacheTag() {
        // Reads data once so the null check and the use see the same instance; the result is
        // either empty or an underscore, up to eight hex digits from the low 32 bits of the mixed
        // seed, 's' or 'l', and an optional 'b'.
        Data current = data;
        return current == null
                ? ""
                : "_" + Long.toHexString(Long.rotateLeft(current.seed() * 0x9E3779B97F4A7C15L, 17) & 0xFFFFFFFFL)
                        + (current.fromServer() ? 's' : 'l') + (current.biomeService() ? 'b' : "");
    }

    /**
     * Returns null when nothing is installed or the dimension has no generator, otherwise a new
     * GenWorld built over the shared registries and templates, with RemoteBiomes attached only
     * when the data enables the biome service.
     */
    public static @Nullable GenWorld forLevel(Level level) {
        Data current = data;
        if (current == null) return null;
        Generator generator = current.generators().get(level.dimension());
        if (generator == null) return null;
        GenWorld world = GenWorld.remote(level, current.registries(), generator.seed(), generator.generator(), generator.structures(), current.templates());
        if (current.biomeService()) {
            world.serverBiomes = new RemoteBiomes(level.dimension().identifier().toString(), current.registries().lookupOrThrow(Registries.BIOME), generator.generator().getBiomeSource().possibleBiomes());
        }
        return world;
    }

    /**
     * A change of listener, including to or from null, runs reset first, so data and part buffers
     * never carry over to another connection; the returned listener may be null.
     */
    private static @Nullable ClientPacketListener syncConnection(Minecraft mc) {
        ClientPacketListener listener = mc.getConnection();
        if (listener != connection) {
            reset();
            connection = listener;
            ticksConnected = 0;
        }
        return listener;
    }

    /**
     * Runs only while connected to a non-integrated server; server data is never replaced here,
     * and a local install is dropped once the seed setting no longer matches the text it was built
     * from.
     */
    public static void tick(Minecraft mc) {
        ClientPacketListener listener = syncConnection(mc);
        if (listener == null || mc.getSingleplayerServer() != null) return;
        ticksConnected++;
        String seedText = FarlandsSettings.serverSeed.trim();
        Data current = data;
        if (current != null && current.fromServer()) return;
        // Dropping the install and clearing localStarted lets the checks below start a fresh load
        // for the edited seed.
        if (current != null && !seedText.equals(localSeedText)) {
            install(null);
            localStarted = false;
        }
        // A local load needs a non-empty seed, no load already started, no server transfer in
        // progress, and LOCAL_DELAY_TICKS connected ticks.
        if (seedText.isEmpty() || localStarted || serverDataPending || ticksConnected < LOCAL_DELAY_TICKS) return;
        OptionalLong seed = WorldOptions.parseSeed(seedText);
        // With no parsed seed, localStarted stays false and the check repeats on later ticks.
        if (seed.isEmpty()) return;
        localStarted = true;
        localSeedText = seedText;
        Farlands.LOG.info("Distant terrain: loading the installed world generation for the configured seed");
        // Captured so the callback can tell whether a reset happened while loading.
        int expected = generation;
        Path gameDir = mc.gameDirectory.toPath();
        // The callback returns to the client thread through mc.execute, so shared state is only
        // changed there; after an error localStarted stays true and no retry happens until a reset
        // or a seed edit.
        CompletableFuture.supplyAsync(() -> loadLocal(seed.getAsLong(), gameDir), Util.backgroundExecutor())
                .whenComplete((loaded, error) -> mc.execute(() -> {
                    if (error != null) {
                        Farlands.LOG.warn("Distant terrain from the configured seed is unavailable", error);
                    } else if (expected != generation || (data != null && data.fromServer()) || !localSeedText.equals(FarlandsSettings.serverSeed.trim())) {
                        loaded.resources().close();
                    } else {
                        install(loaded);
                        Farlands.LOG.info("Distant terrain uses the configured seed and the installed world generation ({} dimensions)", loaded.generators().size());
                    }
                }));
    }

    /**
     * Collects parts by index; a new session number or a different total discards any partial
     * buffer. Example: total 3 gives three slots, and indices 1, 0, 2 in any order complete it.
     */
    public static void receive(WorldgenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (syncConnection(mc) == null || mc.getSingleplayerServer() != null) return;

        if (payload.session() != session || parts == null || parts.length != payload.total()) {
            session = payload.session();
            // A total of 0 still gets one slot, so a single part at index 0 completes the
            // transfer.
            parts = new byte[Math.max(1, payload.total())][];
            received = 0;
        }
        // Out-of-range and duplicate indices are ignored, so received counts distinct parts only.
        if (payload.index() < 0 || payload.index() >= parts.length || parts[payload.index()] != null) return;
        parts[payload.index()] = payload.data();
        received++;
        // Set from the first part so tick does not start a competing local load.
        serverDataPending = true;
        if (received < parts.length) return;

        // Parts are joined in index order; clearing parts frees them and makes any later part
        // start a new buffer.
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) joined.writeBytes(part);
        parts = null;
        byte[] bytes = joined.toByteArray();
        // The connection's synced registries become the decoding context; they are read here on
        // the client thread before the work moves off it.
        RegistryAccess.Frozen context = mc.getConnection().registryAccess();
        Path gameDir = mc.gameDirectory.toPath();
        int expected = generation;
        long start = System.nanoTime();
        CompletableFuture.supplyAsync(() -> decode(bytes, context, gameDir), Util.backgroundExecutor())
                .whenComplete((loaded, error) -> mc.execute(() -> {
                    // Cleared in every outcome; after an error nothing is installed, so a local
                    // load can follow. Only the generation is checked, because server data also
                    // replaces a local install.
                    serverDataPending = false;
                    if (error != null) {
                        Farlands.LOG.warn("World generation data from the server could not be read, distant terrain uses explored chunks only", error);
                    } else if (expected != generation) {
                        loaded.resources().close();
                    } else {
                        install(loaded);
                        Farlands.LOG.info("Distant terrain uses the world generation shared by the server ({} KB, {} dimensions, {} ms)",
                                bytes.length / 1024, loaded.generators().size(), (System.nanoTime() - start) / 1_000_000);
                    }
                }));
    }

    /**
     * Applies the server's LOD cap, raised to at least 16: a maxLodDistance of 8 gives a limit of
     * 16, while the log shows the raw 8.
     */
    public static void receiveLimits(LimitsPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (syncConnection(mc) == null || mc.getSingleplayerServer() != null) return;
        FarlandsSettings.limitLod(Math.max(16, payload.maxLodDistance()));
        Farlands.LOG.info("Distant terrain: this server allows up to {} LOD chunks", payload.maxLodDistance());
    }

    /**
     * Lifts any server LOD cap, bumps generation so in-flight loads are discarded, clears transfer
     * and local-load state, then removes the installed data.
     */
    private static void reset() {
        if (FarlandsSettings.serverLodLimit != Integer.MAX_VALUE) {
            FarlandsSettings.limitLod(Integer.MAX_VALUE);
        }
        generation++;
        session = -1;
        parts = null;
        received = 0;
        localStarted = false;
        localSeedText = "";
        serverDataPending = false;
        install(null);
    }

    /**
     * Does nothing when both are null, so version only changes on a real change; the old resources
     * are closed after the new data is published.
     */
    private static void install(@Nullable Data next) {
        Data previous = data;
        if (previous == null && next == null) return;
        RemoteBiomes.reset();
        data = next;
        version++;
        if (previous != null) previous.resources().close();
    }

    /**
     * Decodes the joined bytes as compressed NBT in format 1: registries with paired ids and data
     * plus tag id arrays, then dimension generators, seeds and pack names.
     */
    private static Data decode(byte[] bytes, RegistryAccess.Frozen context, Path gameDir) {
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        // A missing format reads as 0 and is rejected like any other unknown value.
        if (root.getIntOr("format", 0) != 1) {
            throw new IllegalStateException("Unsupported world generation data format " + root.getIntOr("format", 0));
        }
        Map<ResourceKey<? extends Registry<?>>, RegistryDataLoader.NetworkedRegistryData> entries = new HashMap<>();
        ListTag registries = root.getListOrEmpty("registries");
        for (int r = 0; r < registries.size(); r++) {
            CompoundTag registry = registries.getCompoundOrEmpty(r);
            ResourceKey<? extends Registry<?>> key = ResourceKey.createRegistryKey(Identifier.parse(registry.getStringOr("key", "")));
            ListTag ids = registry.getListOrEmpty("ids");
            ListTag values = registry.getListOrEmpty("data");
            List<RegistrySynchronization.PackedRegistryEntry> elements = new ArrayList<>(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                // Ids and data values are paired by position within one registry entry.
                elements.add(new RegistrySynchronization.PackedRegistryEntry(Identifier.parse(ids.getStringOr(i, "")), Optional.of(values.get(i))));
            }
            CompoundTag tagData = registry.getCompoundOrEmpty("tags");
            Map<Identifier, IntList> tags = new HashMap<>();
            for (String tag : tagData.keySet()) {
                tags.put(Identifier.parse(tag), IntArrayList.wrap(tagData.getIntArray(tag).orElse(new int[0])));
            }
            entries.put(key, new RegistryDataLoader.NetworkedRegistryData(elements, new TagNetworkSerialization.NetworkPayload(tags)));
        }

        // Only world registries present in the payload are loaded; every other registry of the
        // connection serves as lookup context.
        List<RegistryDataLoader.RegistryData<?>> toLoad = RegistryDataLoader.WORLD_REGISTRIES.stream()
                .filter(d -> entries.containsKey(d.key())).toList();
        List<HolderLookup.RegistryLookup<?>> lookups = new ArrayList<>();
        context.registries().filter(e -> !entries.containsKey(e.key())).forEach(e -> lookups.add(e.value()));
        RegistryAccess.Frozen loaded = RegistryDataLoader.load(entries, ResourceProvider.EMPTY, lookups, toLoad, Util.backgroundExecutor()).join();
        // Connection registries go in first, and loaded ones with the same key replace them.
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
        context.registries().forEach(e -> all.put(e.key(), e.value()));
        loaded.registries().forEach(e -> all.put(e.key(), e.value()));
        RegistryAccess.Frozen combined = new RegistryAccess.ImmutableRegistryAccess(all).freeze();

        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, combined);
        Map<ResourceKey<Level>, Generator> generators = new HashMap<>();
        ListTag dimensions = root.getListOrEmpty("dimensions");
        for (int d = 0; d < dimensions.size(); d++) {
            CompoundTag dimension = dimensions.getCompoundOrEmpty(d);
            String id = dimension.getStringOr("id", "");
            DataResult<ChunkGenerator> parsed = ChunkGenerator.CODEC.parse(ops, dimension.get("generator"));
            // A dimension whose generator fails to parse is skipped with a warning while the
            // others still load.
            if (parsed.isError()) {
                Farlands.LOG.warn("Distant terrain for {} is unavailable: {}", id, parsed.error().map(Object::toString).orElse("?"));
                continue;
            }
            // A dimension's seed falls back to the root seed, then 0; structures default to true.
            generators.put(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)),
                    new Generator(parsed.getOrThrow(), dimension.getLongOr("seed", root.getLongOr("seed", 0L)), dimension.getBooleanOr("structures", true)));
        }

        // Pack names choose which packs supply structure templates.
        List<String> packs = new ArrayList<>();
        ListTag packList = root.getListOrEmpty("packs");
        for (int i = 0; i < packList.size(); i++) packs.add(packList.getStringOr(i, ""));
        Resources resources = new Resources();
        StructureTemplateManager templates = templates(resources, packs, combined, gameDir);
        // Marked as server data, with the biome service taken from the "biomes" flag, false when
        // absent.
        return new Data(combined, root.getLongOr("seed", 0L), generators, templates, resources, true, root.getBooleanOr("biomes", false));
    }

    /**
     * Loads the world registries listed by LoaderHooks from the default pack selection, then the
     * dimension registries with those as context, then bakes the normal preset's dimensions over
     * the loaded level stems.
     */
    private static Data loadLocal(long seed, Path gameDir) {
        Resources resources = new Resources();
        try {
            PackRepository repository = ServerPacksSource.createVanillaTrustedRepository();
            MinecraftServer.configurePackRepository(repository, WorldDataConfiguration.DEFAULT, true, false);
            CloseableResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, repository.openAllSelected());
            // Stored at once so the failure path closes it and templates reuses it.
            resources.manager = manager;

            List<HolderLookup.RegistryLookup<?>> context = RegistryLayer.createRegistryAccess().getAccessForLoading(RegistryLayer.WORLD).listRegistries().toList();
            RegistryAccess.Frozen worldgen = RegistryDataLoader.load(manager, context, LoaderHooks.worldRegistries.get(), Util.backgroundExecutor()).join();
            List<HolderLookup.RegistryLookup<?>> dimensionContext = Stream.concat(context.stream(), worldgen.listRegistries()).toList();
            RegistryAccess.Frozen loadedDimensions = RegistryDataLoader.load(manager, dimensionContext, RegistryDataLoader.DIMENSION_REGISTRIES, Util.backgroundExecutor()).join();
            WorldDimensions preset = WorldPresets.createNormalWorldDimensions(HolderLookup.Provider.create(dimensionContext.stream()));
            Registry<LevelStem> stems = preset.bake(loadedDimensions.lookupOrThrow(Registries.LEVEL_STEM)).dimensions();

            // Layer registries first, then the worldgen ones, and the baked stems replace the
            // level stem registry.
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
            RegistryLayer.createRegistryAccess().getAccessForLoading(RegistryLayer.WORLD).registries().forEach(e -> all.put(e.key(), e.value()));
            worldgen.registries().forEach(e -> all.put(e.key(), e.value()));
            all.put(Registries.LEVEL_STEM, stems);
            RegistryAccess.Frozen combined = new RegistryAccess.ImmutableRegistryAccess(all).freeze();
            // A failing biome modifier is logged and does not stop the load.
            try {
                LoaderHooks.biomeModifiers.accept(combined);
            } catch (RuntimeException failure) {
                Farlands.LOG.warn("Biome changes of installed mods could not be applied to distant terrain", failure);
            }

            Map<ResourceKey<Level>, Generator> generators = new HashMap<>();
            // Each baked stem maps to the dimension key with the same identifier, all using the
            // configured seed with structures on.
            stems.listElements().forEach(stem -> generators.put(
                    ResourceKey.create(Registries.DIMENSION, stem.key().identifier()),
                    new Generator(stem.value().generator(), seed, true)));
            StructureTemplateManager templates = templates(resources, null, combined, gameDir);
            return new Data(combined, seed, generators, templates, resources, false, false);
        } catch (RuntimeException failure) {
            resources.close();
            throw failure;
        }
    }

    /**
     * Reuses the manager from loadLocal; for server data it opens one over those named packs that
     * are available here, or the default selection when none are. A template storage under
     * calnolor/templates is opened as "local" or "remote". Any failure gives null, so terrain
     * still loads without structures.
     */
    private static @Nullable StructureTemplateManager templates(Resources resources, @Nullable List<String> packs, RegistryAccess registries, Path gameDir) {
        try {
            CloseableResourceManager manager = resources.manager;
            if (manager == null) {
                PackRepository repository = ServerPacksSource.createVanillaTrustedRepository();
                repository.reload();
                List<String> selected = packs == null ? List.of() : packs.stream().filter(repository::isAvailable).toList();
                if (selected.isEmpty()) MinecraftServer.configurePackRepository(repository, WorldDataConfiguration.DEFAULT, true, false);
                else repository.setSelected(selected);
                manager = new MultiPackResourceManager(PackType.SERVER_DATA, repository.openAllSelected());
                resources.manager = manager;
            }
            resources.storage = LevelStorageSource.createDefault(gameDir.resolve("calnolor").resolve("templates")).createAccess(packs == null ? "local" : "remote");
            return new StructureTemplateManager(manager, resources.storage, DataFixers.getDataFixer(), registries.lookupOrThrow(Registries.BLOCK));
        } catch (Exception failure) {
            Farlands.LOG.warn("Distant structures are unavailable", failure);
            return null;
        }
    }

    /**
     * Per-dimension generator, its seed and whether structures are placed.
     */
    private record Generator(ChunkGenerator generator, long seed, boolean structures) {}

    /**
     * Owns resources, which install closes when this data is replaced or removed.
     */
    private record Data(RegistryAccess.Frozen registries, long seed, Map<ResourceKey<Level>, Generator> generators, @Nullable StructureTemplateManager templates, Resources resources, boolean fromServer, boolean biomeService) {}

    /**
     * Either handle may be null; a failed storage close is only logged at debug level.
     */
    private static final class Resources implements AutoCloseable {
        @Nullable CloseableResourceManager manager;
        LevelStorageSource.LevelStorageAccess storage;

        @Override
        public void close() {
            if (manager != null) manager.close();
            if (storage != null) {
                try {
                    storage.close();
                } catch (Exception failure) {
                    Farlands.LOG.debug("Template storage close failed", failure);
                }
            }
        }
    }
}
