/*
 * Keeps one fixed-size executor per source key in a static map and hands it out through
 * getInstance. When a later caller asks for a different thread count, the existing pool is resized
 * instead of replaced. Map insertion and resizing run under the class lock. A task that execute
 * rejects is put on the queue by the rejection handler, which blocks the submitter rather than
 * throwing. The remaining methods wrap queue size, shutdown and termination checks of the
 * executor.
 */
package com.zoho.za.ueba.server.general;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class SingletonThreadPool {

    /**
     * Maps a source name to its pool, and entries are only put inside the synchronized block.
     */
    private static final Map<String, SingletonThreadPool> THREAD_POOL_MAP = new HashMap<>();
    private final ExecutorService executorService;

    public static SingletonThreadPool getInstance(String source, int threadCount) {
        if (THREAD_POOL_MAP.get(source) == null) {
            synchronized (SingletonThreadPool.class) {
                // The second lookup under the lock stops two callers racing on the same new source
                // from creating two pools.
                if (THREAD_POOL_MAP.get(source) == null) {
                    THREAD_POOL_MAP.put(source, new SingletonThreadPool(threadCount));
                }
            }
        } else if (((ThreadPoolExecutor) THREAD_POOL_MAP.get(source).executorService).getCorePoolSize() != threadCount) {
            synchronized (SingletonThreadPool.class){
                // For example, a pool created with 4 threads and later requested with 8 gets core
                // and maximum size 8.
                setPoolSize(THREAD_POOL_MAP.get(source), threadCount);
            }
        }
        return THREAD_POOL_MAP.get(source);
    }

    private SingletonThreadPool(int threadCount) {
        // The casts to ThreadPoolExecutor throughout rely on newFixedThreadPool returning that
        // type.
        executorService = Executors.newFixedThreadPool(threadCount);
        ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler((r, executor) -> {
            try {
                // put waits until the queue has room. If the wait is interrupted, the task is
                // logged and never run.
                executor.getQueue().put(r);
            } catch (InterruptedException e) {
                LogWriter.EXCEPTION.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
        });
    }

    public void runTask(Runnable task) {
        try {
            executorService.execute(task);
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    private static void setPoolSize(SingletonThreadPool instance, int threadCount) {
        // The maximum is raised first because setCorePoolSize rejects a core above the maximum.
        // For 4 to 8 the steps are max 8, core 8, max 8, and for 4 to 2 they are core 2, max 2.
        if (threadCount > ((ThreadPoolExecutor) instance.executorService).getMaximumPoolSize()) {
            ((ThreadPoolExecutor) instance.executorService).setMaximumPoolSize(threadCount);
        }
        ((ThreadPoolExecutor) instance.executorService).setCorePoolSize(threadCount);
		((ThreadPoolExecutor) instance.executorService).setMaximumPoolSize(threadCount);
    }

    public int getQueueSize() {
        // Counts only tasks waiting in the queue, not those already running.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)executorService).getQueue();
        return queue.size();        
    }
    
    public void shutDown(){
        // Queued tasks still run, but new submissions are no longer accepted.
        executorService.shutdown();
    }

    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // An exception is reported as terminated so callers polling this do not loop forever.
            return true;
        }
    }
}
