/*
 * Keeps a queue of HTTP requests for one ip:port and sends them one at a time, spacing them with a
 * next-allowed time kept on the Address. The queue comes in through the constructor and leaves
 * through getCmdState, so a later instance for the same address can pick it up. The owning thread
 * calls loadData every 20 ms. Every fifteenth call drops the entries already sent, then either
 * sends the head of the queue or queues any polling requests that are due. Each completed reply is
 * passed to the handler's onReceive.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDevice {
    private boolean is_run = false;
    private String deviceID = "";
    private String deviceName = "";
    private long ckTime=0;
    private boolean isReady = false;
    /**
     * Milliseconds between queue checks; loadData counts its calls in 20 ms steps, so 300 means
     * one check every 15 calls.
     */
    private int delay = 300;
    private int pollingIndex = 0;
    private long pollingTime = 0;
    private int ckCount = 0;
    private Context c;
    private UpdateHandler updateHandler;
    private HAService.MainListener mainListener;
    Address addr;
    /**
     * Set while sendNext is writing a request; a sendNext called during that time returns false
     * without sending.
     */
    boolean isSendingNext=false;

    /**
     * Parallel lists: index i in each holds the same command's sent flag, its pause in ms before
     * the next send, and its request object, so all three are added to and removed from together.
     */
    private ArrayList<Boolean> cmdRepliedArr;
    private ArrayList<Integer> cmdDelayArr;
    private ArrayList<JSONObject> cmdParameterArr;

    private JSONArray pollingDeviceIdArr;

    private long polling_delay = 60*1000;


    /**
     * Polling
     */
    private JSONArray pollingArr;

    /**
     * Owner callbacks: onReady when the constructor finishes, onReceive with each reply body and
     * an empty compId, onCloseSocket from closeSocket; their int results are ignored here.
     */
    public interface UpdateHandler {
        void onReady(String deviceId);
        int onReceive(String deviceId, String compId, String data);
        int onCloseSocket(String deviceId);

        JSONObject getData(int id, String type);
    }


    /**
     * Restores the queue from statObj under cmdReplied, cmdDelay and cmdParameter; any list not
     * restored starts empty. Then loads polling entries for every database device id stored under
     * this ip:port. It ends by marking the device running and ready, naming it "ip:port" and
     * calling onReady, so that callback fires before the constructor returns.
     */
    public HttpDevice(Context c, Address addr, UpdateHandler updateHandler, HAService.MainListener mainListener, JSONObject statObj) {
        this.c = c;
        this.updateHandler = updateHandler;
        this.mainListener = mainListener;
        this.addr = addr;

        DatabaseManager m = new DatabaseManager(this.c);

        try {
            if (statObj.has("cmdReplied")) {
                cmdRepliedArr = (ArrayList<Boolean>)statObj.get("cmdReplied");
            }
            if (statObj.has("cmdDelay")) {
                cmdDelayArr = (ArrayList<Integer>)statObj.get("cmdDelay");
            }
            if (statObj.has("cmdParameter")) {
                cmdParameterArr = (ArrayList<JSONObject>)statObj.get("cmdParameter");
            }

            this.pollingDeviceIdArr = m.getDeviceIdWithAddress(addr.ip+":"+addr.port);
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (cmdRepliedArr == null) {
            cmdRepliedArr = new ArrayList<Boolean>();
        }
        if (cmdDelayArr == null) {
            cmdDelayArr = new ArrayList<Integer>();
        }
        if (cmdParameterArr == null) {
            cmdParameterArr = new ArrayList<JSONObject>();
        }

        // The first non-empty polling array becomes pollingArr itself, and the entries of later
        // device ids are appended to it.
        if (pollingDeviceIdArr != null) {
            try {
                for (int i = 0; i < pollingDeviceIdArr.length(); i++) {
                    JSONArray pol = m.getPolling(pollingDeviceIdArr.getInt(i));
                    if (pol.length() > 0) {
                        if (pollingArr == null) {
                            pollingArr = pol;
                        }else {
                            for (int j = 0; j < pol.length(); j++) {
                                pollingArr.put(pol.getJSONObject(j));
                            }
                        }

                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        m.close();

        is_run = true;

        this.isReady = true;
        this.setDeviceId(addr.ip+":"+addr.port);
        this.updateHandler.onReady(this.getDeviceId());
    }

    public boolean isReady() {
        return this.isReady;
    }

    /**
     * Merges the polling entries of another device id at this address unless the id is already
     * listed. The id is recorded even when it has no entries, so a repeat call does nothing.
     */
    public void addDevicePolling(int deviceId) {
        boolean isHave = false;
        try {
            for (int i = 0; i < pollingDeviceIdArr.length(); i++) {
                if (pollingDeviceIdArr.getInt(i) == deviceId) {
                    isHave = true;
                    break;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (!isHave) {
            DatabaseManager dm = new DatabaseManager(this.c);

            try {
                JSONArray p = dm.getPolling(deviceId);
                if (p.length() > 0) {
                    if (pollingArr == null) {
                        pollingArr = p;
                    }else {
                        for (int i = 0; i < p.length(); i++) {
                            pollingArr.put(p.getJSONObject(i));
                        }
                    }
                }

                pollingDeviceIdArr.put(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            dm.close();
        }
    }

    public void startDataLoader() throws Exception {
        loadData();
    }




    /**
     * Turns the 20 ms call rate into one check per delay ms; for example, 15 calls × 20 = 300 ≥
     * 300 runs ckAndSendNextCommand and resets the count.
     */
    protected void  loadData() {

        if (this.isRunning()) {
            ckCount = ckCount+1;
            if (ckCount*20 >= this.delay) {
                ckCount = 0;
                this.ckAndSendNextCommand();
            }
        }
    }

    protected void proccessData(String message) {
        this.updateHandler.onReceive(this.getDeviceId(), "", message);

    }

    /**
     * Removes sent entries, walking backwards so that removals do not shift indices still to be
     * visited. If commands remain, the head is sent when the address allows it, and polling is
     * tried otherwise. Polling also runs when the queue was already empty, but not in a round that
     * has just emptied it.
     */
    protected void ckAndSendNextCommand() {
        if (this.isReady()) {

            if (cmdParameterArr.size() > 0) {
                for (int i = cmdParameterArr.size()-1; i >= 0; i--) {
                    if (cmdRepliedArr.get(i)) {
                        cmdRepliedArr.remove(i);
                        cmdDelayArr.remove(i);
                        cmdParameterArr.remove(i);
                    }
                }

                if (cmdParameterArr.size() > 0) {
                    if (!this.sendNext()) {
                        this.sendPolling();
                    }
                }
            }else {
                this.sendPolling();
            }

        }
        ckTime = System.currentTimeMillis();
    }

    /**
     * Appends to the three parallel lists. A command that is the only entry is sent at once and
     * its send result is returned; otherwise it waits for the next check and true is returned.
     */
    public boolean sendCommand(JSONObject cmd, boolean isDebug, int cmdDelay) {
        cmdRepliedArr.add(false);
        cmdDelayArr.add(cmdDelay);
        cmdParameterArr.add(cmd);
        if (cmdParameterArr.size() == 1 && this.isReady()) {
            return this.sendNext();
        }

        return true;
    }

    /**
     * Sends only when the current time is past the Address's next-allowed time, then moves that
     * time to now plus the command's delay; for example, a send at 1000 with delay 300 blocks
     * further sends until after 1300. The check does not depend on i, so only index 0 can go out.
     * The entry is flagged as sent before writing, so it is dropped on the next check whatever
     * writeLine returns.
     */
    private boolean sendNext() {
        long nextTime =  System.currentTimeMillis();
        for (int i = 0; i < cmdParameterArr.size(); i++) {
            if (isSendingNext) {
                break;
            }

            if (nextTime > this.addr.getSubAddressNextTime("")) {
                isSendingNext = true;
                cmdRepliedArr.set(i, true);

                this.addr.addSubAddress("", nextTime+cmdDelayArr.get(i));

                this.writeLine(cmdParameterArr.get(i));

                isSendingNext = false;
                return true;
            }
        }
        return false;
    }

    /**
     * For get, appends path to the URL. For post and put, sends the whole object when content is
     * non-empty, and otherwise path plus the parameter object. Any other method sends nothing and
     * passes an empty reply on. Any exception, including a missing key, returns false without
     * calling onReceive.
     */
    protected boolean writeLine(JSONObject obj) {
        try {
            String reply = "";
            if (obj.getString("method").contentEquals("get")) {
                reply = Fun.get("http://" + addr.ip + ":" + addr.port+obj.getString("path"));
            }else if (obj.getString("method").contentEquals("post")) {
                if (!obj.getString("content").contentEquals("")) {
                    reply = Fun.postContent("http://" + addr.ip + ":" + addr.port, obj);
                }else {
                    reply = Fun.post("http://" + addr.ip + ":" + addr.port + obj.getString("path"), obj.getJSONObject("parameter"));
                }
            }else if (obj.getString("method").contentEquals("put")) {
                if (!obj.getString("content").contentEquals("")) {
                    reply = Fun.putContent("http://" + addr.ip + ":" + addr.port, obj);
                }else {
                    reply = Fun.put("http://" + addr.ip + ":" + addr.port + obj.getString("path"), obj.getJSONObject("parameter"));
                }
            }

            this.proccessData(reply);
        }catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same keys the constructor reads; returns null if packing fails.
     */
    public JSONObject getCmdState() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("cmdReplied", cmdRepliedArr);
            obj.put("cmdDelay", cmdDelayArr);
            obj.put("cmdParameter", cmdParameterArr);

            return obj;
        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Queues each entry whose delay in seconds has passed since its polling_time. An entry with no
     * polling_time counts from 0, so it is due at once. With delay 5 and polling_time 10000, the
     * entry is queued again once the clock passes 15000 ms. Each entry is queued with a 300 ms
     * pause, and an entry that fails is skipped without stopping the rest.
     */
    public void sendPolling() {
        if (this.isReady() && this.isRunning()) {
            long c = System.currentTimeMillis();
            if (pollingArr != null) {
                for (int i = 0; i < pollingArr.length(); i++) {
                    try {
                        if (!pollingArr.getJSONObject(i).has("polling_time")) {
                            pollingArr.getJSONObject(i).put("polling_time", 0);
                        }
                        if (c-pollingArr.getJSONObject(i).getLong("polling_time") > (long)(pollingArr.getJSONObject(i).getDouble("delay")*1000)) {
                            this.sendCommand(pollingArr.getJSONObject(i).getJSONObject("http"), false, 300);
                            pollingArr.getJSONObject(i).put("polling_time", c);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Clearing is_run ends HttpThread's loop; the queued commands are kept for getCmdState.
     */
    public void closeSocket() {
        if (this.addr != null) {
            mainListener.log(this.addr.ip+": exit");
        }else {
            mainListener.log("exit");
        }

        is_run = false;

        if (updateHandler != null) this.updateHandler.onCloseSocket(deviceID);
    }

    public boolean isRunning() {
        return is_run;
    }

    public String getDeviceId() {
        return deviceID;
    }

    public void setDeviceId(String id) {
        this.deviceID = id;
    }

    public void setPollingDelay(long v) {
        this.polling_delay = v;
    }

}
