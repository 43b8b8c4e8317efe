/*
 * Wraps an iterator over the backing map's entries and hands out immutable entries whose scrambled
 * keys are restored with HashCommon.invMix. Removal goes straight to the underlying iterator.
 */
package net.calnolor.farlands.lod;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

class EntryIterator implements Iterator {
   final Iterator inner;

   EntryIterator(final EntryView owner, final Iterator iterator) {
      this.inner = iterator;
   }

   @Override
   public boolean hasNext() {
      return this.inner.hasNext();
   }

   @Override
   public Map.Entry next() {
      final Map.Entry entry = (Map.Entry)this.inner.next();
      // A new immutable entry is built on each call, so setValue is unsupported and values must be
      // changed through the owning map.
      return new AbstractMap.SimpleImmutableEntry<Long, Object>(Long.valueOf(HashCommon.invMix(((Long)entry.getKey()).longValue())),
            entry.getValue());
   }

   @Override
   public void remove() {
      this.inner.remove();
   }
}
