// Stand-in for the host's task scheduler: named schedulers whose worker threads run each task at its absolute time.
package com.adventnet.management.scheduler;

import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Scheduler {
    private static final Map<String, Scheduler> SCHEDULERS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    private final String name;
    private final int threads;
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private boolean started;
    private final java.util.List<Thread> workers = new java.util.ArrayList<>();

    private static final class Task implements Comparable<Task> {
        final Runnable runnable;
        final long time;
        final long seq = SEQ.incrementAndGet();

        Task(Runnable runnable, long time) {
            this.runnable = runnable;
            this.time = time;
        }

        public int compareTo(Task o) {
            return time != o.time ? Long.compare(time, o.time) : Long.compare(seq, o.seq);
        }
    }

    private Scheduler(String name, int threads) {
        this.name = name;
        this.threads = Math.max(1, threads);
    }

    public static Scheduler createScheduler(String name, int threads) {
        return SCHEDULERS.computeIfAbsent(name, n -> new Scheduler(n, threads));
    }

    public static Scheduler getScheduler(String name) {
        return SCHEDULERS.get(name);
    }

    public static int getNoOfThreadsSpecified(String name) {
        return 1;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (int i = 0; i < threads; i++) {
            Thread t = new Thread(this::work, name + "-" + i);
            t.setDaemon(true);
            workers.add(t);
            t.start();
        }
    }

    /** Stops the worker threads; tasks not yet run stay queued until cleanUp. */
    public synchronized void stopThis() {
        workers.forEach(Thread::interrupt);
        workers.clear();
        started = false;
    }

    /** Drops the queued tasks and the scheduler's name, so createScheduler makes a new one. */
    public synchronized void cleanUp() {
        queue.clear();
        SCHEDULERS.remove(name, this);
    }

    public synchronized void scheduleTask(Runnable task, long time) {
        queue.add(new Task(task, time));
        notifyAll();
    }

    /** The number of tasks waiting to run. */
    public synchronized int getNumTasks() {
        return queue.size();
    }

    public synchronized void removeTask(Runnable task) {
        for (Iterator<Task> it = queue.iterator(); it.hasNext();) {
            if (it.next().runnable == task) {
                it.remove();
            }
        }
        notifyAll();
    }

    private void work() {
        while (true) {
            Task next;
            synchronized (this) {
                try {
                    while (queue.isEmpty() || queue.peek().time > System.currentTimeMillis()) {
                        wait(queue.isEmpty() ? 0 : Math.max(1, queue.peek().time - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    return;
                }
                next = queue.poll();
            }
            try {
                next.runnable.run();
            } catch (Throwable t) {
                java.util.logging.Logger.getLogger("opm.scheduler").log(java.util.logging.Level.WARNING, name + " task failed", t);
            }
        }
    }
}
