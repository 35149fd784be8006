package com.bradano.jamc.task;

import com.bradano.core.LicenceManager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract task frame work for executing JAMC API calls from the queue manager thread.
 *
 * Commands are received from other threads and queued to be executed in order of priority.
 *
 * Follows the Command pattern.
 */
public abstract class JamcTask implements Comparable {
    /**
     * Compared by enum declaration order, so HIGH sorts before NORMAL and NORMAL before LOW.
     */
    private TaskPriority priority;
    // Avoid unstable task execution order when 'compareTo' ties
    private static final AtomicLong SEQUENCE_COUNTER = new AtomicLong(0);
    /**
     * Fixed at construction; a lower value means the task was created earlier.
     */
    private long sequence;

    protected JamcTask() {
        this(TaskPriority.NORMAL);
    }

    /**
     * Create a new JAMC task for queueing in the task management thread
     *
     * @param priority task queue priority, including {@link TaskPriority#HIGH},
     * {@link TaskPriority#NORMAL}, and {@link TaskPriority#LOW}. JAMC tasks of equal priority are queued in the order
     * created.
     */
    private JamcTask(TaskPriority priority) {
        this.priority = priority;
        // getAndIncrement gives each task a distinct number even when tasks are built on several
        // threads at once.
        this.sequence = SEQUENCE_COUNTER.getAndIncrement();
    }

    /**
     * Task sub-classes must override this method to write their specific task logic.
     *
     * @param connection connection object shared from the server queue manager thread
     */
    abstract void execute(LicenceManager connection);

    @Override
    public String toString() {
        return "AbstractJAMCTask{" + "priority=" + priority + ", seq=" + sequence + '}';
    }

    @Override
    public int compareTo(Object o) {
        JamcTask other = (JamcTask) o;
        int compareTo;
        if ((compareTo = priority.compareTo(other.priority)) == 0) {
            // Same priority, older task goes first
            if (other != this) {
                // Distinct tasks never share a sequence, so only a task compared with itself
                // yields 0.
                compareTo = this.sequence < other.sequence ? -1 : 1;
            }
        }
        return compareTo;
    }
}
