// Stand-in for Minecraft's HolderSet: a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/**
 * Here HolderSet is a final class, and Named below is not a HolderSet, whereas in Minecraft
 * HolderSet is an interface that Named implements.
 */
public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> holders;

    private HolderSet(List<Holder<T>> holders) { this.holders = holders; }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) { return new HolderSet<>(List.of(holders)); }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new HolderSet<>(List.copyOf(holders)); }

    public boolean contains(Holder<T> holder) { return holders.contains(holder); }

    public Stream<Holder<T>> stream() { return holders.stream(); }

    @Override public Iterator<Holder<T>> iterator() { return holders.iterator(); }

    /** A registry tag: its key and member holders. */
    public static final class Named<T> implements Iterable<Holder<T>> {
        private final TagKey<T> key;
        private final List<Holder<T>> members;

        public Named(TagKey<T> key, List<Holder<T>> members) {
            this.key = key;
            this.members = List.copyOf(members);
        }

        public TagKey<T> key() { return key; }

        public Stream<Holder<T>> stream() { return members.stream(); }

        @Override public Iterator<Holder<T>> iterator() { return members.iterator(); }
    }
}
