/*
 * Runs a background worker that keeps a list of devices (JSON objects with an "id" and an
 * "address") and a bounded queue of commands for them, and handles at most one command per 50 ms
 * pass. Callers add devices and commands through synchronized methods, which share the object's
 * lock with the first part of run(). Per-device fields REPLIED, WRITE_COUNT and WRITE_TIME record
 * whether the last write was answered, how many attempts were made and when the next write may
 * start. Subclasses supply the transport by overriding write() and the readiness, writability,
 * filter and polling hooks. When the queue is empty, each device's polling entries are checked to
 * see whether they are due, and due ones are handed to onPolling().
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.DatabaseManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendInterface extends Thread {
    private static String TAG = "ExInf";
    /**
     * Loop flag, cleared by end(); the current pass still finishes before run() exits.
     */
    private boolean is_run = false;
    private Context context;
    private Listener listener;
    private JSONArray deviceArr;
    private ArrayList<JSONObject> cmdQueue;

    /**
     * Milliseconds after a successful write before the same address may be written again;
     * subclasses change it through setWaitTime.
     */
    private long wait_time = 300;
    private long polling_delay = 60 * 1000;

    public ExtendInterface(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        deviceArr = new JSONArray();
        cmdQueue = new ArrayList<>();
        is_run = true;
        // start() runs inside the constructor, so run() may begin before a subclass's field
        // initializers and constructor body have run; deviceArr and cmdQueue are set just above so
        // the loop finds them ready.
        start();
    }

    protected Context getContext() {
        return context;
    }

    protected Listener getListener() {
        return listener;
    }

    public JSONArray getDeviceArr() {
        return deviceArr;
    }

    /**
     * Replaces the list outright, so devices given here do not receive the bookkeeping fields that
     * addDevice sets.
     */
    public void setDeviceArr(JSONArray d) {
        deviceArr = d;
    }

    public void setWaitTime(long t) {
        wait_time = t;
    }

    /**
     * Adds a device only if no listed device has the same id; a duplicate id is ignored. A new
     * device starts unreplied, with write count 0 and a write time of now, so it can be written at
     * once; it also gets its polling list from the database and polling_index 0.
     */
    public synchronized void addDevice(JSONObject dev) {
        DatabaseManager dm = new DatabaseManager(context);
        try {
            boolean exist = false;
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getInt("id") == dev.getInt("id")) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                dev.put(REPLIED, false);
                dev.put(WRITE_COUNT, 0);
                dev.put(WRITE_TIME, System.currentTimeMillis());
                dev.put("polling", dm.getPolling(dev.getInt("id")));
                dev.put("polling_index", 0);
                deviceArr.put(dev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached whether or not the block above failed, since its catch takes every exception.
        dm.close();
    }

    /**
     * Rebuilds the list without the device and drops all of its queued commands, matched by each
     * command's own "id". The scan runs from the end, so the remaining devices come out in reverse
     * order; for example ids [1,2,3] minus 2 become [3,1].
     */
    public synchronized void deleteDevice(int id) {
        try {
            JSONArray tempArr = new JSONArray();
            for (int i = deviceArr.length() - 1; i >= 0; i--) {
                if (deviceArr.getJSONObject(i).getInt("id") == id) {
                    for (int j = cmdQueue.size() - 1; j >= 0; j--) {
                        if (cmdQueue.get(j).getInt("id") == id) {
                            cmdQueue.remove(j);
                        }
                    }
                } else {
                    tempArr.put(deviceArr.getJSONObject(i));
                }
            }
            deviceArr = tempArr;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hooks with permissive defaults; subclasses override them to refuse queuing or writing.
     */
    protected boolean isDeviceReady(JSONObject d) {
        return true;
    }

    /**
     * Transport hook. True means the command was sent; false counts a failed attempt without
     * marking the command written.
     */
    protected boolean write(JSONObject dev) {
        return true;
    }

    /**
     * Uses the first device with this address. An unknown address, or a failed read, reports true,
     * which lets run() drop a written command for it.
     */
    protected boolean isDeviceReplied(String address) {
        try {
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("address").contentEquals(address)) {
                    return deviceArr.getJSONObject(i).getBoolean(REPLIED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Updates only the first device with the address; the write-time and write-count setters below
     * update every match.
     */
    protected void setDeviceReplied(String address, boolean is_replied) {
        try {
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("address").contentEquals(address)) {
                    deviceArr.getJSONObject(i).put(REPLIED, is_replied);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index-based forms of the two methods above; a bad index reads as replied.
     */
    protected boolean isDeviceRepliedByIndex(int i) {
        try {
            return deviceArr.getJSONObject(i).getBoolean(REPLIED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    protected void setDeviceRepliedByIndex(int i, boolean is_replied) {
        try {
            deviceArr.getJSONObject(i).put(REPLIED, is_replied);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setDeviceWriteTime(String address, long t) {
        try {
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("address").contentEquals(address)) {
                    deviceArr.getJSONObject(i).put(WRITE_TIME, t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown address yields 0, so run() treats its commands as due at once.
     */
    protected long getDeviceWriteTime(String address) {
        try {
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("address").contentEquals(address)) {
                    return deviceArr.getJSONObject(i).getLong(WRITE_TIME);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    protected void addDeviceWriteCount(String address) {
        try {
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("address").contentEquals(address)) {
                    deviceArr.getJSONObject(i).put(WRITE_COUNT, deviceArr.getJSONObject(i).getInt(WRITE_COUNT) + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void resetDeviceWriteCount(String address) {
        try {
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("address").contentEquals(address)) {
                    deviceArr.getJSONObject(i).put(WRITE_COUNT, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats write_count times 50 ms (one attempt per loop pass) as elapsed time, and reports over
     * once that passes three minutes plus the command's delay in seconds. Example: delay "2" gives
     * a limit of 182000 ms, so the 3641st attempt crosses it; with an empty delay, 3601 attempts
     * are needed. A missing "delay" key throws and also returns true.
     */
    protected boolean isDeviceWriteCountOver(String address, JSONObject target_cmd) {
        try {
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("address").contentEquals(address)) {
                    long delay = 0;
                    String delay_text = target_cmd.getString("delay");
                    if (!delay_text.contentEquals("")) {
                        delay = (long) (1000 * Double.parseDouble(delay_text));
                    }
                    return deviceArr.getJSONObject(i).getInt(WRITE_COUNT) * 50 > 3 * 60 * 1000 + delay;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        // unknown device: treat as over so the command gets dropped
        return true;
    }

    /**
     * Queues a command only while the loop runs and isDeviceReady accepts it; HAS_WRITE starts
     * false. The queue holds at most 20 commands: adding a 21st drops the oldest, at index 0.
     */
    public synchronized void addCommandToQueue(final JSONObject target_cmd) {
        Log.e(TAG + " addCommandToQueue", cmdQueue.size() + " > " + target_cmd.optString("address"));

        try {
            if (is_run) {
                if (isDeviceReady(target_cmd)) {
                    target_cmd.put(HAS_WRITE, false);
                    cmdQueue.add(target_cmd);
                    if (cmdQueue.size() > 20) {
                        cmdQueue.remove(0);
                        Log.e(TAG + " addCommandToQueue", "remove oldest command");
                    }
                } else {
                    Log.e(TAG, "device not ready");
                }
            } else {
                Log.e(TAG, "device not run");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keys of the bookkeeping fields stored inside device and command JSON objects.
     */
    public static String HAS_WRITE = "has_write";
    public static String REPLIED = "replied";
    public static String WRITE_COUNT = "write_count";
    public static String WRITE_TIME = "write_time";
    public static String RECEIVE_TIME = "receive_time";

    /**
     * Only logs the requested delay; it does not change the device's write time.
     */
    public void addDelay(JSONObject dev, long delay) {
        try {
            Log.e(TAG + " addDelay", dev.getString("address") + " : " + delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued commands are left in place; the loop stops after its current pass.
     */
    public void end() {
        Log.e(TAG, "end");
        is_run = false;
    }

    /**
     * Each pass runs three steps. First it removes finished or expired commands, then it writes
     * the first eligible command, then it filters the queue and polls. The first three hold the
     * same lock as addCommandToQueue, addDevice and deleteDevice.
     */
    @Override
    public void run() {
        while (is_run) {
            try {
                synchronized (this) {
                    long cur_time = System.currentTimeMillis();

                    // Walks backward so that removing index i does not shift entries still to be
                    // checked. A command is removed once it has been written and its device has
                    // replied, or once its device's attempts exceed the limit; either way the
                    // device's flag and count are reset for the next command.
                    for (int i = cmdQueue.size() - 1; i >= 0; i--) {
                        JSONObject cmd = cmdQueue.get(i);
                        if (cmd != null) {
                            String address = cmd.getString("address");

                            if (
                                    (cmd.getBoolean(HAS_WRITE) && isDeviceReplied(address)) ||
                                            isDeviceWriteCountOver(address, cmd))
                            {
                                Log.e(TAG + " LoopThread", "cmdQueue.remove: " + i + ", size: " + cmdQueue.size());
                                cmdQueue.remove(i);
                                setDeviceReplied(address, false);
                                resetDeviceWriteCount(address);
                            }

                        } else {
                            cmdQueue.remove(i);
                        }
                    }

                    // Picks the first command whose device's write time has passed, and handles
                    // only that one in this pass. A command already written but still unanswered
                    // is written again here once wait_time has passed, which is how retries
                    // happen. With wait_time 300, a device that never replies is retried about
                    // every 300 ms until isDeviceWriteCountOver drops the command.
                    for (int i = 0; i < cmdQueue.size(); i++) {
                        JSONObject cmd = cmdQueue.get(i);
                        String address = cmd.getString("address");
                        if (cur_time >= getDeviceWriteTime(address) && isWritable(cmd)) {
                            // A "delay" command sends nothing. It holds the address back by its
                            // "delay" value, added to the clock as milliseconds, and marks the
                            // device replied, so step one removes it on the next pass.
                            if (cmd.getString("type").contentEquals("delay")) {
                                setDeviceWriteTime(address, cur_time + (long) cmd.getDouble("delay"));
                                setDeviceReplied(address, true);
                                cmdQueue.get(i).put(HAS_WRITE, true);

                            } else if (write(cmd)) {
                                setDeviceWriteTime(address, cur_time + wait_time);
                                setDeviceReplied(address, false);
                                addDeviceWriteCount(address);
                                cmdQueue.get(i).put(HAS_WRITE, true);

                            } else {
                                // A failed write still counts toward the attempt limit but leaves
                                // HAS_WRITE unchanged, so the command is tried again on a later
                                // pass.
                                addDeviceWriteCount(address);
                            }
                            break;
                        }
                    }

                    // The loop keeps whatever list filterQuene returns, which may be a different
                    // list.
                    cmdQueue = filterQuene(cmdQueue);
                }

                // Runs outside the lock, and only acts when the queue is empty.
                sendPolling();

            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // This 50 ms pause is the unit by which isDeviceWriteCountOver multiplies
                // attempts.
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG + " LoopThread", "stopped");
    }

    /**
     * False once the thread has terminated, even if end() was never called.
     */
    public boolean isRunning() {
        if(getState() == State.TERMINATED)
            return false;
        return is_run;
    }

    protected boolean isWritable(JSONObject dev) {
        return true;
    }

    protected boolean isCanPolling() {
        return true;
    }

    protected ArrayList<JSONObject> filterQuene(ArrayList<JSONObject> list) {
        return list;
    }

    protected void onPolling(JSONObject cmd) {

    }

    /**
     * Each call with an empty queue starts a new thread that scans every device's polling entries.
     * An entry is due when more than its "delay" seconds have passed since its polling_time, which
     * is 0 the first time, so it fires at once; for example, delay 5 means every 5000 ms. A copy
     * of the due entry gets the device id and a delay of 0.2 before onPolling is called, the
     * stored entry's polling_time is set to the scan's start time, and due entries are spaced 50
     * ms apart.
     */
    protected void sendPolling() {
        if(!isRunning()) return;
        if (cmdQueue.size() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long cur_time = System.currentTimeMillis();
                    for(int i = 0; i < deviceArr.length(); i++) {
                        try {
                            JSONObject d = deviceArr.getJSONObject(i);
                            JSONArray arr = d.getJSONArray("polling");
                            if(arr != null) {
                                for (int j = 0; j < arr.length(); j++) {
                                    try {
                                        if(!arr.getJSONObject(j).has("polling_time"))
                                            arr.getJSONObject(j).put("polling_time", 0);
                                        double delay = arr.getJSONObject(j).getDouble("delay") * 1000;
                                        if (cur_time - arr.getJSONObject(j).getLong("polling_time") > delay) {
                                            JSONObject poll = new JSONObject(arr.getJSONObject(j).toString());
                                            poll.put("id", d.get("id"));
                                            poll.put("delay", 0.2);
                                            onPolling(poll);
                                            arr.getJSONObject(j).put("polling_time", cur_time);
                                            Thread.sleep(50);
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public void setPollingDelay(long delay) {
        polling_delay = delay;
    }

    /**
     * Callbacks to the owner; subclasses deliver a device's response through onReceive.
     */
    public interface Listener {
        void onReceive(String dev_id, String addr, String resp);
        void showDebugInfo(String info);
        void onReady(String dev_id);
        void onSendCmd(String[] cmdList);
    }
}
