package net.calnolor.core.expr;

/**
 * Checked exception for errors in expressions.
 */
public final class PrExprException extends Exception {
    /**
     * Carries a message only, with no cause.
     */
    public PrExprException(String message) {
        super(message);
    }
}
