/*
 * Iterates the backing map's scrambled keys and returns each one unmixed with HashCommon.invMix,
 * so callers get back the keys they stored. Removal deletes through the underlying iterator.
 */
package net.calnolor.farlands.lod;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.Iterator;

class KeyIterator implements Iterator<Long> {
   final Iterator inner;

   KeyIterator(final KeyView owner, final Iterator iterator) {
      this.inner = iterator;
   }

   @Override
   public boolean hasNext() {
      return this.inner.hasNext();
   }

   @Override
   public Long next() {
      return HashCommon.invMix(((Long)this.inner.next()).longValue());
   }

   @Override
   public void remove() {
      this.inner.remove();
   }
}
