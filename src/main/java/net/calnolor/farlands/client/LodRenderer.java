/*
 * Draws distant terrain as a quadtree of tile meshes around the camera, beyond and alongside the
 * vanilla chunks, together with the tiles' water. Each frame prepare() picks the tiles to show and
 * queues missing or dirty ones for meshing on the worker pool. It then uploads finished results
 * from the built queue into TLSF sub-allocated GPU arenas, culls and trims them, and writes the
 * uniform, instance and indirect-command data. render(), renderFluid() and renderShader() then
 * draw from the draws, clipped and waterDraws lists that prepare() left, so prepare() must run
 * first in each frame. Arena space from replaced or evicted meshes goes back only several frames
 * later, through the pending-free queues. Switching shader mode, the water layer or the
 * vanilla-water decision made by probePipelines() and renderFluid() drops every mesh.
 */
package net.calnolor.farlands.client;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.TlsfAllocator;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.DeviceFeatures;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.calnolor.farlands.FarlandsSettings;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.LodWorld;
import net.calnolor.farlands.lod.LongKeySet;
import net.calnolor.farlands.work.WorkerPool;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryUtil;

/**
 * Meshing jobs submitted in meshFor run on the worker pool and reach back only into meshers, built
 * and meshing; finished results wait in built until upload() polls them.
 */
public final class LodRenderer {
    /**
     * Each terrain arena is one GPU buffer of this size, shared by many meshes through a TLSF
     * allocator; upload() never creates an arena for a mesh larger than this, so such a mesh fails
     * allocation and waits RETRY_FRAMES.
     */
    private static final long ARENA_BYTES = 32L * 1024 * 1024;
    /**
     * With ARENA_BYTES this caps terrain memory at 64 × 32 MiB = 2 GiB; evict() already counts 63
     * arenas as pressure.
     */
    private static final int MAX_ARENAS = 64;
    /**
     * Upper bound for detailScale, which divides the cells-per-level count in select(); because
     * levelFor works on distance / cells, a scale of 4 reaches each level at a quarter of the
     * usual distance.
     */
    private static final float MAX_DETAIL_SCALE = 4f;
    /**
     * Frames a mesh is left alone after its arena allocation failed; meshFor and the request paths
     * wait until frame >= retryFrame, which at 60 frames per second is four seconds.
     */
    private static final long RETRY_FRAMES = 240;
    /**
     * Slot numbers double as tile record indices: the tile ring holds 16 bytes per slot, so at
     * most 4096 meshes exist at once and meshFor sets reclaim when none is free.
     */
    private static final int MAX_SLOTS = 4096;
    /**
     * Per-frame upload limits in bytes and nanoseconds (4 MiB and 2 ms); both are checked before
     * each item is polled, so the last item of a frame can run past them.
     */
    private static final long UPLOAD_BUDGET = 4L * 1024 * 1024;
    private static final long UPLOAD_NANOS = 2_000_000;
    /**
     * Side of the wrapped chunk grid for the coverage mask: chunk (cx, cz) lands at (cx & 127, cz
     * & 127), with two ints per chunk holding a 64-bit section mask.
     */
    private static final int MASK = 128;
    private static final int INFO_BYTES = 128;
    private static final long WATER_ARENA_BYTES = 16L * 1024 * 1024;
    private static final int MAX_WATER_ARENAS = 32;
    /**
     * waterBase counts in units of this size, so an arena offset of 4096 bytes gives waterBase
     * 1024.
     */
    private static final int WATER_VERTEX_BYTES = 4;
    /**
     * Consecutive probes that must disagree with pipelineModified before probePipelines flips it.
     */
    private static final int PIPELINE_VOTES = 3;
    /**
     * One indirect command is five ints: index count (quads × 6), instance count 1, first index 0,
     * base vertex and first instance, as the command writers below lay them out.
     */
    private static final int COMMAND_BYTES = 20;

    private final WorkerPool pool;
    private final BlockLooks looks;
    private final SpriteTable sprites;
    /**
     * One mesher per worker thread; all share the compactMeshes and vanillaWaterFlag atomics, so
     * flag changes made in prepare() reach jobs started afterwards.
     */
    private final ThreadLocal<LodMesher> meshers;
    /**
     * Meshes by tile key; each entry also sits in bySlot at its slot until eviction or clearMeshes
     * returns the slot to freeSlots.
     */
    private final Long2ObjectOpenHashMap<Mesh> meshes = new Long2ObjectOpenHashMap<>();
    private final Mesh[] bySlot = new Mesh[MAX_SLOTS];
    /**
     * Stack of unused slots; meshFor polls from its head, and evict() and clearMeshes push
     * returned slots back.
     */
    private final ArrayDeque<Integer> freeSlots = new ArrayDeque<>();
    /**
     * Keys with a meshing job in flight; stops the same tile being submitted twice and counts
     * toward the in-flight cap of 96 in meshFor.
     */
    private final LongKeySet meshing = new LongKeySet();
    /**
     * Finished meshes from worker threads; upload() installs them and clearMeshes frees any still
     * waiting.
     */
    private final ConcurrentLinkedQueue<Built> built = new ConcurrentLinkedQueue<>();
    /**
     * Arena allocations waiting to be returned; entries are appended in frame order, which
     * releaseFrees relies on to stop at the first entry that is still too recent.
     */
    private final ArrayDeque<PendingFree> pendingFrees = new ArrayDeque<>();
    private final ArrayDeque<PendingWaterFree> pendingWaterFrees = new ArrayDeque<>();

    /**
     * Read by the meshers; set each frame to whether compact meshes can be drawn, which needs the
     * non-shader water-layer path and working multi-draw-indirect.
     */
    private final AtomicBoolean compactMeshes = new AtomicBoolean();
    /**
     * Instance and indirect command buffers for compact meshes, with direct CPU staging copies;
     * both grow to power-of-two capacities and are not shrunk until close().
     */
    private @Nullable GpuBuffer compactInstances;
    private @Nullable GpuBuffer compactCommands;
    private int compactInstanceCapacity;
    private int compactCommandCapacity;
    private @Nullable ByteBuffer compactInstanceData;
    private @Nullable ByteBuffer compactCommandData;
    /**
     * Parallel lists built by writeCompact: entry i draws compactRanges[2i + 1] commands, starting
     * at command compactRanges[2i], with arena compactArenas[i] bound.
     */
    private final java.util.List<Arena> compactArenas = new java.util.ArrayList<>();
    private final it.unimi.dsi.fastutil.ints.IntArrayList compactRanges = new it.unimi.dsi.fastutil.ints.IntArrayList();
    /**
     * Index into compactArenas of the first segment built from clipped meshes; drawCompact
     * switches to the clip pipeline there.
     */
    private int compactSplit;
    private final java.util.List<WaterArena> waterArenas = new java.util.ArrayList<>();
    private @Nullable GpuBuffer waterInstances;
    private @Nullable GpuBuffer waterCommands;
    private int waterInstanceCapacity;
    private int waterCommandCapacity;
    private @Nullable ByteBuffer waterInstanceData;
    private @Nullable ByteBuffer waterCommandData;
    /**
     * Mixed list: a WaterArena entry is a run of indirect commands given by the matching pair in
     * waterSegmentCommands, while a Mesh entry is drawn on its own and has the pair -1, -1.
     */
    private final java.util.List<Object> waterSegments = new java.util.ArrayList<>();
    private final it.unimi.dsi.fastutil.ints.IntArrayList waterSegmentCommands =
            new it.unimi.dsi.fastutil.ints.IntArrayList();
    /**
     * True when writeWaterCommands filled waterSegments this frame; otherwise renderWater draws
     * every water mesh singly.
     */
    private boolean waterBatchedFrame;

    private final java.util.List<Arena> arenas = new java.util.ArrayList<>();
    /**
     * Meshes to draw this frame: draws lie wholly outside the vanilla chunk square around the
     * camera and use the plain pipelines, clipped overlap it and use the mask-testing pipelines.
     */
    private final java.util.List<Mesh> draws = new java.util.ArrayList<>();
    private final java.util.List<Mesh> clipped = new java.util.ArrayList<>();
    /**
     * Scratch list handed out by allDraws(); it is reused, so a caller must finish iterating
     * before calling allDraws() again.
     */
    private final java.util.List<Mesh> all = new java.util.ArrayList<>();
    /**
     * Per-level scratch for visit(): row level holds where each of the four children's entries
     * begin in selected, plus the end after the last child. Recursion always goes to level - 1, so
     * nested calls never share a row.
     */
    private final int[][] visitStarts = new int[8][5];
    private final java.util.List<Mesh> waterDraws = new java.util.ArrayList<>();
    /**
     * True when neither shader mode nor improved transparency is active; only then is tile water
     * built and drawn as its own layer.
     */
    private boolean waterLayer;
    /**
     * Water drawn through the vanilla translucent terrain pipeline instead of the mod's own;
     * mirrored into vanillaWaterFlag so the meshers build the matching layout.
     */
    private boolean vanillaWater;
    private final AtomicBoolean vanillaWaterFlag = new AtomicBoolean();
    /**
     * Pipeline probing state: probePipelines captures the compiled translucent pipeline,
     * observePipelines compares against it later in the frame, and pipelineModified follows the
     * observation only after PIPELINE_VOTES consecutive disagreements.
     */
    private @Nullable CompiledRenderPipeline plainTranslucent;
    private boolean pipelineProbed;
    private boolean pipelineModified;
    private boolean pipelineObserved;
    private boolean pipelineSeen;
    private int pipelineVotes;
    /**
     * Vanilla chunk radius saved by writeWater for waterPatchVisible.
     */
    private int waterRadius;
    private @Nullable GpuBufferSlice waterTerrain;
    /**
     * Per-mesh chunk-section uniforms for water meshes drawn singly; each mesh's slice starts at
     * its waterOffset.
     */
    private @Nullable GpuBuffer waterSections;
    private int waterSectionCapacity;
    private @Nullable ByteBuffer waterSectionData;

    /**
     * Meshes chosen by select() this frame, each with quadMask set; cull() sorts them into draws
     * and clipped.
     */
    private final java.util.List<Mesh> selected = new java.util.ArrayList<>();
    /**
     * Multiplier that coarsens detail under GPU memory pressure; adaptDetail raises it by 15% per
     * second of pressure and lowers it in 5% steps once memory use is low again, keeping it
     * between 1 and MAX_DETAIL_SCALE.
     */
    private float detailScale = 1f;
    private boolean memoryFull;
    private long pressureMillis;
    private final LongOpenHashSet requested = new LongOpenHashSet();
    /**
     * Leaf keys of this and the previous selection; select() swaps the two sets each frame instead
     * of reallocating, and previousLeaves supplies the hysteresis in visit().
     */
    private LongOpenHashSet leaves = new LongOpenHashSet();
    private LongOpenHashSet previousLeaves = new LongOpenHashSet();

    /**
     * CPU copy of the coverage mask uploaded to maskBuffer; coveredSubs reads this copy directly
     * instead of the coverage object.
     */
    private final int[] mask = new int[MASK * MASK * 2];
    private @Nullable VanillaCoverage coverage;
    /**
     * Coverage version last written to the mask; -1 until the first write, and while it is
     * negative coveredSubs hides nothing.
     */
    private int maskVersion = -1;

    /**
     * Incremented by clearMeshes; upload() discards any built result whose generation differs.
     */
    private int meshGeneration;
    /**
     * Set when a slot or arena allocation fails; prepare() then evicts on that frame instead of
     * waiting for a multiple of 64, and evict() lowers its idle threshold.
     */
    private boolean reclaim;
    private @Nullable MappableRingBuffer tileRing;
    private @Nullable MappableRingBuffer infoRing;
    private @Nullable GpuBuffer spriteBuffer;
    private @Nullable GpuBuffer waterSpriteBuffer;
    private @Nullable GpuBuffer maskBuffer;
    private @Nullable GpuSampler atlasSampler;
    /**
     * Sprite table version currently on the GPU; -1 forces an upload, as after releaseGpu().
     */
    private int uploadedSpriteVersion = -1;
    private int uploadedSprites;
    private boolean maskDirty = true;
    private long frame;
    /**
     * Level of the root tiles in the current selection; select() keeps it between 1 and 7.
     */
    private int rootLevel;
    /**
     * Statistics: rebuilds counts uploads that replaced an already ready mesh, selectionChanges
     * counts leaves absent from the previous frame, fallbacks counts parent tiles drawn for
     * missing children.
     */
    private long rebuilds;
    private long selectionChanges;
    private long fallbacks;

    /**
     * Mesh parts, laid out in this order in the arena: solid quads, fluid quads that are not
     * surface quads, then surface quads, as quadsOf and baseOf read them.
     */
    private static final int SOLID = 0;
    private static final int UNDER = 1;
    private static final int SURFACE = 2;

    // Packed min/max Y of each tile that has been uploaded, keyed by tile key.
    private final Long2LongOpenHashMap bounds = new Long2LongOpenHashMap();

    /**
     * Largest quad count of any drawn mesh this frame; prepare() asks the shared quad index buffer
     * for six indices per quad of it.
     */
    private int maxQuads;

    private @Nullable LodWorld world;
    private @Nullable Registry<Biome> biomes;
    /**
     * Copied into each meshing job when it is submitted; setWorld writes it even when the world
     * itself does not change.
     */
    private volatile int floor = 2047;

    /**
     * Output of ranges(): up to 7 buckets × 32 sub-blocks runs of base vertex and quad count,
     * valid only until the next ranges() call.
     */
    private final int[] rangeBase = new int[7 * 32];
    private final int[] rangeQuads = new int[7 * 32];
    /**
     * Native arrays for multiDrawIndexed in drawList, grown by ensureDrawBuffers and freed by
     * close().
     */
    private PointerBuffer drawOffsets = MemoryUtil.memAllocPointer(1024);
    private IntBuffer drawCounts = MemoryUtil.memAllocInt(1024);
    private IntBuffer drawBases = MemoryUtil.memAllocInt(1024);
    /**
     * Camera position floored to block coordinates, set in prepare() before selection and read by
     * the coverage, mask, info and water code.
     */
    private int cameraBlockX;
    private int cameraBlockY;
    private int cameraBlockZ;
    private long drawnQuads;
    private @Nullable ShaderPath shaderPath;
    /**
     * Shader mode draws through shaderPath instead of the arena pipelines; lateFluid is set by
     * render() so clipped fluid parts are drawn later by renderFluid().
     */
    private boolean shaderMode;
    private boolean lateFluid;

    private Vec3 camera = Vec3.ZERO;
    /**
     * Asynchronous horizon occlusion; occlude() submits jobs and applies only results that match
     * the current selection hash and camera.
     */
    private final LodOcclusion occlusion = new LodOcclusion();
    private boolean occlusionEnabled = true;
    private boolean canopyEnabled = true;
    /**
     * True when every root tile came back COVERED in the last select(); horizon occlusion runs
     * only then.
     */
    private boolean selectionComplete;
    private long hiddenQuads;
    /**
     * Upload counter; each arena upload takes the next value as the mesh version, so occlusion
     * results computed against older geometry can be told apart.
     */
    private int uploads;
    /**
     * Selection hash and camera of the previous frame; stableFrames counts consecutive frames with
     * both unchanged.
     */
    private long lastHash;
    private int stableFrames;
    private Vec3 lastCamera = Vec3.ZERO;

    // Results of visiting a tile: fully drawn, partly drawn, or nothing drawn.
    private static final int COVERED = 2;
    private static final int PARTIAL = 1;
    private static final int EMPTY = 0;

    public LodRenderer(WorkerPool pool, BlockLooks looks, SpriteTable sprites) {
        this.pool = pool;
        this.looks = looks;
        this.sprites = sprites;
        // Meshers are created lazily, one per worker thread the first time it runs a job.
        this.meshers = ThreadLocal.withInitial(() ->
                new LodMesher(looks, sprites, compactMeshes, vanillaWaterFlag));
        // Slots are pushed from MAX_SLOTS - 1 down to 0, so the head of freeSlots is slot 0 and
        // low slots are used first.
        for (int slot = MAX_SLOTS - 1; slot >= 0; slot--) freeSlots.push(slot);
    }

    public void setWorld(@Nullable LodWorld world, @Nullable Registry<Biome> biomes) {
        // Uses 2047 as the default floor for the meshers.
        setWorld(world, biomes, 2047);
    }

    /**
     * The floor and stored tile bounds are reset on every call, but meshes are dropped only when a
     * different world instance is passed; the comparison is by identity, so the same world object
     * keeps its meshes.
     */
    public void setWorld(@Nullable LodWorld world, @Nullable Registry<Biome> biomes, int floor) {
        this.floor = floor;
        // With no stored bounds, coveredByVanilla treats no tile as covered until tiles upload
        // again.
        bounds.clear();
        if (this.world != world) {
            clearMeshes();
            this.world = world;
            this.biomes = biomes;
            maskDirty = true;
        }
    }

    public void setShaderPath(@Nullable ShaderPath path) {
        this.shaderPath = path;
    }

    public boolean shaderMode() {
        return shaderMode;
    }

    public void markMaskDirty() {
        maskDirty = true;
    }

    /**
     * Drops every mesh and returns its slot. Arena allocations go through pendingFrees, and water
     * allocations go through pendingWaterFrees. meshGeneration changes so jobs still running are
     * discarded on upload. meshing is cleared so tiles can be requested again.
     */
    public void clearMeshes() {
        ObjectIterator<Mesh> it = meshes.values().iterator();
        while (it.hasNext()) {
            Mesh mesh = it.next();
            if (mesh.allocation != null && mesh.arena != null)
                pendingFrees.add(new PendingFree(frame, mesh.arena, mesh.allocation));
            releaseShaderBuffers(mesh);
            releaseWater(mesh);
            bySlot[mesh.slot] = null;
            freeSlots.push(mesh.slot);
        }
        meshes.clear();
        draws.clear();
        occlusion.clear();
        meshGeneration++;
        Built dead;
        while ((dead = built.poll()) != null) dead.mesh.free();
        meshing.clear();
    }

    /**
     * Water placed in a shared water arena goes to the deferred free queue, while a standalone
     * water buffer is closed here; afterwards the mesh has no water until its next upload.
     */
    private void releaseWater(Mesh mesh) {
        if (mesh.waterAllocation != null && mesh.waterArena != null) {
            pendingWaterFrees.add(new PendingWaterFree(frame, mesh.waterArena, mesh.waterAllocation));
        } else if (mesh.water != null) {
            mesh.water.close();
        }
        mesh.water = null;
        mesh.waterArena = null;
        mesh.waterAllocation = null;
        mesh.waterBase = 0;
        mesh.waterQuads = 0;
        mesh.waterPatches = new int[0];
    }

    /**
     * Shader-mode buffers are deleted through shaderPath only while a path is set; the ids are
     * zeroed either way, and cull() reads vao 0 as not uploaded in shader mode.
     */
    private void releaseShaderBuffers(Mesh mesh) {
        if ((mesh.vbo != 0 || mesh.vao != 0) && shaderPath != null)
            shaderPath.delete(mesh.vbo, mesh.vao);
        mesh.vbo = 0;
        mesh.vao = 0;
    }

    public long frame() {
        return frame;
    }

    public long rebuilds() {
        return rebuilds;
    }

    public long selectionChanges() {
        return selectionChanges;
    }

    public long fallbacks() {
        return fallbacks;
    }

    public long frames() {
        return frame;
    }

    public int meshCount() {
        return meshes.size();
    }

    public int drawCount() {
        return draws.size() + clipped.size();
    }

    /**
     * Concatenates draws and clipped, unclipped first, into the shared scratch list.
     */
    private Iterable<Mesh> allDraws() {
        all.clear();
        all.addAll(draws);
        all.addAll(clipped);
        return all;
    }

    public long drawnQuads() {
        return drawnQuads;
    }

    /**
     * Counts full arena sizes for terrain only; used bytes within arenas and all water memory are
     * not included.
     */
    public long gpuBytes() {
        return arenas.size() * ARENA_BYTES;
    }

    /**
     * Runs once per frame before any render call. Frees and uploads come before selection so newly
     * uploaded meshes can be chosen; cull() builds draws and clipped; writeMask precedes occlude
     * because coveredSubs reads the mask; occlude precedes writeCompact because hide() narrows the
     * subMask that ranges() reads.
     */
    public void prepare(Vec3 camera, Frustum frustum, Matrix4fc view, int vanillaChunks,
            VanillaCoverage coverage, int dimensionMinY) {
        this.coverage = coverage;
        frame++;
        LodWorld world = this.world;
        draws.clear();
        clipped.clear();
        waterDraws.clear();
        // The draw lists are cleared before this return, so render calls draw nothing while
        // disabled or without a world.
        if (world == null || biomes == null || !FarlandsSettings.enabled) return;
        world.tick(frame);
        boolean shader = shaderPath != null && shaderPath.active();
        // Meshes built for the other mode have the wrong format, so every mesh is dropped and
        // rebuilt.
        if (shader != shaderMode) {
            clearMeshes();
            shaderMode = shader;
        }
        // The separate water layer is used only outside shader mode and with improved transparency
        // off.
        boolean layer = !shader && !Minecraft.getInstance().gameRenderer.useImprovedTransparency();
        if (layer != waterLayer) {
            clearMeshes();
            waterLayer = layer;
        }
        // Vanilla water needs the water layer and a translucent pipeline that the probe found
        // replaced.
        boolean vanilla = layer && pipelineModified;
        if (vanilla != vanillaWater) {
            // The flag is set before clearMeshes so that jobs submitted afterwards build water in
            // the matching layout.
            vanillaWaterFlag.set(vanilla);
            clearMeshes();
            vanillaWater = vanilla;
        }
        this.camera = camera;
        GpuDevice device = RenderSystem.getDevice();
        // Not followed by clearMeshes: meshes keep the layout they were built with until something
        // rebuilds them.
        compactMeshes.set(!shader && layer && batchSupported(device));
        ensureBuffers(device);
        CommandEncoder encoder = device.createCommandEncoder();
        // Returns arena space freed more than four frames ago before uploads try to allocate.
        releaseFrees(false);
        drainChanged(world);
        upload(encoder, device);
        // Math.floor before the cast keeps negative positions rounding down: x = -0.5 gives block
        // -1, where a plain cast would give 0.
        cameraBlockX = (int) Math.floor(camera.x);
        cameraBlockY = (int) Math.floor(camera.y);
        cameraBlockZ = (int) Math.floor(camera.z);
        select(world, camera, vanillaChunks);
        cull(frustum, dimensionMinY, vanillaChunks);
        if (!shaderMode) {
            writeTiles(camera);
            writeSprites(encoder);
            writeMask(encoder, coverage, vanillaChunks, camera);
            writeInfo(view, vanillaChunks, camera);
            // Runs after writeMask (coveredSubs needs the fresh mask) and before writeCompact
            // (hidden sub-blocks must already be cleared from subMask).
            occlude(camera, vanillaChunks);
            writeWater(encoder, device, view, vanillaChunks);
            writeCompact(encoder, device, camera);
        }
        // Six indices per quad, sized for the largest single mesh, since each draw starts from
        // index 0 and offsets by base vertex.
        if (maxQuads > 0 && !shaderMode)
            RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).requestIndexCount(maxQuads * 6);
        // Eviction runs every 64 frames, or on the frame after an allocation failure set reclaim;
        // world eviction follows so tile data and meshes age together.
        if ((frame & 63) == 0 || reclaim) {
            evict();
            reclaim = false;
            world.evict(frame);
        }
    }

    /**
     * Creates the rings, buffers and sampler on first use and again after close() nulled them. The
     * tile ring holds one 16-byte record per slot, and the mask buffer two ints per chunk of the
     * 128 × 128 grid.
     */
    private void ensureBuffers(GpuDevice device) {
        if (tileRing == null) tileRing = new MappableRingBuffer(() -> "Farlands tiles",
                258, MAX_SLOTS * 16);
        if (infoRing == null) infoRing = new MappableRingBuffer(() -> "Farlands info",
                130, INFO_BYTES);
        if (spriteBuffer == null) spriteBuffer = device.createBuffer(() -> "Farlands sprites",
                264, 524288L);
        if (waterSpriteBuffer == null) waterSpriteBuffer = device.createBuffer(() -> "Farlands water sprites",
                264, 262160L);
        if (maskBuffer == null) maskBuffer = device.createBuffer(() -> "Farlands mask",
                264, MASK * MASK * 8L);
        if (atlasSampler == null) atlasSampler = device.createSampler(AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.NEAREST, 1, OptionalDouble.empty());
    }

    /**
     * Marks at most 4096 changed tiles per frame as dirty; keys without a mesh are dropped, and
     * keys not yet polled stay in the world's queue for later frames. meshFor rebuilds dirty
     * meshes when selected.
     */
    private void drainChanged(LodWorld world) {
        Long key;
        int budget = 4096;
        while (budget-- > 0 && (key = world.pollChanged()) != null) {
            Mesh mesh = meshes.get((long) key);
            if (mesh != null) mesh.dirty = true;
        }
    }

    /**
     * Moves finished meshes from built into GPU memory within the frame budget. A result is
     * installed only if its mesh still exists in the same slot and the same generation; otherwise
     * it is freed. Shader-format results become buffers owned by shaderPath; the others become
     * arena allocations plus optional water.
     */
    private void upload(CommandEncoder encoder, GpuDevice device) {
        long bytes = 0;
        long start = System.nanoTime();
        Built item;
        while (bytes < UPLOAD_BUDGET && System.nanoTime() - start < UPLOAD_NANOS
                && (item = built.poll()) != null) {
            // Removed from meshing first, so the tile can be submitted again even when this result
            // is discarded.
            meshing.remove(item.key);
            Mesh mesh = meshes.get(item.key);
            // Discards results for meshes evicted meanwhile, for slots since reused by another
            // tile, and for jobs started before a clearMeshes.
            if (mesh == null || mesh.slot != item.slot || item.generation != meshGeneration) {
                item.mesh.free();
                continue;
            }
            if (item.mesh.format() == LodMesher.Format.SHADER) {
                if (!shaderMode || shaderPath == null) {
                    item.mesh.free();
                    continue;
                }
                // An empty shader mesh keeps vao 0, which cull() treats as nothing to draw.
                int[] ids = item.mesh.quads() == 0 ? new int[]{0, 0}
                        : shaderPath.upload(item.mesh.data(), item.mesh.quads());
                // Counted at 64 bytes per quad against the frame budget.
                bytes += item.mesh.quads() * 64L;
                item.mesh.free();
                releaseShaderBuffers(mesh);
                releaseWater(mesh);
                // A previous arena build of this tile is no longer drawn in shader mode, so its
                // space goes to the deferred queue.
                if (mesh.allocation != null && mesh.arena != null)
                    pendingFrees.add(new PendingFree(frame, mesh.arena, mesh.allocation));
                mesh.allocation = null;
                mesh.arena = null;
                mesh.vbo = ids[0];
                mesh.vao = ids[1];
                mesh.quads = item.mesh.quads();
                mesh.fluidQuads = item.mesh.fluidQuads();
                mesh.surfaceQuads = item.mesh.surfaceQuads();
                mesh.format = LodMesher.Format.SHADER;
                mesh.minY = item.minY;
                mesh.maxY = item.maxY;
                // bounds keeps surfaceY as the low end rather than minY, so coveredByVanilla
                // checks only the sections from the surface upward.
                remember(item.key, item.surfaceY, item.maxY);
                if (mesh.ready) rebuilds++;
                mesh.ready = true;
                continue;
            }
            // Arena-format results cannot be drawn in shader mode and are dropped.
            if (shaderMode) {
                item.mesh.free();
                continue;
            }
            // A mesh with no quads gets no arena space and keeps a null allocation, which cull()
            // and the draw code treat as no solid geometry.
            long size = item.mesh.quads() == 0 ? 0 : item.mesh.bytes();
            Arena arena = null;
            TlsfAllocator.Allocation allocation = null;
            if (size > 0) {
                // First fit: arenas are tried in creation order, so older arenas fill up first.
                for (Arena a : arenas) {
                    allocation = a.allocator.allocate(size, 16);
                    if (allocation != null) {
                        arena = a;
                        break;
                    }
                }
                // A new arena is opened only while under MAX_ARENAS and only for data that fits in
                // one arena.
                if (allocation == null && arenas.size() < MAX_ARENAS && size <= ARENA_BYTES) {
                    Arena a = new Arena(device, arenas.size());
                    arenas.add(a);
                    allocation = a.allocator.allocate(size, 16);
                    arena = allocation == null ? null : a;
                }
                // On failure the mesh keeps its previous allocation and ready state, so old
                // geometry stays on screen; dirty plus retryFrame rebuild it after RETRY_FRAMES,
                // memoryFull raises detailScale in this frame's select(), and reclaim forces
                // eviction.
                if (allocation == null) {
                    item.mesh.free();
                    mesh.dirty = true;
                    mesh.retryFrame = frame + RETRY_FRAMES;
                    memoryFull = true;
                    reclaim = true;
                    continue;
                }
                encoder.writeToBuffer(arena.buffer.slice(allocation.getOffsetFromHeap(), size),
                        item.mesh.data());
                bytes += size;
            }
            // Any previous water is released first; arena water goes to the deferred queue, so the
            // placement below cannot reuse that space this frame.
            releaseWater(mesh);
            // Vanilla-pipeline water uses 112 bytes per quad in a buffer of its own, later bound
            // as a vertex buffer.
            if (item.mesh.waterQuads() > 0 && vanillaWater) {
                long waterBytes = item.mesh.waterQuads() * 112L;
                mesh.water = device.createBuffer(() -> "Farlands water", 40, waterBytes);
                encoder.writeToBuffer(mesh.water.slice(), item.mesh.water());
                mesh.waterQuads = item.mesh.waterQuads();
                mesh.waterPatches = item.mesh.waterPatches();
                bytes += waterBytes;
            } else if (item.mesh.waterQuads() > 0) {
                long waterBytes = item.mesh.waterQuads() * 16L;
                if (!placeWater(device, encoder, mesh, item.mesh.water(), waterBytes)) {
                    mesh.water = device.createBuffer(() -> "Farlands water", 264, waterBytes);
                    encoder.writeToBuffer(mesh.water.slice(), item.mesh.water());
                }
                mesh.waterQuads = item.mesh.waterQuads();
                mesh.waterPatches = item.mesh.waterPatches();
                bytes += waterBytes;
            }
            item.mesh.free();
            // The previous arena allocation is queued for release only now, after the new data has
            // been written elsewhere.
            if (mesh.allocation != null && mesh.arena != null)
                pendingFrees.add(new PendingFree(frame, mesh.arena, mesh.allocation));
            mesh.arena = arena;
            mesh.allocation = allocation;
            releaseShaderBuffers(mesh);
            mesh.quads = item.mesh.quads();
            mesh.fluidQuads = item.mesh.fluidQuads();
            mesh.surfaceQuads = item.mesh.surfaceQuads();
            mesh.buckets = item.mesh.solidBuckets();
            mesh.groups = item.mesh.solidGroups();
            mesh.subBounds = item.mesh.subBounds();
            mesh.occluders = item.mesh.occluders();
            // A fresh version makes occlusion results and selection hashes from the old geometry
            // stop matching.
            mesh.version = ++uploads;
            mesh.format = LodMesher.Format.FARLANDS;
            mesh.materials = item.mesh.materials();
            mesh.yBase = item.mesh.yBase();
            mesh.bytes = size;
            mesh.minY = item.minY;
            mesh.maxY = item.maxY;
            remember(item.key, item.surfaceY, item.maxY);
            if (mesh.ready) rebuilds++;
            mesh.ready = true;
        }
    }

    /**
     * Batched drawing needs indirect and multi-draw-indirect draws, a non-zero first instance, a
     * positive draw-count limit, and no known multi-draw issue reported by the device.
     */
    private static boolean batchSupported(GpuDevice device) {
        DeviceInfo info = device.getDeviceInfo();
        return info.features().drawIndirect() && info.features().multiDrawIndirect()
                && info.features().nonZeroFirstInstance()
                && info.limits().maxDrawIndirectDrawCount() > 0
                && !info.hintsAndWorkarounds().multiDrawIndirectHasKnownIssues();
    }

    /**
     * Returns false when batching is unsupported, the data exceeds one water arena, or no arena
     * has room and all 32 exist; the caller then falls back to a standalone buffer.
     */
    private boolean placeWater(GpuDevice device, CommandEncoder encoder, Mesh mesh,
            ByteBuffer data, long bytes) {
        if (!batchSupported(device) || bytes > WATER_ARENA_BYTES) return false;
        WaterArena arena = null;
        TlsfAllocator.Allocation allocation = null;
        for (WaterArena a : waterArenas) {
            allocation = a.allocator.allocate(bytes, 16);
            if (allocation != null) {
                arena = a;
                break;
            }
        }
        if (allocation == null && waterArenas.size() < MAX_WATER_ARENAS) {
            WaterArena a = new WaterArena(device, waterArenas.size());
            waterArenas.add(a);
            allocation = a.allocator.allocate(bytes, 16);
            arena = allocation == null ? null : a;
        }
        if (allocation == null) return false;
        encoder.writeToBuffer(arena.buffer.slice(allocation.getOffsetFromHeap(), bytes), data);
        mesh.water = arena.buffer;
        mesh.waterArena = arena;
        mesh.waterAllocation = allocation;
        // Allocations are 16-byte aligned, so the division by WATER_VERTEX_BYTES is exact.
        mesh.waterBase = (int) (allocation.getOffsetFromHeap() / WATER_VERTEX_BYTES);
        return true;
    }

    // Allocations are only returned once the GPU can no longer be reading them.
    private void releaseFrees(boolean all) {
        while (!pendingWaterFrees.isEmpty() &&
                (all || frame - pendingWaterFrees.peekFirst().frame > 4)) {
            PendingWaterFree free = pendingWaterFrees.pollFirst();
            free.arena.allocator.free(free.allocation);
        }
        while (!pendingFrees.isEmpty() &&
                (all || frame - pendingFrees.peekFirst().frame > 4)) {
            PendingFree free = pendingFrees.pollFirst();
            free.arena.allocator.free(free.allocation);
        }
    }

    /**
     * Rebuilds selected and leaves by walking the quadtree down from every root tile within total
     * blocks of the camera. Each root tile either resolves fully (COVERED) or leaves gaps, and
     * selectionComplete records whether all of them resolved.
     */
    private void select(LodWorld world, Vec3 camera, int vanillaChunks) {
        selected.clear();
        requested.clear();
        LongOpenHashSet swap = previousLeaves;
        previousLeaves = leaves;
        leaves = swap;
        leaves.clear();
        Minecraft mc = Minecraft.getInstance();
        adaptDetail();
        // Cells per level come from the quality setting for the window height and field of view,
        // divided by detailScale and never below 32.
        int cells = Math.max(32, Math.round(FarlandsSettings.quality.cellsPerLevel(
                mc.getWindow().getHeight(), mc.options.fov().get()) / detailScale));
        // Selection radius in blocks: with 12 vanilla chunks and 64 LOD chunks it is 76 × 16 =
        // 1216.
        double total = (vanillaChunks + FarlandsSettings.lodChunks) * 16.0;
        // One level above what the full radius needs, capped at 7: with total 1216 and 64 cells,
        // 1216 / 64 = 19 gives level 4, so roots are level 5 and 64 << 5 = 2048 blocks wide.
        int rootLevel = Math.min(7, levelFor(total, cells) + 1);
        this.rootLevel = rootLevel;
        int rootSize = 64 << rootLevel;
        // Root tiles spanning camera ± total: a camera at x = 100 with total 1216 and root size
        // 2048 gives tx from floor(-0.545) = -1 to floor(0.643) = 0.
        int minTx = (int) Math.floor((camera.x - total) / rootSize);
        int maxTx = (int) Math.floor((camera.x + total) / rootSize);
        int minTz = (int) Math.floor((camera.z - total) / rootSize);
        int maxTz = (int) Math.floor((camera.z + total) / rootSize);
        boolean complete = true;
        for (int tz = minTz; tz <= maxTz; tz++) {
            for (int tx = minTx; tx <= maxTx; tx++) {
                complete &= visit(world, rootLevel, tx, tz, camera, total, cells, vanillaChunks) == COVERED;
            }
        }
        selectionComplete = complete;
        // Counts leaves that were not leaves in the previous frame.
        LongIterator it = leaves.iterator();
        while (it.hasNext()) {
            if (!previousLeaves.contains(it.nextLong())) selectionChanges++;
        }
    }

    /**
     * Raises detailScale by 15% when an upload ran out of arena space, at most once per second.
     * Without pressure, and once 15 seconds have passed since the last change, it walks the scale
     * back toward 1 if the arena bytes in use are below a fixed threshold.
     */
    private void adaptDetail() {
        long now = Util.getMillis();
        if (memoryFull) {
            memoryFull = false;
            if (now - pressureMillis >= 1000) {
                detailScale = Math.min(MAX_DETAIL_SCALE, detailScale * 1.15f);
                pressureMillis = now;
            }
        } else if (detailScale <= 1f || now - pressureMillis < 15_000) {
        } else {
            long used = 0;
            ObjectIterator<Mesh> it = meshes.values().iterator();
            while (it.hasNext()) {
                Mesh mesh = it.next();
                // Only arena bytes count; shader buffers and water are not included.
                if (mesh.allocation != null) used += mesh.bytes;
            }
            if (used < 1181116006L) {
                detailScale = Math.max(1f, detailScale / 1.05f);
                // Setting pressureMillis 14 seconds back lets the next 5% step come about one
                // second later.
                pressureMillis = now - 14_000;
            }
        }
    }

    /**
     * Packs minY into the high 32 bits and maxY into the low 32: minY -64 and maxY 320 give
     * 0xFFFFFFC0_00000140. Past 300000 entries the map is cleared wholesale rather than trimmed.
     */
    private void remember(long key, int minY, int maxY) {
        if (bounds.size() > 300_000) bounds.clear();
        bounds.put(key, ((long) minY << 32) | (maxY & 0xFFFFFFFFL));
    }

    /**
     * Returns 0 below twice the cell count, otherwise floor(log2(distance / cells)) clamped to
     * 0..7: with 64 cells, distance 100 gives 0 and distance 300 gives 300 / 64 = 4 as an int, so
     * level 2.
     */
    private static int levelFor(double distance, int cells) {
        if (distance < cells * 2.0) return 0;
        int level = 31 - Integer.numberOfLeadingZeros((int) Math.min(Integer.MAX_VALUE,
                distance / cells));
        return Math.max(0, Math.min(7, level));
    }

    /**
     * Returns COVERED when this tile's area is fully handled (drawn, out of range or covered by
     * vanilla chunks), PARTIAL when some meshes were added, and EMPTY when nothing was. A tile
     * becomes a leaf when its distance warrants its level; otherwise its four children are visited
     * and the tile's own mesh fills whatever quadrants they miss.
     */
    private int visit(LodWorld world, int level, int tx, int tz, Vec3 camera, double total, int cells,
            int vanillaChunks) {
        int size = 64 << level;
        double x0 = tx * (double) size;
        double z0 = tz * (double) size;
        // Horizontal distance from the camera to the nearest point of the tile square; 0 when the
        // camera is above the tile.
        double dx = Math.max(0, Math.max(x0 - camera.x, camera.x - (x0 + size)));
        double dz = Math.max(0, Math.max(z0 - camera.z, camera.z - (z0 + size)));
        double near = Math.sqrt(dx * dx + dz * dz);
        // Tiles wholly beyond the selection radius need nothing and count as covered.
        if (near > total) return COVERED;
        // In shader mode a tile whose farthest corner lies within 35% of the vanilla radius is
        // skipped outright; otherwise tiles fully covered by loaded vanilla sections are skipped.
        if (shaderMode) {
            double fx = Math.max(Math.abs(x0 - camera.x), Math.abs(x0 + size - camera.x));
            double fz = Math.max(Math.abs(z0 - camera.z), Math.abs(z0 + size - camera.z));
            if (Math.sqrt(fx * fx + fz * fz) < vanillaChunks * 16.0 * 0.35) return COVERED;
        } else if (coveredByVanilla(level, tx, tz, size, camera, vanillaChunks)) return COVERED;
        long key = LodTile.key(level, tx, tz);
        // Distance in units of this level's cell span, so tiles at different levels compare on one
        // scale.
        double priority = near / ((double) cells * (1 << level));
        // Hysteresis: a tile that was a leaf last frame stays one while 1.2 × its distance still
        // warrants its level. With 64 cells a level-2 tile splits at 256 blocks, but an existing
        // level-2 leaf holds until about 213.
        if (level == 0 || levelFor(near, cells) >= level
                || (previousLeaves.contains(key) && levelFor(near * 1.2, cells) >= level)) {
            if (useTile(world, key, priority)) return COVERED;
            // While this leaf's mesh is not ready, ready meshes up to two levels below stand in
            // for it.
            if (level > 0) return standIn(level - 1, tx, tz, 2);
            return EMPTY;
        }
        int mark = selected.size();
        int[] starts = visitStarts[level];
        int missingMask = 0;
        // Child i sits at x offset i & 1 and z offset i >> 1, so bit 0 of missingMask is the
        // low-x, low-z quadrant.
        for (int i = 0; i < 4; i++) {
            starts[i] = selected.size();
            if (visit(world, level - 1, tx * 2 + (i & 1), tz * 2 + (i >> 1),
                    camera, total, cells, vanillaChunks) != COVERED) missingMask |= 1 << i;
        }
        starts[4] = selected.size();
        if (missingMask == 0) return COVERED;
        // Only root tiles are built and requested as fallbacks; a parent at a lower level is used
        // only if its mesh already exists.
        boolean standIn = level == rootLevel;
        Mesh own = standIn ? meshFor(world, key, priority * 0.5, false) : keepMesh(key);
        // Requested at half the priority value of a leaf of the same distance.
        if (standIn && (own == null || !own.ready) && (own == null || frame >= own.retryFrame)) {
            world.request(key, priority * 0.5, FarlandsSettings.generate, false);
        }
        if (own != null && own.ready) {
            // The parent tile fills in only the quadrants its children could not cover.
            if (!shaderMode) {
                for (int i = 3; i >= 0; i--) if ((missingMask >> i & 1) != 0)
                    selected.subList(starts[i], starts[i + 1]).clear();
            } else {
                while (selected.size() > mark) selected.removeLast();
            }
            own.quadMask = shaderMode ? 15 : missingMask;
            selected.add(own);
            fallbacks++;
            return COVERED;
        }
        // The caller treats PARTIAL as missing and, at the root level, fills the gap with its own
        // mesh.
        return selected.size() > mark ? PARTIAL : EMPTY;
    }

    /**
     * Adds ready meshes among the four children of (parentX, parentZ) at the given level,
     * descending into missing ones while depth allows; called with depth 2, it searches children
     * and grandchildren. COVERED only when all four quadrants are filled.
     */
    private int standIn(int level, int parentX, int parentZ, int depth) {
        int covered = 0;
        int any = 0;
        for (int i = 0; i < 4; i++) {
            int tx = parentX * 2 + (i & 1);
            int tz = parentZ * 2 + (i >> 1);
            Mesh mesh = meshes.get(LodTile.key(level, tx, tz));
            if (mesh != null && mesh.ready) {
                mesh.lastFrame = frame;
                mesh.quadMask = 15;
                selected.add(mesh);
                covered++;
                any++;
                continue;
            }
            if (level > 0 && depth > 1) {
                int below = standIn(level - 1, tx, tz, depth - 1);
                if (below == COVERED) covered++;
                if (below != EMPTY) any++;
            }
        }
        return covered == 4 ? COVERED : any > 0 ? PARTIAL : EMPTY;
    }

    /**
     * True when every chunk under a tile of at most 256 blocks lies inside the vanilla disk and
     * all sections spanning the tile's stored height range are loaded. A tile with no stored
     * bounds, or whose height range reaches more than the vanilla radius in sections away from the
     * camera, is never reported covered.
     */
    private boolean coveredByVanilla(int level, int tx, int tz, int size, Vec3 camera, int vanillaChunks) {
        VanillaCoverage cover = coverage;
        if (size > 256 || cover == null) return false;
        int cx0 = Math.floorDiv(tx * size, 16);
        int cz0 = Math.floorDiv(tz * size, 16);
        int n = size / 16;
        int camX = cameraBlockX >> 4;
        int camZ = cameraBlockZ >> 4;
        // Testing the four corner chunks first rejects most tiles before the per-chunk loop.
        if (!inside(cx0 - camX, cz0 - camZ, vanillaChunks)
                || !inside(cx0 + n - 1 - camX, cz0 - camZ, vanillaChunks)
                || !inside(cx0 - camX, cz0 + n - 1 - camZ, vanillaChunks)
                || !inside(cx0 + n - 1 - camX, cz0 + n - 1 - camZ, vanillaChunks)) return false;
        long packed = bounds.getOrDefault(LodTile.key(level, tx, tz), Long.MIN_VALUE);
        if (packed == Long.MIN_VALUE) return false;
        int reach = Math.max(1, vanillaChunks - 1);
        int cameraSection = cameraBlockY >> 4;
        // The cast to int keeps the high word for the low Y and the low word for the high Y; >> 4
        // turns block Y into a section.
        int low = (int) (packed >> 32) >> 4;
        int high = (int) packed >> 4;
        if (Math.abs(low - cameraSection) > reach || Math.abs(high - cameraSection) > reach)
            return false;
        int first = low - cover.minSection();
        int last = high - cover.minSection();
        if (first < 0 || last > 63 || last < first) return false;
        // Bits first to last inclusive: first 2, last 4 gives (~0 >>> 59) & (~0 << 2) = 0b11100.
        long need = (~0L >>> (63 - last)) & (~0L << first);
        for (int z = 0; z < n; z++)
            for (int x = 0; x < n; x++) {
                int cx = cx0 + x;
                int cz = cz0 + z;
                if (!inside(cx - camX, cz - camZ, vanillaChunks)) return false;
                if ((cover.bits(ChunkPos.pack(cx, cz)) & need) != need) return false;
            }
        return true;
    }

    /**
     * Disk test in chunk offsets with radius vanillaChunks - 1, at least 1: with 12 chunks the
     * radius is 11, so (8, 8) fails because 128 > 121.
     */
    private static boolean inside(int dx, int dz, int vanillaChunks) {
        int r = Math.max(1, vanillaChunks - 1);
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * Looks up a mesh without scheduling any work, only marking it used so eviction keeps it.
     */
    private @Nullable Mesh keepMesh(long key) {
        Mesh mesh = meshes.get(key);
        if (mesh != null) mesh.lastFrame = frame;
        return mesh;
    }

    /**
     * Selects the tile's mesh as a full leaf when ready; otherwise requests tile data, unless a
     * failed upload's retry delay is still running. Preview meshes are drawn but also ask the
     * world for an upgrade.
     */
    private boolean useTile(LodWorld world, long key, double priority) {
        Mesh mesh = meshFor(world, key, priority, true);
        if (mesh == null || !mesh.ready) {
            if (mesh == null || frame >= mesh.retryFrame)
                world.request(key, priority, FarlandsSettings.generate);
        }
        if (mesh == null || !mesh.ready) return false;
        if (mesh.preview) world.upgrade(key, priority);
        mesh.quadMask = 15;
        selected.add(mesh);
        leaves.add(key);
        return true;
    }

    /**
     * Returns the tile's mesh, submitting a meshing job when the mesh is missing, dirty or built
     * for the other format. It returns the existing, possibly stale, mesh whenever a job cannot
     * start now, so callers keep drawing old geometry until the new result is uploaded.
     */
    private @Nullable Mesh meshFor(LodWorld world, long key, double priority, boolean leaf) {
        Mesh mesh = meshes.get(key);
        LodMesher.Format wanted = shaderMode ? LodMesher.Format.SHADER : LodMesher.Format.FARLANDS;
        if (mesh != null) {
            mesh.lastFrame = frame;
            if (mesh.ready && !mesh.dirty && mesh.format == wanted) return mesh;
        }
        // At most about 96 jobs may be in flight or waiting for upload.
        if (meshing.contains(key) || meshing.size() + built.size() > 96) return mesh;
        if (mesh != null && frame < mesh.retryFrame) return mesh;
        LodTile tile = world.get(key);
        // No tile data yet: only a dirty mesh re-requests here; a missing mesh is requested by the
        // caller.
        if (tile == null) {
            if (mesh != null && mesh.dirty)
                world.request(key, priority, FarlandsSettings.generate, leaf);
            return mesh;
        }
        if (mesh == null) {
            // With no free slot, reclaim makes the next prepare() evict, and no mesh is returned
            // this frame.
            Integer slot = freeSlots.poll();
            if (slot == null) {
                reclaim = true;
                return null;
            }
            mesh = new Mesh(key, slot);
            meshes.put(key, mesh);
            bySlot[slot] = mesh;
        }
        mesh.lastFrame = frame;
        final Mesh target = mesh;
        final int slot = target.slot;
        final int generation = meshGeneration;
        final LodMesher.Format format = wanted;
        if (biomes == null) return target;
        // dirty is cleared before the job starts, so a change arriving during meshing marks it
        // again and causes another rebuild.
        target.dirty = false;
        target.preview = !tile.complete && world.isPreview(key);
        meshing.add(key);
        // The job reads only these locals and tile, apart from meshers, built and meshing, so
        // later changes to the renderer's fields do not affect it.
        final int minY = tile.minY;
        final int maxY = tile.maxY;
        final int surfaceY = tile.surfaceY;
        final Registry<Biome> biomes = this.biomes;
        final boolean layer = waterLayer;
        final int floor = this.floor;
        // Both the failure path and the pool's second callback drop the key from meshing, so the
        // tile can be submitted again.
        pool.submit(priority - 1000, () -> {
            try {
                LodMesher mesher = meshers.get();
                LodMesher.Mesh built = mesher.build(tile, slot, biomes, format, layer, floor);
                // The lower Y bound includes the mesher's lowest emitted point, which can lie
                // below the tile's own minY.
                this.built.add(new Built(key, Math.min(minY, mesher.lowest()), maxY,
                        surfaceY, slot, generation, built));
            } catch (RuntimeException | Error e) {
                meshing.remove(key);
                throw e;
            }
        }, () -> meshing.remove(key));
        return target;
    }

    /**
     * Turns selected into draws and clipped, skipping meshes with nothing uploaded, and tallies
     * maxQuads and drawnQuads. The test box extends 64 blocks below minY and 32 above maxY, the
     * same margins facing() uses for the top and bottom buckets.
     */
    private void cull(Frustum frustum, int minY, int vanillaChunks) {
        int camChunkX = cameraBlockX >> 4;
        int camChunkZ = cameraBlockZ >> 4;
        maxQuads = 0;
        long quads = 0;
        for (Mesh mesh : selected) {
            mesh.lastFrame = frame;
            if ((mesh.quads == 0 && mesh.waterQuads == 0)
                    || (shaderMode ? mesh.vao == 0 : mesh.allocation == null && mesh.water == null)) continue;
            int level = LodTile.keyLevel(mesh.key);
            int size = 64 << level;
            double x0 = LodTile.keyX(mesh.key) * (double) size;
            double z0 = LodTile.keyZ(mesh.key) * (double) size;
            double y0 = mesh.minY - 64;
            double y1 = mesh.maxY + 32;
            int inside = frustum.cubeInFrustum(new BoundingBox((int) x0, (int) y0, (int) z0,
                    (int) x0 + size - 1, (int) y1 - 1, (int) z0 + size - 1));
            // For -2 every sub-block stays enabled; for -1 each sub-block is tested on its own,
            // except in shader mode, where meshes have no sub-blocks.
            if (inside == -2 || inside == -1) {
                mesh.subMask = inside == -2 || shaderMode ? -1
                        : subMask(frustum, mesh, (int) x0, (int) z0, size >> 6);
                int cx0 = Math.floorDiv((int) x0, 16);
                int cz0 = Math.floorDiv((int) z0, 16);
                int cx1 = Math.floorDiv((int) x0 + size - 1, 16);
                int cz1 = Math.floorDiv((int) z0 + size - 1, 16);
                // Tiles whose chunk span touches the square of vanillaChunks around the camera
                // chunk go to clipped, whose pipelines test the coverage mask; in shader mode
                // everything goes to draws.
                boolean near = cx1 >= camChunkX - vanillaChunks && cx0 <= camChunkX + vanillaChunks
                        && cz1 >= camChunkZ - vanillaChunks && cz0 <= camChunkZ + vanillaChunks;
                (near && !shaderMode ? clipped : draws).add(mesh);
                maxQuads = Math.max(maxQuads, Math.max(mesh.quads, mesh.waterQuads));
                // Arena meshes count only the quads ranges() would actually draw after face and
                // sub-block culling.
                quads += (shaderMode || mesh.allocation == null ? mesh.quads : visibleQuads(mesh))
                        + mesh.waterQuads;
            }
        }
        drawnQuads = quads;
    }

    public long hiddenQuads() {
        return hiddenQuads;
    }

    /**
     * Clears subMask bits for sub-blocks hidden by loaded vanilla sections (clipped meshes only),
     * by disabled quadrants and by the latest horizon occlusion result, and subtracts their quads
     * from drawnQuads. A new horizon job is submitted only after eight frames with unchanged
     * selection and camera, and never while one is running.
     */
    private void occlude(Vec3 camera, int vanillaChunks) {
        hiddenQuads = 0;
        if (shaderMode || !occlusionEnabled) return;
        long hidden = 0;
        for (Mesh mesh : clipped) hidden += hide(mesh, coveredSubs(mesh, vanillaChunks));
        for (Mesh mesh : draws) if (mesh.quadMask != 15) hidden += hide(mesh, maskedSubs(mesh));
        for (Mesh mesh : clipped) if (mesh.quadMask != 15) hidden += hide(mesh, maskedSubs(mesh));

        if (selectionComplete && !insideBlock(camera)) {
            // Mixing the canopy setting into the hash makes results computed with the other
            // setting stop matching.
            long hash = selectionHash(vanillaChunks) ^ (canopyEnabled ? 0x9E3779B97F4A7C15L : 0);
            stableFrames = hash == lastHash && camera.equals(lastCamera) ? stableFrames + 1 : 0;
            lastHash = hash;
            lastCamera = camera;
            LodOcclusion.Result result = occlusion.result();
            // A result applies only if it was computed for this selection hash and covers the
            // current camera position.
            if (result != null && result.covers(camera.x, camera.y, camera.z, hash)) {
                hidden += applyHorizon(result, draws) + applyHorizon(result, clipped);
            } else if (stableFrames >= 8 && !occlusion.busy()) {
                occlusion.submit(job(camera, vanillaChunks, hash));
            }
        }
        hiddenQuads = hidden;
        drawnQuads -= hidden;
    }

    /**
     * A missing level also counts as inside a block, which disables horizon occlusion.
     */
    private static boolean insideBlock(Vec3 camera) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        return level == null || level.getBlockState(BlockPos.containing(camera)).isSolidRender();
    }

    /**
     * Order-independent: each mesh's mixed key, version and quadMask are summed, so the same
     * selection gives the same hash in any visiting order.
     */
    private long selectionHash(int vanillaChunks) {
        long hash = vanillaChunks;
        for (Mesh mesh : selected)
            hash += HashCommon.mix(mesh.key * 31L + mesh.version * 0x9E3779B97F4A7C15L + mesh.quadMask);
        return hash;
    }

    /**
     * Only arena meshes contribute occluders, since those alone carry subBounds and occluders.
     */
    private LodOcclusion.Job job(Vec3 camera, int vanillaChunks, long hash) {
        LodOcclusion.Job job = new LodOcclusion.Job();
        job.x = camera.x;
        job.y = camera.y;
        job.z = camera.z;
        job.tolerance = 0.001;
        job.margin = 0.5;
        job.leafRadius = (vanillaChunks + 2) * 24.0;
        job.canopy = canopyEnabled;
        job.hash = hash;
        for (Mesh mesh : selected)
            if (mesh.format == LodMesher.Format.FARLANDS && mesh.allocation != null)
                job.add(mesh.key, mesh.version, mesh.quadMask, mesh.subBounds, mesh.occluders);
        return job;
    }

    /**
     * Each visible entry holds the mesh version in its high 32 bits and a mask of visible
     * sub-blocks in the low 32; entries equal to -1 or made for another version are skipped, and
     * the inverse of the mask is hidden.
     */
    private long applyHorizon(LodOcclusion.Result result, java.util.List<Mesh> list) {
        long hidden = 0;
        for (Mesh mesh : list) {
            long value = result.visible.get(mesh.key);
            if (value != -1 && (int) (value >>> 32) == mesh.version)
                hidden += hide(mesh, ~(int) value);
        }
        return hidden;
    }

    /**
     * Clears the sub-blocks in subs from subMask and returns how many quads that saves, counting
     * only buckets that face the camera, as ranges() would. Bits already cleared add nothing, so
     * overlapping calls do not double count. Meshes without an allocation have their bits cleared
     * but report 0.
     */
    private long hide(Mesh mesh, int subs) {
        int clear = mesh.subMask & subs;
        if (clear == 0) return 0;
        mesh.subMask &= ~clear;
        if (mesh.allocation == null) return 0;
        int size = 64 << LodTile.keyLevel(mesh.key);
        double x0 = LodTile.keyX(mesh.key) * (double) size;
        double z0 = LodTile.keyZ(mesh.key) * (double) size;
        long quads = 0;
        for (int i = 0; i < 7; i++) {
            if (mesh.buckets[i] == 0) continue;
            if (!facing(LodMesher.BUCKET_FACES[i], camera, x0, z0, size, mesh.minY, mesh.maxY))
                continue;
            for (int part = 0; part < 32; part++)
                if ((clear >>> part & 1) != 0) quads += mesh.groups[i * 32 + part];
        }
        return quads;
    }

    /**
     * Returns sub-blocks lying entirely in quadrants left to other tiles. Each sub-block's box,
     * widened by one block, is tested against the quadrants enabled in quadMask: at level 1, cell
     * 2 and half 64, minX byte 40 gives 79, so only the high-x quadrants (1 and 3) can show it,
     * and with quadMask 0b0101 it is hidden.
     */
    private int maskedSubs(Mesh mesh) {
        int cell = 1 << LodTile.keyLevel(mesh.key);
        int half = 32 * cell;
        int subs = 0;
        for (int sub = 0; sub < 32; sub++) {
            int x0 = mesh.subBounds[sub * 2];
            // A sub-block whose two bound words are both 0 holds no geometry and is skipped.
            if (x0 == 0 && mesh.subBounds[sub * 2 + 1] == 0) continue;
            int minX = (x0 & 255) * cell - 1;
            int maxX = (x0 >>> 8 & 255) * cell + 1;
            int minZ = (x0 >>> 16 & 255) * cell - 1;
            int maxZ = (x0 >>> 24 & 255) * cell + 1;
            boolean shown = false;
            for (int quadrant = 0; quadrant < 4 && !shown; quadrant++) {
                boolean overlapX = (quadrant & 1) != 0 ? maxX >= half : minX < half;
                boolean overlapZ = (quadrant & 2) != 0 ? maxZ >= half : minZ < half;
                shown = overlapX && overlapZ && (mesh.quadMask >> quadrant & 1) != 0;
            }
            if (!shown) subs |= 1 << sub;
        }
        return subs;
    }

    /**
     * Returns enabled sub-blocks whose every chunk lies inside the vanilla disk with all sections
     * spanning the sub-block's height loaded, according to the CPU mask copy. Sub-blocks reaching
     * more than the vanilla radius in sections from the camera are never hidden.
     */
    private int coveredSubs(Mesh mesh, int vanillaChunks) {
        VanillaCoverage cover = coverage;
        if (cover == null || maskVersion < 0) return 0;
        int level = LodTile.keyLevel(mesh.key);
        int size = 64 << level;
        int cell = 1 << level;
        int x0 = LodTile.keyX(mesh.key) * size;
        int z0 = LodTile.keyZ(mesh.key) * size;
        int reach = Math.max(1, vanillaChunks - 1);
        int camX = cameraBlockX >> 4;
        int camZ = cameraBlockZ >> 4;
        int camSection = cameraBlockY >> 4;
        int minSection = cover.minSection();
        int subs = 0;
        for (int sub = 0; sub < 32; sub++) {
            if ((mesh.subMask >>> sub & 1) == 0) continue;
            int xz = mesh.subBounds[sub * 2];
            int y = mesh.subBounds[sub * 2 + 1];
            if (xz == 0 && y == 0) continue;
            // Low Y: the low 16 bits / 16 - 2048 give block Y, one more block below is included,
            // then it becomes a section; 34816 gives 2176 - 2048 - 1 = 127, section 7.
            int lowSection = Math.floorDiv(
                    Math.floorDiv(y & 65535, 16) - 2048 - 1, 16);
            // High Y rounds up, adds one block and becomes a section: a high word of 36000 gives
            // 2250 - 2048 + 1 = 203, section 12.
            int highSection = Math.floorDiv(
                    Math.floorDiv((y >>> 16) + 15, 16) - 2048 + 1, 16);
            if (lowSection < camSection - reach || highSection > camSection + reach)
                continue;
            int first = lowSection - minSection;
            int last = highSection - minSection;
            if (first < 0 || last > 63) continue;
            long need = (~0L >>> (63 - last)) & (~0L << first);
            // The sub-block's byte bounds are scaled by the cell size and widened by one block
            // before conversion to chunks, matching maskedSubs.
            int cx0 = Math.floorDiv(x0 + (xz & 255) * cell - 1, 16);
            int cx1 = Math.floorDiv(x0 + (xz >>> 8 & 255) * cell + 1, 16);
            int cz0 = Math.floorDiv(z0 + (xz >>> 16 & 255) * cell - 1, 16);
            int cz1 = Math.floorDiv(z0 + (xz >>> 24 & 255) * cell + 1, 16);
            boolean all = true;
            for (int cz = cz0; cz <= cz1 && all; cz++)
                for (int cx = cx0; cx <= cx1 && all; cx++) {
                    if (!inside(cx - camX, cz - camZ, vanillaChunks)) all = false;
                    else {
                        // Same wrapped addressing as writeMask, so chunks farther than 63 from the
                        // camera would collide; the inside() test above excludes them first.
                        int index = ((cz & 127) * MASK + (cx & 127)) * 2;
                        long bits = (mask[index] & 0xFFFFFFFFL) | (long) mask[index + 1] << 32;
                        all = (bits & need) == need;
                    }
                }
            if (all) subs |= 1 << sub;
        }
        return subs;
    }

    /**
     * Writes each drawn mesh's 16-byte record at its slot: tile origin relative to the camera in x
     * and z, camera y, and quadMask + 16 × size in one float. Level 2 with quadMask 5 stores 5 +
     * 16 × 256 = 4101, exact in a float. Records of slots not drawn this frame are not written.
     */
    private void writeTiles(Vec3 camera) {
        if (draws.isEmpty() && clipped.isEmpty()) return;
        tileRing.rotate();
        try (GpuBufferSlice.MappedView view = tileRing.currentBuffer().map(false, true)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            for (Mesh mesh : allDraws()) {
                int level = LodTile.keyLevel(mesh.key);
                int size = 64 << level;
                int base = mesh.slot * 16;
                data.putFloat(base, (float) (LodTile.keyX(mesh.key) * (double) size - camera.x));
                data.putFloat(base + 4, (float) camera.y);
                data.putFloat(base + 8, (float) (LodTile.keyZ(mesh.key) * (double) size - camera.z));
                data.putFloat(base + 12, mesh.quadMask + 16 * size);
            }
        }
    }

    /**
     * Uploads sprite data only when the table's version changes, 8 floats (32 bytes) per sprite,
     * plus the separate water sprite table. While the table is empty the version is not recorded,
     * so it is checked again on later frames.
     */
    private void writeSprites(CommandEncoder encoder) {
        int version = sprites.version();
        if (version == uploadedSpriteVersion) return;
        int count = sprites.count();
        if (count != 0) {
            ByteBuffer data = MemoryUtil.memAlloc(count * 32);
            try {
                float[] values = sprites.data();
                for (int i = 0; i < count * 8; i++) data.putFloat(values[i]);
                data.flip();
                encoder.writeToBuffer(spriteBuffer.slice(0, count * 32L), data);
            } finally {
                MemoryUtil.memFree(data);
            }
            ByteBuffer waterSpriteData = MemoryUtil.memCalloc(262160);
            try {
                sprites.waterData(waterSpriteData.asFloatBuffer(), 16384);
                encoder.writeToBuffer(waterSpriteBuffer.slice(), waterSpriteData);
            } finally {
                MemoryUtil.memFree(waterSpriteData);
            }
            uploadedSpriteVersion = version;
            uploadedSprites = count;
        }
    }

    /**
     * Rebuilds the wrapped 128 × 128 mask of loaded section bits for chunks inside the vanilla
     * disk, only when marked dirty or the coverage version changed. The radius is capped at 63 so
     * the 127 chunk offsets from -63 to 63 map to distinct wrapped cells.
     */
    private void writeMask(CommandEncoder encoder, VanillaCoverage cover, int vanillaChunks, Vec3 camera) {
        if (!maskDirty && cover.version() == maskVersion) return;
        maskDirty = false;
        maskVersion = cover.version();
        Arrays.fill(mask, 0);
        int camX = (int) Math.floor(camera.x) >> 4;
        int camZ = (int) Math.floor(camera.z) >> 4;
        int radius = Math.min(vanillaChunks, 63);
        for (int dz = -radius; dz <= radius; dz++)
            for (int dx = -radius; dx <= radius; dx++) {
                if (!inside(dx, dz, vanillaChunks)) continue;
                int cx = camX + dx;
                int cz = camZ + dz;
                long bits = cover.bits(ChunkPos.pack(cx, cz));
                if (bits == 0) continue;
                int index = ((cz & 127) * MASK + (cx & 127)) * 2;
                mask[index] = (int) bits;
                mask[index + 1] = (int) (bits >>> 32);
            }
        ByteBuffer data = MemoryUtil.memAlloc(mask.length * 4);
        try {
            data.asIntBuffer().put(mask);
            encoder.writeToBuffer(maskBuffer.slice(), data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    /**
     * Fills the std140 info block: view matrix; highest mip level, texture flag, vanilla radius
     * and minimum section; integer camera block plus an environment flag; and the camera's
     * fractional offset within its block plus a legacy fog flag. Sending the camera as whole
     * blocks plus a fraction avoids float rounding at large coordinates.
     */
    private void writeInfo(Matrix4fc view, int vanillaChunks, Vec3 camera) {
        infoRing.rotate();
        AbstractTexture atlas = Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_BLOCKS);
        int mips = atlas.getTexture().getMipLevels();
        try (GpuBufferSlice.MappedView mapped = infoRing.currentBuffer().map(false, true)) {
            Std140Builder.intoBuffer(mapped.data())
                    .putMat4f(view)
                    .putVec4(mips - 1, FarlandsSettings.textures ? 1.0f : 0.0f, vanillaChunks,
                            coverage == null ? 0.0f : coverage.minSection())
                    .putIVec4(cameraBlockX, cameraBlockY, cameraBlockZ,
                            SkyFog.environmentSetByOthers() ? 1 : 0)
                    .putVec4((float) (camera.x - cameraBlockX),
                            (float) (camera.y - cameraBlockY),
                            (float) (camera.z - cameraBlockZ),
                            SkyFog.legacy ? 1.0f : 0.0f);
        }
    }

    /**
     * Draws shader-mode meshes through shaderPath, either their solid quads or their fluid quads.
     * Fluid quads follow the solid ones in each mesh, so the fluid call starts at the solid count
     * while the solid call starts at 0. When the solid pass has nothing to draw, shaderPath is
     * cleared instead.
     */
    public void renderShader(boolean fluid, float rebaseY) {
        if (!shaderMode || shaderPath == null) return;
        boolean any = false;
        if (world != null) for (Mesh mesh : draws)
            if (fluid ? mesh.fluidQuads > 0 : mesh.quads - mesh.fluidQuads > 0) {any = true; break;}
        if (!any) {
            if (!fluid) shaderPath.clear();
            return;
        }
        shaderPath.begin(fluid, rebaseY);
        try {
            for (Mesh mesh : draws) {
                int level = LodTile.keyLevel(mesh.key);
                int size = 64 << level;
                float ox = (float) (LodTile.keyX(mesh.key) * (double) size - camera.x);
                float oy = (float) (-2048 - camera.y);
                float oz = (float) (LodTile.keyZ(mesh.key) * (double) size - camera.z);
                int solid = mesh.quads - mesh.fluidQuads;
                if (fluid) shaderPath.draw(true, mesh.vao, ox, oy, oz, solid, mesh.fluidQuads);
                else shaderPath.draw(false, mesh.vao, ox, oy, oz, 0, solid);
            }
        } finally {
            shaderPath.end(fluid);
        }
    }

    /**
     * Collects water meshes from draws and clipped, marking clipped ones for the coverage test,
     * and writes the terrain transform. Section uniforms for single draws are written when
     * batching is off or any water mesh lies outside a water arena; indirect commands are written
     * whenever batching is possible.
     */
    private void writeWater(CommandEncoder encoder, GpuDevice device, Matrix4fc view, int vanillaChunks) {
        waterSegments.clear();
        waterSegmentCommands.clear();
        waterBatchedFrame = false;
        if (!waterLayer) return;
        waterRadius = vanillaChunks;
        for (Mesh mesh : draws)
            if (mesh.water != null) {
                mesh.waterClip = false;
                waterDraws.add(mesh);
            }
        for (Mesh mesh : clipped)
            if (mesh.water != null) {
                mesh.waterClip = true;
                waterDraws.add(mesh);
            }
        int count = waterDraws.size();
        if (count == 0) return;
        GpuTexture atlas = Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_BLOCKS).getTexture();
        waterTerrain = RenderSystem.getDynamicUniforms().writeTerrainTransform(
                view, atlas.getWidth(0), atlas.getHeight(0));
        boolean batch = !vanillaWater && batchSupported(device);
        boolean singles = !batch;
        for (int i = 0; i < count && !singles; i++) singles = waterDraws.get(i).waterAllocation == null;
        if (singles) writeWaterSections(encoder, device, count);
        if (batch) writeWaterCommands(encoder, device);
    }

    /**
     * Writes one chunk-section uniform per water mesh, with the tile origin and a scale of 1, at a
     * stride rounded up to the device's uniform alignment: a 40-byte block with 256-byte alignment
     * takes 256 bytes. Capacity grows to at least 64 and then to twice the highest power of two in
     * count, so 100 meshes give 128.
     */
    private void writeWaterSections(CommandEncoder encoder, GpuDevice device, int count) {
        int align = device.getDeviceInfo().limits().minUniformOffsetAlignment();
        int stride = (DynamicGpuData.CHUNK_SECTION_UBO_SIZE + align - 1) / align * align;
        if (waterSections == null || waterSectionCapacity < count) {
            if (waterSections != null) waterSections.close();
            waterSectionCapacity = Math.max(64, Integer.highestOneBit(count) << 1);
            waterSections = device.createBuffer(() -> "Farlands water sections",
                    136, (long) waterSectionCapacity * stride);
            waterSectionData = ByteBuffer.allocateDirect(waterSectionCapacity * stride)
                    .order(ByteOrder.nativeOrder());
        }
        ByteBuffer data = waterSectionData;
        data.clear();
        for (int i = 0; i < count; i++) {
            Mesh mesh = waterDraws.get(i);
            int size = 64 << LodTile.keyLevel(mesh.key);
            int offset = i * stride;
            mesh.waterOffset = offset;
            data.putInt(offset, LodTile.keyX(mesh.key) * size);
            data.putInt(offset + 4, 0);
            data.putInt(offset + 8, LodTile.keyZ(mesh.key) * size);
            data.putFloat(offset + 12, 1);
        }
        data.position(0).limit(count * stride);
        encoder.writeToBuffer(waterSections.slice(0, (long) count * stride), data);
    }

    /**
     * Builds one instance record per arena water mesh and indirect commands that draw its visible
     * quads, grouping consecutive meshes from the same arena into one segment. A mesh outside the
     * arenas ends the current segment and is added as a single draw. bound is an upper limit on
     * commands: one for a fully drawn mesh, otherwise one per patch of five ints.
     */
    private void writeWaterCommands(CommandEncoder encoder, GpuDevice device) {
        int bound = 0;
        int instances = 0;
        for (Mesh mesh : waterDraws)
            if (mesh.waterAllocation != null) {
                instances++;
                bound += mesh.quadMask == 15 && !mesh.waterClip
                        ? 1 : Math.max(1, mesh.waterPatches.length / 5);
            }
        // With no arena water, every mesh becomes a single-draw segment while the frame still
        // counts as batched.
        if (instances == 0) {
            for (Mesh mesh : waterDraws) {
                waterSegments.add(mesh);
                waterSegmentCommands.add(-1);
                waterSegmentCommands.add(-1);
            }
            waterBatchedFrame = true;
            return;
        }
        if (waterInstances == null || waterInstanceCapacity < instances) {
            if (waterInstances != null) waterInstances.close();
            waterInstanceCapacity = Math.max(256, Integer.highestOneBit(instances) << 1);
            waterInstances = device.createBuffer(() -> "Farlands water instances",
                    40, waterInstanceCapacity * 16L);
            waterInstanceData = ByteBuffer.allocateDirect(waterInstanceCapacity * 16)
                    .order(ByteOrder.nativeOrder());
        }
        if (waterCommands == null || waterCommandCapacity < bound) {
            if (waterCommands != null) waterCommands.close();
            waterCommandCapacity = Math.max(1024, Integer.highestOneBit(bound) << 1);
            waterCommands = device.createBuffer(() -> "Farlands water commands",
                    520, waterCommandCapacity * 20L);
            waterCommandData = ByteBuffer.allocateDirect(waterCommandCapacity * 20)
                    .order(ByteOrder.nativeOrder());
        }
        ByteBuffer inst = waterInstanceData;
        ByteBuffer cmd = waterCommandData;
        inst.clear();
        cmd.clear();

        int instance = 0;
        int commands = 0;
        int segmentStart = 0;
        WaterArena current = null;
        for (Mesh mesh : waterDraws) {
            if (mesh.waterAllocation == null) {
                if (current != null && commands > segmentStart)
                    addWaterSegment(current, segmentStart, commands - segmentStart);
                current = null;
                segmentStart = commands;
                waterSegments.add(mesh);
                waterSegmentCommands.add(-1);
                waterSegmentCommands.add(-1);
                continue;
            }
            if (mesh.waterArena != current) {
                if (current != null && commands > segmentStart)
                    addWaterSegment(current, segmentStart, commands - segmentStart);
                current = mesh.waterArena;
                segmentStart = commands;
            }
            int size = 64 << LodTile.keyLevel(mesh.key);
            inst.putInt(LodTile.keyX(mesh.key) * size).putInt(0)
                    .putInt(LodTile.keyZ(mesh.key) * size).putFloat(1);
            // An unclipped mesh with all quadrants shown is drawn in one command from waterBase.
            if (mesh.quadMask == 15 && !mesh.waterClip) {
                cmd.putInt(mesh.waterQuads * 6).putInt(1).putInt(0)
                        .putInt(mesh.waterBase).putInt(instance);
                commands++;
            } else {
                // Merge adjacent visible patches into as few draw commands as possible.
                int level = LodTile.keyLevel(mesh.key);
                int runStart = -1;
                int runQuads = 0;
                // Patches are five ints: local x and z in cells, first quad, quad count and a Y.
                // Patches whose quads follow on from the open run extend it: quads 0–9 and then
                // 10–14 give one 15-quad command, with base vertex waterBase + start × 4.
                for (int patch = 0; patch < mesh.waterPatches.length; patch += 5) {
                    int start = mesh.waterPatches[patch + 2];
                    int quads = mesh.waterPatches[patch + 3];
                    if (quads <= 0 || !waterPatchVisible(mesh, patch, 1 << level, size)) continue;
                    if (runStart >= 0 && runStart + runQuads == start) {
                        runQuads += quads;
                        continue;
                    }
                    if (runStart >= 0) {
                        cmd.putInt(runQuads * 6).putInt(1).putInt(0)
                                .putInt(mesh.waterBase + runStart * 4).putInt(instance);
                        commands++;
                    }
                    runStart = start;
                    runQuads = quads;
                }
                if (runStart >= 0) {
                    cmd.putInt(runQuads * 6).putInt(1).putInt(0)
                            .putInt(mesh.waterBase + runStart * 4).putInt(instance);
                    commands++;
                }
            }
            instance++;
        }
        if (current != null && commands > segmentStart)
            addWaterSegment(current, segmentStart, commands - segmentStart);
        inst.flip();
        cmd.flip();
        if (inst.remaining() > 0) encoder.writeToBuffer(waterInstances.slice(0, inst.remaining()), inst);
        if (cmd.remaining() > 0) encoder.writeToBuffer(waterCommands.slice(0, cmd.remaining()), cmd);
        waterBatchedFrame = true;
    }

    /**
     * Each segment stores its starting command and count as a pair, read back by renderWater.
     */
    private void addWaterSegment(WaterArena arena, int start, int count) {
        waterSegments.add(arena);
        waterSegmentCommands.add(start);
        waterSegmentCommands.add(count);
    }

    /**
     * A patch is hidden when its quadrant is disabled, or, for clipped meshes, when every chunk
     * under it lies inside the vanilla disk with the patch's section loaded. Patches beyond the
     * vertical reach or outside the mask's 64 sections stay visible.
     */
    private boolean waterPatchVisible(Mesh mesh, int patch, int scale, int size) {
        int[] patches = mesh.waterPatches;
        int localX = patches[patch] * scale;
        int localZ = patches[patch + 1] * scale;
        if (mesh.quadMask != 15) {
            int quadrant = (localX >= size / 2 ? 1 : 0) + (localZ >= size / 2 ? 2 : 0);
            if ((mesh.quadMask >> quadrant & 1) == 0) return false;
        }
        VanillaCoverage cover = coverage;
        if (!mesh.waterClip || cover == null) return true;
        int radius = waterRadius;
        int reach = Math.max(radius - 1, 1);
        int section = Math.floorDiv(patches[patch + 4] - 1, 16);
        if (Math.abs(section - (cameraBlockY >> 4)) > reach) return true;
        int bit = section - cover.minSection();
        if (bit < 0 || bit > 63) return true;
        // Patch extent in blocks: at scale 4 it is (16 / 4) × 4 = 16; at scale 32 it is 4 × 32 =
        // 128; never less than 16.
        int extent = Math.max(16, (scale <= 16 ? 16 / scale : 4) * scale);
        int x0 = LodTile.keyX(mesh.key) * size + localX;
        int z0 = LodTile.keyZ(mesh.key) * size + localZ;
        int camX = cameraBlockX >> 4;
        int camZ = cameraBlockZ >> 4;
        // >> binds more loosely than + and -, so the bound is (z0 + extent - 1) >> 4, the chunk of
        // the patch's last block.
        for (int cz = z0 >> 4; cz <= z0 + extent - 1 >> 4; cz++)
            for (int cx = x0 >> 4; cx <= x0 + extent - 1 >> 4; cx++) {
                if (!inside(cx - camX, cz - camZ, radius)) return true;
                if ((cover.bits(ChunkPos.pack(cx, cz)) >>> bit & 1) == 0) return true;
            }
        return false;
    }

    /**
     * Binds the pipeline and every uniform shared by the two own-water pipelines; renderWater
     * calls it again whenever it switches between single and batched draws.
     */
    private void bindWater(RenderPass pass, Minecraft mc, AbstractTexture atlas,
            RenderSystem.AutoStorageIndexBuffer indices, com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) {
        RenderSystem.bindDefaultUniforms(pass);
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        pass.setUniform("FarlandsInfo", infoRing.currentBuffer());
        pass.setUniform("TerrainUniform", waterTerrain);
        pass.setUniform("Sampler0", atlas.getTextureView(), atlasSampler);
        pass.setUniform("Sampler2", mc.gameRenderer.lightmap(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        pass.setUniform("FarlandsWaterSprites", waterSpriteBuffer);
        pass.setIndexBuffer(indices.getBuffer(), indices.type());
    }

    /**
     * Draws one water mesh with its own section uniform: vanilla water as a vertex buffer, own
     * water read from a bound buffer with no vertex buffer. It merges visible patches into runs
     * the same way writeWaterCommands does, but issues direct draws.
     */
    private void drawWaterSingle(RenderPass pass, Mesh mesh) {
        if (mesh.water == null || waterSections == null) return;
        pass.setUniform("ChunkSection", waterSections.slice(mesh.waterOffset,
                net.minecraft.client.renderer.DynamicGpuData.CHUNK_SECTION_UBO_SIZE));
        if (vanillaWater) {
            pass.setVertexBuffer(0, mesh.water.slice());
        } else {
            pass.setVertexBuffer(0, null);
            pass.setUniform("FarlandsWater", mesh.water);
        }
        if (mesh.quadMask == 15 && !mesh.waterClip) {
            pass.drawIndexed(mesh.waterQuads * 6, 1, 0, mesh.waterBase, 0);
            return;
        }
        int level = LodTile.keyLevel(mesh.key);
        int size = 64 << level;
        int runStart = -1;
        int runQuads = 0;
        for (int patch = 0; patch < mesh.waterPatches.length; patch += 5) {
            int start = mesh.waterPatches[patch + 2];
            int quads = mesh.waterPatches[patch + 3];
            if (quads <= 0 || !waterPatchVisible(mesh, patch, 1 << level, size)) continue;
            if (runStart >= 0 && runStart + runQuads == start) {
                runQuads += quads;
                continue;
            }
            if (runStart >= 0) pass.drawIndexed(runQuads * 6, 1, 0, mesh.waterBase + runStart * 4, 0);
            runStart = start;
            runQuads = quads;
        }
        if (runStart >= 0) pass.drawIndexed(runQuads * 6, 1, 0, mesh.waterBase + runStart * 4, 0);
    }

    /**
     * Three paths: vanilla water draws every mesh singly through the translucent terrain pipeline;
     * unbatched frames draw singly with the water pipeline; batched frames walk waterSegments,
     * rebinding only when switching between the multi-draw and single pipelines.
     */
    private void renderWater(RenderPass pass) {
        if (shaderMode || waterDraws.isEmpty() || world == null || waterTerrain == null) return;
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture atlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        pass.pushDebugGroup(() -> "Farlands water");
        if (vanillaWater) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.TRANSLUCENT_TERRAIN));
            pass.setUniform("TerrainUniform", waterTerrain);
            pass.setUniform("Sampler0", atlas.getTextureView(), atlasSampler);
            pass.setUniform("Sampler2", mc.gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setIndexBuffer(indices.getBuffer(), indices.type());
            for (Mesh mesh : waterDraws) drawWaterSingle(pass, mesh);
            pass.popDebugGroup();
            return;
        }
        if (!waterBatchedFrame) {
            bindWater(pass, mc, atlas, indices, FarlandsPipelines.WATER);
            for (Mesh mesh : waterDraws) drawWaterSingle(pass, mesh);
            pass.popDebugGroup();
            return;
        }
        int max = RenderSystem.getDevice().getDeviceInfo().limits().maxDrawIndirectDrawCount();
        int bound = 0;
        for (int s = 0; s < waterSegments.size(); s++) {
            Object segment = waterSegments.get(s);
            if (segment instanceof WaterArena arena) {
                if (bound != 1) {
                    bindWater(pass, mc, atlas, indices, FarlandsPipelines.WATER_MULTIDRAW);
                    pass.setVertexBuffer(0, waterInstances.slice());
                    bound = 1;
                }
                pass.setUniform("FarlandsWater", arena.buffer);
                int start = waterSegmentCommands.getInt(s * 2);
                int left = waterSegmentCommands.getInt(s * 2 + 1);
                // Commands are issued in chunks no larger than the device's indirect draw-count
                // limit.
                while (left > 0) {
                    int n = Math.min(left, max);
                    pass.drawIndexedIndirect(waterCommands.slice(start * 20L, n * 20L), n);
                    start += n;
                    left -= n;
                }
            } else {
                if (bound != 2) {
                    bindWater(pass, mc, atlas, indices, FarlandsPipelines.WATER);
                    bound = 2;
                }
                drawWaterSingle(pass, (Mesh) segment);
            }
        }
        pass.popDebugGroup();
    }

    /**
     * Settles pipelineModified from the observation made since the last probe, then captures the
     * current translucent pipeline for the next observation. The first observation is taken
     * directly; after that it takes three consecutive disagreeing observations to flip, so a
     * one-frame swap has no effect.
     */
    public void probePipelines() {
        if (pipelineSeen) {
            if (!pipelineProbed) {
                pipelineProbed = true;
                pipelineModified = pipelineObserved;
                pipelineVotes = 0;
            } else if (pipelineObserved == pipelineModified) {
                pipelineVotes = 0;
            } else if (++pipelineVotes >= PIPELINE_VOTES) {
                pipelineModified = pipelineObserved;
                pipelineVotes = 0;
            }
        }
        pipelineSeen = false;
        plainTranslucent = RenderSystem.getCompiledPipelineNullable(RenderPipelines.TRANSLUCENT_TERRAIN);
    }

    /**
     * Records whether the compiled translucent pipeline differs from the one captured by
     * probePipelines; nothing is recorded before the first capture.
     */
    private void observePipelines() {
        CompiledRenderPipeline plain = plainTranslucent;
        if (plain == null) return;
        CompiledRenderPipeline now = RenderSystem.getCompiledPipelineNullable(RenderPipelines.TRANSLUCENT_TERRAIN);
        pipelineObserved = now != null && now != plain;
        pipelineSeen = true;
    }

    /**
     * Always records a pipeline observation. In the water layer it draws the water; otherwise it
     * draws the clipped fluid parts that render() deferred, once per deferral.
     */
    public void renderFluid(RenderPass pass) {
        observePipelines();
        if (waterLayer) {
            renderWater(pass);
            return;
        }
        if (!lateFluid) return;
        lateFluid = false;
        if (shaderMode || clipped.isEmpty() || world == null) return;
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture atlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        pass.pushDebugGroup(() -> "Farlands fluid");
        RenderSystem.bindDefaultUniforms(pass);
        pass.setPipeline(RenderSystem.getCompiledPipeline(FarlandsPipelines.FLUID_CLIP));
        bind(pass, mc, atlas, RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS), true);
        drawList(pass, clipped, 1);
        drawList(pass, clipped, 2);
        pass.popDebugGroup();
    }

    /**
     * Draws unclipped and clipped solid parts, the compact batches, then both fluid parts. With
     * late set, clipped fluid is left for renderFluid().
     */
    public void render(RenderPass pass, boolean late) {
        this.lateFluid = late;
        if (shaderMode || (draws.isEmpty() && clipped.isEmpty()) || world == null) return;
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture atlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        pass.pushDebugGroup(() -> "Farlands");
        RenderSystem.bindDefaultUniforms(pass);
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        if (!draws.isEmpty()) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(FarlandsPipelines.TERRAIN));
            bind(pass, mc, atlas, indices, false);
            drawList(pass, draws, 0);
        }
        if (!clipped.isEmpty()) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(FarlandsPipelines.TERRAIN_CLIP));
            bind(pass, mc, atlas, indices, true);
            drawList(pass, clipped, 0);
        }
        drawCompact(pass, mc, atlas, indices);
        for (int part = 1; part <= 2; part++) {
            if (!draws.isEmpty()) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(FarlandsPipelines.FLUID));
                bind(pass, mc, atlas, indices, false);
                drawList(pass, draws, part);
            }
            if (!clipped.isEmpty() && !late) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(FarlandsPipelines.FLUID_CLIP));
                bind(pass, mc, atlas, indices, true);
                drawList(pass, clipped, part);
            }
        }
        pass.popDebugGroup();
    }

    /**
     * Binds everything the arena pipelines read; quads come from the bound arena buffer, so no
     * vertex buffer is set. Only the clip pipelines get the mask.
     */
    private void bind(RenderPass pass, Minecraft mc, AbstractTexture atlas,
            RenderSystem.AutoStorageIndexBuffer indices, boolean clip) {
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Sampler0", atlas.getTextureView(), atlasSampler);
        pass.setUniform("Sampler2", mc.gameRenderer.lightmap(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        pass.setUniform("FarlandsInfo", infoRing.currentBuffer());
        pass.setUniform("FarlandsTiles", tileRing.currentBuffer());
        pass.setUniform("FarlandsSprites", spriteBuffer);
        if (clip) pass.setUniform("FarlandsMask", maskBuffer);
        pass.setVertexBuffer(0, null);
        pass.setIndexBuffer(indices.getBuffer(), indices.type());
    }

    /**
     * With quads 100, fluidQuads 30 and surfaceQuads 10, parts 0, 1 and 2 hold 70, 20 and 10
     * quads.
     */
    private static int quadsOf(Mesh mesh, int part) {
        return part == 0 ? mesh.quads - mesh.fluidQuads
                : part == 1 ? mesh.fluidQuads - mesh.surfaceQuads : mesh.surfaceQuads;
    }

    /**
     * Base vertex of a part in the arena, four vertices per quad: for ordinary meshes the
     * allocation offset / 16 × 4, then the same 100/30/10 mesh puts part 1 at base + 280 and part
     * 2 at base + 360. Compact meshes use offset / 8 plus materials, for any part. Callers pass
     * only meshes with an allocation.
     */
    private static int baseOf(Mesh mesh, int part) {
        if (mesh.materials > 0) {
            return (int) (mesh.allocation.getOffsetFromHeap() / 8 + mesh.materials) * 4;
        }
        int base = (int) (mesh.allocation.getOffsetFromHeap() / 16) * 4;
        return part == 0 ? base
                : part == 1 ? base + (mesh.quads - mesh.fluidQuads) * 4
                : base + (mesh.quads - mesh.surfaceQuads) * 4;
    }

    /**
     * Fills rangeBase and rangeQuads with the vertex runs to draw and returns their count. Parts 1
     * and 2 are one run. Part 0 walks seven buckets, skipping back-facing ones and sub-blocks
     * cleared in subMask, and merges adjacent drawn groups: buckets of 10, 5 (back-facing) and 8
     * quads give runs (base, 10) and (base + 60, 8).
     */
    private int ranges(Mesh mesh, int part) {
        if (part != 0) {
            int quads = quadsOf(mesh, part);
            if (quads == 0) return 0;
            rangeBase[0] = baseOf(mesh, part);
            rangeQuads[0] = quads;
            return 1;
        }
        int size = 64 << LodTile.keyLevel(mesh.key);
        double x0 = LodTile.keyX(mesh.key) * (double) size;
        double z0 = LodTile.keyZ(mesh.key) * (double) size;
        Vec3 c = camera;
        int base = baseOf(mesh, 0);
        int n = 0;
        boolean open = false;
        boolean whole = mesh.subMask == -1;
        for (int i = 0; i < 7; i++) {
            int quads = mesh.buckets[i];
            if (quads == 0) continue;
            if (!facing(LodMesher.BUCKET_FACES[i], c, x0, z0, size, mesh.minY, mesh.maxY)) {
                open = false;
                base += quads * 4;
                continue;
            }
            if (whole) {
                if (open) rangeQuads[n - 1] += quads;
                else {
                    rangeBase[n] = base;
                    rangeQuads[n] = quads;
                    n++;
                    open = true;
                }
                base += quads * 4;
            } else {
                for (int sub = 0; sub < 32; sub++) {
                    int count = mesh.groups[i * 32 + sub];
                    if (count == 0) continue;
                    if ((mesh.subMask >>> sub & 1) != 0) {
                        if (open) rangeQuads[n - 1] += count;
                        else {
                            rangeBase[n] = base;
                            rangeQuads[n] = count;
                            n++;
                            open = true;
                        }
                    } else {
                        open = false;
                    }
                    base += count * 4;
                }
            }
        }
        return n;
    }

    /**
     * Sets the bit of each sub-block whose box, grown by one block on the low sides, passes the
     * same -2 / -1 frustum test as the whole tile. Y bounds decode as in coveredSubs without the
     * extra margin: a low word of 34816 gives Y 128.
     */
    private static int subMask(Frustum frustum, Mesh mesh, int x0, int z0, int cell) {
        int mask = 0;
        int[] bounds = mesh.subBounds;
        for (int sub = 0; sub < 32; sub++) {
            int xz = bounds[sub * 2];
            int y = bounds[sub * 2 + 1];
            if (xz == 0 && y == 0) continue;
            int minX = x0 + (xz & 255) * cell;
            int maxX = x0 + (xz >>> 8 & 255) * cell;
            int minZ = z0 + (xz >>> 16 & 255) * cell;
            int maxZ = z0 + (xz >>> 24 & 255) * cell;
            int minY = Math.floorDiv(y & 65535, 16) - 2048;
            int maxY = Math.floorDiv((y >>> 16) + 15, 16) - 2048;
            int test = frustum.cubeInFrustum(new BoundingBox(minX - 1, minY - 1, minZ - 1,
                    maxX, maxY, maxZ));
            if (test == -2 || test == -1) mask |= 1 << sub;
        }
        return mask;
    }

    /**
     * Whether a bucket's face can be seen from the camera: faces 0 and 1 compare camera Y with the
     * padded height range, faces 2 to 5 compare camera z or x with the tile's sides, and any other
     * bucket always counts as facing.
     */
    private static boolean facing(int face, Vec3 c, double x0, double z0, int size,
            int minY, int maxY) {
        return switch (face) {
            case 0 -> c.y < maxY + 32;
            case 1 -> c.y > minY - 64;
            case 2 -> c.z < z0 + size;
            case 3 -> c.z > z0;
            case 4 -> c.x < x0 + size;
            case 5 -> c.x > x0;
            default -> true;
        };
    }

    /**
     * Sums the runs of all three parts, so the count reflects face and sub-block culling.
     */
    private int visibleQuads(Mesh mesh) {
        int quads = 0;
        for (int part = SOLID; part <= SURFACE; part++) {
            int n = ranges(mesh, part);
            for (int i = 0; i < n; i++) quads += rangeQuads[i];
        }
        return quads;
    }

    /**
     * Builds instance records and indirect commands for the solid part of compact meshes, one
     * segment per arena, unclipped meshes in the first pass and clipped ones in the second. Each
     * instance is 32 bytes: camera-relative origin, the same quadMask + 16 × size float as
     * writeTiles, yBase, the allocation offset / 8 and two zero ints. bound reserves 7 × 32
     * commands per mesh, the most ranges() can return.
     */
    private void writeCompact(CommandEncoder encoder, GpuDevice device, Vec3 camera) {
        compactArenas.clear();
        compactRanges.clear();
        compactSplit = 0;
        if (!batchSupported(device)) return;
        int instances = 0;
        int bound = 0;
        for (Mesh mesh : allDraws())
            if (mesh.materials != 0 && mesh.arena != null) {
                instances++;
                bound += 7 * 32;
            }
        if (instances == 0) return;
        if (compactInstances == null || compactInstanceCapacity < instances) {
            if (compactInstances != null) compactInstances.close();
            compactInstanceCapacity = Math.max(256, Integer.highestOneBit(instances) << 1);
            compactInstances = device.createBuffer(() -> "Farlands compact tiles",
                    40, compactInstanceCapacity * 32L);
            compactInstanceData = ByteBuffer.allocateDirect(compactInstanceCapacity * 32)
                    .order(ByteOrder.nativeOrder());
        }
        if (compactCommands == null || compactCommandCapacity < bound) {
            if (compactCommands != null) compactCommands.close();
            compactCommandCapacity = Math.max(4096, Integer.highestOneBit(bound) << 1);
            compactCommands = device.createBuffer(() -> "Farlands compact commands",
                    520, compactCommandCapacity * 20L);
            compactCommandData = ByteBuffer.allocateDirect(compactCommandCapacity * 20)
                    .order(ByteOrder.nativeOrder());
        }
        ByteBuffer inst = compactInstanceData;
        ByteBuffer cmd = compactCommandData;
        inst.clear();
        cmd.clear();
        // Unclipped tiles first, then clipped ones; compactSplit marks where the clipped segments begin.
        int instance = 0;
        int commands = 0;
        for (int pass = 0; pass < 2; pass++) {
            java.util.List<Mesh> list = pass == 0 ? draws : clipped;
            if (pass == 1) compactSplit = compactArenas.size();
            for (Arena arena : arenas) {
                int start = commands;
                for (Mesh mesh : list) {
                    if (mesh.materials == 0 || mesh.arena != arena) continue;
                    int n = ranges(mesh, SOLID);
                    if (n == 0) continue;
                    int level = LodTile.keyLevel(mesh.key);
                    int size = 64 << level;
                    inst.putFloat((float) (LodTile.keyX(mesh.key) * (double) size - camera.x));
                    inst.putFloat((float) camera.y);
                    inst.putFloat((float) (LodTile.keyZ(mesh.key) * (double) size - camera.z));
                    inst.putFloat(mesh.quadMask + 16 * size);
                    inst.putInt(mesh.yBase);
                    inst.putInt((int) (mesh.allocation.getOffsetFromHeap() / 8L));
                    inst.putInt(0).putInt(0);
                    for (int i = 0; i < n; i++) {
                        cmd.putInt(rangeQuads[i] * 6).putInt(1).putInt(0)
                                .putInt(rangeBase[i]).putInt(instance);
                        commands++;
                    }
                    instance++;
                }
                if (commands > start) {
                    compactArenas.add(arena);
                    compactRanges.add(start);
                    compactRanges.add(commands - start);
                }
            }
        }
        inst.flip();
        cmd.flip();
        if (inst.remaining() > 0)
            encoder.writeToBuffer(compactInstances.slice(0L, inst.remaining()), inst);
        if (cmd.remaining() > 0)
            encoder.writeToBuffer(compactCommands.slice(0L, cmd.remaining()), cmd);
    }

    /**
     * Draws the compact segments, binding the clip pipeline and mask once the index reaches
     * compactSplit; each segment rebinds only its arena buffer and issues commands in chunks
     * within the draw-count limit.
     */
    private void drawCompact(RenderPass pass, Minecraft mc, AbstractTexture atlas,
            RenderSystem.AutoStorageIndexBuffer indices) {
        if (compactArenas.isEmpty() || compactInstances == null || compactCommands == null) return;
        int max = RenderSystem.getDevice().getDeviceInfo().limits().maxDrawIndirectDrawCount();
        int bound = -1;
        for (int i = 0; i < compactArenas.size(); i++) {
            int clip = i >= compactSplit ? 1 : 0;
            if (bound != clip) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(clip == 1
                        ? FarlandsPipelines.TERRAIN_COMPACT_CLIP : FarlandsPipelines.TERRAIN_COMPACT));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("Sampler0", atlas.getTextureView(), atlasSampler);
                pass.setUniform("Sampler2", mc.gameRenderer.lightmap(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setUniform("FarlandsInfo", infoRing.currentBuffer());
                pass.setUniform("FarlandsSprites", spriteBuffer);
                if (clip == 1) pass.setUniform("FarlandsMask", maskBuffer);
                pass.setVertexBuffer(0, compactInstances.slice());
                pass.setIndexBuffer(indices.getBuffer(), indices.type());
                bound = clip;
            }
            pass.setUniform("FarlandsCompact", compactArenas.get(i).buffer);
            int start = compactRanges.getInt(i * 2);
            int left = compactRanges.getInt(i * 2 + 1);
            while (left > 0) {
                int n = Math.min(left, max);
                pass.drawIndexedIndirect(compactCommands.slice(start * 20L, n * 20L), n);
                start += n;
                left -= n;
            }
        }
    }

    /**
     * Draws one part of the non-compact meshes in list, one arena at a time. Runs are counted
     * first so the native arrays are large enough, then sent as one multi-draw with index offset 0
     * and one base vertex per run when supported, or as one draw per run otherwise.
     */
    private void drawList(RenderPass pass, java.util.List<Mesh> list, int part) {
        DeviceFeatures features = RenderSystem.getDevice().getDeviceInfo().features();
        for (Arena arena : arenas) {
            int count = 0;
            for (Mesh mesh : list) if (mesh.arena == arena && mesh.materials == 0) count += ranges(mesh, part);
            if (count == 0) continue;
            pass.setUniform("FarlandsQuads", arena.buffer);
            if (features.multiDrawDirectSeparate()) {
                ensureDrawBuffers(count);
                drawOffsets.clear();
                drawCounts.clear();
                drawBases.clear();
                for (Mesh mesh : list) {
                    if (mesh.arena != arena || mesh.materials > 0) continue;
                    int n = ranges(mesh, part);
                    for (int i = 0; i < n; i++) {
                        drawOffsets.put(0L);
                        drawCounts.put(rangeQuads[i] * 6);
                        drawBases.put(rangeBase[i]);
                    }
                }
                drawOffsets.flip();
                drawCounts.flip();
                drawBases.flip();
                pass.multiDrawIndexed(drawOffsets, drawCounts, drawBases, count);
            } else {
                for (Mesh mesh : list) {
                    if (mesh.arena != arena || mesh.materials > 0) continue;
                    int n = ranges(mesh, part);
                    for (int i = 0; i < n; i++)
                        pass.drawIndexed(rangeQuads[i] * 6, 1, 0, rangeBase[i], 0);
                }
            }
        }
    }

    /**
     * Grows all three arrays together to twice the highest power of two in count: 1500 runs give
     * 2048.
     */
    private void ensureDrawBuffers(int count) {
        if (drawCounts == null || drawCounts.capacity() < count) {
            MemoryUtil.memFree(drawOffsets);
            MemoryUtil.memFree(drawCounts);
            MemoryUtil.memFree(drawBases);
            int size = Integer.highestOneBit(count) * 2;
            drawOffsets = MemoryUtil.memAllocPointer(size);
            drawCounts = MemoryUtil.memAllocInt(size);
            drawBases = MemoryUtil.memAllocInt(size);
        }
    }

    /**
     * Removes meshes unused for at least 120 frames that lie beyond 1.3 times the full view
     * radius, have sat unused over 6000 frames, or, under slot or arena pressure, past 120 or 600
     * frames. A 256-block tile centred 2000 blocks away measures 2000 - 181.76 = 1818.24, beyond
     * the 1580.8 reach of 12 plus 64 chunks.
     */
    private void evict() {
        java.util.List<Mesh> victims = new java.util.ArrayList<>();
        boolean pressure = freeSlots.size() < 512 || arenas.size() >= MAX_ARENAS - 1 || reclaim;
        long pressureIdle = reclaim ? 120 : 600;
        double reach = (Minecraft.getInstance().options.getEffectiveRenderDistance()
                + FarlandsSettings.lodChunks) * 16.0 * 1.3;
        ObjectIterator<Mesh> it = meshes.values().iterator();
        while (it.hasNext()) {
            Mesh mesh = it.next();
            long idle = frame - mesh.lastFrame;
            if (idle < 120) continue;
            int size = 64 << LodTile.keyLevel(mesh.key);
            double cx = (LodTile.keyX(mesh.key) + 0.5) * size - camera.x;
            double cz = (LodTile.keyZ(mesh.key) + 0.5) * size - camera.z;
            double distance = Math.sqrt(cx * cx + cz * cz) - size * 0.71;
            if (distance > reach || idle > 100 * 60 || (pressure && idle > pressureIdle))
                victims.add(mesh);
        }
        for (Mesh mesh : victims) {
            // Meshes with a job in flight are kept, so a running job never loses its slot to
            // another tile.
            if (meshing.contains(mesh.key)) continue;
            meshes.remove(mesh.key);
            if (mesh.allocation != null && mesh.arena != null)
                pendingFrees.add(new PendingFree(frame, mesh.arena, mesh.allocation));
            releaseShaderBuffers(mesh);
            releaseWater(mesh);
            bySlot[mesh.slot] = null;
            freeSlots.push(mesh.slot);
        }
        // Runs after the frees are queued; their space returns only after four frames, so newly
        // emptied arenas close on a later eviction.
        trimArenas();
    }

    // Closes empty arenas, keeping at most one empty arena of each kind.
    private void trimArenas() {
        boolean spare = false;
        int i = 0;
        while (i < arenas.size()) {
            Arena arena = arenas.get(i);
            if (arena.allocator.isCompletelyFree() && spare) {
                arena.buffer.close();
                arenas.remove(i);
                continue;
            }
            spare |= arena.allocator.isCompletelyFree();
            i++;
        }
        boolean waterSpare = false;
        int w = 0;
        while (w < waterArenas.size()) {
            WaterArena arena = waterArenas.get(w);
            if (arena.allocator.isCompletelyFree() && waterSpare) {
                arena.buffer.close();
                waterArenas.remove(w);
                continue;
            }
            waterSpare |= arena.allocator.isCompletelyFree();
            w++;
        }
    }

    /**
     * After close(), the reset sprite version and dirty mask make the next prepare() upload both
     * into the newly created buffers.
     */
    public void releaseGpu() {
        close();
        uploadedSpriteVersion = -1;
        uploadedSprites = 0;
        maskDirty = true;
    }

    public void close() {
        // clearMeshes queues every allocation first, so releaseFrees(true) can return them to
        // their allocators before the arenas are closed.
        clearMeshes();
        occlusion.close();
        if (waterSections != null) waterSections.close();
        waterSections = null;
        waterSectionData = null;
        waterSectionCapacity = 0;
        releaseFrees(true);
        for (Arena arena : arenas) arena.buffer.close();
        arenas.clear();
        for (WaterArena arena : waterArenas) arena.buffer.close();
        waterArenas.clear();
        if (waterInstances != null) waterInstances.close();
        if (waterCommands != null) waterCommands.close();
        waterInstances = null;
        waterCommands = null;
        if (compactInstances != null) compactInstances.close();
        if (compactCommands != null) compactCommands.close();
        compactInstances = null;
        compactCommands = null;
        compactInstanceCapacity = 0;
        compactCommandCapacity = 0;
        waterInstanceCapacity = 0;
        waterCommandCapacity = 0;
        if (tileRing != null) tileRing.close();
        if (infoRing != null) infoRing.close();
        if (spriteBuffer != null) spriteBuffer.close();
        if (waterSpriteBuffer != null) waterSpriteBuffer.close();
        waterSpriteBuffer = null;
        if (maskBuffer != null) maskBuffer.close();
        if (atlasSampler != null) atlasSampler.close();
        tileRing = null;
        infoRing = null;
        spriteBuffer = null;
        maskBuffer = null;
        atlasSampler = null;
        MemoryUtil.memFree(drawOffsets);
        MemoryUtil.memFree(drawCounts);
        MemoryUtil.memFree(drawBases);
        drawOffsets = null;
        drawCounts = null;
        drawBases = null;
    }

    /**
     * One terrain buffer with its TLSF allocator; offsets from the allocator are byte offsets into
     * buffer.
     */
    private static final class Arena {
        final GpuBuffer buffer;
        final TlsfAllocator allocator;

        Arena(GpuDevice device, int index) {
            buffer = device.createBuffer(() -> "Farlands terrain " + index,
                    264, ARENA_BYTES);
            allocator = new TlsfAllocator(new TlsfAllocator.Heap(ARENA_BYTES));
        }
    }

    /**
     * A finished meshing result with the slot and generation of the job that built it, which
     * upload() checks before installing.
     */
    private record Built(long key, int minY, int maxY, int surfaceY, int slot, int generation,
                         LodMesher.Mesh mesh) {
    }

    /**
     * Render-side state of one tile, keyed by tile key and pinned to its slot for its lifetime.
     */
    private static final class Mesh {
        final long key;
        final int slot;
        int minY;
        int maxY;
        boolean dirty;
        @Nullable Arena arena;
        TlsfAllocator.@Nullable Allocation allocation;
        int quads;
        int fluidQuads;
        int surfaceQuads;
        /**
         * Quads per face bucket in arena order; groups splits each bucket into 32 sub-block counts
         * at index bucket × 32 + sub-block.
         */
        int[] buckets = new int[7];
        int materials;
        int yBase;
        long bytes;
        int[] groups = new int[7 * 32];
        /**
         * Two ints per sub-block: packed byte x/z bounds in cells, then packed low and high Y
         * words; both zero means empty.
         */
        int[] subBounds = new int[64];
        /**
         * Bit per sub-block still drawn this frame; cull() resets it and hide() clears bits.
         */
        int subMask = -1;
        int[] occluders = new int[0];
        int version;
        @Nullable GpuBuffer water;
        @Nullable WaterArena waterArena;
        TlsfAllocator.@Nullable Allocation waterAllocation;
        int waterBase;
        int waterQuads;
        int[] waterPatches = new int[0];
        long waterOffset;
        boolean waterClip;
        int vbo;
        int vao;
        LodMesher.@Nullable Format format;
        long lastFrame;
        /**
         * Frame before which failed allocations are not retried.
         */
        long retryFrame;
        boolean ready;
        boolean preview;
        /**
         * Bit per quadrant (bit 0 low x and z, bit 1 high x, bit 2 high z) that this mesh should
         * draw; 15 draws the whole tile.
         */
        int quadMask = 15;

        Mesh(long key, int slot) {
            this.key = key;
            this.slot = slot;
        }
    }

    /**
     * An arena allocation queued at frame, returned by releaseFrees once more than four frames
     * have passed.
     */
    private record PendingFree(long frame, Arena arena, TlsfAllocator.Allocation allocation) {
    }

    private record PendingWaterFree(long frame, WaterArena arena,
                                    TlsfAllocator.Allocation allocation) {
    }

    /**
     * Shared water buffer with its allocator; meshes placed here are drawn with indirect commands
     * that bind this buffer.
     */
    private static final class WaterArena {
        final GpuBuffer buffer;
        final TlsfAllocator allocator;

        WaterArena(GpuDevice device, int index) {
            buffer = device.createBuffer(() -> "Farlands water " + index,
                    264, WATER_ARENA_BYTES);
            allocator = new TlsfAllocator(new TlsfAllocator.Heap(WATER_ARENA_BYTES));
        }
    }
}
