/*
 * Keeps a thread-safe set of primitive longs on top of a ConcurrentHashMap key set, storing each
 * value as HashCommon.mix(value) and applying HashCommon.invMix on iteration so callers see their
 * original values. The boxed Set methods unbox and route to the primitive overloads, so both paths
 * agree on membership.
 */
package net.calnolor.farlands.lod;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Concurrent long set; keys are stored mixed and un-mixed again on iteration. */
public final class LongKeySet extends AbstractSet<Long> {
    private final Set<Long> set = ConcurrentHashMap.newKeySet();

    public boolean add(long value) {
        return set.add(HashCommon.mix(value));
    }

    public boolean remove(long value) {
        return set.remove(HashCommon.mix(value));
    }

    public boolean contains(long value) {
        return set.contains(HashCommon.mix(value));
    }

    @Override public boolean add(Long value) {
        return add(value.longValue());
    }

    @Override public boolean remove(Object value) {
        // Arguments that are not Long, including null, yield false without touching the backing
        // set.
        return value instanceof Long boxed && remove(boxed.longValue());
    }

    @Override public boolean contains(Object value) {
        return value instanceof Long boxed && contains(boxed.longValue());
    }

    @Override public int size() {
        return set.size();
    }

    @Override public boolean isEmpty() {
        return set.isEmpty();
    }

    @Override public void clear() {
        set.clear();
    }

    @Override public Iterator<Long> iterator() {
        var inner = set.iterator();
        return new Iterator<>() {
            public boolean hasNext() {
                return inner.hasNext();
            }

            public Long next() {
                // Undoes the mix applied in add; since mix is a bijection, every stored value maps
                // back to exactly one original.
                return HashCommon.invMix(inner.next());
            }

            public void remove() {
                inner.remove();
            }
        };
    }
}
