/*
 * Application subclass that publishes itself in a static field at creation and forces garbage
 * collection when the system reports moderate or worse memory pressure.
 */
package com.caldetia.m.app;

import android.app.Application;

public class WebApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    public static WebApplication instance;

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_MODERATE) {
            Runtime.getRuntime().gc();
            try {
                // Brief pause between collection and finalization; interruption is ignored.
                Thread.sleep(100);
            } catch (Throwable e) {
            }
            System.runFinalization();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }
}
