// Stand-in for Minecraft's ItemQuads: an item model's quads, grouped by face (faceless quads first, then the
// faces in order). Equal when the quads are.
package net.minecraft.client.resources.model.geometry;

import java.util.Comparator;
import java.util.List;

public record ItemQuads(List<BakedQuad> all) {

    public static ItemQuads split(List<BakedQuad> quads) {
        return new ItemQuads(quads.stream()
                .sorted(Comparator.comparingInt(q -> q.direction() == null ? -1 : q.direction().ordinal()))
                .toList());
    }

    public boolean isEmpty() {
        return all.isEmpty();
    }
}
