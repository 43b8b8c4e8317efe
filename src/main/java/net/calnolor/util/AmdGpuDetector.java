/*
 * Reports whether the process runs on Windows with an AMD or ATI GPU, judged from the OS name and
 * the current OpenGL vendor and renderer strings. A definite answer is cached in the volatile
 * field, so only the first successful call queries OpenGL.
 */
package net.calnolor.util;

import java.util.Locale;

import org.lwjgl.opengl.GL11C;

public final class AmdGpuDetector {
	private static volatile Boolean isAmdWindows = null;

	private AmdGpuDetector() {}

	public static boolean isAmdWindows() {
		if (isAmdWindows != null)
			return isAmdWindows;
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (!os.contains("win")) {
			isAmdWindows = false;
			return false;
		}
		try {
			String vendor = GL11C.glGetString(GL11C.GL_VENDOR);
			String renderer = GL11C.glGetString(GL11C.GL_RENDERER);
			// This result is not cached, nor is the one from the catch below, so a later call
			// tries again.
			if (vendor == null && renderer == null)
				return false;
			if (vendor != null) {
				String v = vendor.toLowerCase(Locale.ROOT);
				if (v.contains("amd") || v.startsWith("ati") || v.contains("radeon") || v.contains("advanced micro devices")) {
					isAmdWindows = true;
					return true;
				}
			}
			if (renderer != null) {
				String r = renderer.toLowerCase(Locale.ROOT);
				if (r.contains("radeon") || r.contains("amd")) {
					isAmdWindows = true;
					return true;
				}
			}
			isAmdWindows = false;
			return false;
		} catch (Throwable ignored) {
			return false;
		}
	}
}
