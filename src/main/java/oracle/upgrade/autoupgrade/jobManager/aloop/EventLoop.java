/*
 * Runs periodic TimerEvents on one background thread. addLast records each event with its first
 * due time. start launches a daemon thread that walks every event in registration order on each
 * pass. It submits each due event to a one-thread executor and waits for it, then sleeps for the
 * shortest timer. Events therefore never overlap, and a slow event delays the ones after it in the
 * same pass. stop shuts the executor down and interrupts the loop thread.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class EventLoop {
    private final Language lang = Language.getInstance();
    /**
     * One daemon worker named exec_loop, so a running event cannot keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1,
            (runnable) -> {
                final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                thread.setName("exec_loop");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Next due time per event; LinkedHashMap keeps registration order, which is the order events
     * run within one pass.
     */
    private final Map<TimerEvent, LocalDateTime> iEvents = new LinkedHashMap<>();
    private Thread thread = null;
    private final UpgLogger logger;

    private EventLoop(final UpgLogger logger) {
        this.logger = logger;
    }

    public static EventLoop newInstance(final UpgLogger logger) {
        return new EventLoop(logger);
    }

    public EventLoop addLast(final TimerEvent event) {
        // Example: initialDelay 60 and timer 90 give a first run 150 seconds after registration.
        final LocalDateTime firstExecution
                = LocalDateTime.now()
                    .plusSeconds(event.initialDelay())
                    .plusSeconds(event.timer());
        // Adding the same event again replaces its due time and keeps its original position.
        iEvents.put(event, firstExecution);
        return this;
    }

    public void start() {
        // Without events no thread is created; stop still works because thread stays null.
        if (iEvents.size() == 0) {
            return;
        }
        // Fixed once here from the events registered now; events added later do not change it.
        final int sleep = minSleepTime();
        final Thread thread = new Thread("event_loop") {
            @Override
            public void run() {
                do {
                    executeLoop();
                    try {
                        TimeUnit.SECONDS.sleep(sleep); // It is a sleep between executions, no a fixed rate
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the while condition ends the loop after
                        // stop().
                        Thread.currentThread().interrupt();
                    }
                } while (!Thread.currentThread().isInterrupted());
            }
        };
        thread.setDaemon(true);
        this.thread = thread;
        thread.start();
    }

    private void executeLoop() {
        for (Map.Entry<TimerEvent, LocalDateTime> entry : iEvents.entrySet()) {
            final TimerEvent event = entry.getKey();
            LocalDateTime nextEventExecution = entry.getValue();
            final LocalDateTime now = LocalDateTime.now();
            if (executor.isShutdown()) {
                break;
            }
            // An event is due when its due time is now or earlier. With a 30 second sleep, an
            // event whose timer is 60 runs on about every second pass.
            if (nextEventExecution.compareTo(now) <= 0) {
                try {
                    final Future<?> r = executor.submit(event);
                    // Reschedule the next execution regardless of the outcome
                    iEvents.put(event, nextEventExecution.plusSeconds(event.timer()));
                    try {
                        // Blocking here keeps events strictly one at a time.
                        r.get();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        // An exception from the event arrives wrapped by get and is only logged,
                        // so the loop keeps going.
                        logger.warn(lang.entxt("JM_7"), e);
                    }
                } catch (RejectedExecutionException e) {
                    // After shutdownNow the pool will not accept any more tasks causing
                    // RejectedExecutionException being thrown,
                    // we just skip
                }
            }
        }
    }

    public void stop() {
        // shutdownNow also interrupts a running event; the isShutdown check then ends the current
        // pass.
        executor.shutdownNow();
        if (thread != null) {
            thread.interrupt();
        }
    }

    private int minSleepTime() {
        int seconds = Integer.MAX_VALUE;
        for (Map.Entry<TimerEvent, LocalDateTime> e : iEvents.entrySet()) {
            final TimerEvent event = e.getKey();
            if (event.timer() < seconds) {
                seconds = event.timer();
            }
        }
        // Floors the sleep at 1 second, so a zero or negative timer cannot spin the loop.
        return Math.max(seconds, 1);
    }

}
