package net.calnolor.farlands.work;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.calnolor.farlands.Farlands;

import org.jspecify.annotations.Nullable;

/** A prioritised job pool. Workers are restartable. */
public final class WorkerPool {
    /** Set on the worker threads only. */
    private static final ThreadLocal<Boolean> WORKER = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static boolean onWorker() {
        return WORKER.get();
    }

    /** A task is called stuck after thirty seconds without finishing. */
    private static final long STUCK_NANOS = 30_000_000_000L;

    /**
     * How many stuck workers one pool may replace before we stop. Past that, a stuck task keeps
     * its worker and only its stack is logged.
     */
    private static final int MAX_REPLACEMENTS = 64;

    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<>();
    private final List<Worker> workers = new ArrayList<>();
    private final AtomicLong order = new AtomicLong();
    private final AtomicInteger busy = new AtomicInteger();
    private final AtomicInteger replacements = new AtomicInteger();
    /** Wall time of the last failure report; it gates and spaces the reports together. */
    private final AtomicLong lastFailureLog = new AtomicLong();
    /** Failures dropped since that report, said once the reporting opens again. */
    private final AtomicInteger hiddenFailures = new AtomicInteger();

    /** What each running worker holds, so the watchdog can account a stuck one separately. */
    private final Map<Thread, Run> active = new ConcurrentHashMap<>();

    private volatile int wanted;
    private volatile boolean running = true;
    private final String name;

    public WorkerPool(String name, int count) {
        this.name = name;
        this.resize(count);
    }

    public synchronized void resize(int count) {
        // At least one worker always exists. This only adds workers; surplus ones stop themselves
        // in loop.
        this.wanted = Math.max(1, count);
        while (this.workers.size() < this.wanted) {
            this.start(this.workers.size());
        }
        // Shrinking is each surplus worker's own doing: it stops itself between tasks.

    }

    private void start(int index) {
        Worker self = new Worker(index);
        Thread thread = new Thread(() -> this.loop(self), this.name + " " + (index + 1));
        // Daemon threads do not keep the JVM alive after everything else exits.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY + 1);
        // A replacement reuses the stuck worker's seat; otherwise the worker is appended as the
        // next index.
        if (index < this.workers.size()) {
            this.workers.set(index, self);
        } else {
            this.workers.add(self);
        }

        thread.start();
    }

    private void loop(Worker self) {
        WORKER.set(Boolean.TRUE);
        while (this.running && !self.retired) {
            if (self.index >= this.wanted) {
                // Only the worker currently holding the top seat retires; every worker may
                // notice a shrink, but one surplus worker leaving must not take seats below it
                // belonging to workers that are staying.
                synchronized (this) {
                    // Seats must stay dense: only the last seat, held by this very worker, may go.
                    // Others wait in 100 ms steps until the seats above them are gone.
                    if (self.index >= this.wanted && self.index == this.workers.size() - 1 && this.workers.get(self.index) == self) {
                        this.workers.remove(self.index);
                        return;
                    }
                }

                sleep(100L);
                continue;
            }

            Task task;
            try {
                // Timed poll, so shrinks, retirement and shutdown are noticed within 250 ms even
                // when the queue is empty.
                task = this.queue.poll(250L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Interrupts while running are swallowed; only a stopped pool ends the thread
                // here.
                if (this.running) {
                    continue;
                }

                return;
            }

            if (task != null) {
                // Retirement may land while this worker was blocked in poll, so the task it just
                // took goes back unrun.
                if (self.retired) {
                    // A worker we gave up on came back to life: hand its task back to the queue
                    // and leave.
                    this.queue.add(task);
                    return;
                }

                this.busy.incrementAndGet();
                Run run = new Run(self, task, System.nanoTime());
                this.active.put(Thread.currentThread(), run);
                try {
                    task.job.run();
                } catch (OutOfMemoryError e) {
                    this.failed(e);
                    sleep(1000L);
                } catch (Throwable e) {
                    this.failed(e);
                } finally {
                    // Two-argument remove, so an entry the watchdog already removed is not touched
                    // again.
                    this.active.remove(Thread.currentThread(), run);
                    // A worker replaced by the watchdog has already taken its busy slot back.
                    if (run.state.compareAndSet(RUNNING, FINISHED)) {
                        this.busy.decrementAndGet();
                    }
                }
            }
        }
    }

    /**
     * At most one failure is reported every five seconds, and each report names how many were
     * hidden since the last one.
     */
    private void failed(Throwable error) {
        long now = System.currentTimeMillis();
        long last = this.lastFailureLog.get();
        // Both the five-second gap and the CAS must pass. Example: a report at 1000 ms, failures
        // at 3000 and 4000 hidden, and a failure at 7000 reports "2 similar failures hidden". The
        // first failure always reports, since the stamp starts at 0.
        if (now - last < 5000L || !this.lastFailureLog.compareAndSet(last, now)) {
            this.hiddenFailures.incrementAndGet();
            return;
        }

        // The hidden count leaves out the failure being reported now.
        int hidden = this.hiddenFailures.getAndSet(0);
        if (hidden > 0) {
            Farlands.LOG.warn("Background task failed ({} similar failures hidden)", hidden, error);
        } else {
            Farlands.LOG.warn("Background task failed", error);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lower priority values run first. Ties run in submit order. */
    public void submit(double priority, Runnable job) {
        this.submit(priority, job, null);
    }

    /**
     * Submits work that may be thrown away instead of run. The cancel hook runs when the task is
     * dropped by {@link #clear()}, or when its worker is given up as stuck.
     */
    public void submit(double priority, Runnable job, @Nullable Runnable cancel) {
        // The sequence number breaks priority ties, so equal priorities run first in, first out.
        this.queue.add(new Task(priority, this.order.incrementAndGet(), job, cancel));
    }

    public int queued() {
        return this.queue.size();
    }

    public int busy() {
        return this.busy.get();
    }

    /**
     * Reports tasks running too long. While replacements remain, a stuck worker is retired, its
     * task's cancel hook run and a new worker started in its seat.
     */
    public void reportStuck() {
        long now = System.nanoTime();
        for (Map.Entry<Thread, Run> entry : this.active.entrySet()) {
            Run run = entry.getValue();
            // Compared as a difference of nanoTime values, which stays correct across wraparound.
            if (now - run.start < STUCK_NANOS) {
                continue;
            }

            // The replacement count is never reset, so after 64 replacements this pool only logs.
            if (this.replacements.get() >= MAX_REPLACEMENTS) {
                // No replacements left: only log the stack, once per run.
                if (!run.reported) {
                    run.reported = true;
                    Throwable trace = new Throwable("Stack of " + entry.getKey().getName());
                    trace.setStackTrace(entry.getKey().getStackTrace());
                    Farlands.LOG.warn("Background task has been running for {} s", (now - run.start) / 1_000_000_000L, trace);
                }

                continue;
            }

            // CAS, not an owner check: the runaway can finish its task this very instant, and
            // only the one that wins the flip ever takes its busy slot back.
            if (run.state.compareAndSet(RUNNING, ABANDONED)) {
                this.busy.decrementAndGet();
                // Removed here so later sweeps do not see this run again.
                this.active.remove(entry.getKey(), run);
                Throwable trace = new Throwable("Stack of " + entry.getKey().getName());
                trace.setStackTrace(entry.getKey().getStackTrace());
                Farlands.LOG.warn("Background task has been running for {} s, a new worker takes over", (now - run.start) / 1_000_000_000L, trace);
                if (run.task.cancel != null) {
                    try {
                        run.task.cancel.run();
                    } catch (Throwable e) {
                        this.failed(e);
                    }
                }

                // The stuck thread keeps running its job. Its retired flag makes it leave at its
                // next check instead of taking more work.
                this.replace(run.worker);
            }
        }
    }

    private synchronized void replace(Worker stuck) {
        // Set even when no new worker starts, so a stale or shut-down worker still leaves.
        stuck.retired = true;
        // Only the worker currently holding a seat may claim its place: one that was already
        // replaced must not fork into two workers sharing one index.
        if (this.running && stuck.index < this.workers.size() && this.workers.get(stuck.index) == stuck) {
            this.replacements.incrementAndGet();
            this.start(stuck.index);
        }
    }

    public void clear() {
        List<Task> dropped = new ArrayList<>();
        this.queue.drainTo(dropped);
        for (Task task : dropped) {
            if (task.cancel != null) {
                try {
                    task.cancel.run();
                } catch (Throwable e) {
                    this.failed(e);
                }
            }
        }
    }

    public void shutdown() {
        // Running tasks are neither stopped nor cancelled. Workers exit after their current task
        // or within a poll timeout, and only queued tasks get their cancel hooks.
        this.running = false;
        this.clear();
    }

    public record Task(double priority, long order, Runnable job, @Nullable Runnable cancel) implements Comparable<Task> {
        @Override
        public int compareTo(Task other) {
            // Double.compare orders NaN after every number and -0.0 before 0.0.
            int c = Double.compare(this.priority, other.priority);
            return c != 0 ? c : Long.compare(this.order, other.order);
        }
    }

    private static final class Worker {
        final int index;
        volatile boolean retired;

        Worker(int index) {
            this.index = index;
        }
    }

    /** Which side of the busy count this run is on, settled by exactly one party. */
    private static final int RUNNING = 0;

    private static final int FINISHED = 1;
    private static final int ABANDONED = 2;

    private static final class Run {
        final Worker worker;
        final Task task;
        final long start;
        /** Settled by CAS: whoever flips it off RUNNING takes the busy slot back, and only then. */
        final AtomicInteger state = new AtomicInteger(RUNNING);
        volatile boolean reported;

        Run(Worker worker, Task task, long start) {
            this.worker = worker;
            this.task = task;
            this.start = start;
        }
    }
}
