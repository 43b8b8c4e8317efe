/*
 * Live entry-set view over a LongKeyMap's backing map. Iteration wraps its entries in
 * EntryIterator, so callers see unmixed keys.
 */
package net.calnolor.farlands.lod;

import java.util.AbstractSet;
import java.util.Iterator;

class EntryView extends AbstractSet {
   final LongKeyMap owner;

   EntryView(final LongKeyMap owner) {
      this.owner = owner;
   }

   @Override
   public Iterator iterator() {
      final Iterator inner = this.owner.map.entrySet().iterator();
      return new EntryIterator(this, inner);
   }

   @Override
   public int size() {
      return this.owner.map.size();
   }
}
