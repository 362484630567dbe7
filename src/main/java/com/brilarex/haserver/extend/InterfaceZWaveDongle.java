/*
 * Connects a Z-Wave dongle controller to the extend-interface command pipeline. The constructor
 * builds a ZWaveDongleController on a background thread. The controller's listener callbacks set
 * the ready flag, retry a failed init once, and turn dongle feedback into code strings that are
 * forwarded through getListener(). write maps each queued object's "code" string to a controller
 * Action, spaces sends to the same address by at least 200 ms using deviceWriteTime, and sends
 * each command on its own thread. addDevice gathers polling controls per address, filterQuene
 * keeps only the last percent command per address, and onPolling re-queues a device at most every
 * 10 seconds unless inclusion or exclusion is running.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.ZWaveDongleController;
import com.tronico.kuju.DeviceInfo;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceZWaveDongle extends ExtendInterface {
    private static String TAG = "ZWaveDongle";

    /**
     * Set only by onInitSuccess and cleared by onDongleDetached and end; write and control send
     * nothing while it is false.
     */
    private boolean is_readyToWrite = false;
    /**
     * Maps address to the earliest millisecond time at which the next write to that address may go
     * out; each send stamps it with now plus the command delay.
     */
    private JSONObject deviceWriteTime = new JSONObject();
    private long globalDeviceWriteTime = 0;

    /**
     * Random number appended to the log tag so that lines from different instances can be told
     * apart.
     */
    private int rid = 0;

    /**
     * Maps address to a JSONArray of polling commands built in addDevice; pollingIndexObj starts
     * each address at index 0.
     */
    private JSONObject pollingObj = new JSONObject();
    private JSONObject pollingIndexObj = new JSONObject();

    /**
     * Counts init failures since the last detach and caps controller recreation in onInitFail.
     */
    private int failCOunt = 0;

    public InterfaceZWaveDongle(final Context c, Listener listener) {
        super(c, listener);
        this.c = c;

        rid = new Random().nextInt();

        setWaitTime(500);

        // dc stays null until this thread finishes, so write, control, hasNode and
        // sendSearchResult each check for null in the meantime.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {

                    // The qualified name picks the listener field, not the constructor parameter
                    // of the same name; field initializers run before the constructor body, so the
                    // field is already set here.
                    dc = new ZWaveDongleController(c, InterfaceZWaveDongle.this.listener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private ZWaveDongleController dc;
    private Context c;

    private ZWaveDongleController.Listener listener = new ZWaveDongleController.Listener() {

        @Override
        public void onInitSuccess() {
            is_readyToWrite = true;
        }

        @Override
        public void onInitFail() {

            try {

                failCOunt++;

                // From 0, the first failure makes the count 1 and recreates the controller; a
                // second failure makes it 2 and stops retrying until onDongleDetached resets it.
                if (failCOunt < 2)
                    dc = new ZWaveDongleController(c, InterfaceZWaveDongle.this.listener);

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }

        @Override
        public void onDongleDetached() {
            is_readyToWrite = false;
            failCOunt = 0;
        }

        @Override
        public void onComplete(JSONObject obj) {
            try {
                // Both branches mark the address replied, so a failed result still frees that
                // device for its next command.
                if (obj.getBoolean("result") == false) {

                    setDeviceReplied(obj.getString("address"), true);

                } else {
                    setDeviceReplied(obj.getString("address"), true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFeedback(final String address, ZWaveDongleController.Action action, final String value) {

            try {
                String code = "";

                //assume inclusion/ exclusion
                if (address.contentEquals("")) {
                    if (action == ZWaveDongleController.Action.STOP_INCLUDSION) {
                        code = "stop_inclusion";
                    } else if (action == ZWaveDongleController.Action.STOP_EXCLUDSION) {
                        code = "stop_exclusion";
                    }

                    // An empty address marks a dongle-wide event; only stop-inclusion and
                    // stop-exclusion get a code, and any other action is sent here with an empty
                    // code.
                    getListener().onSendCmd(new String[]{"ZWaveDongle", code});

                    return;
                }

                //else use normal operation

                if (action == ZWaveDongleController.Action.SET_ON) {
                    code = "on";
                } else if (action == ZWaveDongleController.Action.SET_OFF) {
                    code = "off";
                } else if (action == ZWaveDongleController.Action.SET_MULTI_SW_ON) {
                    code = "multi_on";
                } else if (action == ZWaveDongleController.Action.SET_MULTI_SW_OFF) {
                    code = "multi_off";
                } else if (action == ZWaveDongleController.Action.SET_PERCENT || action == ZWaveDongleController.Action.GET_PERCENT) {
                    code = "percent";
                } else if (action == ZWaveDongleController.Action.STOP) {
                    code = "stop";
                } else if (action == ZWaveDongleController.Action.START_INCLUDSION) {
                    code = "inclusion";
                } else if (action == ZWaveDongleController.Action.START_EXCLUDSION) {
                    code = "exclusion";
                } else if (action == ZWaveDongleController.Action.STOP_INCLUDSION) {
                    code = "stop_inclusion";
                } else if (action == ZWaveDongleController.Action.STOP_EXCLUDSION) {
                    code = "stop_exclusion";
                } else if (action == ZWaveDongleController.Action.DEVICE_INCLUDED) {
                    // Included and excluded events leave code empty, so nothing is passed to
                    // onReceive; the refreshed node list is published instead.
                    sendSearchResult();
                } else if (action == ZWaveDongleController.Action.DEVICE_EXCLUDED) {
                    sendSearchResult();
                } else if (action == ZWaveDongleController.Action.RESET) {
                    code = "reset";
                }


                if (!code.contentEquals("")) {
                    //run on background to avoid blocking
                    final String state;
                    // A non-empty value is appended after a pipe, e.g. SET_PERCENT with value "40"
                    // on address "5" gives onReceive("5", "", "percent|40").
                    if (!value.contentEquals(""))
                        state = code + "|" + value;
                    else
                        state = code;
                    // A fresh thread delivers the state, so this callback returns without waiting
                    // on the listener.
                    new CallReceviceThread(address, state).start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void showDebugInfo(String info) {
            getListener().showDebugInfo(info);
        }

    };

    @Override
    //setup the device
    public synchronized void addDevice(JSONObject deviceInfo) {

        super.addDevice(deviceInfo);

        DatabaseManager manager = new DatabaseManager(c);

        try {
            JSONArray control = deviceInfo.getJSONArray("control");

            String address = deviceInfo.getString("address");

            for (int i = 0; i < control.length(); i++) {
                // For each control of type "polling", the full command is fetched from the
                // database, tagged as type "control" and appended to that address's polling list.
                if (control.getJSONObject(i).getString("type").contentEquals("polling")) {//polling
                    if (!pollingObj.has(address)) {
                        pollingObj.put(address, new JSONArray());
                        pollingIndexObj.put(address, 0);
                    }

                    JSONObject cmd = manager.getDeviceControl(deviceInfo.getInt("id"), control.getJSONObject(i).getInt("id"), "-1");

                    cmd.put("type", "control");

                    pollingObj.getJSONArray(address).put(cmd);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Runs even when parsing fails, because the exception is caught above.
        manager.close();
    }

    @Override
    //remove the device
    public synchronized void deleteDevice(int deviceId) {
        try {
            JSONArray deviceArr = getDeviceArr();

            for (int i = 0; i < deviceArr.length(); i++) {
                JSONObject deviceObj = deviceArr.getJSONObject(i);

                // pollingObj is keyed by address, not id, so the address is looked up first; only
                // the first device with a matching id is handled.
                if (deviceObj.getInt("id") == deviceId) {
                    String address = deviceObj.getString("address");

                    //remove controls
                    pollingObj.remove(address);

                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.deleteDevice(deviceId);
    }

    @Override
    protected boolean write(JSONObject deviceObj) {

        // Returns true once the command is handed to the controller, when the object cannot be
        // parsed, or when the existing 60-second rule below applies, and false otherwise. This
        // includes the case where the dongle is ready but the address's wait time has not yet
        // passed.
        if (is_readyToWrite && dc != null && System.currentTimeMillis() >= globalDeviceWriteTime) {
            Log.e(TAG + " / " + rid, "write: " + deviceObj + ", OK? " + (is_readyToWrite ? "T" : "F"));
            long delay = 0;

            try {
                final String address = deviceObj.getString("address");

                if (!deviceWriteTime.has(address)) {
                    deviceWriteTime.put(address, 0);
                }

                if (System.currentTimeMillis() > deviceWriteTime.getLong(address)) {
                    try {
                        // The delay is given in seconds, e.g. "1.5" becomes 1500 ms. A missing key
                        // throws and is caught, and an empty string leaves 0. Both then rise to
                        // the 200 ms floor below.
                        String tmpStr = deviceObj.getString("delay");
                        if (!tmpStr.contentEquals("")) {
                            delay = (long) (Double.parseDouble(tmpStr) * 1000);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (delay < 200) delay = 200;

                    final JSONObject final_obj = new JSONObject();

                    ZWaveDongleController.Action action = ZWaveDongleController.Action.NONE;

                    // Codes are split on a literal pipe: "on|v" and "off|v" pass v, and
                    // "multi_on|2|1" passes "2|1". A fourth segment is dropped. An unrecognized
                    // code leaves Action.NONE and is still sent.
                    if (deviceObj.getString("code").contentEquals("on") || deviceObj.getString("code").startsWith("on|")) {
                        action = ZWaveDongleController.Action.SET_ON;

                        String[] param = deviceObj.getString("code").split("\\|");

                        if (param.length > 1)
                            final_obj.put("value", param[1]);

                    } else if (deviceObj.getString("code").contentEquals("off") || deviceObj.getString("code").startsWith("off|")) {
                        action = ZWaveDongleController.Action.SET_OFF;

                        String[] param = deviceObj.getString("code").split("\\|");

                        if (param.length > 1)
                            final_obj.put("value", param[1]);

                    } else if (deviceObj.getString("code").startsWith("multi_on|")) {
                        String[] param = deviceObj.getString("code").split("\\|");

                        action = ZWaveDongleController.Action.SET_MULTI_SW_ON;

                        if (param.length > 2) {
                            final_obj.put("value", param[1] + "|" + param[2]);
                        } else
                            final_obj.put("value", param[1]);
                    } else if (deviceObj.getString("code").startsWith("multi_off|")) {
                        String[] param = deviceObj.getString("code").split("\\|");

                        action = ZWaveDongleController.Action.SET_MULTI_SW_OFF;

                        if (param.length > 2) {
                            final_obj.put("value", param[1] + "|" + param[2]);
                        } else
                            final_obj.put("value", param[1]);
                    } else if (deviceObj.getString("code").startsWith("percent|")) {
                        String[] param = deviceObj.getString("code").split("\\|");

                        action = ZWaveDongleController.Action.SET_PERCENT;

                        // For "percent|" with nothing after it, split drops the trailing empty
                        // string, so param[1] throws. The catch below then returns true without
                        // sending. The same happens with "multi_on|" and "multi_off|".
                        final_obj.put("value", param[1]);
                    } else if (deviceObj.getString("code").contentEquals("get_percent")) {
                        action = ZWaveDongleController.Action.GET_PERCENT;
                    } else if (deviceObj.getString("code").contentEquals("stop")) {
                        action = ZWaveDongleController.Action.STOP;
                    } else if (deviceObj.getString("code").contentEquals("inclusion")) {
                        action = ZWaveDongleController.Action.START_INCLUDSION;
                    } else if (deviceObj.getString("code").contentEquals("exclusion")) {
                        action = ZWaveDongleController.Action.START_EXCLUDSION;
                    } else if (deviceObj.getString("code").contentEquals("stop_inclusion")) {
                        action = ZWaveDongleController.Action.STOP_INCLUDSION;
                    } else if (deviceObj.getString("code").contentEquals("stop_exclusion")) {
                        action = ZWaveDongleController.Action.STOP_EXCLUDSION;
                    } else if (deviceObj.getString("code").contentEquals("reset")) {
                        action = ZWaveDongleController.Action.RESET;
                    }

                    final_obj.put("address", address);

                    Log.e("test", deviceObj.getString("code"));

                    final ZWaveDongleController.Action final_action = action;

                    //run in background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            dc.sendCommand(final_action, final_obj);
                        }
                    }).start();

                    deviceWriteTime.put(address, System.currentTimeMillis() + delay);

                    return true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();

                // A malformed object, such as one without address or code, is reported as handled.
                return true;
            }
        } else {

            //cancel the command after sometime
            try {
                // Example: if the last scheduled write time is 1000 and now is 62000, the gap
                // 61000 exceeds 60000 and the command returns true. An address never written
                // returns false.
                String address = deviceObj.getString("address");

                if (deviceWriteTime.has(address)) {
                    if (System.currentTimeMillis() - deviceWriteTime.getLong(address) > 60000)
                        return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * With no controller, creates one on a new Looper thread; otherwise asks the existing
     * controller to initialize itself.
     */
    public void initIfNotInitialized() {
        //open again if not already opened
        ZWaveDongleController dc = this.dc;
        if (dc == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {

                        InterfaceZWaveDongle.this.dc = new ZWaveDongleController(c, listener);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else
            dc.initIfNotInitialized();
    }

    /**
     * Unlike end, this leaves dc set and the ready flag unchanged.
     */
    public void closeController() {
        if (dc != null) dc.end();
    }

    @Override
    public void end() {
        Log.d(TAG + " / " + rid, "end");
        super.end();

        try {
            // The flag is cleared before the controller ends, so write and control stop sending.
            is_readyToWrite = false;

            if (dc != null) {
                dc.end();
                dc = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blocks the caller: it sleeps 100 ms, then checks every 100 ms for up to 5 s for readiness.
     * If the dongle is still not ready after that, the request is dropped.
     */
    public void control(final String final_id) {
        if (dc == null) return;

        Log.d(TAG + " / " + rid, "control: " + final_id);

        try {
            Thread.sleep(100);
        } catch (Exception ex) {
        }

        long currentTime = System.currentTimeMillis();

        //wait up to 5 seconds for the dongle to become ready
        while (is_readyToWrite == false && System.currentTimeMillis() - currentTime < 5000) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }

        if (is_readyToWrite && dc != null) {
            Log.d(TAG + " / " + rid, "control start: " + final_id);

            //run in background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // "search" stops any inclusion or exclusion and publishes the node list.
                        // An unrecognized id does nothing.
                        if (final_id.contentEquals("search")) {

                            dc.stopInclusionExclusion();

                            //send the result
                            sendSearchResult();

                        } else if (final_id.contentEquals("inclusion")) {
                            dc.inclusion();

                        } else if (final_id.contentEquals("exclusion")) {
                            dc.exclusion();

                        } else if (final_id.contentEquals("stop_inclusion")) {
                            dc.stopInclusion();
                        } else if (final_id.contentEquals("stop_exclusion")) {
                            dc.stopExclusion();
                        } else if (final_id.contentEquals("reset")) {
                            dc.zWaveSetDefault();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();


        }
    }

    /**
     * Builds a comma-separated list of "nodeId:letter" entries and sends it as "search|..." with
     * address "ZWaveDongle". For nodes 2 and 5 with unmatched product types, the result is
     * "search|2:X,5:X". If there are no nodes, or the list fails, it still sends "search|".
     */
    private void sendSearchResult() {

        ZWaveDongleController dc = this.dc;
        if (dc == null) return;

        String str = "";

        try {

            ArrayList<DeviceInfo> nodes = dc.getNodeList();

            if (nodes != null) {
                int cnt = 0;

                for (DeviceInfo d : nodes) {
                    if (cnt > 0) str += ",";

                    str += (int) d.nodeId + ":" + getProductTypeName(d.ProductId, d.ProductType);

                    cnt++;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //send the node list
        getListener().onReceive("ZWaveDongle", "", "search|" + str);
    }

    /**
     * Matches the node id as a decimal string; a null controller or node list returns false.
     */
    public boolean hasNode(String nodeId) {

        boolean found = false;

        ZWaveDongleController dc = this.dc;
        if (dc != null) {
            ArrayList<DeviceInfo> nodes = dc.getNodeList();
            if (nodes == null) return false;

            for (DeviceInfo d : nodes) {
                if (("" + (int) d.nodeId).contentEquals(nodeId)) {
                    found = true;
                    break;
                }
            }
        }

        return found;

    }

    /**
     * Only the product-type bytes are used: hex "5001" maps to "D", "F000" to "C", and anything
     * else to "X".
     */
    private String getProductTypeName(byte[] productId, byte[] productTypeId) {
        String str = "";

        String productType = Fun.bytesToHex(productTypeId);

        if (productType.contentEquals("5001")) {
            str = "D";
        } else if (productType.contentEquals("F000")) {
            str = "C";
        } else {
            str = "X";
        }

        return str;
    }

    @Override
    protected ArrayList<JSONObject> filterQuene(ArrayList<JSONObject> quene) {

        try {

            ArrayList<String> addressList = new ArrayList<String>();

            //search back
            for (int i = quene.size() - 1; i >= 0; i--) {
                JSONObject obj = quene.get(i);

                if (obj.getString("type").contentEquals("control")) {//only for control
                    if (obj.getString("code").startsWith("percent|")) {
                        String address = obj.getString("address");

                        //check if exists
                        boolean found = false;

                        for (int k = 0; k < addressList.size(); k++) {
                            if (addressList.get(k).contentEquals(address)) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            //remove
                            quene.remove(i);
                        } else {
                            addressList.add(address);
                        }
                    }
                }
            }

            addressList.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The same list is changed in place and returned; an exception partway through leaves it
        // partly filtered.
        return quene;
    }

    long lastPollingTime = 0;

    @Override
    protected boolean isCanPolling() {
        // pTime is shared by all devices and set only when onPolling actually queues, so at most
        // one poll is queued per 10 s across the whole interface.
        return (System.currentTimeMillis() - pTime > 10000);
    }

    private long pTime = 0;

    @Override
    protected void onPolling(JSONObject deviceInfo) {
        ZWaveDongleController dc = this.dc;
        // Polling is skipped during inclusion or exclusion. pTime is not updated then, so
        // isCanPolling stays true until a poll runs.
        if (dc != null && dc.is_inclusion == false && this.dc.is_exclusion == false) {
            try {
                //run polling commands
                pTime = System.currentTimeMillis();

                addCommandToQueue(deviceInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Forwards one feedback state to the listener's onReceive, with an empty middle argument, on
     * its own thread.
     */
    class CallReceviceThread extends Thread {
        private String address = "", state = "";

        public CallReceviceThread(String address, String state) {
            this.address = address;
            this.state = state;
        }

        public void run() {
            getListener().onReceive(address, "", state);
        }
    }
}
