/*
 * Runs one consumer thread that drains a bounded queue of log strings and forwards each to
 * SMBlog.sendToStackify. log enqueues from any thread and drops messages once the queue holds 100,
 * once shutdown has begun, or after the consumer has ended. shutDown enqueues a sentinel, so items
 * queued before it are still sent.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.workflow.SMBlog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class StackifyLoggerThread extends Thread {
    static final int BLOCKING_QUEUE_SIZE = 100;
    /**
     * Created eagerly but never started here; a caller has to start it before queued items are
     * consumed.
     */
    private static StackifyLoggerThread instance = new StackifyLoggerThread();
    private volatile boolean loggerTerminated;
    private volatile boolean shuttingDown;
    private BlockingQueue<String> itemsToLog;

    // its own instance, so no logged string, not even the literal "SHUTDOWN", is the sentinel
    static private final String SHUTDOWN_REQ = new String("SHUTDOWN");

    StackifyLoggerThread() {
        itemsToLog = new ArrayBlockingQueue<>(BLOCKING_QUEUE_SIZE);
    }

    public static StackifyLoggerThread getLogger() {
        return instance;
    }

    @Override public void run() {
        try {
            while (true) {
                String value = itemsToLog.take();
                // identity check against the shutdown sentinel
                if (value == SHUTDOWN_REQ) {
                    return;
                }
                SMBlog.sendToStackify(value);
            }
        } catch (InterruptedException ie) {
        } finally {
            // Set on every exit, including interruption, so later log calls are dropped.
            loggerTerminated = true;
        }
    }

    public synchronized void log(String value) {
        // The size check drops the message when the queue is full, so callers do not block on put.
        if (!shuttingDown && !loggerTerminated && itemsToLog.size() < BLOCKING_QUEUE_SIZE) {
            try {
                itemsToLog.put(value);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Unexpected interruption");
            }
        }
    }

    public void shutDown() throws InterruptedException {
        shuttingDown = true;
        itemsToLog.put(SHUTDOWN_REQ);
    }
}
