/*
 * Draws the far-terrain LOD meshes through the active shader pack. The constructor links pack
 * programs into LodProgram instances and builds their framebuffers plus two private depth
 * textures. Each frame expects beginFrame, then renderOpaque, then renderWater. Both passes gather
 * visible sector meshes from NativeLodRenderer using the captured gbuffer model-view and a
 * per-pass projection, then share draw, which binds a program, pushes uniforms and draws each
 * sector's quads. The opaqueDrawnThisFrame flag links the two passes, the modelView and
 * projectionScratch matrices are reused scratch state, and destroy releases the programs, the
 * depth framebuffers and the textures.
 */
package net.calnolor.lod;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Ints;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;
import net.calnolor.Calnolor;
import net.calnolor.CalnolorConfig;
import net.calnolor.shader.gl.ShaderRenderSystem;
import net.calnolor.shader.gl.blending.BlendModeOverride;
import net.calnolor.shader.gl.blending.BufferBlendOverride;
import net.calnolor.shader.gl.framebuffer.GlFramebuffer;
import net.calnolor.shader.gl.program.ProgramImages;
import net.calnolor.shader.gl.program.ProgramSamplers;
import net.calnolor.shader.gl.program.ProgramUniforms;
import net.calnolor.shader.gl.shader.GlShader;
import net.calnolor.shader.gl.shader.ShaderType;
import net.calnolor.shader.gl.state.FogMode;
import net.calnolor.shader.gl.texture.DepthBufferFormat;
import net.calnolor.shader.gl.texture.DepthCopyStrategy;
import net.calnolor.shader.gl.texture.TextureType;
import net.calnolor.shader.pipeline.ShadedWorldRenderingPipeline;
import net.calnolor.shader.pipeline.WorldRenderingPhase;
import net.calnolor.shader.pipeline.transform.PatchShaderType;
import net.calnolor.shader.pipeline.transform.ShaderPrinter;
import net.calnolor.shader.pipeline.transform.TransformPatcher;
import net.calnolor.shader.samplers.ShaderSamplers;
import net.calnolor.shader.shaderpack.loading.ProgramId;
import net.calnolor.shader.shaderpack.programs.ProgramSource;
import net.calnolor.shader.targets.Blaze3dRenderTargetExt;
import net.calnolor.shader.targets.DepthTexture;
import net.calnolor.shader.uniforms.CapturedRenderingState;
import net.calnolor.shader.uniforms.CommonUniforms;
import net.calnolor.shader.uniforms.builtin.BuiltinReplacementUniforms;
import net.calnolor.shader.uniforms.custom.CustomUniforms;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the far-terrain LOD through an active shader pack.
 *
 * <p>The mesh is drawn with the pack's Distant Horizons programs when it has them, otherwise with
 * its {@code gbuffers_terrain} and {@code gbuffers_water} programs, into the pack's own buffers.
 *
 * <p>The LOD keeps its own depth texture and a second one that is copied from it before the water
 * is drawn, so the depth without water stays available.
 */
public final class LodShaderSupport {
	/** Polygon offset units used when drawing with the pack's gbuffer programs. */
	private static final float FALLBACK_DEPTH_UNITS = 32.0F;

	/**
	 * Constant values that setGenericAttributes sends to pack inputs the LOD meshes lack, each as
	 * x, y, z, w for glVertexAttrib4f; the first three components of TANGENT form a unit vector,
	 * since 3 × 0.57735026² ≈ 1.
	 */
	private static final float[] ENTITY = {-1.0F, -1.0F, 0.0F, 1.0F};
	private static final float[] MID_TEXCOORD = {0.0F, 0.0F, 0.0F, 1.0F};
	private static final float[] TANGENT = {0.57735026F, 0.57735026F, 0.57735026F, 1.0F};
	private static final float[] MID_BLOCK = {0.0F, 0.0F, 0.0F, 0.0F};

	/**
	 * Shared output of projection(), static across instances; every call overwrites it, so a
	 * caller that keeps the result across later calls must copy it, as passProjection does.
	 */
	private static final Matrix4f PROJECTION = new Matrix4f();

	private final ShadedWorldRenderingPipeline pipeline;
	/**
	 * Fixed at construction from whether the pack has a DH terrain program; it picks the programs,
	 * the projection, whether the LOD depth is attached to pack framebuffers, and whether polygon
	 * offset and neutral PBR textures are used.
	 */
	private final boolean dhPrograms;
	/**
	 * Not final because beginFrame replaces both textures when the main target is resized; the new
	 * ids are then re-attached to depthTarget and depthNoWaterTarget.
	 */
	private DepthTexture depth;
	private DepthTexture depthNoWater;
	/**
	 * Depth-only framebuffers wrapping the two textures, used to clear them each frame and as the
	 * source and destination of the pre-water copy.
	 */
	private final GlFramebuffer depthTarget;
	private final GlFramebuffer depthNoWaterTarget;
	private final DepthCopyStrategy copyStrategy = DepthCopyStrategy.fastest(false);
	/**
	 * Size the depth textures were created at, compared with the main render target in every
	 * beginFrame.
	 */
	private int width;
	private int height;
	/**
	 * Last seen depth-buffer version of the main target; a different value means its depth buffer
	 * was rebuilt, and the DH framebuffers get the LOD depth re-attached.
	 */
	private int mainDepthVersion;
	/**
	 * Null when the pack lacks the program or when building failed; canDraw and both passes check
	 * these before drawing.
	 */
	@Nullable private LodProgram opaque;
	@Nullable private LodProgram water;
	@Nullable private GlFramebuffer opaqueTarget;
	@Nullable private GlFramebuffer waterTarget;
	/**
	 * Set by renderOpaque after a draw and cleared in beginFrame; renderWater draws nothing while
	 * it is false.
	 */
	private boolean opaqueDrawnThisFrame;
	/**
	 * Reused by each pass: filled from the captured gbuffer model-view, handed to culling, then
	 * uploaded by LodProgram.update.
	 */
	private final Matrix4f modelView = new Matrix4f();
	private final Matrix4f projectionScratch = new Matrix4f();

	/**
	 * Sizes both LOD depth textures to the main render target and records its depth version so
	 * beginFrame can detect changes. A RuntimeException while building programs or framebuffers
	 * frees what was built and is only logged, leaving opaque and opaqueTarget null so canDraw
	 * returns false.
	 */
	private LodShaderSupport(ShadedWorldRenderingPipeline pipeline) {
		this.pipeline = pipeline;
		this.dhPrograms = pipeline.getDHTerrainShader().isPresent();

		RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
		this.width = main.width;
		this.height = main.height;
		this.mainDepthVersion = ((Blaze3dRenderTargetExt) main).calnolor$getDepthBufferVersion();
		this.depth = new DepthTexture("Farlands LOD depth", this.width, this.height, DepthBufferFormat.DEPTH32F);
		this.depthNoWater = new DepthTexture(
				"Farlands LOD depth without water", this.width, this.height, DepthBufferFormat.DEPTH32F
		);
		this.depthTarget = depthOnlyTarget(this.depth);
		this.depthNoWaterTarget = depthOnlyTarget(this.depthNoWater);

		try {
			if (this.dhPrograms) {
				// Without a DH water program the terrain program stands in for it.
				ProgramSource terrain = pipeline.getDHTerrainShader().orElseThrow();
				ProgramSource water = pipeline.getDHWaterShader().orElse(terrain);
				// Both programs are created before either framebuffer; if the water program
				// throws, the catch also frees the opaque program already created.
				this.opaque = LodProgram.create("dh_terrain", terrain, false, pipeline);
				this.water = LodProgram.create("dh_water", water, true, pipeline);
				this.opaqueTarget = pipeline.createDHFramebuffer(terrain, false);
				this.waterTarget = pipeline.createDHFramebuffer(water, true);
				// In the DH path both pack framebuffers take the LOD depth texture as their depth
				// attachment, so DH drawing depth-tests against it.
				attachDepth();
			} else {
				// Without DH programs, the pack's terrain and water gbuffer programs are used.
				Optional<ProgramSource> terrain = pipeline.resolveProgram(ProgramId.TerrainSolid);
				Optional<ProgramSource> water = pipeline.resolveProgram(ProgramId.Water);
				// Each program is optional here: a pack with no water program gets no water pass,
				// and one with no terrain program leaves canDraw false.
				if (terrain.isPresent()) {
					this.opaque = LodProgram.create("gbuffers_terrain", terrain.get(), false, pipeline);
					this.opaqueTarget = pipeline.createGbufferFramebuffer(terrain.get(), false);
				}
				if (water.isPresent()) {
					this.water = LodProgram.create("gbuffers_water", water.get(), true, pipeline);
					this.waterTarget = pipeline.createGbufferFramebuffer(water.get(), true);
				}
			}
			Calnolor.LOGGER.info(
					"Farlands LOD: drawn into the shader pack's G-buffer with its {} programs",
					this.dhPrograms ? "Distant Horizons" : "terrain and water"
			);
		} catch (RuntimeException exception) {
			freePrograms();
			Calnolor.LOGGER.error(
					"Farlands LOD: the shader pack's {} programs could not be built for the LOD;"
							+ " distant terrain is not drawn under this pack",
					this.dhPrograms ? "Distant Horizons" : "terrain",
					exception
			);
		}
	}

	@Nullable
	public static LodShaderSupport createFor(ShadedWorldRenderingPipeline pipeline) {
		// Returns null when the farlands toggle is off, so callers skip the LOD entirely;
		// otherwise it always returns an instance, which may still be unable to draw.
		if (!isEnabled()) {
			return null;
		}
		return new LodShaderSupport(pipeline);
	}

	/** The LOD follows the farlands toggle. */
	public static boolean isEnabled() {
		return CalnolorConfig.isFarlandsActive();
	}

	/** The configured horizon, in blocks. */
	public static int renderDistance() {
		// Shifting left by 4 multiplies the configured value by 16, e.g. 64 gives 1024 blocks.
		return CalnolorConfig.prFarlandsDistance << 4;
	}

	/** The near plane for the pass, derived from the detailed terrain's clip radius. */
	public static float nearPlane() {
		// Recomputed on each call from the current effective render distance, so changing the
		// vanilla view distance moves the LOD near plane without any reset.
		return LodMath.nearPlane(LodMath.clipRadius(Minecraft.getInstance().options.getEffectiveRenderDistance()));
	}

	/** The far plane for the pass. */
	public static float farPlane() {
		return LodMath.farPlane(renderDistance());
	}

	/** The pack's projection with the LOD depth range applied. */
	public static Matrix4fc projection() {
		// Writes the result into the shared PROJECTION and returns that same object, so the value
		// stays valid only until the next call.
		LodMath.withDepthRange(CapturedRenderingState.INSTANCE.getGbufferProjection(), nearPlane(), farPlane(), PROJECTION);
		return PROJECTION;
	}

	/** The LOD depth texture, or the copy of it taken before the water was drawn. */
	public int depthTexture(boolean noWater) {
		// Reads the current texture ids, which change after a resize in beginFrame, so callers
		// should fetch them each frame instead of caching them.
		return noWater ? this.depthNoWater.getTextureId() : this.depth.getTextureId();
	}

	public boolean canDraw() {
		// True only when an opaque program and its framebuffer exist; the water pair is optional.
		return this.opaque != null && this.opaqueTarget != null;
	}

	public boolean usesDistantHorizonsPrograms() {
		return this.dhPrograms;
	}

	/** Resizes and resets the LOD depth. Must run before anything draws this frame. */
	public void beginFrame() {
		// Clearing the flag first means that a frame whose opaque pass returns early, with no
		// meshes or nothing visible, also skips the water pass.
		this.opaqueDrawnThisFrame = false;
		RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
		boolean reattach = false;
		// On a size change both textures are recreated at the new size and attached to the
		// existing depth-only framebuffers, which keep their own handles.
		if (main.width != this.width || main.height != this.height) {
			this.width = main.width;
			this.height = main.height;
			this.depth.destroy();
			this.depthNoWater.destroy();
			this.depth = new DepthTexture("Farlands LOD depth", this.width, this.height, DepthBufferFormat.DEPTH32F);
			this.depthNoWater = new DepthTexture(
					"Farlands LOD depth without water", this.width, this.height, DepthBufferFormat.DEPTH32F
			);
			this.depthTarget.addDepthAttachment(this.depth.getTextureId());
			this.depthNoWaterTarget.addDepthAttachment(this.depthNoWater.getTextureId());
			reattach = true;
		}
		int version = ((Blaze3dRenderTargetExt) main).calnolor$getDepthBufferVersion();
		if (version != this.mainDepthVersion) {
			// The main depth buffer was recreated.
			this.mainDepthVersion = version;
			reattach = true;
		}
		// Only the DH program framebuffers carry the LOD depth.
		if (reattach && this.dhPrograms) {
			attachDepth();
		}

		// Depth writes must be enabled for the clear to reset depth; both textures are cleared to
		// 1.0, the far end, so the first LOD fragment at any pixel passes the LEQUAL test.
		RenderSystem.depthMask(true);
		RenderSystem.clearDepth(1.0);
		this.depthTarget.bind();
		RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
		this.depthNoWaterTarget.bind();
		RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
	}

	/** Draws the opaque LOD meshes. */
	public void renderOpaque(Vec3 cameraPosition, float renderDistance) {
		LodProgram program = this.opaque;
		GlFramebuffer target = this.opaqueTarget;
		// Returns before touching any GL state when there is no program, no target or no meshes;
		// opaqueDrawnThisFrame then stays false.
		if (program == null || target == null || !NativeLodRenderer.hasMeshes()) {
			return;
		}
		// The projection is computed once and used for both culling and drawing, so the culled
		// sectors match the ones that are rasterized.
		Matrix4fc projection = passProjection();
		this.modelView.set(CapturedRenderingState.INSTANCE.getGbufferModelView());
		List<NativeLodRenderer.SectorMesh> visible = NativeLodRenderer.collectVisible(
				this.modelView, projection, cameraPosition, renderDistance
		);
		if (visible.isEmpty()) {
			return;
		}

		// The pipeline phase is TERRAIN_SOLID only for the duration of this draw and is reset to
		// NONE right after it.
		this.pipeline.setPhase(WorldRenderingPhase.TERRAIN_SOLID);
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		draw(program, target, visible, cameraPosition, renderDistance, projection, false);
		this.pipeline.setPhase(WorldRenderingPhase.NONE);
		this.opaqueDrawnThisFrame = true;
	}

	/** Draws the LOD water, only once the opaque pass has drawn this frame. */
	public void renderWater(Vec3 cameraPosition, float renderDistance) {
		if (this.dhPrograms) {
			// In the DH path this copy into depthNoWater runs before any early return below, so it
			// happens even on frames where the water is skipped; at this point depth holds only
			// the opaque LOD.
			this.copyStrategy.copy(
					this.depthTarget, this.depth.getTextureId(),
					this.depthNoWaterTarget, this.depthNoWater.getTextureId(),
					this.width, this.height
			);
		}
		LodProgram program = this.water;
		GlFramebuffer target = this.waterTarget;
		// Returns when the opaque pass did not draw this frame, or when the pack has no water
		// program or water framebuffer.
		if (!this.opaqueDrawnThisFrame || program == null || target == null) {
			return;
		}
		Matrix4fc projection = passProjection();
		// Visibility is collected again with this pass's own projection instead of reusing the
		// opaque pass's list.
		this.modelView.set(CapturedRenderingState.INSTANCE.getGbufferModelView());
		List<NativeLodRenderer.SectorMesh> visible = NativeLodRenderer.collectVisible(
				this.modelView, projection, cameraPosition, renderDistance
		);
		// One visible sector with water quads is enough to run the pass; draw then skips each
		// sector whose water count is zero.
		boolean anyWater = false;
		for (NativeLodRenderer.SectorMesh mesh : visible) {
			anyWater |= mesh.waterQuads() > 0;
		}
		if (!anyWater) {
			return;
		}

		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.depthMask(true);
		// Culling is off so water faces show from both sides; colour blends by source alpha, while
		// alpha uses ONE and ONE_MINUS_SRC_ALPHA.
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.blendFuncSeparate(
				GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
				GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
		);
		draw(program, target, visible, cameraPosition, renderDistance, projection, true);
		// Restores culling, turns blending off and resets the blend function, matching the state
		// renderOpaque sets.
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		RenderSystem.defaultBlendFunc();
	}

	private Matrix4fc passProjection() {
		// DH programs get the projection with the LOD near and far planes. Gbuffer programs get
		// the pack's gbuffer projection unchanged, and draw adds polygon offset in that path.
		// Copying into projectionScratch keeps the result stable if projection() runs again.
		if (this.dhPrograms) {
			return this.projectionScratch.set(projection());
		}
		return this.projectionScratch.set(CapturedRenderingState.INSTANCE.getGbufferProjection());
	}

	private void draw(
			LodProgram program,
			GlFramebuffer target,
			List<NativeLodRenderer.SectorMesh> visible,
			Vec3 cameraPosition,
			float renderDistance,
			Matrix4fc projection,
			boolean waterPass
	) {
		// Setup runs in a fixed order: light layer, then PBR textures and polygon offset in the
		// gbuffer path, then program bind, the lightmap on unit 2, the uniform update, the generic
		// attributes and the target framebuffer. The teardown after the loop undoes these steps.
		Minecraft mc = Minecraft.getInstance();
		LightTexture lightTexture = mc.gameRenderer.lightTexture();
		lightTexture.turnOnLightLayer();
		if (!this.dhPrograms) {
			// The gbuffer programs get neutral PBR textures and a depth bias.
			this.pipeline.useNeutralPbrTextures();
			GlStateManager._enablePolygonOffset();
			// A zero slope factor with 32 units pushes every LOD fragment's depth back by a fixed
			// amount, so where LOD and regular terrain meet at similar depth the regular terrain
			// wins the LEQUAL test.
			GlStateManager._polygonOffset(0.0F, FALLBACK_DEPTH_UNITS);
		}

		program.bind();
		// The lightmap goes to texture unit 2.
		ShaderRenderSystem.bindTextureToUnit(TextureType.TEXTURE_2D.getGlType(), 2, RenderSystem.getShaderTexture(2));
		// Runs after bind because the uniforms are set on the current program.
		program.update(this.modelView, projection, renderDistance, this.width, this.height);
		program.setGenericAttributes(true);

		target.bind();
		// Sequential index buffer for quad-mode drawing, shared by every sector draw in the loop.
		RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
		// Water is lowered by 0.125 of a block against the opaque meshes, e.g. with the camera at
		// y 64 the y offset is -2112 for opaque meshes and -2112.125 for water.
		float waterDrop = waterPass ? 0.125F : 0.0F;
		int sectors = visible.size();
		for (int i = 0; i < sectors; i++) {
			// The water pass walks the list in the reverse of the opaque order, e.g. with 3
			// sectors it draws indices 2, 1, 0.
			NativeLodRenderer.SectorMesh mesh = visible.get(waterPass ? sectors - 1 - i : i);
			int quads = waterPass ? mesh.waterQuads() : mesh.opaqueQuads();
			if (quads == 0) {
				continue;
			}
			// The camera is subtracted in double so only the small difference is sent as float.
			program.setModelOffset(
					(float) (mesh.originX() - cameraPosition.x),
					(float) (-2048.0F - waterDrop - cameraPosition.y),
					(float) (mesh.originZ() - cameraPosition.z)
			);
			NativeLodRenderer.draw(mesh, waterPass, indices);
		}
		// Resets the generic attributes to (0, 0, 0, 1) so later draws without those arrays do not
		// inherit the LOD constants.
		program.setGenericAttributes(false);
		program.unbind();
		VertexBuffer.unbind();
		if (!this.dhPrograms) {
			GlStateManager._polygonOffset(0.0F, 0.0F);
			GlStateManager._disablePolygonOffset();
		}
		lightTexture.turnOffLightLayer();
		// Ends with the main render target bound for writing, whichever framebuffer the pass used.
		Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
	}

	public void destroy() {
		// Frees the programs first, then both depth-only framebuffers and textures; the pack
		// framebuffers are only dropped by reference in freePrograms, not destroyed here.
		freePrograms();
		this.depthTarget.destroy();
		this.depthNoWaterTarget.destroy();
		this.depth.destroy();
		this.depthNoWater.destroy();
	}

	/**
	 * Nulls every reference, so a second call, e.g. destroy after a failed constructor, deletes
	 * nothing twice.
	 */
	private void freePrograms() {
		if (this.opaque != null) {
			this.opaque.free();
			this.opaque = null;
		}
		if (this.water != null) {
			this.water.free();
			this.water = null;
		}
		this.opaqueTarget = null;
		this.waterTarget = null;
	}

	/**
	 * Attaches the main LOD depth texture, not depthNoWater, to both pack framebuffers, so water
	 * depth-tests against the opaque LOD already drawn.
	 */
	private void attachDepth() {
		if (this.opaqueTarget != null) {
			this.opaqueTarget.addDepthAttachment(this.depth.getTextureId());
		}
		if (this.waterTarget != null) {
			this.waterTarget.addDepthAttachment(this.depth.getTextureId());
		}
	}

	private static GlFramebuffer depthOnlyTarget(DepthTexture texture) {
		GlFramebuffer framebuffer = new GlFramebuffer();
		framebuffer.addDepthAttachment(texture.getTextureId());
		// With no draw buffers the framebuffer writes depth only.
		framebuffer.noDrawBuffers();
		return framebuffer;
	}

	/** One linked pack program for the LOD, with the slots it needs resolved against that program. */
	private static final class LodProgram {
		private final int id;
		private final ProgramUniforms uniforms;
		private final ProgramSamplers samplers;
		private final ProgramImages images;
		private final CustomUniforms customUniforms;
		@Nullable private final BlendModeOverride blend;
		private final BufferBlendOverride[] bufferBlends;

		/**
		 * Locations looked up once after linking; -1 means the program does not use that name, and
		 * every setter skips negative locations.
		 */
		private final int modelOffset;
		private final int microOffset;
		private final int worldYOffset;
		private final int modelViewMatrix;
		private final int modelViewInverse;
		private final int projectionMatrix;
		private final int projectionInverse;
		private final int normalMatrix;
		private final int clipDistance;
		private final int lodClip;
		private final int lodInvViewport;

		private final int entityAttribute;
		private final int midTexCoordAttribute;
		private final int tangentAttribute;
		private final int midBlockAttribute;

		/**
		 * Scratch matrices reused by update to build the inverses and the normal matrix without
		 * allocating each frame.
		 */
		private final Matrix4f scratch = new Matrix4f();
		private final Matrix3f normalScratch = new Matrix3f();

		private LodProgram(
				String name,
				Map<PatchShaderType, String> sources,
				ProgramSource directives,
				boolean water,
				ShadedWorldRenderingPipeline pipeline
		) {
			List<GlShader> shaders = new ArrayList<>();
			this.id = GL43C.glCreateProgram();
			try {
				// Attribute locations 0 to 2 are bound before linking, which GL requires for them
				// to take effect; setAttribute never writes to these three locations.
				GL20C.glBindAttribLocation(this.id, 0, "vPosition");
				GL20C.glBindAttribLocation(this.id, 1, "iris_color");
				GL20C.glBindAttribLocation(this.id, 2, "irisExtra");
				// attach returns early for a null source, so the optional stages can be absent;
				// create guarantees the vertex and fragment stages.
				attach(shaders, ShaderType.VERTEX, name + ".vsh", sources.get(PatchShaderType.VERTEX));
				attach(shaders, ShaderType.TESSELATION_CONTROL, name + ".tcs", sources.get(PatchShaderType.TESS_CONTROL));
				attach(shaders, ShaderType.TESSELATION_EVAL, name + ".tes", sources.get(PatchShaderType.TESS_EVAL));
				attach(shaders, ShaderType.GEOMETRY, name + ".gsh", sources.get(PatchShaderType.GEOMETRY));
				attach(shaders, ShaderType.FRAGMENT, name + ".fsh", sources.get(PatchShaderType.FRAGMENT));
				GL20C.glLinkProgram(this.id);
				if (GL20C.glGetProgrami(this.id, GL20C.GL_LINK_STATUS) != GL11.GL_TRUE) {
					throw new IllegalStateException("Farlands LOD program " + name + " failed to link: "
							+ GL20C.glGetProgramInfoLog(this.id));
				}
			} catch (RuntimeException exception) {
				GL43C.glDeleteProgram(this.id);
				throw exception;
			} finally {
				// The shaders are no longer needed once the program is linked or discarded.
				for (GlShader shader : shaders) {
					shader.destroy();
				}
			}

			// The program stays current while the builders resolve its slots, and it is unbound on
			// both the success and the failure path.
			ProgramManager.glUseProgram(this.id);
			try {
				this.customUniforms = pipeline.getCustomUniforms();
				ProgramUniforms.Builder uniformBuilder = ProgramUniforms.builder(name, this.id);
				ProgramSamplers.Builder samplerBuilder = ProgramSamplers.builder(this.id, ShaderSamplers.WORLD_RESERVED_TEXTURE_UNITS);
				ProgramImages.Builder imageBuilder = ProgramImages.builder(this.id);

				// Uniforms are registered in this order: common dynamic uniforms with per-vertex
				// fog, then custom uniforms, then builtin replacements.
				CommonUniforms.addDynamicUniforms(uniformBuilder, FogMode.PER_VERTEX);
				this.customUniforms.assignTo(uniformBuilder);
				BuiltinReplacementUniforms.addBuiltinReplacementUniforms(uniformBuilder);

				// The water program sees the buffers as flipped after translucent geometry.
				Supplier<ImmutableSet<Integer>> flipped = water
						? pipeline::getFlippedAfterTranslucent
						: pipeline::getFlippedAfterPrepare;
				pipeline.addGbufferOrShadowSamplers(
						samplerBuilder, imageBuilder, flipped, false, false, true, false
				);
				this.customUniforms.mapholderToPass(uniformBuilder, this);

				this.uniforms = uniformBuilder.buildUniforms();
				this.samplers = samplerBuilder.build();
				this.images = imageBuilder.build();

				// Blend directives come from the pack's unpatched program source; bind applies
				// them each time the program is used.
				this.blend = directives.getDirectives().getBlendModeOverride().orElse(null);
				List<BufferBlendOverride> overrides = new ArrayList<>();
				directives.getDirectives().getBufferBlendOverrides().forEach(override -> {
					// Maps the directive's buffer number to its position in the draw-buffer list,
					// e.g. with draw buffers {0, 2, 5} an override for 5 becomes index 2, and one
					// for 3 is dropped.
					int index = Ints.indexOf(directives.getDirectives().getDrawBuffers(), override.index());
					if (index > -1) {
						overrides.add(new BufferBlendOverride(index, override.blendMode()));
					}
				});
				this.bufferBlends = overrides.toArray(BufferBlendOverride[]::new);

				this.modelOffset = GL20C.glGetUniformLocation(this.id, "modelOffset");
				this.microOffset = GL20C.glGetUniformLocation(this.id, "mircoOffset");
				this.worldYOffset = GL20C.glGetUniformLocation(this.id, "worldYOffset");
				this.modelViewMatrix = GL20C.glGetUniformLocation(this.id, "iris_ModelViewMatrix");
				this.modelViewInverse = GL20C.glGetUniformLocation(this.id, "iris_ModelViewMatrixInverse");
				this.projectionMatrix = GL20C.glGetUniformLocation(this.id, "iris_ProjectionMatrix");
				this.projectionInverse = GL20C.glGetUniformLocation(this.id, "iris_ProjectionMatrixInverse");
				this.normalMatrix = GL20C.glGetUniformLocation(this.id, "iris_NormalMatrix");
				this.clipDistance = GL20C.glGetUniformLocation(this.id, "clipDistance");
				this.lodClip = GL20C.glGetUniformLocation(this.id, "calnolor_LodClip");
				this.lodInvViewport = GL20C.glGetUniformLocation(this.id, "calnolor_LodInvViewport");

				this.entityAttribute = GL20C.glGetAttribLocation(this.id, "mc_Entity");
				this.midTexCoordAttribute = GL20C.glGetAttribLocation(this.id, "mc_midTexCoord");
				this.tangentAttribute = GL20C.glGetAttribLocation(this.id, "at_tangent");
				this.midBlockAttribute = GL20C.glGetAttribLocation(this.id, "at_midBlock");
			} catch (RuntimeException exception) {
				ProgramManager.glUseProgram(0);
				GL43C.glDeleteProgram(this.id);
				throw exception;
			}
			ProgramManager.glUseProgram(0);
		}

		/**
		 * Patches the pack's stages with the DH terrain transformer under a name prefixed with
		 * farlands_, prints the patched sources, then links them. A source missing its vertex or
		 * fragment stage throws IllegalStateException, which the outer constructor catches.
		 */
		static LodProgram create(
				String name, ProgramSource source, boolean water, ShadedWorldRenderingPipeline pipeline
		) {
			String programName = "farlands_" + name;
			Map<PatchShaderType, String> sources = TransformPatcher.patchDHTerrain(
					programName,
					source.getVertexSource().orElseThrow(() -> new IllegalStateException(source.getName() + " has no vertex stage")),
					source.getTessControlSource().orElse(null),
					source.getTessEvalSource().orElse(null),
					source.getGeometrySource().orElse(null),
					source.getFragmentSource().orElseThrow(() -> new IllegalStateException(source.getName() + " has no fragment stage")),
					pipeline.getTextureMap()
			);
			ShaderPrinter.printProgram(programName).addSources(sources).print();
			return new LodProgram(programName, sources, source, water, pipeline);
		}

		private void attach(List<GlShader> shaders, ShaderType type, String name, @Nullable String source) {
			if (source == null) {
				return;
			}
			// Each compiled shader is recorded before it is attached, so the constructor's finally
			// block destroys it even if a later stage fails to compile.
			GlShader shader = new GlShader(type, name, source);
			shaders.add(shader);
			GL20C.glAttachShader(this.id, shader.getHandle());
		}

		/**
		 * Makes the program current and applies the pack's global and per-buffer blend overrides;
		 * unbind later calls BlendModeOverride.restore.
		 */
		void bind() {
			ProgramManager.glUseProgram(this.id);
			if (this.blend != null) {
				this.blend.apply();
			}
			for (BufferBlendOverride override : this.bufferBlends) {
				override.apply();
			}
		}

		void update(Matrix4fc modelView, Matrix4fc projection, float renderDistance, int width, int height) {
			setMatrix(this.modelViewMatrix, modelView);
			// scratch is overwritten by each inverse, so every result is uploaded before the next
			// one is computed.
			setMatrix(this.modelViewInverse, this.scratch.set(modelView).invert());
			setMatrix(this.projectionMatrix, projection);
			setMatrix(this.projectionInverse, this.scratch.set(projection).invert());
			if (this.normalMatrix >= 0) {
				// Inverse transpose of the model-view's upper 3×3, so normals stay perpendicular
				// to surfaces even under non-uniform scale.
				this.scratch.set(modelView).invert().transpose3x3(this.normalScratch);
				try (MemoryStack stack = MemoryStack.stackPush()) {
					FloatBuffer buffer = stack.mallocFloat(9);
					this.normalScratch.get(buffer);
					GL20C.glUniformMatrix3fv(this.normalMatrix, false, buffer);
				}
			}
			if (this.microOffset >= 0) {
				GL20C.glUniform1f(this.microOffset, 0.0F);
			}
			if (this.worldYOffset >= 0) {
				// Pinned to the LOD's base height rather than tracking the camera.
				GL20C.glUniform1f(this.worldYOffset, -2048.0F);
			}
			if (this.clipDistance >= 0) {
				// clipDistance and calnolor_LodClip both receive the render distance that was
				// passed to the pass.
				GL20C.glUniform1f(this.clipDistance, renderDistance);
			}
			if (this.lodClip >= 0) {
				GL20C.glUniform1f(this.lodClip, renderDistance);
			}
			if (this.lodInvViewport >= 0) {
				// Math.max keeps a zero size from dividing by zero, e.g. 1920 × 1080 gives about
				// 0.00052 and 0.00093.
				GL20C.glUniform2f(this.lodInvViewport, 1.0F / Math.max(1, width), 1.0F / Math.max(1, height));
			}

			// The pipeline-managed samplers, uniforms, custom uniforms and images update after the
			// explicit values above.
			this.samplers.update();
			this.uniforms.update();
			this.customUniforms.push(this);
			this.images.update();
		}

		/** Constant values for vertex attributes the LOD meshes don't carry. */
		void setGenericAttributes(boolean begin) {
			// With begin true the constants are written; with false the same locations get (0, 0,
			// 0, 1).
			setAttribute(this.entityAttribute, begin ? ENTITY : null);
			setAttribute(this.midTexCoordAttribute, begin ? MID_TEXCOORD : null);
			setAttribute(this.tangentAttribute, begin ? TANGENT : null);
			setAttribute(this.midBlockAttribute, begin ? MID_BLOCK : null);
		}

		void setModelOffset(float x, float y, float z) {
			if (this.modelOffset >= 0) {
				GL20C.glUniform3f(this.modelOffset, x, y, z);
			}
		}

		void unbind() {
			ProgramManager.glUseProgram(0);
			// Clears the pipeline's record of active uniforms and samplers so the next program
			// does not see this program's bindings as current.
			ProgramUniforms.clearActiveUniforms();
			ProgramSamplers.clearActiveSamplers();
			BlendModeOverride.restore();
		}

		void free() {
			// Deletes only the GL program; the uniform, sampler and image holders are dropped with
			// the instance.
			GL43C.glDeleteProgram(this.id);
		}

		private static void setAttribute(int location, @Nullable float[] value) {
			// Locations 0 to 2 are bound to vPosition, iris_color and irisExtra, so this test
			// keeps the constants off the mesh's own attributes and also skips unused, negative
			// locations.
			if (location < 0 || location <= 2) {
				return;
			}
			if (value == null) {
				GL20C.glVertexAttrib4f(location, 0.0F, 0.0F, 0.0F, 1.0F);
			} else {
				GL20C.glVertexAttrib4f(location, value[0], value[1], value[2], value[3]);
			}
		}

		private static void setMatrix(int location, Matrix4fc matrix) {
			if (location < 0) {
				return;
			}
			// Uploads from a stack-allocated buffer without transposing, so no heap memory is
			// allocated per call.
			try (MemoryStack stack = MemoryStack.stackPush()) {
				FloatBuffer buffer = stack.mallocFloat(16);
				matrix.get(buffer);
				GL20C.glUniformMatrix4fv(location, false, buffer);
			}
		}
	}
}
