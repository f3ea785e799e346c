/*
 * Runs tasks one at a time on a single worker thread, each after its own delay, in the order they
 * were put. While ignoreDelay is set, tasks reaching the worker are parked in tasks instead of
 * running. shutdown sets the flag for good and releases the current wait, while dump sets it only
 * until it has collected and cleared the parked tasks.
 */
package com.fendavan.sdk.instabot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstabotQueue {

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The worker replaces this latch for each task, and shutdown counts down whichever latch is
     * current so that the waiting task wakes early.
     */
    private volatile CountDownLatch countDownLatch;
    private AtomicBoolean ignoreDelay;
    private List<Task> tasks;

    public InstabotQueue() {
        countDownLatch = new CountDownLatch(1);
        ignoreDelay = new AtomicBoolean(false);
        tasks = new CopyOnWriteArrayList<>();
    }

    public void shutdown() {
        ignoreDelay.set(true);
        countDownLatch.countDown();
        executorService.shutdown();
    }

    public void put(final Task task) {
        // Tasks put after shutdown are dropped silently.
        if (executorService.isShutdown()) {
            return;
        }

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ignoreDelay.get()) {
                        tasks.add(task);

                        return;
                    }

                    // Each task gets a fresh latch because a counted-down latch cannot be reset; a
                    // helper thread releases it after delay milliseconds.
                    countDownLatch = new CountDownLatch(1);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(task.delay);

                                countDownLatch.countDown();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }).start();

                    countDownLatch.await();

                    // The flag is checked again after the wait: if shutdown or dump set it
                    // meanwhile, the task is parked rather than run. If await is interrupted, the
                    // task is neither run nor parked.
                    if (ignoreDelay.get()) {
                        tasks.add(task);
                    } else {
                        task.doExecute();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void put(List<Task> tasks) {
        if (tasks == null) {
            return;
        }

        for (Task task : tasks) {
            put(task);
        }
    }

    public List<Task> dump() {
        try {
            ignoreDelay.set(true);

            final CountDownLatch countDownLatch = new CountDownLatch(1);

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            });

            // The marker runs only after every earlier submitted task has run or been parked,
            // including one already waiting out its delay, which this latch does not shorten.
            countDownLatch.await();
        } catch (InterruptedException e) {
            return new ArrayList<>();
        } finally {
            ignoreDelay.set(false);
        }

        // Only the copied tasks are removed, so a task parked between these two lines stays for
        // the next dump.
        List<Task> dumped = new ArrayList<>(tasks);
        tasks.removeAll(dumped);

        return dumped;
    }

    static abstract class Task {

        /**
         * Delay in milliseconds, passed to Thread.sleep; it is 0 when the task is built with the
         * no-argument constructor.
         */
        long delay;

        Task() {
        }

        Task(long delay) {
            this.delay = delay;
        }

        protected void doExecute() {
            execute();
        }

        abstract void execute();
    }

}
