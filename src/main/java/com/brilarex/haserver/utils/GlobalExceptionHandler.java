package com.brilarex.haserver.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception of any thread, then hands it on to the handler that the first
 * GlobalExceptionHandler replaced, so a crash is logged once however often the service started.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context c;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public GlobalExceptionHandler(Context c) {
        this.c = c;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler instanceof GlobalExceptionHandler) {
            defaultHandler = ((GlobalExceptionHandler) defaultHandler).defaultHandler;
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("GlobalExceptionHandler", "uncaught in " + t.getName() + " (" + c.getPackageName() + ")", e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
