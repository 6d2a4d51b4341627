package com.cyrizo.internal;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Fires an event at once, then holds it back for the event's wait. An event is held back exactly
 * while it is a key in delayedMap, so the key's equals and hashCode decide which calls count as the
 * same event.
 */
public class Debouncer {

    /**
     * Singleton Instance
     */
    private static Debouncer mInstance = null;

    // A common scheduler across objects could be useful, especially if you have lots of them
    private final ScheduledExecutorService sched = Executors.newScheduledThreadPool(1);
    // The map to keep Debounce object and its designated Timer-Task
    private final ConcurrentHashMap<Debounce, TimerTask> delayedMap = new ConcurrentHashMap<>();

    private Debouncer() {
    }

    /**
     * Returns the Debouncer instance
     *
     * @return Debouncer instance
     */
    public static Debouncer getInstance() {
        // Only the first call creates the instance. Later calls return it without taking the lock.
        if (mInstance == null) {
            synchronized (Debouncer.class) {
                if (mInstance == null) {
                    mInstance = new Debouncer();
                }
            }
        }
        return mInstance;
    }

    /**
     * Fires the event right away and then holds it back for the interval. A call made while the
     * event is held back makes it fire once more when the interval ends.
     * @param event The event call back to be called
     */
    public void call(Debounce event) {
        // Example with a wait of 30 s: calls at 0 s, 10 s and 20 s fire at 0 s and once more at
        // 30 s. If no call comes by 60 s, the entry is removed at 60 s.
        // putIfAbsent checks and holds the event in one step, so two threads cannot both fire it.
        TimerTask task = new TimerTask(event);
        if (delayedMap.putIfAbsent(event, task) == null) {
            event.doSomething();
            sched.schedule(task, event.getWait(), event.getUnit());
        } else {
            // Hands this call's event to the pending task, which fires it when it runs.
            // Only that event's own task fires again.
            delayedMap.computeIfPresent(event, (key, held) -> { held.event = event; held.reRun = true; return held; });
        }
    }

    /**
     * Revoke a call from occurring. If a call is queued up, revoke will stop the call from reoccurring
     * @param event The event of cancel.
     */
    public void cancel(Debounce event) {
        delayedMap.computeIfPresent(event, (key, held) -> { held.reRun = false; return held; });
    }

    // Use a TimerTask to remove the counting reliance on the event itself, therefore two separate Debouncers
    // can call the same event interface
    private class TimerTask implements Runnable {

        private Debounce event;
        // Whether this task's event will be called again
        private volatile boolean reRun;
        private final Object lock = new Object();

        TimerTask(final Debounce event) {
            this.event = event;
        }

        @Override
        public void run() {
            synchronized (lock) {
                // The task reschedules itself while reRun is set. Removing the entry ends the
                // hold, so the next call fires at once.
                if (reRun) {
                    reRun = false;
                    event.doSomething();
                    sched.schedule(this, event.getWait(), event.getUnit());
                } else {
                    delayedMap.remove(event);
                }
            }
        }
    }
}
