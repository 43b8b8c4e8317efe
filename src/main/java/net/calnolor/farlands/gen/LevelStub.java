/*
 * Builds a fake server level for a GenWorld by allocating a MinecraftServer subclass, a
 * ServerChunkCache subclass and a ServerLevel subclass without running any constructor, then
 * pointing all three at the same GenWorld. Generation code that asks the level for its seed, chunk
 * source, server, registries or structure manager is answered from that GenWorld. The chunk-source
 * and server lookups go through the level's own fields to the other two objects. Members that are
 * not overridden see Java default field values (null, zero, false), because no constructor ever
 * ran.
 */
package net.calnolor.farlands.gen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.util.Optional;

import net.minecraft.SystemReport;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.debugchart.SampleLogger;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.calnolor.farlands.Farlands;

import org.jspecify.annotations.Nullable;

/**
 * Minimal ServerLevel stand-in for worlds without a live server, answering from a GenWorld.
 */
final class LevelStub {
    private LevelStub() {
    }

    /**
     * Logs a warning and returns null if any reflective step, runtime error or class-linking error
     * occurs, so callers must handle a null result.
     */
    static @Nullable ServerLevel create(GenWorld world) {
        try {
            // Allocate the stubs without running their constructors, which would need a real server.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            // theUnsafe is a private static field, so it must be made accessible before it can be
            // read with a null receiver.
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            // Looking up allocateInstance by reflection keeps the code free of any compile-time
            // reference to sun.misc.Unsafe.
            Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);

            // allocateInstance returns a zeroed object of the exact class, so every field starts
            // null until it is assigned below.
            ServerStub server = (ServerStub) allocate.invoke(unsafe, ServerStub.class);
            server.world = world;

            // Each stub's world must be assigned before any override runs, because every override
            // dereferences it without a null check.
            WorldLevel level = (WorldLevel) allocate.invoke(unsafe, WorldLevel.class);
            ChunkStub chunkCache = (ChunkStub) allocate.invoke(unsafe, ChunkStub.class);
            chunkCache.world = world;
            level.world = world;
            // getChunkSource and getServer return these fields, linking the level to the chunk
            // cache and server allocated above.
            level.chunks = chunkCache;
            level.server = server;
            return level;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Farlands.LOG.warn("Distant structures that need the server level are unavailable", e);
            return null;
        }
    }

    /**
     * Chunk source that exposes only the generator, random state and structure state.
     */
    static final class ChunkStub extends ServerChunkCache {
        /**
         * Stays null on any instance not produced by create.
         */
        GenWorld world;

        private ChunkStub() {
            // create never calls this; the subclass still needs an explicit superclass constructor
            // call to compile.
            super(null, null, null, null, null, null, 0, 0, false, null);
        }

        @Override
        public ChunkGenerator getGenerator() {
            // Returns the same generator that GenWorld holds, so placement code sees identical
            // generation state.
            return this.world.generator;
        }

        @Override
        public RandomState randomState() {
            return this.world.randomState;
        }

        @Override
        public ChunkGeneratorStructureState getGeneratorState() {
            return this.world.structureState;
        }
    }

    /**
     * Server that exposes the template manager and registries; the remaining abstract methods
     * return defaults.
     */
    static final class ServerStub extends MinecraftServer {
        GenWorld world;

        private ServerStub() {
            super(
                    null, null, null, null, Optional.empty(), Proxy.NO_PROXY, null, null, null, false, null);
        }

        /**
         * May return null, because GenWorld.templates is nullable.
         */
        public StructureTemplateManager getStructureTemplateManager() {
            return this.world.templates;
        }

        @Override
        public RegistryAccess.Frozen registryAccess() {
            RegistryAccess registries = this.world.registries;
            // A registry view that is not already frozen is frozen again on every call, because
            // the result is not cached.
            return registries instanceof RegistryAccess.Frozen frozen ? frozen : registries.freeze();
        }

        @Override
        protected boolean initServer() throws IOException {
            // This and the overrides below return fixed null, false, zero or pass-through values,
            // so that this abstract server subclass can be instantiated at all.
            return false;
        }

        @Override
        public LevelBasedPermissionSet operatorUserPermissions() {
            return null;
        }

        @Override
        public PermissionSet getFunctionCompilationPermissions() {
            return null;
        }

        @Override
        public boolean shouldRconBroadcast() {
            return false;
        }

        @Override
        protected SampleLogger getTickTimeLogger() {
            return null;
        }

        @Override
        public boolean isTickTimeLoggingEnabled() {
            return false;
        }

        @Override
        public SystemReport fillServerSystemReport(SystemReport systemReport) {
            return systemReport;
        }

        @Override
        public boolean isDedicatedServer() {
            return false;
        }

        /**
         * Zero limits and thresholds are returned unconditionally, with no configuration read.
         */
        @Override
        public int getRateLimitPacketsPerSecond() {
            return 0;
        }

        @Override
        public int getCommandSpamThresholdSeconds() {
            return 0;
        }

        @Override
        public int getChatSpamThresholdSeconds() {
            return 0;
        }

        @Override
        public boolean useNativeTransport() {
            return false;
        }

        @Override
        public boolean isPublished() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }

        @Override
        public boolean isSingleplayerOwner(NameAndId nameAndId) {
            return false;
        }

        @Override
        public int getMaxPlayers() {
            return 0;
        }
    }

    /**
     * Level that answers its overridden members from the GenWorld; other inherited state is
     * left uninitialised.
     */
    static final class WorldLevel extends ServerLevel {
        /**
         * These three fields are filled only by create.
         */
        GenWorld world;
        ChunkStub chunks;
        ServerStub server;

        private WorldLevel() {
            // Like the chunk cache's constructor, this is never executed; it only satisfies the
            // compiler.
            super(null, null, null, null, null, null, false, 0L, null, false);
        }

        @Override
        public long getSeed() {
            return this.world.seed;
        }

        @Override
        public FeatureFlagSet enabledFeatures() {
            // Returns an empty flag set, so code that checks whether a feature is enabled finds
            // none.
            return FeatureFlagSet.of();
        }

        @Override
        public RegistryAccess registryAccess() {
            return this.world.registries;
        }

        @Override
        public ServerChunkCache getChunkSource() {
            return this.chunks;
        }

        @Override
        public MinecraftServer getServer() {
            return this.server;
        }

        @Override
        public ResourceKey<Level> dimension() {
            return this.world.dimension;
        }

        @Override
        public DimensionType dimensionType() {
            // Delegates to the GenWorld's level, which is the level passed to GenWorld.remote when
            // the context was built there.
            return this.world.level.dimensionType();
        }

        @Override
        public int getSeaLevel() {
            return this.world.level.getSeaLevel();
        }

        @Override
        public StructureManager structureManager() {
            // Returns the StructureManager that GenWorld.remote built from the seed and the
            // structure-generation flag.
            return this.world.structures;
        }
    }
}
