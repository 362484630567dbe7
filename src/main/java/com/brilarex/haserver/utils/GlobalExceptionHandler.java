package com.brilarex.haserver.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception of any thread, then hands it on to the handler it replaced.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context c;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public GlobalExceptionHandler(Context c) {
        this.c = c;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("GlobalExceptionHandler", "uncaught in " + t.getName() + " (" + c.getPackageName() + ")", e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
