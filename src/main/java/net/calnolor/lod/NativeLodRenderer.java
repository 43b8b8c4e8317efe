/*
 * Keeps one record per LOD sector key, uploads each sector's vertices either into its own vertex
 * array and buffer or into FarlandsGpuEngine when that is supported, and draws the sectors that
 * can be seen. accept, remove, retainWithin and clear manage the map and the running byte and quad
 * totals, which every upload and release adjusts before and after changing a record. render loads
 * the shader lazily and builds a projection with its own depth range. It then culls sectors
 * against the clip radius and the frustum, draws opaque quads near-first and blended water
 * far-first, and finally clears depth. All state is static and shared, so collectVisible and
 * horizon overwrite the same matrices and frustum.
 */
package net.calnolor.lod;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.calnolor.Calnolor;

import org.jetbrains.annotations.Nullable;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Draws the distant LOD terrain (the "Farlands") through the game's own {@link ShaderInstance},
 * either per sector with its own vertex array or through {@link FarlandsGpuEngine} when that is supported.
 */
public final class NativeLodRenderer {
    public static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath("calnolor", "lod_terrain");
    /**
     * Extra downward shift, in blocks, that setSector adds to water quads only, so water sits just
     * below the opaque offset.
     */
    public static final float WATER_DROP = 0.125F;

    /**
     * Sorts by the distance that collectVisible last stored; records not visible this frame keep a
     * stale distance.
     */
    private static final Comparator<SectorMesh> NEAR_FIRST = Comparator.comparingDouble(mesh -> mesh.distance);
    private static final Long2ObjectOpenHashMap<SectorMesh> MESHES = new Long2ObjectOpenHashMap<>();
    /**
     * Reused list that collectVisible clears and refills, so a caller holding the returned list
     * sees it change on the next collect.
     */
    private static final List<SectorMesh> VISIBLE = new ArrayList<>();
    /**
     * Filled by withDepthRange in render and used as the projection for every LOD draw instead of
     * the game's own.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Scratch matrix and frustum shared by collectVisible and horizon; each call overwrites both.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final FrustumIntersection FRUSTUM = new FrustumIntersection();

    @Nullable
    private static ShaderInstance shader;
    /**
     * Stops retrying a failed load every frame until releaseShader resets it on resource reload or
     * clear.
     */
    private static boolean shaderFailed;
    private static ByteBuffer staging;
    /**
     * Running totals kept by account; they are correct only if account(-1) runs before a record's
     * sizes change.
     */
    private static long gpuBytes;
    private static long quadTotal;
    private static int drawnLastFrame;
    private static boolean warnedProjection;
    /**
     * Set by collectVisible when any non-empty sector lies outside the clip radius, even if the
     * frustum then rejects it.
     */
    private static boolean beyondClip;

    private NativeLodRenderer() {
    }

    public static final class SectorMesh {
        final long key;
        final int sectorX;
        final int sectorZ;
        /**
         * -1 means no GL object has been generated; the engine path never sets these.
         */
        int vao = -1;
        int vbo = -1;
        /**
         * A value of zero or above makes draw use FarlandsGpuEngine instead of this record's
         * vertex array.
         */
        int baseVertex = -1;
        int allocatedVertices;
        int tableIndex = -1;
        int opaqueQuads;
        int waterQuads;
        int minY;
        int maxY;
        long bytes;
        int level;
        int version;
        int colorGeneration;
        int colorEpoch;
        boolean fallbackColors;
        long builtTick;
        double distance;

        SectorMesh(long key) {
            this.key = key;
            this.sectorX = LodDataStore.keyX(key);
            this.sectorZ = LodDataStore.keyZ(key);
        }

        /**
         * Sectors are 256 blocks wide, so sectorX -3 gives -768.0.
         */
        public double originX() {
            return sectorX * 256.0;
        }

        public double originZ() {
            return sectorZ * 256.0;
        }

        public int blockOriginX() {
            return sectorX * 256;
        }

        public int blockOriginZ() {
            return sectorZ * 256;
        }

        public int opaqueQuads() {
            return opaqueQuads;
        }

        public int waterQuads() {
            return waterQuads;
        }

        int quadCount() {
            return opaqueQuads + waterQuads;
        }

        /**
         * Subtracts the old sizes before overwriting them and adds the new ones after; swapping
         * these steps would make gpuBytes and quadTotal drift.
         */
        private void upload(LodMesh mesh) {
            account(-1);
            opaqueQuads = mesh.opaqueQuads();
            waterQuads = mesh.waterQuads();
            minY = mesh.minY();
            maxY = mesh.maxY();
            bytes = mesh.byteSize();
            account(1);
            // On the engine path no vertex array is created, so vao stays -1.
            if (FarlandsGpuEngine.isSupported()) {
                FarlandsGpuEngine.uploadSector(key, this, mesh);
                return;
            }
            // glBufferData copies the staged bytes, so the shared staging buffer can be refilled
            // by the next upload.
            ByteBuffer data = stage(mesh.vertices());
            // Objects are generated once and reused when the same sector is uploaded again.
            if (vao < 0) {
                vao = GlStateManager._glGenVertexArrays();
                vbo = GlStateManager._glGenBuffers();
            }
            // Resets the game's uploader so it does not assume its own buffers are still bound
            // after this binding change.
            BufferUploader.invalidate();
            GlStateManager._glBindVertexArray(vao);
            // GL_ARRAY_BUFFER, GL_STATIC_DRAW
            GlStateManager._glBindBuffer(34962, vbo);
            GlStateManager._glBufferData(34962, data, 35044);
            // Records the attribute layout into the vertex array, so it must run while both vao
            // and vbo are bound.
            LodVertexFormat.FORMAT.setupBufferState();
            GlStateManager._glBindVertexArray(0);
            GlStateManager._glBindBuffer(34962, 0);
        }

        /**
         * Frees GPU data but leaves the record in the map; with zero quads it is then skipped by
         * collectVisible, horizon and draw.
         */
        private void release() {
            if (FarlandsGpuEngine.isSupported()) {
                FarlandsGpuEngine.removeSector(key);
            }
            if (vao >= 0) {
                GlStateManager._glDeleteVertexArrays(vao);
                vao = -1;
            }
            if (vbo >= 0) {
                GlStateManager._glDeleteBuffers(vbo);
                vbo = -1;
            }
            baseVertex = -1;
            allocatedVertices = 0;
            tableIndex = -1;
            account(-1);
            opaqueQuads = 0;
            waterQuads = 0;
            bytes = 0L;
        }

        /**
         * The cast to long keeps sign times quad count from overflowing int before it is added.
         */
        private void account(int sign) {
            gpuBytes += sign * bytes;
            quadTotal += (long) sign * quadCount();
        }
    }

    @Nullable
    private static ShaderInstance shader() {
        // Created on first use; after a failure this returns null every call, so render returns
        // false until a reload.
        if (shader == null && !shaderFailed) {
            try {
                shader = new ShaderInstance(Minecraft.getInstance().getResourceManager(), SHADER, LodVertexFormat.FORMAT);
            } catch (IOException | RuntimeException e) {
                shaderFailed = true;
                Calnolor.LOGGER.error("Farlands LOD shader {} failed to load; distant terrain is not drawn", SHADER, e);
            }
        }
        return shader;
    }

    static void onResourcesReloaded() {
        releaseShader();
        FarlandsGpuEngine.onResourcesReloaded();
    }

    private static void releaseShader() {
        if (shader != null) {
            shader.close();
            shader = null;
        }
        shaderFailed = false;
    }

    @Nullable
    static SectorMesh get(long key) {
        return MESHES.get(key);
    }

    /**
     * An empty or null mesh still creates or keeps the record and its version and color fields;
     * only its GPU data is released.
     */
    static void accept(long key, int level, int version, int colorGeneration, int colorEpoch, boolean fallbackColors, @Nullable LodMesh mesh, long tick) {
        SectorMesh target = MESHES.get(key);
        if (target == null) {
            target = new SectorMesh(key);
            MESHES.put(key, target);
        }
        target.level = level;
        target.version = version;
        target.colorGeneration = colorGeneration;
        target.colorEpoch = colorEpoch;
        target.fallbackColors = fallbackColors;
        target.builtTick = tick;
        if (mesh == null || mesh.isEmpty()) {
            target.release();
        } else {
            target.upload(mesh);
        }
    }

    static void remove(long key) {
        SectorMesh mesh = MESHES.remove(key);
        if (mesh != null) {
            mesh.release();
        }
    }

    /**
     * Removes through the iterator so the map is not changed behind the loop; only sectors farther
     * than radius are dropped.
     */
    static void retainWithin(double cameraX, double cameraZ, double radius) {
        Iterator<SectorMesh> iterator = MESHES.values().iterator();
        while (iterator.hasNext()) {
            SectorMesh mesh = iterator.next();
            if (LodMath.sectorDistance(cameraX, cameraZ, mesh.sectorX, mesh.sectorZ) > radius) {
                mesh.release();
                iterator.remove();
            }
        }
    }

    /**
     * Totals are zeroed explicitly, staging is dropped so it is allocated afresh, and the shader
     * is released so the next render loads it again.
     */
    static void clear() {
        FarlandsGpuEngine.clear();
        for (SectorMesh mesh : MESHES.values()) {
            mesh.release();
        }
        MESHES.clear();
        VISIBLE.clear();
        gpuBytes = 0L;
        quadTotal = 0L;
        drawnLastFrame = 0;
        staging = null;
        releaseShader();
    }

    static int meshCount() {
        return MESHES.size();
    }

    /**
     * Returns the map's live key view, which changes as sectors are accepted or removed.
     */
    static LongSet meshKeys() {
        return MESHES.keySet();
    }

    static long quadCount() {
        return quadTotal;
    }

    static long gpuBytes() {
        return gpuBytes;
    }

    static int drawnLastFrame() {
        return drawnLastFrame;
    }

    /**
     * Grows to 1.5 times the request with a 1 MiB floor: 3,000,000 bytes allocate 4,500,000, while
     * 100,000 bytes allocate 1,048,576. duplicate leaves the caller's position unchanged.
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

    /**
     * Sectors to draw this frame, near-first (the opaque pass writes depth right away and
     * the translucent pass runs far-first after it).
     */
    static List<SectorMesh> collectVisible(Matrix4fc modelView, Matrix4fc projection, Vec3 camera, float clipRadius) {
        // The frustum is built from projection times modelView, and boxes are tested
        // camera-relative, matching the offsets used in setSector.
        VIEW_PROJECTION.set(projection).mul(modelView);
        FRUSTUM.set(VIEW_PROJECTION);
        double cameraX = camera.x;
        double cameraY = camera.y;
        double cameraZ = camera.z;
        beyondClip = false;
        VISIBLE.clear();
        for (SectorMesh mesh : MESHES.values()) {
            if (mesh.quadCount() == 0) {
                continue;
            }
            // Sectors inside the clip radius are left out of LOD drawing.
            if (LodMath.insideClip(cameraX, cameraZ, mesh.sectorX, mesh.sectorZ, clipRadius)) {
                continue;
            }
            // Set before the frustum test, so it also counts sectors that are off screen.
            beyondClip = true;
            float minX = (float) (mesh.originX() - cameraX);
            float minZ = (float) (mesh.originZ() - cameraZ);
            // Camera-relative box: 256 blocks in x and z, and the mesh's own minY to maxY in
            // height.
            if (!FRUSTUM.testAab(minX, (float) (mesh.minY - cameraY), minZ,
                    minX + 256.0F, (float) (mesh.maxY - cameraY), minZ + 256.0F)) {
                continue;
            }
            mesh.distance = LodMath.sectorDistance(cameraX, cameraZ, mesh.sectorX, mesh.sectorZ);
            VISIBLE.add(mesh);
        }
        VISIBLE.sort(NEAR_FIRST);
        // Counts sectors selected on the per-sector path; the engine path sets this from its own
        // result.
        drawnLastFrame = VISIBLE.size();
        return VISIBLE;
    }

    /**
     * Horizon distance: the farthest point of any sector outside the clip radius that
     * stands in the frustum. Zero when there is none.
     */
    static float horizon(Matrix4fc modelView, Matrix4fc projection, Vec3 camera, float clipRadius) {
        // Uses the same culling as collectVisible but leaves VISIBLE, beyondClip and each distance
        // untouched.
        VIEW_PROJECTION.set(projection).mul(modelView);
        FRUSTUM.set(VIEW_PROJECTION);
        float horizon = 0.0F;
        for (SectorMesh mesh : MESHES.values()) {
            if (mesh.quadCount() == 0) {
                continue;
            }
            if (LodMath.insideClip(camera.x, camera.z, mesh.sectorX, mesh.sectorZ, clipRadius)) {
                continue;
            }
            float minX = (float) (mesh.originX() - camera.x);
            float minZ = (float) (mesh.originZ() - camera.z);
            if (!FRUSTUM.testAab(minX, (float) (mesh.minY - camera.y), minZ,
                    minX + 256.0F, (float) (mesh.maxY - camera.y), minZ + 256.0F)) {
                continue;
            }
            horizon = Math.max(horizon, (float) LodMath.sectorFarthest(camera.x, camera.z, mesh.sectorX, mesh.sectorZ));
        }
        return horizon;
    }

    static boolean beyondClipLastCollect() {
        return beyondClip;
    }

    /**
     * Uses quadTotal rather than the map size, since records can remain with zero quads.
     */
    static boolean hasMeshes() {
        return quadTotal > 0L;
    }

    /** Draw calls of one mesh: the opaque block from 0, the water block after it. */
    static void draw(SectorMesh mesh, boolean water, RenderSystem.AutoStorageIndexBuffer indices) {
        // Opaque quads come first and water follows: with 10 opaque and 4 water, the water draw
        // starts at quad 10, binds indices for 14 quads (84 indices) and draws 24 indices.
        int first = water ? mesh.opaqueQuads : 0;
        int quads = water ? mesh.waterQuads : mesh.opaqueQuads;
        if (quads == 0) {
            return;
        }
        // The engine draws only sectors it holds; others fall back to their own vertex array if
        // they have one.
        if (FarlandsGpuEngine.isSupported() && mesh.baseVertex >= 0) {
            FarlandsGpuEngine.drawMesh(mesh, water);
            return;
        }
        if (mesh.vao < 0) {
            return;
        }
        GlStateManager._glBindVertexArray(mesh.vao);
        // The shared sequential buffer must cover first plus quads, at six indices per quad for
        // two triangles.
        indices.bind((first + quads) * 6);
        VertexFormat.IndexType type = indices.type();
        // GL_TRIANGLES
        GlStateManager._drawElements(4, quads * 6, type.asGLType, (long) first * 6 * type.bytes);
    }

    static boolean render(Matrix4f modelView, Matrix4f projection, Vec3 camera, float clipRadius,
                          int lodRadiusBlocks, float fogStart, float fogEnd) {
        // Reset first so every early return reports zero sectors drawn.
        drawnLastFrame = 0;
        if (quadTotal == 0L) {
            return false;
        }
        ShaderInstance program = shader();
        if (program == null) {
            return false;
        }
        // When withDepthRange returns false it logs a warning once; warnedProjection is never
        // reset here.
        if (!LodMath.withDepthRange(projection, LodMath.nearPlane(clipRadius), LodMath.farPlane(lodRadiusBlocks), PROJECTION)
                && !warnedProjection) {
            warnedProjection = true;
            Calnolor.LOGGER.warn("Farlands LOD: the projection is not a perspective one; the LOD keeps the game's depth range");
        }
        // The engine does its own culling and drawing; true is returned only when it drew at least
        // one sector.
        if (FarlandsGpuEngine.isSupported()) {
            drawnLastFrame = FarlandsGpuEngine.render(program, modelView, PROJECTION, camera, clipRadius, lodRadiusBlocks, fogStart, fogEnd);
            return drawnLastFrame > 0;
        }
        List<SectorMesh> visible = collectVisible(modelView, PROJECTION, camera, clipRadius);
        if (visible.isEmpty()) {
            // With nothing in view this still reports whether any sector lay beyond the clip
            // radius.
            return beyondClip;
        }

        Minecraft mc = Minecraft.getInstance();
        LightTexture lightTexture = mc.gameRenderer.lightTexture();
        // Opaque pass: depth test with less-or-equal, depth writes on, back faces culled, no
        // blending.
        lightTexture.turnOnLightLayer();
        RenderSystem.enableDepthTest();
        // GL_LEQUAL
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // Default uniforms take PROJECTION, so the shader uses the LOD depth range.
        program.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, PROJECTION, mc.getWindow());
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
            // Alpha falls back to 1 when the fog color array has only three entries.
            fogColor.set(fc[0], fc[1], fc[2], fc.length > 3 ? fc[3] : 1.0F);
        }
        Uniform clip = program.getUniform("ClipRadius");
        if (clip != null) {
            clip.set(clipRadius);
        }
        Uniform useInstancedOffset = program.getUniform("UseInstancedOffset");
        if (useInstancedOffset != null) {
            // Set to 0 on this per-sector path.
            useInstancedOffset.set(0);
        }
        // Applied once before the loop; setSector uploads only the two per-sector uniforms after
        // this.
        program.apply();

        Uniform offset = program.CHUNK_OFFSET;
        Uniform origin = program.getUniform("SectorOrigin");
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        BufferUploader.invalidate();

        boolean anyWater = false;
        // Near-first order lets closer sectors write depth before farther ones are drawn.
        for (SectorMesh mesh : visible) {
            setSector(offset, origin, mesh, camera, 0.0F);
            draw(mesh, false, indices);
            anyWater |= mesh.waterQuads > 0;
        }

        // Water is drawn far-first with alpha blending and depth writes off, so it still
        // depth-tests against the opaque pass but does not hide water behind it.
        if (anyWater) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
            for (int i = visible.size() - 1; i >= 0; i--) {
                SectorMesh mesh = visible.get(i);
                if (mesh.waterQuads > 0) {
                    setSector(offset, origin, mesh, camera, WATER_DROP);
                    draw(mesh, true, indices);
                }
            }
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }

        // Leaves the chunk offset at zero after the last sector's value.
        if (offset != null) {
            offset.set(0.0F, 0.0F, 0.0F);
        }
        program.clear();
        VertexBuffer.unbind();
        lightTexture.turnOffLightLayer();
        // GL_DEPTH_BUFFER_BIT: the LOD was drawn with its own depth range
        RenderSystem.clear(256, Minecraft.ON_OSX);
        return true;
    }

    /**
     * Offset is the sector origin minus the camera, lowered by 2048 plus drop in y: origin x 512
     * with camera x 500.5 gives 11.5, and camera y 64 with WATER_DROP gives -2112.125.
     */
    private static void setSector(@Nullable Uniform offset, @Nullable Uniform origin, SectorMesh mesh, Vec3 camera, float drop) {
        if (offset != null) {
            offset.set((float) (mesh.originX() - camera.x), (float) (-2048.0F - drop - camera.y), (float) (mesh.originZ() - camera.z));
            offset.upload();
        }
        if (origin != null) {
            // Origin is the sector's absolute block corner, independent of the camera.
            origin.set(mesh.blockOriginX(), mesh.blockOriginZ());
            origin.upload();
        }
    }
}
