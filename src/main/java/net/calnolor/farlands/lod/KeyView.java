/*
 * Live key-set view over a LongKeyMap's backing map. Size comes from that map, and iteration
 * passes through KeyIterator to unmix each key.
 */
package net.calnolor.farlands.lod;

import java.util.AbstractSet;
import java.util.Iterator;

class KeyView extends AbstractSet<Long> {
   final LongKeyMap owner;

   KeyView(final LongKeyMap owner) {
      this.owner = owner;
   }

   @Override
   public Iterator<Long> iterator() {
      final Iterator<Long> inner = this.owner.map.keySet().iterator();
      return new KeyIterator(this, inner);
   }

   @Override
   public int size() {
      return this.owner.map.size();
   }
}
