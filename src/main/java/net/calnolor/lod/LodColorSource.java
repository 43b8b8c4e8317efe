package net.calnolor.lod;

/**
 * Resolves a block state id to its flat colour and material class.
 */
@FunctionalInterface
public interface LodColorSource {

	/** The colour {@code stateId} draws with, as {@code 0x00RRGGBB}. */
	int baseColor(int stateId);

	/**
	 * A compact material class for the state; 0 unless overridden.
	 */
	default int material(int stateId) {
		// A source that does not classify materials reports every state as class 0.
		return 0;
	}
}
