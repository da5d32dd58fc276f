package com.prinotra.android.YouFace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tasks.BackgroundTask;

/** Test helper: lets the app's BackgroundTask worker run dry and the main looper run what it posted. */
final class AppWait {
    static void drain() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            boolean[] done = {false};
            new BackgroundTask<Boolean>() {
                protected Boolean doInBackground() { return true; }
                protected void onPostExecute(Boolean r) { done[0] = true; }
            }.execute();
            for (int i = 0; i < 1000 && !done[0]; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Waits until the BackgroundTask worker has run what was queued before, without running the main looper. */
    static boolean workerDone() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        new BackgroundTask<Boolean>() {
            protected Boolean doInBackground() { ran.countDown(); return true; }
        }.execute();
        return ran.await(5, TimeUnit.SECONDS);
    }
}
