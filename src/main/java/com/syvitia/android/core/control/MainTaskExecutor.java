/*
 * Implements ThreadExecutor by passing each non-null Runnable to a ThreadPoolExecutor whose
 * threads come from a naming factory.
 */
package com.syvitia.android.core.control;

import com.syvitia.android.core.control.baseInterface.ThreadExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainTaskExecutor implements ThreadExecutor {

    private static final int INITIAL_POOL_SIZE = 3;
    private static final int KEEP_ALIVE_TIME = 10;
    private static final int MAX_POOL_SIZE = 7;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Unbounded queue: once the three core threads are busy, further tasks wait here instead of
     * starting extra threads, and execute is never refused for lack of space.
     */
    private final BlockingQueue<Runnable> myWorkQueue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor threadPoolExecutor;
    private final ThreadFactory threadFactory;

    public MainTaskExecutor() {
        this.threadFactory = new TaskThreadFactory();
        this.threadPoolExecutor = new ThreadPoolExecutor(INITIAL_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, this.myWorkQueue, this.threadFactory);
    }

    @Override
    public void execute(Runnable runnable) {
        if (runnable == null) {
            // A null task is rejected here, before it reaches the pool.
            throw new IllegalArgumentException("Runnable to execute cannot be null");
        }
        this.threadPoolExecutor.execute(runnable);
    }

    private static class TaskThreadFactory implements ThreadFactory {

        private static final String THREAD_NAME = "pocketlive_";
        private int counter = 0;

        @Override
        public Thread newThread(Runnable runnable) {
            // Each thread gets the fixed prefix plus a counter starting at 0, so the first three
            // threads end in 0, 1 and 2.
            return new Thread(runnable, THREAD_NAME + counter++);
        }
    }

}
