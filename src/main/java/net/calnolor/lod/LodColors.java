package net.calnolor.lod;

/**
 * Packed-colour helpers.
 */
public final class LodColors {

	private LodColors() {
	}

	/** Per-channel multiply: a white colour takes the tint unchanged, a
	 * black one stays black. */
	public static int multiply(int rgb, int tint) {
		int r = mul(rgb >> 16 & 0xFF, tint >> 16 & 0xFF);
		int g = mul(rgb >> 8 & 0xFF, tint >> 8 & 0xFF);
		int b = mul(rgb & 0xFF, tint & 0xFF);
		return r << 16 | g << 8 | b;
	}

	private static int mul(int a, int b) {
		// +127 rounds instead of truncating.
		return (a * b + 127) / 255;
	}

	/** Scale every channel by {@code factor}, clamped to 0–255. */
	public static int shade(int rgb, float factor) {
		int r = scale(rgb >> 16 & 0xFF, factor);
		int g = scale(rgb >> 8 & 0xFF, factor);
		int b = scale(rgb & 0xFF, factor);
		return r << 16 | g << 8 | b;
	}

	/** Converts an ABGR pixel to {@code 0x00RRGGBB}, dropping alpha. */
	public static int abgrToRgb(int abgr) {
		int b = abgr & 0xFF;
		// Green stays in place while the low and high bytes swap. ABGR 0xFF0000FF becomes
		// 0xFF0000.
		int g = abgr & 0xFF00;
		int r = abgr >> 16 & 0xFF;
		return b << 16 | g | r;
	}

	private static int scale(int channel, float factor) {
		// The +0.5 rounds to nearest. The clamp covers factors above 1 and below 0.
		return Math.min(0xFF, Math.max(0, (int) (channel * factor + 0.5F)));
	}
}
