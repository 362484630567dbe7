/*
 * Maintains one HttpThread per reachable device address and keeps each address's request queue
 * across thread restarts. Callers list addresses or send commands. Every 50 ms the run loop looks
 * for listed addresses that have no thread, probes each with a TCP connect, and starts a thread
 * for those that answer, removing the rest from the list. Queue state per address lives in
 * deviceCmdStatObj: it seeds each new thread and receives that thread's final state when the
 * thread exits and leaves the pool.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * http連線池
 */
public class HttpListener extends Thread {
    /**
     * Copy-on-write, so loops over it see a fixed snapshot while threads are added or removed.
     */
    private CopyOnWriteArrayList<HttpThread> threadPool = new CopyOnWriteArrayList<HttpThread>();
    private HttpDevice.UpdateHandler updateHandler;
    private HAService.MainListener mainListener;
    private boolean is_running = false;
    private Context c;

    /**
     * An address stays listed while its thread runs, so the run loop compares the two sizes to
     * spot addresses still needing a thread.
     */
    private CopyOnWriteArrayList<Address> addrArr;
    /**
     * Queue state keyed by Address.getAddress(); it is handed to each new HttpThread and replaced
     * by the exiting thread's state.
     */
    private JSONObject deviceCmdStatObj;

    public interface UpdateHandler {
        void removeThread(HttpThread h, String deviceId, JSONObject statObj);
        void onError(String e);
    }

    /**
     * Starts its own thread; is_running is set first so that run's loop does not end at once.
     */
    public HttpListener(Context c, HttpDevice.UpdateHandler updateHandler, HAService.MainListener mainListener) {
        super("HttpListener");
        this.c = c;
        this.updateHandler = updateHandler;
        this.mainListener = mainListener;

        addrArr = new CopyOnWriteArrayList<Address>();
        deviceCmdStatObj = new JSONObject();

        try {
            is_running = true;
            this.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void add(Address addr) {
        addrArr.add(addr);
    }

    /**
     * Opens and closes a TCP connection with a 2 s timeout, blocking the run loop while it waits;
     * any failure counts as unreachable.
     */
    private boolean hasHost(Address addr) {
        boolean f = false;

        try {
            Socket sk = new Socket();
            sk.setKeepAlive(false);
            sk.connect(new InetSocketAddress(InetAddress.getByName(addr.ip), addr.port), 2000);

            f = sk.isConnected();

            sk.close();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return f;
    }

    @Override
    public void run() {

        // Sent once with an empty id, before any device thread exists.
        this.updateHandler.onReady("");

        while (is_running) {
            // hasHostArr[i] holds the probe result for availableAddrArr[i], which the removal pass
            // below relies on.
            if (threadPool.size() < addrArr.size()) {

                ArrayList<Address> availableAddrArr = this.ckThreadAddr();
                boolean[] hasHostArr = new boolean[availableAddrArr.size()];
                for (int i = availableAddrArr.size()-1; i >= 0; i--) {

                    Address addr = availableAddrArr.get(i);
                    try {

                        Log.e("HttpListener", i+" > "+addr.ip + ":" + addr.port);

                        if (hasHost(addr)) {
                            String tempId = addr.getAddress();


                            // Ensures an entry exists so that getJSONObject below cannot throw for
                            // a new address.
                            if (!deviceCmdStatObj.has(tempId)) {
                                deviceCmdStatObj.put(tempId, new JSONObject());
                            }

                            // On exit the thread stores its final queue under the same address
                            // key, so the next thread for this address resumes it, and is then
                            // removed from the pool.
                            HttpThread t = new HttpThread(c, addr, updateHandler, new UpdateHandler() {
                                @Override
                                public void removeThread(HttpThread h, String deviceId, JSONObject statObj) {
                                    try {
                                        deviceCmdStatObj.put(deviceId, statObj);
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    HttpListener.this.removeHTTPThread(h);
                                }

                                @Override
                                public void onError(String e) {

                                }
                            }, mainListener, deviceCmdStatObj.getJSONObject(tempId));
                            threadPool.add(t);
                            hasHostArr[i] = true;

                            mainListener.log("ThreadPool add: " + addr.ip + ":" + addr.port + ", size: " + threadPool.size());
                        }else {
                            hasHostArr[i] = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        hasHostArr[i] = false;
                    }catch (Error e) {
                        e.printStackTrace();
                        hasHostArr[i] = false;
                    }
                }

                try {
                    // Removes every listed copy of each unreachable address; it is probed again
                    // only after addAddress or sendCommand lists it again.
                    for (int h = hasHostArr.length-1; h >= 0 ; h--) {
                        if (!hasHostArr[h]) {
                            for (int m = addrArr.size()-1; m >= 0; m--) {
                                if (availableAddrArr.get(h).equalsAddress(addrArr.get(m))) {
                                    Log.e("remove addr", addrArr.get(m).ip+":"+addrArr.get(m).port);
                                    addrArr.remove(m);
                                }
                            }
                        }
                    }
                }catch (Exception e) {

                }

            }

            try {
                sleep(50);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns listed addresses with no running thread, each address once even when it is listed
     * more than once, in reverse list order.
     */
    private ArrayList<Address> ckThreadAddr() {
        ArrayList<Address> rebuildArr = new ArrayList<Address>();

        for (int i = addrArr.size()-1; i >= 0; i--) {
            boolean hasAddr = false;

            for (int h = 0; h < rebuildArr.size() && !hasAddr; h++) {

                if (rebuildArr.get(h).equalsAddress(addrArr.get(i)))
                    hasAddr = true;
            }

            if (!hasAddr) {
                for (int h = threadPool.size()-1; h >= 0; h--) {
                    if (threadPool.get(h).addr.equalsAddress(addrArr.get(i))) {
                        hasAddr = true;
                        break;
                    }
                }
            }

            if (!hasAddr) {
                Log.e("ckThreadAddr", "not match: "+addrArr.get(i).getAddress());
                rebuildArr.add(addrArr.get(i));
            }
        }

        return rebuildArr;
    }

    /**
     * Ends the run loop and stops every device; each thread then exits and removes itself through
     * its callback.
     */
    public void closeAllSocket() {
        is_running = false;

        mainListener.log("HttpListener CloseAllSocket: "+threadPool.size());

        for (int i = threadPool.size()-1; i >= 0; i--) {
            threadPool.get(i).closeSocket();
        }
    }

    /**
     * Matches threads by their random rid and removes only the first match. This is also reached
     * from a thread's own exit callback, where closeSocket finds the device already stopped.
     */
    public void removeHTTPThread(HttpThread t) {
        mainListener.log("HttpListener removeThread");
        final int size = threadPool.size();
        for (int i = 0; i < size; i++) {
            if (t.rid == threadPool.get(i).rid) {
                t.closeSocket();
                threadPool.remove(i);

                this.mainListener.log("HttpListener ThreadPool: "+(size-1));
                break;
            }
        }
    }

    /**
     * Adds deviceId's polling to a running thread at this address. If the address is listed but
     * not yet connected, nothing changes. Otherwise the saved state for the address is reset and
     * the address is listed so that the run loop probes it.
     */
    public void addAddress(String ip, int port, int deviceId) {
        final int size = threadPool.size();
        Address addr = new Address(ip, port, "");
        for (int i = size-1; i >= 0; i--) {

            if (threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().addr.equalsAddress(addr)) {
                threadPool.get(i).getInstant().addDevicePolling(deviceId);
                return;
            }
        }

        for (int i = addrArr.size()-1; i >= 0; i--) {
            if (addrArr.get(i).equalsAddress(addr)) {
                return;
            }
        }


        try {
            String addressStr = addr.getAddress();
            deviceCmdStatObj.put(addressStr, new JSONObject());

            ArrayList<JSONObject> cmd = new ArrayList<JSONObject>();
            ArrayList<Boolean> cmdReplied = new ArrayList<Boolean>();
            ArrayList<Integer> cmdDelay = new ArrayList<Integer>();
            ArrayList<Integer> cmdSubAddr = new ArrayList<Integer>();

            deviceCmdStatObj.getJSONObject(addressStr).put("cmd", cmd);
            deviceCmdStatObj.getJSONObject(addressStr).put("cmdReplied", cmdReplied);
            deviceCmdStatObj.getJSONObject(addressStr).put("cmdDelay", cmdDelay);
            deviceCmdStatObj.getJSONObject(addressStr).put("cmdSubAddr", cmdSubAddr);
            deviceCmdStatObj.getJSONObject(addressStr).put("device_id", deviceId);
        }catch (Exception e) {
            e.printStackTrace();
        }
        this.add(addr);
    }

    /**
     * Unlists every copy of the address and stops any thread serving it; walking backwards keeps
     * indices valid while removing.
     */
    public void deleteAddress(String ip, int port, int deviceId) {
        final int size = threadPool.size();
        Address addr = new Address(ip, port, "");

        try {
            for (int i = addrArr.size()-1; i >= 0; i--) {
                if (addrArr.get(i).equalsAddress(addr)) {
                    addrArr.remove(i);
                }
            }

            for (int i = size-1; i >= 0; i--) {

                if (threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().addr.equalsAddress(addr)) {
                    this.removeHTTPThread(threadPool.get(i));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues json on a running thread for ip:port. If there is no thread and the address is not
     * listed, json is saved as a one-entry queue and the address is listed, so the thread started
     * later sends it first. If the address is listed but not yet connected, json is not kept.
     */
    public void sendCommand(String ip, int port, JSONObject json, int cmdDelay)
    {
        final int size = threadPool.size();
        Address addr = new Address(ip, port, "");
        for (int i = size-1; i >= 0; i--) {
            if (threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().addr.equalsAddress(addr)) {
                threadPool.get(i).getInstant().sendCommand(json, true, cmdDelay);
                return;
            }
        }

        for (int i = addrArr.size()-1; i >= 0; i--) {
            if (addrArr.get(i).equalsAddress(addr)) {
                return;
            }
        }

        try {
            String addressStr = addr.getAddress();
            // Overwrites any state saved for this address by an earlier thread.
            deviceCmdStatObj.put(addressStr, new JSONObject());

            ArrayList<Boolean> cmdReplied = new ArrayList<Boolean>();
            cmdReplied.add(false);
            ArrayList<Integer> cmdDelay2 = new ArrayList<Integer>();
            cmdDelay2.add(cmdDelay);
            ArrayList<JSONObject> cmdParameter = new ArrayList<JSONObject>();
            cmdParameter.add(json);

            deviceCmdStatObj.getJSONObject(addressStr).put("cmdReplied", cmdReplied);
            deviceCmdStatObj.getJSONObject(addressStr).put("cmdDelay", cmdDelay2);
            deviceCmdStatObj.getJSONObject(addressStr).put("cmdParameter", cmdParameter);
        }catch (Exception e) {
            e.printStackTrace();
        }

        this.add(addr);

    }

    /**
     * Devices not yet created are skipped.
     */
    public void setPollingDelay(long delay) {
        for (int i = threadPool.size()-1; i >= 0; i--) {

            try {
                if (threadPool.get(i).getInstant() != null) {
                    threadPool.get(i).getInstant().setPollingDelay(delay);
                }
            }catch (Exception e) {e.printStackTrace();}
        }
    }
}
