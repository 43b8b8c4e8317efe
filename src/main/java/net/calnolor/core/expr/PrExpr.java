package net.calnolor.core.expr;

/**
 * Typed expression: a float, boolean or float[] value produced on demand.
 *
 * <p>A {@link V} may return a new {@code float[]} on each call.
 */
public sealed interface PrExpr permits PrExpr.F, PrExpr.B, PrExpr.V {

    /** Result type of this expression. */
    Type type();

    /** Result type tag of an expression. */
    enum Type { FLOAT, BOOL, VEC }

    /** Float expression. */
    @FunctionalInterface
    non-sealed interface F extends PrExpr {
        float eval();
        // Only eval is abstract, so each subtype can be written as a lambda. The default type()
        // supplies the tag.
        default Type type() { return Type.FLOAT; }
    }

    /** Boolean expression. */
    @FunctionalInterface
    non-sealed interface B extends PrExpr {
        boolean eval();
        default Type type() { return Type.BOOL; }
    }

    /** Vector expression returning a {@code float[]}. */
    @FunctionalInterface
    non-sealed interface V extends PrExpr {
        float[] eval();
        default Type type() { return Type.VEC; }
    }

    /** Float expression that returns a constant value. */
    record Constant(float value) implements F {
        /**
         * Returns the same value on every call.
         */
        @Override public float eval() { return value; }
    }
}
