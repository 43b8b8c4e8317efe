/*
 * Exercises WorkerPool's queue ordering, resizing, clearing and stuck-worker handling, and the
 * Slots object pool. Most tests pin a pool's single worker on a task blocked by a latch, so later
 * submissions stay queued; they then release it and check order or counts. The static await helper
 * polls a condition because worker threads finish asynchronously.
 */
package net.calnolor.farlands.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class WorkerPoolTest {
    /**
     * Checks up to 100 times with 50 ms sleeps, about 5 s in all, stopping as soon as the
     * condition holds; the last assert turns a timeout into a failure.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns a task that parks its worker until the latch opens; on interrupt it restores the
     * interrupt flag and returns.
     */
    static Runnable blockUntil(CountDownLatch latch) {
        return () -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    @Test
    void tasksRunByPriorityThenInSubmitOrder() throws Exception {
        WorkerPool pool = new WorkerPool("order", 1);
        CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(4);
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        // Occupies the only worker, so the four submissions below queue instead of running.
        pool.submit(0, blockUntil(gate));
        // Waiting for busy() to reach 1 proves the gate task has started; otherwise it could still
        // sit in the queue and take part in the ordering.
        await(() -> pool.busy() == 1);
        for (String name : List.of("c3", "a1", "b2", "d1")) {
            // The priority is the name's digit: c3 is 3, a1 is 1, b2 is 2 and d1 is 1.
            pool.submit(name.charAt(1) - '0', () -> {
                ran.add(name);
                done.countDown();
            });
        }
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Lower numbers run first and equal ones keep submit order: a1 and d1 share priority 1
        // with a1 submitted earlier, then b2, then c3.
        assertEquals(List.of("a1", "d1", "b2", "c3"), ran);
        pool.shutdown();
    }

    @Test
    void resizeAddsWorkersAndSurplusOnesLeave() throws Exception {
        WorkerPool pool = new WorkerPool("resize", 1);
        pool.resize(3);
        // The barrier trips only when three tasks wait on it at once, which proves resize(3)
        // really gave three live workers.
        CyclicBarrier together = new CyclicBarrier(3);
        AtomicInteger met = new AtomicInteger();
        for (int i = 0; i < 3; i++) {
            pool.submit(0, () -> {
                try {
                    together.await(5, TimeUnit.SECONDS);
                    met.incrementAndGet();
                } catch (Exception ignored) {
                }
            });
        }
        await(() -> met.get() == 3);
        pool.resize(1);
        // Waits until no thread named "resize 2" or "resize 3" is alive, showing the two surplus
        // workers left after resize(1).
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("resize [23]")));
        CountDownLatch ran = new CountDownLatch(1);
        // The worker that remains must still pick up new work.
        pool.submit(0, ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        pool.shutdown();
    }

    @Test
    void clearDropsQueuedTasksThroughTheirCancelHooks() throws Exception {
        WorkerPool pool = new WorkerPool("clear", 1);
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger(), cancelled = new AtomicInteger();
        // The running gate task also has a cancel hook; clear must leave it alone, so cancelled
        // ends at 2, not 3.
        pool.submit(0, blockUntil(gate), cancelled::incrementAndGet);
        await(() -> pool.busy() == 1);
        pool.submit(1, ran::incrementAndGet, cancelled::incrementAndGet);
        pool.submit(2, ran::incrementAndGet, cancelled::incrementAndGet);
        // Drops the two queued tasks, calling each one's cancel hook, so neither increments ran.
        pool.clear();
        gate.countDown();
        // Waits for the gate task to end before the counts are checked.
        await(() -> pool.busy() == 0);
        assertEquals(0, pool.queued());
        assertEquals(0, ran.get());
        assertEquals(2, cancelled.get()); // the running task keeps going
        pool.shutdown();
    }

    @Test
    void aStuckWorkerIsReplacedAndItsTaskCancelled() throws Exception {
        WorkerPool pool = new WorkerPool("stuck", 1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger cancelled = new AtomicInteger();
        pool.submit(0, blockUntil(release), cancelled::incrementAndGet);
        await(() -> pool.busy() == 1);
        // Backdate the running task past the 30 s limit instead of waiting it out.
        Field active = WorkerPool.class.getDeclaredField("active");
        active.setAccessible(true);
        for (Object run : ((Map<?, ?>) active.get(pool)).values()) {
            Field start = run.getClass().getDeclaredField("start");
            start.setAccessible(true);
            start.setLong(run, System.nanoTime() - 31_000_000_000L);
        }
        // Cancels the backdated task through its hook and removes it from busy; the assertion at
        // the end of the test shows a fresh worker takes its place.
        pool.reportStuck();
        assertEquals(1, cancelled.get());
        assertEquals(0, pool.busy());
        CountDownLatch ran = new CountDownLatch(1);
        pool.submit(0, ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS)); // the new worker runs it while the old one hangs
        // Frees the hung thread so it is not left blocked on the latch after shutdown.
        release.countDown();
        pool.shutdown();
    }

    @Test
    void slotsHandBackParkedObjects() {
        // take hands back an object parked with give if there is one, and otherwise builds one
        // from the supplier; after the parked one is taken, the next take must be new.
        Slots<StringBuilder> slots = new Slots<>(StringBuilder::new);
        StringBuilder first = slots.take();
        slots.give(first);
        assertSame(first, slots.take());
        assertNotSame(first, slots.take());
    }
}
