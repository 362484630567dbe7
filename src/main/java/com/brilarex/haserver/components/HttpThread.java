/*
 * Runs one HttpDevice on its own thread. The device is built inside run, so the database reads and
 * onReady happen there, and it is then driven every 20 ms until it stops. When the loop ends, the
 * thread hands the device's queue state back to the listener.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;

import java.util.Random;

import org.json.JSONObject;

/**
 * http连接线程
 */
public class HttpThread extends Thread {
    private HttpListener.UpdateHandler threadHandler;
    private Context c;
    private HttpDevice device;
    private HttpThread self = this;
    public Address addr;
    public int rid = 0;
    private HttpDevice.UpdateHandler updateHandler;
    private HAService.MainListener mainListener;

    private JSONObject statObj;

    public HttpThread(Context c, Address addr, HttpDevice.UpdateHandler updateHandler, HttpListener.UpdateHandler handler, HAService.MainListener mainListener, JSONObject statObj) throws Exception  {
        super("HttpThread");
        this.c = c;
        this.addr = addr;
        this.updateHandler = updateHandler;
        this.threadHandler = handler;
        this.mainListener = mainListener;
        this.statObj = statObj;

        Random r = new Random();
        // Identity HttpListener uses to find this thread in its pool.
        this.rid = r.nextInt();

        this.setPriority(Thread.MAX_PRIORITY);
        this.start();
    }

    @Override
    public void run() {
        try {
            device = new HttpDevice(c, addr, updateHandler, mainListener, statObj);

            while (device.isRunning()) {
                device.startDataLoader();
                sleep(20);
            }
        } catch (Exception e) {
            e.printStackTrace();

            mainListener.log("HttpThread error: "+e.getMessage());
        }

        // Runs even after an exception; if the HttpDevice constructor threw, device is null and the
        // state handed in is kept.
        this.threadHandler.removeThread(self, addr.getAddress(), device != null ? device.getCmdState() : statObj);
    }

    public boolean isRunning() {
        if (device != null) {
            return device.isRunning();
        }

        return false;
    }

    /**
     * Does nothing before run has built the device or after it has stopped.
     */
    public void closeSocket() {
        try {
            if (device != null && device.isRunning()) {
                device.closeSocket();
            }
        } catch (Exception e) { }
    }

    /**
     * Null until run has built the device, so callers check for null.
     */
    public HttpDevice getInstant() {
        return device;
    }

}
