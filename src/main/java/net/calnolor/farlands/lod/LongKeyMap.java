/*
 * Stores long keys in a ConcurrentHashMap after scrambling them with HashCommon.mix, a bijection,
 * so distinct keys stay distinct. Every primitive and boxed accessor mixes the key before it
 * touches the backing map. The boxed overrides delegate to the primitive methods and return null
 * or false for non-Long keys. keySet and entrySet return views that read the backing map and unmix
 * keys with invMix. values() returns the backing values unchanged, since only keys are scrambled.
 */
package net.calnolor.farlands.lod;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;

import org.jspecify.annotations.Nullable;

/**
 * A thread-safe long-keyed {@link Map} backed by a {@link ConcurrentHashMap} whose keys are
 * scrambled with fastutil's {@link HashCommon#mix}; the key and entry views unmix them again.
 */
public final class LongKeyMap<V> extends AbstractMap<Long, V> {
   /**
    * Holds mixed keys only. KeyView and EntryView read this map directly, so any code touching it
    * must mix keys on the way in and unmix them on the way out.
    */
   final ConcurrentHashMap<Long, V> map = new ConcurrentHashMap<>();

   public @Nullable V get(final long key) {
      return this.map.get(Long.valueOf(HashCommon.mix(key)));
   }

   public @Nullable V set(final long key, final V value) {
      return this.map.put(Long.valueOf(HashCommon.mix(key)), value);
   }

   public @Nullable V setIfAbsent(final long key, final V value) {
      return this.map.putIfAbsent(Long.valueOf(HashCommon.mix(key)), value);
   }

   public @Nullable V remove(final long key) {
      return this.map.remove(Long.valueOf(HashCommon.mix(key)));
   }

   public boolean containsKey(final long key) {
      return this.map.containsKey(Long.valueOf(HashCommon.mix(key)));
   }

   public V computeIfMissing(final long key, final LongFunction<? extends V> creator) {
      // The creator receives the caller's original key, not the mixed one.
      // ConcurrentHashMap.computeIfAbsent runs it atomically, so concurrent callers share one
      // created value.
      return this.map.computeIfAbsent(Long.valueOf(HashCommon.mix(key)),
            ignored -> creator.apply(key));
   }

   @Override
   public @Nullable V get(final Object key) {
      // A non-Long key, such as an Integer with the same numeric value, finds nothing.
      return key instanceof final Long value ? this.get(value.longValue()) : null;
   }

   @Override
   public @Nullable V put(final Long key, final V value) {
      return this.set(key.longValue(), value);
   }

   @Override
   public @Nullable V remove(final Object key) {
      return key instanceof final Long value ? this.remove(value.longValue()) : null;
   }

   @Override
   public boolean containsKey(final Object key) {
      return key instanceof final Long value && this.containsKey(value.longValue());
   }

   @Override
   public int size() {
      return this.map.size();
   }

   @Override
   public boolean isEmpty() {
      return this.map.isEmpty();
   }

   @Override
   public void clear() {
      this.map.clear();
   }

   @Override
   public Collection<V> values() {
      return this.map.values();
   }

   /** A view of the keys, unmixed on iteration. */
   @Override
   public Set<Long> keySet() {
      return new KeyView(this);
   }

   /** A view of the entries, with keys unmixed on iteration. */
   @Override
   public Set<Map.Entry<Long, V>> entrySet() {
      return new EntryView(this);
   }

}
