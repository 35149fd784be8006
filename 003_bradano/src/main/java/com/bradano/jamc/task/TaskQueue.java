package com.bradano.jamc.task;

import java.util.concurrent.PriorityBlockingQueue;

import com.bradano.core.LicenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task management thread - dedicated to the serial execution of JAMC API commands via the {@link JamcTask} command
 * pattern.
 * <p>
 * Follows singleton pattern with an internal reference field 'instance' and no public constructor.
 */
public class TaskQueue implements Runnable {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static TaskQueue instance = new TaskQueue();
    private PriorityBlockingQueue queue;
    private Thread worker;
    private volatile boolean shutdownRequested;
    private static final Logger log = LoggerFactory.getLogger(TaskQueue.class);

    private TaskQueue() {
        this.queue = new PriorityBlockingQueue();
        this.worker = null;
        this.shutdownRequested = false;
    }

    /**
     * Access the task queue thread.
     *
     * @return the task queue instance
     */
    public static TaskQueue getInstance() {
        return instance;
    }

    /**
     * Method for starting the task queue thread.
     */
    public final void start() {
        // Each call makes a new worker thread over the same queue, so tasks enqueued before start
        // wait until a worker takes them.
        this.worker = new Thread(this, "JAMC Task Queue");
        this.shutdownRequested = false;
        this.worker.start();
    }

    /**
     * Main thread run method. Takes {@link JamcTask}s from the synchronised queue and executes them.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        LicenceManager connection = null;
        try {
            // One LicenceManager per worker, passed to every task and closed only when the loop is
            // left.
            connection = new LicenceManager();
            while (true) {
                boolean localShutdownRequested = this.shutdownRequested;
                try {
                    // Blocks until a task is available; the queue hands out the task that compares
                    // lowest first.
                    JamcTask task = (JamcTask) this.queue.take();
                    localShutdownRequested = this.shutdownRequested;
                    log.debug("executing {}", task);
                    try {
                        // Any failure in a task, including Errors, is logged, and the next task
                        // still runs.
                        task.execute(connection);
                    } catch (Throwable et) {
                        log.warn("Error while executing task {}", task, et);
                        // Continue executing tasks in the queue
                    }
                } catch (InterruptedException ex) {
                    // An interrupt does not end the loop; the worker goes back to waiting on the
                    // queue.
                    localShutdownRequested = this.shutdownRequested;
                    log.warn("JAMC Task Queue thread interrupted, shutdown not requested.");
                }
            }
        } catch (Throwable t) {
            log.error("JAMC Task Queue thread terminating due to uncaught exception", t);
        } finally {
            if (connection != null) {
                // Reached only when something outside the per-task catch escapes the loop.
                connection.closeConnection();
            }
        }
        boolean localShutdownRequested = this.shutdownRequested;
    }

    /**
     * Returns true if the queue management thread has been started and is alive.
     *
     * @return true if the queue thread is running, otherwise false
     */
    public final boolean isRunning() {
        // False before start and after the worker thread has died.
        if (this.worker != null && this.worker.isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Enqueue the specified task for processing in order.
     *
     * @param task a task to be executed
     */
    public final void enqueue(JamcTask task) {
        // The queue is unbounded, so add never blocks; a null task is rejected by the queue.
        this.queue.add(task);
    }
}
