/*
 * Keeps sector meshes in one shared GPU vertex buffer and draws the visible ones with indirect
 * commands that a compute shader writes each frame. ensureInitialized, called lazily by
 * isSupported, creates every buffer, the vertex array and the cull program. uploadSector takes a
 * vertex range from a sorted free list, copies the mesh in and writes a 32-byte descriptor to a
 * host mirror and the sector table buffer; removeSector returns the range and keeps the table
 * dense by swap-and-pop. render zeroes two counters, dispatches culling, then draws opaque and
 * water passes into a private depth framebuffer. All state is static and shared, and every method
 * issuing GL calls needs the current GL context.
 */
package net.calnolor.lod;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.calnolor.Calnolor;
import net.calnolor.shader.gl.state.GlBindingCache;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.ARBIndirectParameters;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11C.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11C.GL_DEPTH_COMPONENT;
import static org.lwjgl.opengl.GL11C.GL_FALSE;
import static org.lwjgl.opengl.GL11C.GL_FLOAT;
import static org.lwjgl.opengl.GL11C.GL_INT;
import static org.lwjgl.opengl.GL11C.GL_LEQUAL;
import static org.lwjgl.opengl.GL11C.GL_NEAREST;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11C.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11C.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11C.GL_UNSIGNED_INT;
import static org.lwjgl.opengl.GL11C.GL_UNSIGNED_SHORT;
import static org.lwjgl.opengl.GL12C.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL15C.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15C.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15C.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15C.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL20C.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20C.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL30C.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30C.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.GL30C.GL_DEPTH_COMPONENT32F;
import static org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL31C.GL_COPY_READ_BUFFER;
import static org.lwjgl.opengl.GL31C.GL_COPY_WRITE_BUFFER;
import static org.lwjgl.opengl.GL40C.GL_DRAW_INDIRECT_BUFFER;
import static org.lwjgl.opengl.GL42C.GL_BUFFER_UPDATE_BARRIER_BIT;
import static org.lwjgl.opengl.GL42C.GL_COMMAND_BARRIER_BIT;
import static org.lwjgl.opengl.GL43C.GL_COMPUTE_SHADER;
import static org.lwjgl.opengl.GL43C.GL_SHADER_STORAGE_BARRIER_BIT;
import static org.lwjgl.opengl.GL43C.GL_SHADER_STORAGE_BUFFER;
import static org.lwjgl.opengl.GL46C.GL_PARAMETER_BUFFER;

/**
 * GPU-driven Farlands renderer.
 *
 * <p>Sectors are resident in a single global mega-VBO managed by this engine. A compute shader culls them and writes
 * indirect draw commands, so a frame of Farlands rendering is one multi-draw-indirect call per pass (opaque, water).
 *
 * <h3>Architecture</h3>
 * <ul>
 *   <li><b>Mega-mesh:</b> One VBO and a static quad-based EBO. Sectors allocate contiguous segments using an
 *       internal free-list allocator.</li>
 *   <li><b>Sector table SSBO:</b> An SSBO holding descriptors for up to 65536 resident sectors.</li>
 *   <li><b>Compute culling:</b> A single {@code farlands_cull.comp} dispatch per frame culls sectors against the
 *       frustum planes and clip radius, writing surviving DrawElementsIndirectCommands into packed opaque/water
 *       command buffers and their counts into the counter buffer.</li>
 *   <li><b>Fallbacks:</b> If {@code GL_ARB_indirect_parameters} is missing, the engine reads back the two counters
 *       and issues plain multi-draw-indirect calls. If compute is absent, the engine reports itself unsupported.</li>
 * </ul>
 *
 * <h3>Fault isolation</h3>
 * GL capability probe and resource allocation run lazily on first use. If initialization fails, {@code initFailed}
 * is set and {@link #isSupported()} returns false.
 */
public final class FarlandsGpuEngine {
    /** GPU vertex stride: 4 unsigned shorts, 4 normalized unsigned bytes, 4 integer unsigned bytes. */
    public static final int VERTEX_BYTES = 16;
    /** Sector SSBO entry: {@code int originBlockX, originBlockZ, minY, maxY, baseVertex, opaqueQuads, waterQuads, sectorIndex}. */
    public static final int SECTOR_ENTRY_BYTES = 32;
    /** DrawElementsIndirectCommand layout: count, instanceCount, firstIndex, baseVertex, baseInstance. */
    public static final int CMD_BYTES = 20;

    /** Max resident sectors tracked directly in VRAM buffers. */
    public static final int MAX_SECTORS = 65536;
    /** Quads covered by the static index buffer. */
    public static final int MAX_EBO_QUADS = 131072;

    /**
     * Starting size of the vertex buffer and of the single free run created at init;
     * allocateVertices grows the buffer beyond it when no free run fits.
     */
    private static final int INITIAL_MEGA_CAPACITY_VERTICES = 4 * 1024 * 1024; // 4 Mi vertices = 64 MiB

    /** Latched false when the capability probe fails. */
    private static boolean supported = true;
    /**
     * Set only after every GL object in ensureInitialized was created; removeSector checks it
     * instead of isSupported so that removal never starts initialization.
     */
    private static boolean initialized;
    /**
     * True with GL 4.6 or GL_ARB_indirect_parameters; render then lets the GPU read draw counts
     * from countBuf instead of reading them back to the CPU.
     */
    private static boolean hasIndirectParameters;
    /**
     * Blocks further init attempts until destroy resets it; isSupported returns false while it is
     * set, including after a failed shader reload.
     */
    private static boolean initFailed; // set on init failure

    // GL objects.
    private static int megaVbo = -1;
    /**
     * -1 marks an object that does not exist yet; destroy deletes only non-negative names and puts
     * them back to -1.
     */
    private static int megaVao = -1;
    private static int staticEbo = -1;
    private static int sectorTableBuf = -1; // GL_SHADER_STORAGE_BUFFER
    private static int opaqueCmdBuf = -1;   // GL_DRAW_INDIRECT_BUFFER
    private static int waterCmdBuf = -1;   // GL_DRAW_INDIRECT_BUFFER
    /**
     * Two ints: the opaque command count at byte 0 and the water count at byte 4, matching the
     * offsets render passes to multiDrawIndirectCount.
     */
    private static int countBuf = -1;       // GL_PARAMETER_BUFFER / count state buffer
    private static int cullProgram = -1;


    // Client-side mirrors.
    private static ByteBuffer sectorTableHost; // full SECTOR_ENTRY_BYTES*MAX_SECTORS mirror for compaction
    /**
     * Together with the mirror above, which holds all 65536 entries (2 MiB) so removeSector can
     * copy a descriptor without reading GPU memory, this single-entry buffer is the source of
     * every one-descriptor upload.
     */
    private static ByteBuffer sectorEntryBuf;  // scratch for single sector upload
    private static ByteBuffer countClearBuf;   // scratch for clearing counter on each frame
    /**
     * Grown by stage and dropped by clear; its contents are valid only until the next stage call.
     */
    private static ByteBuffer staging;         // pooled staging buffer for upload
    /**
     * Filled only on the path without indirect parameters; the water pass reuses the value read
     * before the opaque pass.
     */
    private static final int[] countReadback = new int[2]; // opaque/water counters snapshot

    // Active sectors.
    private static int activeSectorCount;
    /**
     * Reverse of keyToIndex: slot i holds the key whose descriptor is at table entry i, so
     * removeSector can find which key moves into a freed slot. Only the first activeSectorCount
     * slots are meaningful.
     */
    private static final long[] sectorKeys = new long[MAX_SECTORS];
    /**
     * Maps a sector key to its table slot; the static block makes -1 the result for a missing key.
     */
    private static final Long2IntOpenHashMap keyToIndex = new Long2IntOpenHashMap(4096);

    // Allocator state.
    private static int megaCapacityVertices;
    /**
     * Parallel arrays forming the free list: entry i is one free vertex run, kept sorted by offset
     * with touching runs merged. Both arrays double together in freeVertices when full.
     */
    private static int[] freeOffsets = new int[256];
    private static int[] freeLengths = new int[256];
    /**
     * Number of valid entries in the two free-list arrays.
     */
    private static int freeCount;

    // Compute shader uniforms.
    private static final int[] PLANE_LOCS = new int[6];
    /**
     * Uniform locations in cullProgram, queried again in onResourcesReloaded because a relinked
     * program can assign different locations.
     */
    private static int cullCamBLoc;
    private static int cullCamFLoc;
    private static int cullClipLoc;
    private static int cullCountLoc;
    private static int cullBlocksLoc;

    // Private depth FBO fields.
    private static int depthFbo = -1;
    private static int depthTexture = -1;
    /**
     * Size and color texture the private framebuffer was last built for; bindDepthFbo compares
     * against them to decide whether to rebuild.
     */
    private static int depthWidth = -1;
    private static int depthHeight = -1;
    private static int boundColorTex = -1;

    // Per-frame reusable scratch.
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    /**
     * Reused by render so frustum extraction allocates nothing each frame; as shared static
     * scratch it allows only one render call at a time.
     */
    private static final Vector4f[] FRUSTUM_PLANES = new Vector4f[6];

    static {
        // Filled once so render can write plane coefficients into existing vectors.
        for (int p = 0; p < 6; p++) {
            FRUSTUM_PLANES[p] = new Vector4f();
        }
        // Makes get and remove return -1 for absent keys, which uploadSector and removeSector test
        // with idx < 0.
        keyToIndex.defaultReturnValue(-1);
    }

    private FarlandsGpuEngine() {
    }

    public static boolean isSupported() {
        // Short-circuits: once initialized nothing more runs; otherwise the first call performs
        // the lazy initialization, and a failed probe or init keeps this returning false.
        return supported && !initFailed && (initialized || ensureInitialized());
    }

    public static int getMegaVao() {
        return megaVao;
    }

    public static int getSectorCount() {
        return activeSectorCount;
    }

    public static long getMegaCapacityBytes() {
        // Widened to long before multiplying because capacity doubles: 134217728 vertices times 16
        // bytes already exceeds the int range.
        return megaCapacityVertices * (long) VERTEX_BYTES;
    }

    /** Lazy one-time init: capability probe, resource creation, compute program compilation, allocator reset. */
    public static synchronized boolean ensureInitialized() {
        // Synchronized so concurrent first calls cannot create the GL objects twice; the early
        // returns make repeated calls cheap.
        if (initialized) {
            return true;
        }
        if (initFailed) {
            return false;
        }
        try {
            GLCapabilities caps = GL.getCapabilities();
            // Compute shaders are the minimum requirement; without them the engine turns itself
            // off, and nothing in this class sets supported back to true.
            if (!(caps.OpenGL43 || caps.GL_ARB_compute_shader)) {
                Calnolor.LOGGER.warn("Farlands GPU-driven MDI requires OpenGL 4.3 core or GL_ARB_compute_shader; falling back to legacy path");
                supported = false;
                initFailed = true;
                return false;
            }
            // Indirect-count draws come from core GL 4.6 or the ARB extension; either one lets
            // render skip the CPU readback.
            hasIndirectParameters = caps.OpenGL46 || caps.GL_ARB_indirect_parameters;

            // Compile compute frustum culling shader.
            cullProgram = createComputeProgram("/assets/calnolor/shaders/core/farlands_cull.comp");

            // Query cull uniforms.
            for (int p = 0; p < 6; p++) {
                // Each array element is looked up by name; a name the shader does not use yields
                // -1, and GL ignores glUniform calls at location -1.
                PLANE_LOCS[p] = GL20C.glGetUniformLocation(cullProgram, "Planes[" + p + "]");
            }
            cullCamBLoc = GL20C.glGetUniformLocation(cullProgram, "CameraBlock");
            cullCamFLoc = GL20C.glGetUniformLocation(cullProgram, "CameraFrac");
            cullClipLoc = GL20C.glGetUniformLocation(cullProgram, "ClipRadius");
            cullCountLoc = GL20C.glGetUniformLocation(cullProgram, "SectorCount");
            cullBlocksLoc = GL20C.glGetUniformLocation(cullProgram, "SectorBlocks");

            // Allocates static element buffer indices.
            staticEbo = createQuadIndexBuffer(MAX_EBO_QUADS);

            // Initialize Mega-VBO allocations.
            megaCapacityVertices = INITIAL_MEGA_CAPACITY_VERTICES;
            // The buffer is sized without data; sectors write into it later with glBufferSubData
            // at their allocated offsets.
            megaVbo = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL_ARRAY_BUFFER, megaVbo);
            GL15C.glBufferData(GL_ARRAY_BUFFER, megaCapacityVertices * (long) VERTEX_BYTES, GL_DYNAMIC_DRAW);
            GL15C.glBindBuffer(GL_ARRAY_BUFFER, 0);

            // Allocates SSBO descriptors.
            sectorTableHost = MemoryUtil.memAlloc(SECTOR_ENTRY_BYTES * MAX_SECTORS).order(ByteOrder.nativeOrder());
            sectorEntryBuf = MemoryUtil.memAlloc(SECTOR_ENTRY_BYTES).order(ByteOrder.nativeOrder());

            // Sector table storage: bound as SSBO 0 for culling and also used as vertex buffer
            // binding 1 of the VAO below.
            sectorTableBuf = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, sectorTableBuf);
            GL15C.glBufferData(GL_SHADER_STORAGE_BUFFER, SECTOR_ENTRY_BYTES * (long) MAX_SECTORS, GL_DYNAMIC_DRAW);
            GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);

            opaqueCmdBuf = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, opaqueCmdBuf);
            // Each command buffer has room for one 20-byte command per possible sector, so every
            // sector surviving culling fits.
            GL15C.glBufferData(GL_DRAW_INDIRECT_BUFFER, CMD_BYTES * (long) MAX_SECTORS, GL_DYNAMIC_DRAW);

            waterCmdBuf = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, waterCmdBuf);
            GL15C.glBufferData(GL_DRAW_INDIRECT_BUFFER, CMD_BYTES * (long) MAX_SECTORS, GL_DYNAMIC_DRAW);
            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);

            countBuf = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, countBuf);
            // 8 bytes for the two counters; render overwrites them with zeros from countClearBuf
            // before each dispatch.
            GL15C.glBufferData(GL_SHADER_STORAGE_BUFFER, 8L, GL_DYNAMIC_DRAW);
            GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);

            countClearBuf = MemoryUtil.memAlloc(8).order(ByteOrder.nativeOrder());
            // Written once and flipped to position 0, limit 8; render only calls clear() on it,
            // which restores the same window over the same zeros.
            countClearBuf.putInt(0).putInt(0).flip();

            // Set up unified Vertex Array Object.
            megaVao = GL30C.glGenVertexArrays();
            // The VAO records the vertex format, both buffer bindings and the element buffer, so a
            // single bind in render or drawMesh restores all of it.
            GlStateManager._glBindVertexArray(megaVao);
            
            // Bind mega-VBO binding points.
            GL43C.glBindVertexBuffer(0, megaVbo, 0L, VERTEX_BYTES);

            // Setup packed GPU vertex format attributes.
            GL20C.glEnableVertexAttribArray(0);
            // Attribute 0 reads bytes 0-7 as four unsigned shorts delivered as integers, attribute
            // 1 bytes 8-11 as normalized floats and attribute 2 bytes 12-15 as integers, filling
            // the 16-byte stride exactly.
            GL43C.glVertexAttribIFormat(0, 4, GL_UNSIGNED_SHORT, 0);
            GL43C.glVertexAttribBinding(0, 0);

            GL20C.glEnableVertexAttribArray(1);
            GL43C.glVertexAttribFormat(1, 4, GL_UNSIGNED_BYTE, true, 8);
            GL43C.glVertexAttribBinding(1, 0);

            GL20C.glEnableVertexAttribArray(2);
            GL43C.glVertexAttribIFormat(2, 4, GL_UNSIGNED_BYTE, 12);
            GL43C.glVertexAttribBinding(2, 0);

            // Sector table attributes bound to instance binding 1.
            GL43C.glBindVertexBuffer(1, sectorTableBuf, 0L, SECTOR_ENTRY_BYTES);

            // Attribute 3 reads the first two ints of a descriptor, originBlockX and originBlockZ,
            // from binding 1.
            GL20C.glEnableVertexAttribArray(3);
            GL43C.glVertexAttribIFormat(3, 2, GL_INT, 0);
            GL43C.glVertexAttribBinding(3, 1);
            // Divisor 1 advances binding 1 once per instance instead of per vertex, so the
            // descriptor fetched depends on the instance index, which under GL rules includes each
            // indirect command's baseInstance.
            GL43C.glVertexBindingDivisor(1, 1);

            // Bind static EBO.
            GL15C.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, staticEbo);

            // Unbinding the VAO before anything else binds an element buffer keeps the static EBO
            // as the VAO's element binding.
            GlStateManager._glBindVertexArray(0);
            VertexBuffer.unbind();

            // Reset first free segment.
            freeOffsets[0] = 0;
            // The whole initial capacity starts as one free run at offset 0.
            freeLengths[0] = megaCapacityVertices;
            freeCount = 1;

            // Set last, so a throw above leaves initialized false and the catch block tears down
            // whatever was created.
            initialized = true;
            Calnolor.LOGGER.info("Farlands GPU-driven MDI engine initialized successfully (GL 4.3+ Core, indirectParameters={})",
                    hasIndirectParameters);
            return true;
        } catch (Exception e) {
            Calnolor.LOGGER.error("Failed to initialize Farlands GPU-driven engine", e);
            // destroy clears initFailed, so it has to run before the flag is set again here.
            destroy();
            initFailed = true;
            return false;
        }
    }

    /** Finds or expands space within the Mega-VBO. Must be called on render thread. */
    private static int allocateVertices(int count) {
        // First fit: the lowest-offset run that is large enough is used. With runs (0,100) and
        // (300,50), a request of 60 returns 0 and shrinks the first run to (60,40); a following
        // request of 50 skips (60,40) and takes (300,50) whole.
        for (int i = 0; i < freeCount; i++) {
            int len = freeLengths[i];
            if (len >= count) {
                int off = freeOffsets[i];
                if (len == count) {
                    // An exact fit removes the run by shifting later entries one slot left;
                    // otherwise the front of the run is carved off.
                    System.arraycopy(freeOffsets, i + 1, freeOffsets, i, freeCount - 1 - i);
                    System.arraycopy(freeLengths, i + 1, freeLengths, i, freeCount - 1 - i);
                    freeCount--;
                } else {
                    freeOffsets[i] = off + count;
                    freeLengths[i] = len - count;
                }
                return off;
            }
        }

        // Not enough space, double capacity.
        int oldCap = megaCapacityVertices;
        // Grows to at least double, or to twice the request past the old end if that is larger.
        // Example: capacity 100 and a request of 500 give 1100; the request takes offsets 100-599
        // and 600-1099 is freed.
        int newCap = Math.max(oldCap * 2, oldCap + count * 2);
        reallocMegaVbo(newCap);

        int added = newCap - oldCap;
        if (added > count) {
            freeVertices(oldCap + count, added - count);
        }
        // The request is served from the front of the added space; free runs inside the old buffer
        // stay as they were.
        return oldCap;
    }

    /** Adds a range to the free list, coalescing contiguous segments. */
    private static void freeVertices(int offset, int count) {
        // Empty ranges are ignored and never enter the list.
        if (count <= 0) return;
        
        // Ensure capacity.
        if (freeCount >= freeOffsets.length) {
            freeOffsets = Arrays.copyOf(freeOffsets, freeOffsets.length * 2);
            freeLengths = Arrays.copyOf(freeLengths, freeLengths.length * 2);
        }

        // Sorted insert.
        int idx = 0;
        // Finds the first run at or after offset, keeping the list sorted by offset.
        while (idx < freeCount && freeOffsets[idx] < offset) {
            idx++;
        }

        System.arraycopy(freeOffsets, idx, freeOffsets, idx + 1, freeCount - idx);
        System.arraycopy(freeLengths, idx, freeLengths, idx + 1, freeCount - idx);
        freeOffsets[idx] = offset;
        freeLengths[idx] = count;
        freeCount++;

        // Coalesce consecutive segments.
        int i = 0;
        // Merges a run with the next one whenever it ends exactly where the next begins, staying
        // on the same index to absorb several in a row. Example: (0,10),(10,10),(20,5) collapse
        // into (0,25); a range touching no neighbour stays separate.
        while (i < freeCount - 1) {
            if (freeOffsets[i] + freeLengths[i] == freeOffsets[i + 1]) {
                freeLengths[i] += freeLengths[i + 1];
                System.arraycopy(freeOffsets, i + 2, freeOffsets, i + 1, freeCount - 2 - i);
                System.arraycopy(freeLengths, i + 2, freeLengths, i + 1, freeCount - 2 - i);
                freeCount--;
            } else {
                i++;
            }
        }
    }

    /**
     * Replaces the vertex buffer with a larger one and copies all old vertices, so every sector's
     * baseVertex stays valid.
     */
    private static void reallocMegaVbo(int newCap) {
        int newVbo = GL15C.glGenBuffers();
        GL15C.glBindBuffer(GL_ARRAY_BUFFER, newVbo);
        GL15C.glBufferData(GL_ARRAY_BUFFER, newCap * (long) VERTEX_BYTES, GL_DYNAMIC_DRAW);

        // Copy old contents.
        GL15C.glBindBuffer(GL_COPY_READ_BUFFER, megaVbo);
        GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, newVbo);
        // Copies the old size, which is why megaCapacityVertices is updated only after this call.
        GL31C.glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER, 0L, 0L, megaCapacityVertices * (long) VERTEX_BYTES);
        GL15C.glBindBuffer(GL_COPY_READ_BUFFER, 0);
        GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, 0);

        GL15C.glDeleteBuffers(megaVbo);
        megaVbo = newVbo;
        megaCapacityVertices = newCap;

        // VAO bindings must be refreshed to point to the new ID.
        GlStateManager._glBindVertexArray(megaVao);
        GL43C.glBindVertexBuffer(0, megaVbo, 0L, VERTEX_BYTES);
        GlStateManager._glBindVertexArray(0);
        VertexBuffer.unbind();
    }

    /**
     * Copies the caller's vertices into a reused direct buffer grown to 1.5 times the request with
     * a 1 MiB floor, e.g. 2 MiB of vertices allocates 3 MiB. Reading through a duplicate leaves
     * the source buffer's position unchanged; the returned buffer is overwritten by the next call.
     */
    private static ByteBuffer stage(ByteBuffer vertices) {
        int bytes = vertices.remaining();
        if (staging == null || staging.capacity() < bytes) {
            staging = ByteBuffer.allocateDirect(Math.max(bytes + (bytes >> 1), 1 << 20)).order(ByteOrder.nativeOrder());
        }
        staging.clear();
        staging.put(vertices.duplicate());
        staging.flip();
        return staging;
    }

    /** Uploads one merged sector mesh into the Mega-VBO and updates the sector table. Render thread only. */
    public static void uploadSector(long key, NativeLodRenderer.SectorMesh sector, LodMesh mesh) {
        // The first call here can run lazy initialization through isSupported.
        if (!isSupported()) return;

        int quadCount = mesh.quadCount();
        int vertexCount = quadCount * 4;
        // An empty mesh removes the sector, returning its range and table slot.
        if (vertexCount == 0) {
            removeSector(key);
            return;
        }

        // Allocate within Mega-VBO if not allocated or size has grown.
        if (sector.baseVertex < 0 || sector.allocatedVertices < vertexCount) {
            // Reallocates only when unallocated or when the mesh grew; a smaller mesh keeps its
            // range, so allocatedVertices can exceed the vertices in use. The old range is freed
            // first, so the new one may overlap it.
            if (sector.baseVertex >= 0) {
                freeVertices(sector.baseVertex, sector.allocatedVertices);
            }
            sector.baseVertex = allocateVertices(vertexCount);
            sector.allocatedVertices = vertexCount;
        }

        // Upload packed vertex buffer.
        GL15C.glBindBuffer(GL_ARRAY_BUFFER, megaVbo);
        // The byte offset is baseVertex times the 16-byte stride.
        GL15C.glBufferSubData(GL_ARRAY_BUFFER, sector.baseVertex * (long) VERTEX_BYTES, stage(mesh.vertices()));
        GL15C.glBindBuffer(GL_ARRAY_BUFFER, 0);

        // Find or assign sector table index.
        int idx = keyToIndex.get(key);
        // A new key is appended at the end of the table, so slots 0 to activeSectorCount-1 are
        // always occupied.
        if (idx < 0) {
            if (activeSectorCount >= MAX_SECTORS) {
                Calnolor.LOGGER.warn("Farlands sector table full ({} sectors); dropping sector key {}", MAX_SECTORS, key);
                // With a full table the range just written is given back and the sector is left
                // unallocated; the vertex data stays in the buffer but no descriptor refers to it.
                if (sector.baseVertex >= 0) {
                    freeVertices(sector.baseVertex, sector.allocatedVertices);
                    sector.baseVertex = -1;
                    sector.allocatedVertices = 0;
                }
                return;
            }
            idx = activeSectorCount++;
            keyToIndex.put(key, idx);
            sectorKeys[idx] = key;
        }

        // Stored on the mesh so removeSector's swap can keep it current for the sector that moves.
        sector.tableIndex = idx;

        // Write 32-byte descriptor to host mirror.
        
        // Host full table offset.
        int baseByte = idx * SECTOR_ENTRY_BYTES;
        
        // Prepare single entry scratch upload.
        sectorEntryBuf.clear();
        sectorEntryBuf.putInt(sector.blockOriginX());  // 0: originBlockX
        sectorEntryBuf.putInt(sector.blockOriginZ());  // 4: originBlockZ
        sectorEntryBuf.putInt(mesh.minY());            // 8: minY
        sectorEntryBuf.putInt(mesh.maxY());            // 12: maxY
        sectorEntryBuf.putInt(sector.baseVertex);      // 16: baseVertex
        sectorEntryBuf.putInt(mesh.opaqueQuads());     // 20: opaqueQuads
        sectorEntryBuf.putInt(mesh.waterQuads());      // 24: waterQuads
        sectorEntryBuf.putInt(idx);                    // 28: sectorIndex
        // Flip leaves position 0 and limit 32, so memAddress points at the first int and
        // glBufferSubData uploads exactly one entry.
        sectorEntryBuf.flip();

        // Sync descriptor to CPU mirror table.
        MemoryUtil.memCopy(MemoryUtil.memAddress(sectorEntryBuf), MemoryUtil.memAddress(sectorTableHost) + baseByte, SECTOR_ENTRY_BYTES);

        // Upload scratch entry directly to VRAM SSBO.
        GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, sectorTableBuf);
        // Only the 32 changed bytes are sent, at byte offset idx*32, so mirror and GPU table hold
        // the same descriptor for each occupied slot.
        GL15C.glBufferSubData(GL_SHADER_STORAGE_BUFFER, baseByte, sectorEntryBuf);
        GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
    }

    /** Evicts the sector entry via swap-and-pop O(1) in host mirrors and GPU memory. */
    public static void removeSector(long key) {
        // Uses initialized rather than isSupported so that removal never starts initialization.
        if (!initialized) return;

        // Absent keys return -1 from the static default and are ignored, so removing the same key
        // twice does nothing the second time.
        int idx = keyToIndex.remove(key);
        if (idx < 0) return;

        // Also free associated Mega-VBO space.
        NativeLodRenderer.SectorMesh sector = NativeLodRenderer.get(key);
        // The mesh is looked up by key; if none is found its vertex range is not returned here.
        if (sector != null && sector.baseVertex >= 0) {
            freeVertices(sector.baseVertex, sector.allocatedVertices);
            sector.baseVertex = -1;
            sector.allocatedVertices = 0;
            sector.tableIndex = -1;
        }

        int lastIdx = activeSectorCount - 1;
        // Swap-and-pop: the last entry moves into the freed slot so occupied slots stay
        // contiguous, which render relies on when it passes activeSectorCount as SectorCount and
        // dispatch size. With 5 sectors, removing slot 1 moves slot 4's key, descriptor and
        // tableIndex to slot 1 and leaves 4. Removing the last slot skips all of this.
        if (idx < lastIdx) {
            long lastKey = sectorKeys[lastIdx];
            sectorKeys[idx] = lastKey;
            keyToIndex.put(lastKey, idx);
            
            NativeLodRenderer.SectorMesh lastSector = NativeLodRenderer.get(lastKey);
            if (lastSector != null) {
                lastSector.tableIndex = idx;
            }

            // CPU swap.
            long hostAddr = MemoryUtil.memAddress(sectorTableHost);
            // Copies within the host mirror from the last slot into the freed one.
            MemoryUtil.memCopy(hostAddr + lastIdx * (long) SECTOR_ENTRY_BYTES, hostAddr + idx * (long) SECTOR_ENTRY_BYTES, SECTOR_ENTRY_BYTES);

            // Update the sector index at field offset 28 to the new slot.
            sectorTableHost.putInt(idx * SECTOR_ENTRY_BYTES + 28, idx);

            // VRAM swap.
            sectorEntryBuf.clear();
            // Copies the corrected entry back into the scratch buffer and sets a 32-byte window
            // for the upload; only this slot is rewritten on the GPU, and the old last slot lies
            // beyond the new count.
            MemoryUtil.memCopy(hostAddr + idx * (long) SECTOR_ENTRY_BYTES, MemoryUtil.memAddress(sectorEntryBuf), SECTOR_ENTRY_BYTES);
            sectorEntryBuf.position(0);
            sectorEntryBuf.limit(SECTOR_ENTRY_BYTES);

            GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, sectorTableBuf);
            GL15C.glBufferSubData(GL_SHADER_STORAGE_BUFFER, idx * (long) SECTOR_ENTRY_BYTES, sectorEntryBuf);
            GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
        }

        activeSectorCount--;
    }

    /** Draws one sector's mesh quad slice directly. Render thread only. */
    public static void drawMesh(NativeLodRenderer.SectorMesh mesh, boolean water) {
        // Water quads follow the opaque ones in a sector's vertices, so the water slice starts at
        // quad opaqueQuads. The offset is quads times 6 indices times 4 bytes: with 10 opaque
        // quads the water draw starts at byte 240, index 60, which the static pattern maps to
        // vertex 40 before baseVertex shifts it into the sector's range.
        int first = water ? mesh.opaqueQuads() : 0;
        int quads = water ? mesh.waterQuads() : mesh.opaqueQuads();
        if (quads == 0) return;

        GlStateManager._glBindVertexArray(megaVao);
        GL32C.glDrawElementsBaseVertex(GL_TRIANGLES, quads * 6, GL_UNSIGNED_INT, first * 6L * 4L, mesh.baseVertex);
        GlStateManager._glBindVertexArray(0);
        VertexBuffer.unbind();
    }

    /**
     * Executes GPU culling and renders the Farlands sectors with one indirect multi-draw per pass (opaque, water).
     * Returns the number of active sectors, or 0 if unsupported or no sectors are active.
     */
    public static int render(ShaderInstance program,
                             Matrix4f modelView,
                             Matrix4f projection,
                             Vec3 camera,
                             float clipRadius,
                             int lodRadiusBlocks,
                             float fogStart,
                             float fogEnd) {
        // Returns before any GL state changes, so nothing needs restoring.
        if (!isSupported() || activeSectorCount == 0) {
            return 0;
        }

        // 1. Decompose camera.
        int cbX = (int) Math.floor(camera.x);
        int cbY = (int) Math.floor(camera.y);
        int cbZ = (int) Math.floor(camera.z);
        float fracX = (float) (camera.x - cbX);
        float fracY = (float) (camera.y - cbY);
        float fracZ = (float) (camera.z - cbZ);

        // The clip matrix is projection times modelView; JOML's frustumPlane extracts plane p from
        // it for p = 0 to 5.
        VIEW_PROJECTION.set(projection).mul(modelView);
        for (int p = 0; p < 6; p++) {
            VIEW_PROJECTION.frustumPlane(p, FRUSTUM_PLANES[p]);
        }

        // 2. Clear counters.
        countClearBuf.clear();
        // The cull pass writes its counts into this buffer, so both are reset to zero first;
        // clear() on the scratch buffer restores its 8-byte window.
        GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, countBuf);
        GL15C.glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0L, countClearBuf);

        // 3. Dispatch culling compute shader.
        GL20C.glUseProgram(cullProgram);
        for (int p = 0; p < 6; p++) {
            Vector4f pl = FRUSTUM_PLANES[p];
            GL20C.glUniform4f(PLANE_LOCS[p], pl.x, pl.y, pl.z, pl.w);
        }
        GL20C.glUniform3i(cullCamBLoc, cbX, cbY, cbZ);
        GL20C.glUniform3f(cullCamFLoc, fracX, fracY, fracZ);
        GL20C.glUniform1f(cullClipLoc, clipRadius);
        GL30C.glUniform1ui(cullCountLoc, activeSectorCount);
        GL20C.glUniform1i(cullBlocksLoc, 16 * 16);

        // Bind SSBOs.
        GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, sectorTableBuf);
        GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, opaqueCmdBuf);
        GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, waterCmdBuf);
        GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, countBuf);

        int groups = (activeSectorCount + 63) / 64;
        // Rounds up so a partial group covers the remaining sectors, e.g. 130 sectors give 3
        // groups. The barrier that follows covers the three consumers: indirect commands, shader
        // storage reads, and the glGetBufferSubData readback of the counters.
        GL43C.glDispatchCompute(groups, 1, 1);

        // Memory barriers across stages.
        GL42C.glMemoryBarrier(GL_COMMAND_BARRIER_BIT | GL_SHADER_STORAGE_BARRIER_BIT | GL_BUFFER_UPDATE_BARRIER_BIT);

        // 4. Prepare drawing state.
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // Draws go to a private framebuffer sharing the main color texture but with its own depth,
        // so the clear below wipes only Farlands depth and leaves the main depth buffer intact.
        bindDepthFbo(main.width, main.height, main.getColorTextureId());

        LightTexture lightTexture = mc.gameRenderer.lightTexture();
        lightTexture.turnOnLightLayer();

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.clearDepth(1.0D);
        // Clears the private depth attachment bound by bindDepthFbo, not the main target's depth.
        RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        try {
            // Standard uniforms first, then optional ones, each null-checked because a shader may
            // not declare it.
            program.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, mc.getWindow());
            if (program.COLOR_MODULATOR != null) {
                program.COLOR_MODULATOR.set(1.0F, 1.0F, 1.0F, 1.0F);
            }
            if (program.FOG_START != null) {
                program.FOG_START.set(fogStart);
            }
            if (program.FOG_END != null) {
                program.FOG_END.set(fogEnd);
            }

            Uniform fogColor = program.getUniform("FogColor");
            if (fogColor != null) {
                float[] fc = RenderSystem.getShaderFogColor();
                fogColor.set(fc[0], fc[1], fc[2], 1.0F);
            }
            Uniform clip = program.getUniform("ClipRadius");
            if (clip != null) {
                clip.set(clipRadius);
            }

            Uniform camB = program.getUniform("CameraBlock");
            if (camB != null) {
                camB.set(cbX, cbY, cbZ);
            }
            Uniform camF = program.getUniform("CameraFrac");
            if (camF != null) {
                camF.set(fracX, fracY, fracZ);
            }
            
            // Enable per-instance sector offsets.
            Uniform inst = program.getUniform("UseInstancedOffset");
            if (inst != null) {
                inst.set(1);
            }

            // apply uploads the uniforms set so far; later changes need an explicit upload, as
            // done for CameraFrac in the water pass.
            program.apply();

            // Draw opaque commands.
            GlStateManager._glBindVertexArray(megaVao);
            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, opaqueCmdBuf);

            // The GPU reads the opaque count from countBuf byte 0, so the CPU never waits for the
            // cull results.
            if (hasIndirectParameters) {
                // Count is custom parameter buffer offset 0.
                GL15C.glBindBuffer(GL_PARAMETER_BUFFER, countBuf);
                multiDrawIndirectCount(0L);
            } else {
                // Read back both counters when indirect-count draws are unavailable.
                GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, countBuf);
                // Reads both counters in one call, which waits for the compute results;
                // countReadback[1] is reused by the water pass below.
                GL15C.glGetBufferSubData(GL_SHADER_STORAGE_BUFFER, 0L, countReadback);
                if (countReadback[0] > 0) {
                    GL43C.glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, 0L, countReadback[0], CMD_BYTES);
                }
            }

            // 5. Render water translucent commands.
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            // Water is blended over the opaque output and writes no depth, so overlapping water
            // surfaces do not hide each other.
            RenderSystem.depthMask(false);

            // Offset the camera height for the water pass.
            if (camF != null) {
                // Only the water pass gets the 0.125 offset on the camera fraction; the explicit
                // upload is needed because apply already ran.
                camF.set(fracX, fracY + 0.125F, fracZ);
                camF.upload();
            }

            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, waterCmdBuf);

            if (hasIndirectParameters) {
                // Water counter is custom parameter buffer offset 4.
                GL15C.glBindBuffer(GL_PARAMETER_BUFFER, countBuf);
                multiDrawIndirectCount(4L);
            } else {
                if (countReadback[1] > 0) {
                    GL43C.glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, 0L, countReadback[1], CMD_BYTES);
                }
            }

            // Restores depth writes and default blending before the finally block's cleanup.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        } finally {
            // Restore state.
            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);
            // GL_PARAMETER_BUFFER is only touched when it was bound, since that target exists only
            // with indirect parameters.
            if (hasIndirectParameters) {
                GL15C.glBindBuffer(GL_PARAMETER_BUFFER, 0);
            }
            GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, 0);
            GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, 0);
            GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, 0);
            GL30C.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, 0);

            GlStateManager._glBindVertexArray(0);
            VertexBuffer.unbind();
            // These caches are invalidated because the raw GL calls above changed bindings without
            // going through them.
            BufferUploader.invalidate();
            program.clear();
            lightTexture.turnOffLightLayer();

            GlBindingCache.INSTANCE.invalidate();

            // Returns output to the main target and its viewport, undoing bindDepthFbo.
            main.bindWrite(false);
            RenderSystem.viewport(0, 0, main.width, main.height);
        }

        // The count of resident sectors, not of sectors that survived culling.
        return activeSectorCount;
    }

    /**
     * Uses the core GL 4.6 entry point when present and the ARB function otherwise; maxdrawcount
     * is activeSectorCount, an upper bound on the count stored at countOffset.
     */
    private static void multiDrawIndirectCount(long countOffset) {
        if (GL.getCapabilities().OpenGL46) {
            GL46C.glMultiDrawElementsIndirectCount(GL_TRIANGLES, GL_UNSIGNED_INT, 0L, countOffset, activeSectorCount, CMD_BYTES);
        } else {
            ARBIndirectParameters.glMultiDrawElementsIndirectCountARB(GL_TRIANGLES, GL_UNSIGNED_INT, 0L, countOffset, activeSectorCount, CMD_BYTES);
        }
    }

    /**
     * Rebuilds on first use or when size or color texture changed, e.g. after a window resize;
     * otherwise only binds, since setupDepthFbo leaves its new framebuffer bound.
     */
    private static void bindDepthFbo(int width, int height, int colorTex) {
        if (depthFbo < 0 || width != depthWidth || height != depthHeight || colorTex != boundColorTex) {
            setupDepthFbo(width, height, colorTex);
        } else {
            GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, depthFbo);
        }
    }

    /**
     * Deletes the old texture and framebuffer, then attaches the given color texture and a new
     * 32-bit float depth texture of the same size. An incomplete framebuffer is only logged and
     * stays bound.
     */
    private static void setupDepthFbo(int width, int height, int colorTex) {
        if (depthTexture >= 0) {
            GL11C.glDeleteTextures(depthTexture);
        }
        if (depthFbo >= 0) {
            GL30C.glDeleteFramebuffers(depthFbo);
        }

        depthWidth = width;
        depthHeight = height;
        boundColorTex = colorTex;

        depthTexture = GL11C.glGenTextures();
        GL11C.glBindTexture(GL_TEXTURE_2D, depthTexture);
        GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GL11C.glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT32F, width, height, 0, GL_DEPTH_COMPONENT, GL_FLOAT, (ByteBuffer) null);
        GL11C.glBindTexture(GL_TEXTURE_2D, 0);

        depthFbo = GL30C.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, depthFbo);
        GL30C.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTex, 0);
        GL30C.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depthTexture, 0);

        int status = GL30C.glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            Calnolor.LOGGER.error("Farlands private depth FBO incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * Resets CPU bookkeeping only: all table slots, and the free list becomes one run spanning the
     * current capacity. GPU buffers keep their size and old contents, and staging is released to
     * the garbage collector.
     */
    public static void clear() {
        activeSectorCount = 0;
        keyToIndex.clear();
        freeOffsets[0] = 0;
        freeLengths[0] = megaCapacityVertices;
        freeCount = 1;
        staging = null;
    }

    /**
     * Rebuilds only the cull program; buffers, the vertex array and resident sectors are left in
     * place.
     */
    public static void onResourcesReloaded() {
        // Only rebuilt if a program existed. On failure cullProgram stays -1, the error is logged
        // and the engine is marked failed.
        if (cullProgram >= 0) {
            GL20C.glDeleteProgram(cullProgram);
            cullProgram = -1;
            try {
                cullProgram = createComputeProgram("/assets/calnolor/shaders/core/farlands_cull.comp");
                for (int p = 0; p < 6; p++) {
                    PLANE_LOCS[p] = GL20C.glGetUniformLocation(cullProgram, "Planes[" + p + "]");
                }
                cullCamBLoc = GL20C.glGetUniformLocation(cullProgram, "CameraBlock");
                cullCamFLoc = GL20C.glGetUniformLocation(cullProgram, "CameraFrac");
                cullClipLoc = GL20C.glGetUniformLocation(cullProgram, "ClipRadius");
                cullCountLoc = GL20C.glGetUniformLocation(cullProgram, "SectorCount");
                cullBlocksLoc = GL20C.glGetUniformLocation(cullProgram, "SectorBlocks");
            } catch (Exception e) {
                Calnolor.LOGGER.error("Failed to reload Farlands compute shader", e);
                initFailed = true;
            }
        }
    }

    /**
     * Deletes every GL object and frees the three native buffers, then clears bookkeeping and both
     * flags so a later ensureInitialized can start over; supported is not reset. The staging
     * buffer is plain direct memory, dropped through clear.
     */
    public static synchronized void destroy() {
        if (megaVao >= 0) { GL30C.glDeleteVertexArrays(megaVao); megaVao = -1; }
        if (megaVbo >= 0) { GL15C.glDeleteBuffers(megaVbo); megaVbo = -1; }
        if (staticEbo >= 0) { GL15C.glDeleteBuffers(staticEbo); staticEbo = -1; }
        if (sectorTableBuf >= 0) { GL15C.glDeleteBuffers(sectorTableBuf); sectorTableBuf = -1; }
        if (opaqueCmdBuf >= 0) { GL15C.glDeleteBuffers(opaqueCmdBuf); opaqueCmdBuf = -1; }
        if (waterCmdBuf >= 0) { GL15C.glDeleteBuffers(waterCmdBuf); waterCmdBuf = -1; }
        if (countBuf >= 0) { GL15C.glDeleteBuffers(countBuf); countBuf = -1; }
        if (cullProgram >= 0) { GL20C.glDeleteProgram(cullProgram); cullProgram = -1; }
        
        if (depthFbo >= 0) { GL30C.glDeleteFramebuffers(depthFbo); depthFbo = -1; }
        if (depthTexture >= 0) { GL11C.glDeleteTextures(depthTexture); depthTexture = -1; }
        
        if (sectorTableHost != null) { MemoryUtil.memFree(sectorTableHost); sectorTableHost = null; }
        if (sectorEntryBuf != null) { MemoryUtil.memFree(sectorEntryBuf); sectorEntryBuf = null; }
        if (countClearBuf != null) { MemoryUtil.memFree(countClearBuf); countClearBuf = null; }
        
        clear();
        initialized = false;
        initFailed = false;
    }

    /**
     * Quad q uses vertices 4q to 4q+3 as triangles (4q, 4q+1, 4q+2) and (4q+2, 4q+3, 4q). 131072
     * quads need 786432 ints, 3 MiB. Indices are relative, each draw adding its baseVertex.
     */
    private static int createQuadIndexBuffer(int maxQuads) {
        ByteBuffer indices = MemoryUtil.memAlloc(maxQuads * 6 * 4).order(ByteOrder.nativeOrder());
        for (int q = 0; q < maxQuads; q++) {
            int v = q * 4;
            indices.putInt(v);
            indices.putInt(v + 1);
            indices.putInt(v + 2);
            indices.putInt(v + 2);
            indices.putInt(v + 3);
            indices.putInt(v);
        }
        indices.flip();
        int ebo = GL15C.glGenBuffers();
        // Uploaded through the copy-write target so no bound VAO's element binding is touched.
        GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, ebo);
        GL15C.glBufferData(GL_COPY_WRITE_BUFFER, indices, GL_STATIC_DRAW);
        GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
        // The native copy is freed once glBufferData has copied it into the buffer.
        MemoryUtil.memFree(indices);
        return ebo;
    }

    /**
     * Loads GLSL source from the classpath as UTF-8, compiles and links it, and throws with the GL
     * info log on either failure after deleting the failed object.
     */
    private static int createComputeProgram(String resourcePath) throws IOException {
        String source;
        try (InputStream in = FarlandsGpuEngine.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int shader = GL20C.glCreateShader(GL_COMPUTE_SHADER);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException("Compute shader compile failed (" + resourcePath + "):\n" + log);
        }
        int program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, shader);
        GL20C.glLinkProgram(program);
        // Deleting after linking is allowed: GL keeps the attached shader until the program itself
        // is deleted.
        GL20C.glDeleteShader(shader);
        if (GL20C.glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new IllegalStateException("Compute program link failed (" + resourcePath + "):\n" + log);
        }
        return program;
    }
}
