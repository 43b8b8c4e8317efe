package net.calnolor.farlands.gen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/** The gen context for one world: the generation state otherwise read from a `ServerLevel`. */
public final class GenWorld {
    public final RegistryAccess registries;
    /** World dimension. */
    public final ResourceKey<Level> dimension;
    public final long seed;
    public final ChunkGenerator generator;
    public final RandomState randomState;
    public final ChunkGeneratorStructureState structureState;
    /** Structure-template loading; may be null. */
    @Nullable public final StructureTemplateManager templates;
    /** Structure placement queries and start lookups. */
    public final StructureManager structures;
    /** Whether structure generation is enabled. */
    public final boolean generateStructures;
    /** Level that generation queries run against. */
    public final net.minecraft.world.level.Level level;
    /**
     * Server level handle: the live level itself, or a stub for remote worlds. Null if the
     * stub could not be built.
     */
    @Nullable public ServerLevel serverLevel;
    /** Biome resolver backed by the server, if one has been set. */
    @Nullable public ServerBiomes serverBiomes;
    /** Palette container factory for this world's registries. */
    public final PalettedContainerFactory palettes;

    /**
     * Private so instances come only from of() and remote(). serverBiomes is never set here and
     * starts null in both.
     */
    private GenWorld(RegistryAccess r, ResourceKey<Level> dim, long seed, ChunkGenerator gen, RandomState rs,
            ChunkGeneratorStructureState st, @Nullable StructureTemplateManager tpl, StructureManager sm, boolean gs,
            net.minecraft.world.level.Level level, @Nullable ServerLevel sl, PalettedContainerFactory palettes) {
        this.registries = r;
        this.dimension = dim;
        this.seed = seed;
        this.generator = gen;
        this.randomState = rs;
        this.structureState = st;
        this.templates = tpl;
        this.structures = sm;
        this.generateStructures = gs;
        this.level = level;
        this.serverLevel = sl;
        this.palettes = palettes;
    }

    /** Capture the gen subsystems of a live level. */
    public static GenWorld of(ServerLevel level) {
        // level and serverLevel get the same live object, so serverLevel is never null on this
        // path.
        return new GenWorld(
                level.registryAccess(),
                level.dimension(),
                level.getSeed(),
                level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState(),
                level.getChunkSource().getGeneratorState(),
                level.getStructureTemplateManager(),
                level.structureManager(),
                level.structureManager().shouldGenerateStructures(),
                level, level, level.palettedContainerFactory());
    }

    /** The gen context for a remote world, built from its registries and generation config. */
    public static GenWorld remote(net.minecraft.world.level.Level level, RegistryAccess registries, long seed,
            ChunkGenerator generator, boolean generateStructures, @Nullable StructureTemplateManager templates) {
        // Noise-based generators get a RandomState from their own noise settings. Any other
        // generator gets one built with NoiseRouterData.none(), so nothing is read from its
        // settings.
        RandomState random = generator instanceof NoiseBasedChunkGenerator noise
                ? RandomState.create(
                        registries.lookupOrThrow(Registries.NOISE),
                        seed,
                        noise.generatorSettings().value())
                : RandomState.create(
                        registries.lookupOrThrow(Registries.NOISE),
                        seed,
                        false,
                        Blocks.STONE.defaultBlockState(),
                        63,
                        NoiseRouterData.none());
        // Uses the same seed and RandomState as the generator, so placements agree with what the
        // generator itself would produce for that seed.
        ChunkGeneratorStructureState state = generator.createState(
                registries.lookupOrThrow(Registries.STRUCTURE_SET), random, seed);
        // Compute structure placements up front.
        state.ensureStructuresGenerated();
        // WorldOptions carries the world seed and the generateStructures flag, so structure checks
        // through this manager follow the remote world's settings.
        StructureManager structures = new StructureManager(
                level, new WorldOptions(seed, generateStructures, false), null);
        // serverLevel is passed as null because the stub cannot exist before this object does.
        // That is why the field is not final.
        GenWorld world = new GenWorld(registries, level.dimension(), seed, generator, random, state, templates,
                structures, generateStructures, level, null, PalettedContainerFactory.create(registries));
        // The stub reads back from `world`, so it is built once `world` exists.
        world.serverLevel = LevelStub.create(world);
        // serverLevel may still be null here if the stub could not be built, so callers must check
        // it before use.
        return world;
    }
}
