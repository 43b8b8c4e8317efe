// Stand-in for Minecraft's ContextMap: typed values by ContextKey.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ContextMap {
    public static final ContextMap EMPTY = new ContextMap(Map.of());

    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) { return (T) values.get(key); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new IdentityHashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            values.put(key, value);
            return this;
        }

        /**
         * No key set is given or checked here, unlike the game's builder, which checks required
         * keys.
         */
        public ContextMap build() { return new ContextMap(new IdentityHashMap<>(values)); }
    }
}
