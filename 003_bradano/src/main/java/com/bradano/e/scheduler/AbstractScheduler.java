package com.bradano.e.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides basic functionality for a task scheduler.
 *
 */
public abstract class AbstractScheduler {

  static final Logger log = LoggerFactory.getLogger(AbstractScheduler.class);

  private final Object lock = new Object();

  private ScheduledExecutorService executor = null;

  ScheduledFuture future = null;

  /**
   * Shared by all schedulers and keyed by the task's class name, so two runners of one class share
   * a single entry.
   */
  static final List runningTasks = Collections.synchronizedList(new ArrayList());
  
  String taskName = "";

  /**
   * Indicator of whether the schedule has been started.
   */
  private boolean started = false;

  /**
   * Schedules the {@code taskRunner} to run straight away and then with a fixed
   * delay of 60 seconds between executions, and starts a watcher for it.
   *
   * @param taskRunner
   *          the runner to be scheduled
   * @param initialDelay
   *          not used
   * @param interval
   *          not used
   */
  public final void start(final Runnable taskRunner, final long initialDelay, final long interval) {

    // short hand for the class name
    taskName = taskRunner.getClass().getName();
    log.trace("Scheduler  starting..." + taskName);
    synchronized (lock) {
      // A duplicate name is only logged; starting continues, and the name is added at most once.
      synchronized (runningTasks) {
        if(runningTasks.contains(taskName)) {
          log.warn(taskName + " is already running");
        } else {
          runningTasks.add(taskName);
        }
      }
      // This check runs after the name is recorded, so a rejected second start still leaves the
      // name in the list.
      if (isRunning()) {
        log.error("Attempt to start scheduler when it is already running.",
            new IllegalStateException("Cannot start scheduler when it is already running."));
        return;
      }

      // supply ScheduledExecutorService with the taskRunner
      // two threads: one for the task, one for its watcher
      if (executor != null) {
        executor.shutdown();
      }
      executor = Executors.newScheduledThreadPool(2);
      // initialDelay and interval are ignored: the task runs at once, then 60 seconds after each
      // run finishes.
      future = executor.scheduleWithFixedDelay(taskRunner, 0, 60000, TimeUnit.MILLISECONDS);

      // spawn/execute the scheduler-watcher thread
      executor.execute(new SchedulerWatcher(this, taskRunner));
      log.trace("Scheduler started");
    }
  }

  /**
   * Logs the state of the executor and future and checks whether a scheduled
   * execution is still active.
   *
   * @return {@code true} if the executor is not terminated and the future is not done
   */
  private boolean isRunning() {
    if (executor != null) {
      if (future != null) {
        log.debug("isRunning... executor.isTerminated()=" + executor.isTerminated() + " executor.isShutdown()="
            + executor.isShutdown() + " future.isCancelled()=" + future.isCancelled() + " future.isDone()="
            + future.isDone());
      } else {
        log.debug("isRunning... executor.isTerminated()=" + executor.isTerminated() + " executor.isShutdown()="
            + executor.isShutdown() + " future = null");
      }
    } else {
      log.debug("isRunning... executor = null");
    }
    // A fixed-delay future is done only once cancelled or after the task throws.
    return executor != null && !executor.isTerminated() && future != null && !future.isDone();
  }

}
