package com.brilarex.haserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app: Main and HAService for -Drun.seconds, against the cloud at -Dserver.host, with
 * the log on standard output. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppHost host = new AppHost(System.getProperty("server.host", "127.0.0.1"));
        host.startMain();
        // run.seconds defaults to 60, giving 60000 ms; a non-numeric value throws.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("run.seconds", "60"));
        while (System.currentTimeMillis() < end) {
            // The app runs in 100 ms steps until the deadline.
            Thread.sleep(100);
            host.pump(100);
        }
        host.close();
    }
}
