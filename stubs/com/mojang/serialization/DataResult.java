// Stand-in for DataFixerUpper's DataResult: a value, or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class DataResult<R> {
    private final @Nullable R value;
    private final @Nullable String message;

    private DataResult(@Nullable R value, @Nullable String message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        // The message supplier is called at once here, while DataFixerUpper's DataResult keeps it
        // and calls it only when the message is read.
        return new DataResult<>(null, message.get());
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message)) : Optional.empty();
    }

    public R getOrThrow() {
        if (isError()) {
            throw new IllegalStateException(message);
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return isError() ? new DataResult<>(null, message) : success(function.apply(value));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        return isError() ? new DataResult<>(null, message) : function.apply(value);
    }

    public record Error<R>(String message) {
        @Override
        public String toString() {
            return "DataResult.Error['" + message + "']";
        }
    }
}
