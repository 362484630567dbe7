/*
 * Discovers UPnP devices on the local network on its own thread and reports them as a JSON array
 * of name, host and UDN. The constructor starts the thread at once. run starts a ControlPoint,
 * waits ten seconds for devices to show up, reads the device list, calls Listener.onComplete and
 * then stops the control point through end. Both listener callbacks run on the scanner thread, not
 * the UI thread. If end is called from outside during the wait, no result is delivered.
 */
package com.brilarex.haserver.utils;

import android.util.Log;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.json.JSONArray;
import org.json.JSONObject;

public class UPnPScanner extends Thread {
    private static String TAG = "UPnPScanner";
    public static int ERROR_NOT_AVAILABLE = 1;
    public static int ERROR = 2;

    private Listener listener;
    private boolean is_run = false;

    private ControlPoint controlPoint;

    private NotifyListener onNotify =  new NotifyListener() {
        public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
        }
    };
    private EventListener onEvent = new EventListener() {
        public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
        }
    };

    public interface Listener {
        void onComplete(JSONArray result);
        void onFail(int err);
    }

    public UPnPScanner(
            Listener listener
    ) {
        this.listener = listener;

        Log.d(TAG, "init");

        // The thread starts inside the constructor, so listener is assigned first to be visible to
        // run.
        start();
    }

    @Override
    public void run() {
        is_run = true;

        JSONArray result = new JSONArray();

        UPnP.setEnable(9);

        try {
            controlPoint = new ControlPoint();
            controlPoint.start();
        } catch(Exception ex) {
            ex.printStackTrace();

            listener.onFail(ERROR_NOT_AVAILABLE);
        }

        // give the control point time to collect device announcements
        try {
            // An interrupt ends the wait early; the list is then read with whatever has arrived so
            // far.
            Thread.sleep(10000);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Cleared only by end, so an external end() during the wait aborts the scan without any
        // callback.
        if(!is_run) {
            end();
            return;
        }

        // Null only when the ControlPoint constructor itself threw.
        if(controlPoint == null) {
            end();
            return;
        }

        try {
            DeviceList list = controlPoint.getDeviceList();
            if(list != null) {
                Log.e(TAG, "size: " + list.size());
                for(int i = 0; i < list.size(); i++) {
                    String friendlyName = list.getDevice(i).getFriendlyName();
                    String addr = list.getDevice(i).getURLBase();

                    int pos = addr.indexOf("://");
                    if(pos >= 0) {
                        addr = addr.substring(pos + 3);
                    }

                    pos = addr.indexOf("/");
                    if(pos >= 0) {
                        addr = addr.substring(0, pos);
                    }

                    list.getDevice(i).getHTTPBindAddress();
                    String udn = list.getDevice(i).getUDN();

                    JSONObject deviceObj = new JSONObject();
                    deviceObj.put("name", friendlyName);
                    deviceObj.put("ip", addr);
                    deviceObj.put("udn", udn);

                    result.put(deviceObj);
                }
            }

            if (listener != null)
                listener.onComplete(result);

        } catch(Exception e) {
            e.printStackTrace();

            listener.onFail(ERROR);
        }

        // Stops the control point whether the list was delivered or reading it threw.
        end();
    }

    public void end() {
        is_run = false;
        if(controlPoint != null) {
            controlPoint.stop();
        }
    }
}
