package com.bradano.jamc.task;

/**
 * Enumeration for use with {@link JamcTask}s. Order in descending order of priority.
 *
 * @see java.lang.Enum#compareTo(java.lang.Enum)
 */
public enum TaskPriority {

    /**
     * highest priority tasks
     */
    HIGH,
    /**
     * normal priority
     */
    NORMAL,
    /**
     * lower priority tasks
     */
    LOW
}
