package com.fendavan.sdk.instabot;

import com.fendavan.sdk.tools.ThreadUtils;

import java.util.concurrent.CountDownLatch;

/**
 * A queued task that touches views: it runs on the main thread, and the queue waits until it is
 * done, so tasks keep their order.
 */
abstract class UITask extends InstabotQueue.Task {

    UITask() {
    }

    UITask(long delay) {
        super(delay);
    }

    @Override
    protected void doExecute() {
        final CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    execute();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
