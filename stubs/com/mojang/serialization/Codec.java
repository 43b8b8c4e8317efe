// Stand-in for DataFixerUpper's Codec: encodes a value to a DynamicOps format and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    interface Encode<A> {
        <T> DataResult<T> encode(DynamicOps<T> ops, A value);
    }

    interface Decode<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    static <A> Codec<A> of(Encode<A> encode, Decode<A> decode) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return encode.encode(ops, value);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decode.decode(ops, input);
            }
        };
    }

    Codec<Integer> INT = of(new Encode<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Integer v) { return DataResult.success(ops.createInt(v)); }
    }, new Decode<>() {
        public <T> DataResult<Integer> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
    });
    Codec<Long> LONG = of(new Encode<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Long v) { return DataResult.success(ops.createLong(v)); }
    }, new Decode<>() {
        public <T> DataResult<Long> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); }
    });
    Codec<Float> FLOAT = of(new Encode<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Float v) { return DataResult.success(ops.createFloat(v)); }
    }, new Decode<>() {
        public <T> DataResult<Float> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); }
    });
    Codec<Double> DOUBLE = of(new Encode<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Double v) { return DataResult.success(ops.createDouble(v)); }
    }, new Decode<>() {
        public <T> DataResult<Double> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::doubleValue); }
    });
    Codec<Boolean> BOOL = of(new Encode<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
    }, new Decode<>() {
        public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(n -> n.intValue() != 0); }
    });
    Codec<String> STRING = of(new Encode<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
    }, new Decode<>() {
        public <T> DataResult<String> decode(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    });

    /** A codec built on first use, for codecs that contain themselves. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        Supplier<Codec<A>> once = new Supplier<>() {
            private volatile Codec<A> codec;

            @Override
            public Codec<A> get() {
                if (codec == null) {
                    codec = supplier.get();
                }
                return codec;
            }
        };
        return of(new Encode<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, A value) { return once.get().encodeStart(ops, value); }
        }, new Decode<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) { return once.get().parse(ops, input); }
        });
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input.keySet()) : self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, value).map(t -> {
                    out.put(name, t);
                    return out;
                });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(fallback) : self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return Objects.equals(value, fallback) ? DataResult.success(out) : self.fieldOf(name).encode(value, ops, out);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Encode<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, List<A> values) {
                List<T> out = new ArrayList<>();
                for (A value : values) {
                    DataResult<T> element = self.encodeStart(ops, value);
                    if (element.isError()) {
                        return element;
                    }
                    out.add(element.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }
        }, new Decode<>() {
            public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>();
                    for (T element : list) {
                        DataResult<A> value = self.parse(ops, element);
                        // Here the first failing element ends the parse with no list;
                        // DataFixerUpper's list codec instead goes on and keeps the elements that
                        // parsed as a partial result.
                        if (value.isError()) {
                            return value.map(List::of);
                        }
                        out.add(value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        });
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(new Encode<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, B value) { return self.encodeStart(ops, from.apply(value)); }
        }, new Decode<>() {
            public <T> DataResult<B> decode(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        });
    }

    /** Values whose kind (this codec's value, under {@code typeKey}) picks the map codec of the other fields. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return of(new Encode<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(DynamicOps<T> ops, E value) {
                A kind = type.apply(value);
                if (kind == null || codec.apply(kind) == null) {
                    return DataResult.error(() -> "No codec for " + value.getClass().getSimpleName());
                }
                return self.encodeStart(ops, kind).flatMap(k -> {
                    Map<String, T> out = new LinkedHashMap<>();
                    out.put(typeKey, k);
                    return ((MapCodec<E>) codec.apply(kind)).encode(value, ops, out).map(ops::createMap);
                });
            }
        }, new Decode<>() {
            public <T> DataResult<E> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T kind = map.get(typeKey);
                    if (kind == null) {
                        return DataResult.error(() -> "No key " + typeKey + " in " + map.keySet());
                    }
                    return self.parse(ops, kind).flatMap(k -> {
                        MapCodec<? extends E> known = codec.apply(k);
                        return known == null ? DataResult.<E>error(() -> "Unknown type " + k) : known.decode(ops, map).map(e -> (E) e);
                    });
                });
            }
        });
    }
}
