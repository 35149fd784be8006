package com.bradano.e.scheduler;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A Simple Watcher which waits for the scheduled execution of its task to
 * finish, logs any resulting {@code Throwable} and then removes the task from
 * the running tasks. It is spawned as a separate {@code Runnable} under the
 * same {@code ScheduledExecutorService} from the {@code AbstractScheduler}.
 * 
 *
 */
final class SchedulerWatcher implements Runnable {
  
    private Runnable task;
    
    private AbstractScheduler scheduler;

    SchedulerWatcher(final AbstractScheduler scheduler, final Runnable task) {
      this.scheduler = scheduler;
      this.task = task;
    }
    
    @Override
    public final void run() {
      
      final String taskName = task.getClass().getName();
      
      try {
        // Blocks until the periodic task throws or is cancelled; a fixed-delay future never
        // completes normally.
        scheduler.future.get();
      } catch (final InterruptedException e) {
        AbstractScheduler.log.error("Scheduled execution of " + taskName + " was interrupted", e);
      } catch (final CancellationException e) {
        AbstractScheduler.log.warn("Scheduled execution of " + taskName + " has been cancelled");
      } catch (final ExecutionException e) {
        AbstractScheduler.log.error("Uncaught exception in scheduled execution of " + taskName, e.getCause());
      }
      
      // Removes the scheduler's current taskName, which a later start() on the same scheduler
      // overwrites.
      AbstractScheduler.runningTasks.remove(scheduler.taskName);
      
    }
}
