// Stand-in for the host framework's named thread pool: a ThreadPoolExecutor whose threads carry the pool's name.
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ITOMThreadPoolExecutor extends ThreadPoolExecutor {
    public ITOMThreadPoolExecutor(String name, int threads, long keepAlive, TimeUnit unit, BlockingQueue<Runnable> queue) {
        super(threads, threads, keepAlive, unit, queue, new java.util.concurrent.ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }
}
