package net.calnolor.farlands.client.iris;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.calnolor.shader.pipeline.ShadedWorldRenderingPipeline;
import net.calnolor.shader.shaderpack.programs.ProgramSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryStack;

/**
 * One of the shader pack's distant terrain programs, compiled for the level-of-detail vertex layout that
 * {@link IrisLodPath#upload} sets up: attribute 0 is four unsigned shorts (x, y + 2048, z, light), attribute 1
 * the normalized colour and attribute 2 four unsigned bytes (material, face, 0, 0).
 */
final class IrisLodProgram {
	/** The LOD vertices store y + 2048; the pack reads world heights through this offset. */
	private static final float WORLD_Y_OFFSET = -2048.0F;

	private final int id;
	private final int modelViewMatrix;
	private final int modelViewInverse;
	private final int projectionMatrix;
	private final int projectionInverse;
	private final int normalMatrix;
	private final int modelOffset;
	private final int worldYOffset;
	private final int clipDistance;
	private final int lodInvViewport;
	private final Matrix4f scratch = new Matrix4f();
	private final Matrix3f normalScratch = new Matrix3f();

	private IrisLodProgram(int id) {
		this.id = id;
		this.modelViewMatrix = GL20C.glGetUniformLocation(id, "iris_ModelViewMatrix");
		this.modelViewInverse = GL20C.glGetUniformLocation(id, "iris_ModelViewMatrixInverse");
		this.projectionMatrix = GL20C.glGetUniformLocation(id, "iris_ProjectionMatrix");
		this.projectionInverse = GL20C.glGetUniformLocation(id, "iris_ProjectionMatrixInverse");
		this.normalMatrix = GL20C.glGetUniformLocation(id, "iris_NormalMatrix");
		this.modelOffset = GL20C.glGetUniformLocation(id, "modelOffset");
		this.worldYOffset = GL20C.glGetUniformLocation(id, "worldYOffset");
		this.clipDistance = GL20C.glGetUniformLocation(id, "clipDistance");
		this.lodInvViewport = GL20C.glGetUniformLocation(id, "calnolor_LodInvViewport");
	}

	/**
	 * Compiles and links the pack's program. A missing stage, a compile error or a link error throws, and
	 * nothing is left behind.
	 */
	static IrisLodProgram create(String name, boolean fluid, ProgramSource source, ShadedWorldRenderingPipeline pipeline) {
		String vertex = source.getVertexSource().orElseThrow(() -> new IllegalStateException(source.getName() + " has no vertex stage"));
		String fragment = source.getFragmentSource().orElseThrow(() -> new IllegalStateException(source.getName() + " has no fragment stage"));
		int program = GL20C.glCreateProgram();
		int[] shaders = new int[3];

		try {
			// The mesh attributes take the first three locations, matching the VAO built in upload.
			GL20C.glBindAttribLocation(program, 0, "vPosition");
			GL20C.glBindAttribLocation(program, 1, "iris_color");
			GL20C.glBindAttribLocation(program, 2, "irisExtra");
			shaders[0] = attach(program, GL20C.GL_VERTEX_SHADER, name + ".vsh", vertex);
			shaders[1] = attach(program, GL32C.GL_GEOMETRY_SHADER, name + ".gsh", source.getGeometrySource().orElse(null));
			shaders[2] = attach(program, GL20C.GL_FRAGMENT_SHADER, name + ".fsh", fragment);
			GL20C.glLinkProgram(program);

			if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) != GL11C.GL_TRUE) {
				throw new IllegalStateException("Farlands LOD program " + name + (fluid ? " (fluid)" : "") + " failed to link: " + GL20C.glGetProgramInfoLog(program));
			}
		} catch (RuntimeException e) {
			GL20C.glDeleteProgram(program);
			throw e;
		} finally {
			for (int shader : shaders) if (shader != 0) GL20C.glDeleteShader(shader);
		}

		return new IrisLodProgram(program);
	}

	private static int attach(int program, int type, String name, String source) {
		if (source == null) return 0;

		int shader = GL20C.glCreateShader(type);
		GL20C.glShaderSource(shader, source);
		GL20C.glCompileShader(shader);

		if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) != GL11C.GL_TRUE) {
			String log = GL20C.glGetShaderInfoLog(shader);
			GL20C.glDeleteShader(shader);
			throw new IllegalStateException(name + " failed to compile: " + log);
		}

		GL20C.glAttachShader(program, shader);
		return shader;
	}

	void bind() {
		GL20C.glUseProgram(this.id);
	}

	/**
	 * Sets the frame's matrices. The projection comes in the forward-Z GL form that IrisLodPath.frame builds
	 * (near at -1, far at +1), while the pass draws into a reverse-Z depth buffer cleared to 0 with GEQUAL, so
	 * depth is remapped here to 1 at the near plane and 0 at the far plane: row 2 becomes (row 3 - row 2) / 2.
	 */
	void fill(Matrix4fc projection, Matrix4fc modelView, float near) {
		Matrix4f reverse = new Matrix4f(projection);
		reverse.m02((projection.m03() - projection.m02()) * 0.5F);
		reverse.m12((projection.m13() - projection.m12()) * 0.5F);
		reverse.m22((projection.m23() - projection.m22()) * 0.5F);
		reverse.m32((projection.m33() - projection.m32()) * 0.5F);

		setMatrix(this.modelViewMatrix, modelView);
		setMatrix(this.modelViewInverse, this.scratch.set(modelView).invert());
		setMatrix(this.projectionMatrix, reverse);
		setMatrix(this.projectionInverse, this.scratch.set(reverse).invert());

		if (this.normalMatrix >= 0) {
			// The normal matrix is the transposed inverse of the model-view's upper 3x3.
			this.scratch.set(modelView).invert().transpose3x3(this.normalScratch);

			try (MemoryStack stack = MemoryStack.stackPush()) {
				FloatBuffer buffer = stack.mallocFloat(9);
				this.normalScratch.get(buffer);
				GL20C.glUniformMatrix3fv(this.normalMatrix, false, buffer);
			}
		}

		if (this.worldYOffset >= 0) GL20C.glUniform1f(this.worldYOffset, WORLD_Y_OFFSET);
		// Fragments nearer than the LOD near plane belong to the vanilla terrain.
		if (this.clipDistance >= 0) GL20C.glUniform1f(this.clipDistance, near);

		if (this.lodInvViewport >= 0) {
			var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			GL20C.glUniform2f(this.lodInvViewport, 1.0F / Math.max(1, target.width), 1.0F / Math.max(1, target.height));
		}
	}

	/** The tile origin relative to the camera, with y already lowered by 2048. */
	void modelOffset(float x, float y, float z) {
		if (this.modelOffset >= 0) GL20C.glUniform3f(this.modelOffset, x, y, z);
	}

	void unbind() {
		GL20C.glUseProgram(0);
	}

	void free() {
		GL20C.glDeleteProgram(this.id);
	}

	private static void setMatrix(int location, Matrix4fc matrix) {
		if (location < 0) return;

		try (MemoryStack stack = MemoryStack.stackPush()) {
			FloatBuffer buffer = stack.mallocFloat(16);
			matrix.get(buffer);
			GL20C.glUniformMatrix4fv(location, false, buffer);
		}
	}
}
