package net.calnolor.farlands.work;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * A recycling pool of reusable objects. A caller finding no idle one gets a fresh one from the
 * factory rather than waiting.
 */
public final class Slots<T> {
    private final ConcurrentLinkedQueue<T> idle = new ConcurrentLinkedQueue<>();
    private final Supplier<T> factory;

    public Slots(Supplier<T> factory) {
        this.factory = factory;
    }

    /**
     * Never blocks. With nothing parked, each call builds a new object, so the pool only grows
     * through give.
     */
    public T take() {
        T slot = idle.poll();
        if (slot != null) {
            return slot;
        }

        return this.factory.get();
    }

    /** Parks the slot for reuse. */
    public void give(T slot) {
        // Nothing stops the same slot being parked twice, in which case two take calls can both
        // receive it.
        this.idle.add(slot);
    }

    /** Drops every parked slot. */
    public void clear() {
        this.idle.clear();
    }
}
