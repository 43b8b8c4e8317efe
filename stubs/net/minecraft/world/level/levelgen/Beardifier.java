// Stand-in for Minecraft's Beardifier: terrain adaptation around structures, passed to samplers as a context field.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;

public final class Beardifier {
    public static final ContextKey<Beardifier> CONTEXT_KEY = new ContextKey<>(Identifier.withDefaultNamespace("beardifier"));
    /** No structure to adapt to. */
    public static final Beardifier EMPTY = new Beardifier();

    private Beardifier() {}
}
