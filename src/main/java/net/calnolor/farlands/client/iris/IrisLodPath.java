/*
 * Renders level-of-detail terrain through the active shader pack's distant-terrain programs, into
 * framebuffers that the pipeline creates and onto two depth textures owned here. active() follows
 * the current pipeline and rebuilds programs and targets when it changes, frame() derives the
 * projection for the pass, and upload() builds vertex arrays that share one growing index buffer.
 * Each pass runs begin, then any number of draw calls, then end, which saves and restores GL state
 * and framebuffer bindings around the drawing. The solid pass clears depth and, at its end, copies
 * it into a second texture so the depth without fluids stays available, and the texture ids and
 * planes are published through IrisState.
 */
package net.calnolor.farlands.client.iris;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.FarlandsSettings;
import net.calnolor.farlands.client.ShaderPath;
import net.calnolor.shader.CalnolorShaders;
import net.calnolor.shader.api.v0.ShaderApi;
import net.calnolor.shader.gl.framebuffer.GlFramebuffer;
import net.calnolor.shader.gl.texture.DepthBufferFormat;
import net.calnolor.shader.pipeline.ShadedWorldRenderingPipeline;
import net.calnolor.shader.shaderpack.programs.ProgramSource;
import net.calnolor.shader.targets.DepthTexture;
import net.calnolor.shader.uniforms.CapturedRenderingState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders the level of detail with the shader pack's own distant terrain programs, so the pack's lighting and
 * atmosphere are kept.
 */
public final class IrisLodPath implements ShaderPath {
	/** The most the level-of-detail near plane may be pushed out, in blocks. */
	private static final float LOD_NEAR_MAX = 16.0F;
	/** The share of the render distance used as the level-of-detail near plane. */
	private static final float LOD_NEAR_SHARE = 0.2F;

	/** The depth value used to clear the depth buffer in the reverse-Z convention. */
	private static final float[] DEPTH_CLEAR_ZERO = {0.0F};

	/**
	 * The pipeline the programs and targets were built for, compared by identity in active() to
	 * detect a change.
	 */
	private @Nullable ShadedWorldRenderingPipeline pipeline;
	private @Nullable IrisLodProgram solidProgram;
	private @Nullable IrisLodProgram fluidProgram;
	private @Nullable GlFramebuffer solidTarget;
	private @Nullable GlFramebuffer fluidTarget;
	private @Nullable DepthTexture depth;
	/** The depth without the translucent fluids, copied from the shared buffer after the solids pass. */
	private @Nullable DepthTexture depthNoTranslucent;
	/** Whether the translucent level of detail has a shader program of its own, and so must be released with one. */
	private boolean ownFluidProgram;
	/**
	 * True only once setup has created every program and target; while false, active() reports the
	 * path as unusable.
	 */
	private boolean ready;
	/**
	 * Size of the current depth textures; setup stores -1 so the next ensureDepth rebuilds them.
	 */
	private int width;
	private int height;
	/**
	 * One element buffer shared by every vertex array, covering indexQuads quads; release leaves
	 * it alone and only close deletes it.
	 */
	private int indexBuffer;
	private int indexQuads;

	/**
	 * Framebuffer bindings captured in begin and rebound in end, after the rest of the GL state is
	 * restored.
	 */
	private int previousDraw;
	private int previousRead;
	private final int[] savedViewport = new int[4];
	/**
	 * Per-draw-buffer blend flags and colour masks for the eight buffers begin overwrites.
	 */
	private final boolean[] savedBlend = new boolean[8];
	private final boolean[][] savedColorMask = new boolean[8][4];
	private boolean savedDepthTest;
	private int savedDepthFunc;
	private boolean savedDepthMask;
	private boolean savedCull;
	private final int[] savedBlendFunc = new int[4];
	private int savedProgram;
	private int savedVao;
	private int savedArrayBuffer;

	private Matrix4f projection = new Matrix4f();
	private Matrix4fc modelView = new Matrix4f();

	/**
	 * Last seen setting, so enabledChanged reacts only to a real flip.
	 */
	private boolean wasEnabled = FarlandsSettings.enabled;

	@Override
	public boolean active() {
		// With no shader pack in use, resources are dropped and the path reports itself inactive.
		if (!ShaderApi.getInstance().isShaderPackInUse()) {
			release();

			return false;
		}

		if (CalnolorShaders.getPipelineManager().getPipelineNullable() instanceof ShadedWorldRenderingPipeline iris) {
			// Setup runs once per pipeline instance; a failed setup still records the pipeline, so
			// it is not retried until the pipeline changes.
			if (iris != this.pipeline) this.setup(iris);
			return this.ready;
		}

		this.release();

		return false;
	}

	@Override
	public void enabledChanged(boolean enabled) {
		// A flip of the setting reloads the shader pack when one is in use; a failed reload is
		// only logged.
		if (enabled == this.wasEnabled) return;
		this.wasEnabled = enabled;

		if (ShaderApi.getInstance().isShaderPackInUse()) {
			try {
				CalnolorShaders.reload();
			} catch (Exception e) {
				Farlands.LOG.warn("Could not reload the shader pack", e);
			}
		}
	}

	private void setup(ShadedWorldRenderingPipeline iris) {
		this.release();
		this.pipeline = iris;
		Optional<ProgramSource> terrain = iris.getDHTerrainShader();

		// Without a distant-terrain program the pipeline is kept but ready stays false, so the
		// path remains inactive for this pipeline.
		if (terrain.isEmpty()) return;

		try {
			this.solidProgram = IrisLodProgram.create("farlands_terrain", false, terrain.get(), iris);
			this.solidTarget = iris.createDHFramebuffer(terrain.get(), false);

			Optional<ProgramSource> water = iris.getDHWaterShader();

			if (water.isPresent()) {
				this.fluidProgram = IrisLodProgram.create("farlands_water", true, water.get(), iris);
				this.ownFluidProgram = true;
				this.fluidTarget = iris.createDHFramebuffer(water.get(), true);
			} else {
				// Without a water program, the solid one draws the fluids too.
				this.fluidProgram = this.solidProgram;
				// The fluid framebuffer still differs from the solid one through the true flag,
				// even though both come from the terrain source.
				this.fluidTarget = iris.createDHFramebuffer(terrain.get(), true);
				this.ownFluidProgram = false;
			}

			// Forces ensureDepth to size new textures and attach them to the fresh targets on
			// first use.
			this.width = -1;
			this.ready = true;
		} catch (RuntimeException e) {
			Farlands.LOG.warn("The shader pack's distant terrain programs could not be used", e);
			this.release();
			// The release above cleared the pipeline; restoring it stops active() from calling
			// setup again on every call.
			this.pipeline = iris;
		}
	}

	private void release() {
		if (this.solidProgram != null) this.solidProgram.free();
		// When the fluid program is the solid one, freeing it here would free the same program
		// twice.
		if (this.fluidProgram != null && this.ownFluidProgram) this.fluidProgram.free();
		if (this.depth != null) this.depth.destroy();
		if (this.depthNoTranslucent != null) this.depthNoTranslucent.destroy();

		this.solidProgram = null;
		this.fluidProgram = null;
		this.ownFluidProgram = false;
		this.solidTarget = null;
		this.fluidTarget = null;
		this.depth = null;
		this.depthNoTranslucent = null;
		this.pipeline = null;
		this.ready = false;
		// Zeroed ids tell readers of IrisState that no depth textures exist.
		IrisState.depthTex = 0;
		IrisState.depthTexNoTranslucent = 0;
	}

	/**
	 * Keeps the depth textures matching the main target's size.
	 */
	private void ensureDepth() {
		int w = Minecraft.getInstance().gameRenderer.mainRenderTarget().width;
		int h = Minecraft.getInstance().gameRenderer.mainRenderTarget().height;

		// Both textures are rebuilt together only when the main target's size changes or none
		// exist yet.
		if (w == this.width && h == this.height && this.depth != null) return;

		if (this.depth != null) this.depth.destroy();
		if (this.depthNoTranslucent != null) this.depthNoTranslucent.destroy();

		this.width = w;
		this.height = h;
		this.depth = new DepthTexture("Farlands depth", w, h, DepthBufferFormat.DEPTH32F);
		this.depthNoTranslucent = new DepthTexture("Farlands depth before water", w, h, DepthBufferFormat.DEPTH32F);
		// New textures must be attached to both targets, since the old ids are now destroyed.
		this.solidTarget.addDepthAttachmentBypass(this.depth.getTextureId());
		this.fluidTarget.addDepthAttachmentBypass(this.depth.getTextureId());
		IrisState.depthTex = this.depth.getTextureId();
		IrisState.depthTexNoTranslucent = this.depthNoTranslucent.getTextureId();
	}

	@Override
	public void frame(float near, float far) {
		Matrix4f g = new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferProjection());
		// For an OpenGL projection, m22 = (f+n)/(n-f) and m32 = 2fn/(n-f), so m32/(m22-1) gives n
		// and m32/(m22+1) gives f.
		float n = g.m32() / (g.m22() - 1.0F);
		float f = g.m32() / (g.m22() + 1.0F);

		if (Float.isFinite(n) && Float.isFinite(f) && n > 0.0F && f > n) {
			// The near plane grows with the render distance, capped at LOD_NEAR_MAX blocks.
			float lodNear =
					Math.max(n, Math.min(LOD_NEAR_MAX, LOD_NEAR_SHARE * Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F));
			// The near plane is only moved when it lands strictly past the real near and short of
			// half the far distance.
			boolean clip = lodNear > n && lodNear < f * 0.5F;

			if (clip) {
				// Rewrites the same two terms for the new near plane, leaving the far plane and
				// the field of view untouched.
				g.m22((f + lodNear) / (lodNear - f));
				g.m32((2.0F * f * lodNear) / (lodNear - f));
			}

			this.projection = g;
			IrisState.near = clip ? lodNear : n;
			IrisState.far = f;
		} else {
			// Fallback when the captured matrix gives no usable planes: rebuilt from its field of
			// view and aspect m11/m00 with the caller's planes, and IrisState's planes are left as
			// they were.
			this.projection = new Matrix4f().setPerspective(g.perspectiveFov(), g.m11() / g.m00(), near, far);
		}

		// Copied, so later changes to the captured state do not alter this pass.
		this.modelView = new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferModelView());
		IrisState.projection = new Matrix4f(this.projection);
	}

	@Override
	public int[] upload(ByteBuffer data, int quads) {
		// The caller's bindings are read first and put back before returning, so uploading leaves
		// its vertex setup untouched.
		int prevVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int prevArray = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);

		int vbo = GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
		GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, data, GL15C.GL_STATIC_DRAW);

		int vao = GL30C.glGenVertexArrays();
		GL30C.glBindVertexArray(vao);
		GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
		GL20C.glEnableVertexAttribArray(0);
		// Each 16-byte vertex holds four integer shorts at offset 0, four normalised bytes at 8
		// and four integer bytes at 12; the result is {vbo, vao}.
		GL30C.glVertexAttribIPointer(0, 4, GL11C.GL_UNSIGNED_SHORT, 16, 0L);
		GL20C.glEnableVertexAttribArray(1);
		GL20C.glVertexAttribPointer(1, 4, GL11C.GL_UNSIGNED_BYTE, true, 16, 8L);
		GL20C.glEnableVertexAttribArray(2);
		GL30C.glVertexAttribIPointer(2, 4, GL11C.GL_UNSIGNED_BYTE, 16, 12L);

		this.ensureIndices(quads);
		// Binding the element buffer while this vertex array is bound stores it in the array's
		// state.
		GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);

		GL30C.glBindVertexArray(prevVao);
		GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, prevArray);

		return new int[] {vbo, vao};
	}

	@Override
	public void delete(int vbo, int vao) {
		if (vao != 0) GL30C.glDeleteVertexArrays(vao);
		if (vbo != 0) GL15C.glDeleteBuffers(vbo);
	}

	private void ensureIndices(int quads) {
		// The index buffer only grows, so any smaller request is already covered.
		if (quads <= this.indexQuads) return;

		// Growth is at least 4096 quads or double the current size; for example 100 quads gives
		// 4096, and a later 5000 gives 8192.
		int count = Math.max(quads, Math.max(4096, this.indexQuads * 2));
		IntBuffer data = MemoryUtil.memAllocInt(count * 6);

		try {
			for (int q = 0; q < count; q++) {
				int v = q * 4;

				// Each quad becomes two triangles, v, v+1, v+2 and v+2, v+3, v, over its four
				// vertices.
				data.put(v).put(v + 1).put(v + 2).put(v + 2).put(v + 3).put(v);
			}

			data.flip();

			if (this.indexBuffer == 0) this.indexBuffer = GL15C.glGenBuffers();
			GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
			GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, data, GL15C.GL_STATIC_DRAW);
		} finally {
			MemoryUtil.memFree(data);
		}

		this.indexQuads = count;
	}

	@Override
	public void begin(boolean fluid, float near) {
		this.previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
		this.previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
		this.ensureDepth();
		// Always reverse-Z: the test is GEQUAL and the depth is cleared to zero, so nearer
		// fragments have larger values.
		boolean reverse = true;

		this.saveState();

		GlFramebuffer target = fluid ? this.fluidTarget : this.solidTarget;
		// Reattached on every pass so the target always writes into the current depth texture.
		target.addDepthAttachmentBypass(this.depth.getTextureId());
		target.bind();
		GlStateManager._viewport(0, 0, this.width, this.height);

		GlStateManager._enableDepthTest();
		GlStateManager._depthFunc(reverse ? GL11C.GL_GEQUAL : GL11C.GL_LEQUAL);
		GlStateManager._depthMask(true);

		// Every colour channel of all eight draw buffers is written; only the fluids blend.
		for (int i = 0; i < 8; i++) {
			GlStateManager._colorMask(i, 0xF);

			if (fluid) GlStateManager._enableBlend(i);
			else GlStateManager._disableBlend(i);
		}

		// Standard alpha blending for the fluids.
		if (fluid) GlStateManager._blendFuncSeparate(770, 771, 1, 771);

		// The solid pass starts from a cleared depth buffer.
		if (!fluid) {
			GL30C.glClearBufferfv(GL30C.GL_DEPTH, 0, DEPTH_CLEAR_ZERO);
			GlStateManager._enableCull();
		} else {
			GlStateManager._disableCull();
		}

		IrisLodProgram program = fluid ? this.fluidProgram : this.solidProgram;
		program.bind();
		// Loads the projection and view from frame() and the caller's near value into the bound
		// program.
		program.fill(this.projection, this.modelView, near);
	}

	@Override
	public void draw(boolean fluid, int vao, float x, float y, float z, int firstQuad, int quads) {
		// Empty ranges are skipped before the program or vertex array is touched.
		if (quads <= 0) return;

		IrisLodProgram program = fluid ? this.fluidProgram : this.solidProgram;
		program.modelOffset(x, y, z);

		GlStateManager._glBindVertexArray(vao);
		GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
		// The base vertex of firstQuad*4 lets the shared indices start at quad zero; firstQuad 10
		// with 3 quads draws 18 indices from vertex 40.
		GL32C.glDrawElementsBaseVertex(GL11C.GL_TRIANGLES, quads * 6, GL11C.GL_UNSIGNED_INT, 0L, firstQuad * 4);
	}

	@Override
	public void end(boolean fluid) {
		IrisLodProgram program = fluid ? this.fluidProgram : this.solidProgram;
		program.unbind();
		GlStateManager._glBindVertexArray(0);

		// Keeps a copy of the depth before the fluids are drawn.
		if (!fluid && this.depth != null && this.depthNoTranslucent != null) {
			GL43C.glCopyImageSubData(
					this.depth.getTextureId(),
					GL11C.GL_TEXTURE_2D,
					0,
					0,
					0,
					0,
					this.depthNoTranslucent.getTextureId(),
					GL11C.GL_TEXTURE_2D,
					0,
					0,
					0,
					0,
					this.width,
					this.height,
					1
			);
		}

		// State is restored before the framebuffers are rebound, the reverse of the order begin
		// used.
		this.restoreState();
		GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.previousDraw);
		GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, this.previousRead);
	}

	@Override
	public void clear() {
		// Nothing is cleared until setup has succeeded and both targets exist.
		if (!this.ready || this.solidTarget == null || this.fluidTarget == null) return;

		int draw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
		int read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);

		this.ensureDepth();
		// The depth clear obeys the write mask, so the mask is forced on and then put back.
		boolean mask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
		this.solidTarget.addDepthAttachmentBypass(this.depth.getTextureId());
		this.solidTarget.bind();
		GlStateManager._depthMask(true);
		GL30C.glClearBufferfv(GL30C.GL_DEPTH, 0, DEPTH_CLEAR_ZERO);
		GlStateManager._depthMask(mask);

		// Keeps the depth before the fluids in step with the cleared buffer.
		if (this.depthNoTranslucent != null) {
			GL43C.glCopyImageSubData(
					this.depth.getTextureId(),
					GL11C.GL_TEXTURE_2D,
					0,
					0,
					0,
					0,
					this.depthNoTranslucent.getTextureId(),
					GL11C.GL_TEXTURE_2D,
					0,
					0,
					0,
					0,
					this.width,
					this.height,
					1
			);
		}

		GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, draw);
		GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
	}

	private void saveState() {
		// Captures exactly the state begin changes, so restoreState can undo it.
		this.savedProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		this.savedVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		this.savedArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
		GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, this.savedViewport);
		this.savedDepthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
		this.savedDepthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
		this.savedDepthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
		this.savedCull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
		this.savedBlendFunc[0] = GL11C.glGetInteger(GL14C.GL_BLEND_SRC_RGB);
		this.savedBlendFunc[1] = GL11C.glGetInteger(GL14C.GL_BLEND_DST_RGB);
		this.savedBlendFunc[2] = GL11C.glGetInteger(GL14C.GL_BLEND_SRC_ALPHA);
		this.savedBlendFunc[3] = GL11C.glGetInteger(GL14C.GL_BLEND_DST_ALPHA);

		try (MemoryStack stack = MemoryStack.stackPush()) {
			ByteBuffer mask = stack.malloc(4);

			for (int i = 0; i < 8; i++) {
				this.savedBlend[i] = GL30C.glIsEnabledi(GL11C.GL_BLEND, i);
				GL30C.glGetBooleani_v(GL11C.GL_COLOR_WRITEMASK, i, mask);

				for (int c = 0; c < 4; c++) this.savedColorMask[i][c] = mask.get(c) != 0;
			}
		}
	}

	private void restoreState() {
		GlStateManager._glUseProgram(this.savedProgram);
		GlStateManager._glBindVertexArray(this.savedVao);
		GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.savedArrayBuffer);
		GlStateManager._viewport(
				this.savedViewport[0],
				this.savedViewport[1],
				this.savedViewport[2],
				this.savedViewport[3]
		);
		if (this.savedDepthTest) GlStateManager._enableDepthTest();
		else GlStateManager._disableDepthTest();
		GlStateManager._depthFunc(this.savedDepthFunc);
		GlStateManager._depthMask(this.savedDepthMask);
		if (this.savedCull) GlStateManager._enableCull();
		else GlStateManager._disableCull();
		GlStateManager._blendFuncSeparate(
				this.savedBlendFunc[0],
				this.savedBlendFunc[1],
				this.savedBlendFunc[2],
				this.savedBlendFunc[3]
		);

		for (int i = 0; i < 8; i++) {
			if (this.savedBlend[i]) GlStateManager._enableBlend(i);
			else GlStateManager._disableBlend(i);

			// Packs the four saved channel flags into bits 1, 2, 4 and 8, the form begin also
			// passes as 0xF.
			int mask = (this.savedColorMask[i][0] ? 1 : 0)
					| (this.savedColorMask[i][1] ? 2 : 0)
					| (this.savedColorMask[i][2] ? 4 : 0)
					| (this.savedColorMask[i][3] ? 8 : 0);
			GlStateManager._colorMask(i, mask);
		}
	}

	@Override
	public void close() {
		this.release();

		// The shared index buffer is deleted only here, and its size is reset so a later upload
		// builds it again.
		if (this.indexBuffer != 0) GL15C.glDeleteBuffers(this.indexBuffer);
		this.indexBuffer = 0;
		this.indexQuads = 0;
	}
}
