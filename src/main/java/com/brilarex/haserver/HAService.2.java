package com.brilarex.haserver;
import android.app.Service;
import android.util.Log;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.HttpPostAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that runs a one-second tick while isRun is set. On each tick it replays
 * queued feedback actions and, once per minute, fetches the lighting and AC plans and applies
 * them.
 */
public class HAService extends Service {
    /**
     * This flag is static, so it is shared by every instance. While one feedback pass is running,
     * later ticks skip starting another. The pass clears it when it finishes, so overlapping
     * passes never run.
     */
    private static boolean isFeedbackControlLoading = false;

    public int state = 0;
    private JSONArray deviceArr;
    private GWListener ls_gw;
    private boolean isRun = false;

    private JSONObject feedbackControlObj = new JSONObject();
    private JSONObject acFeedbackControlObj = new JSONObject();
    private int gcCount = 0;
    private long prev_ck_trigger_time = 0;
    private String prev_time_table = "", prev_ac_time_table = "", prev_lighting_plan="",prev_ac_plan="";

    /**
     * Each call starts one worker thread. That thread does its work, sleeps 1000 ms and then calls
     * loop() again, so only one tick chain is active at a time. Clearing isRun ends the chain at
     * the next call.
     */
    private void loop() {
        if (isRun) new Thread(new Runnable() {
            @Override
            public void run() {
                // All work below only happens when state is 5. Otherwise the tick just counts
                // toward the gc interval and sleeps.
                if (state == 5) {
                    long tsLong = System.currentTimeMillis();
                    if (!isFeedbackControlLoading) {
                        // The flag is set before the worker starts, so the next one-second tick
                        // sees it and skips. The check and the set are two separate steps, not one
                        // atomic operation.
                        isFeedbackControlLoading = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A null names() result means the object has no entries, so there
                                // is nothing to replay.
                                JSONArray names = feedbackControlObj.names();
                                if (names != null) for (int j = 0; j < names.length(); j++) {
                                    // The try sits inside the loop, so a malformed entry only
                                    // skips that device and the rest are still processed.
                                    try {
                                        // Each entry is keyed by device id and holds an "action"
                                        // queue and a "time" in epoch ms. An entry is only due
                                        // once the current time has passed "time".
                                        if (feedbackControlObj.getJSONObject(names.getString(j)).has("action") && feedbackControlObj.getJSONObject(names.getString(j)).getJSONArray("action").length() > 0) {
                                            long time = feedbackControlObj.getJSONObject(names.getString(j)).getLong("time");
                                            if (System.currentTimeMillis() > time) {
                                                JSONObject obj = feedbackControlObj.getJSONObject(names.getString(j));
                                                // The head of the queue is taken here and the
                                                // remaining actions are written back as a new array.
                                                // This makes the queue shrink by one per due pass.
                                                JSONObject action = obj.getJSONArray("action").getJSONObject(0);
                                                JSONArray arr = new JSONArray();
                                                for (int k = 1; k < obj.getJSONArray("action").length(); k++) {
                                                    arr.put(obj.getJSONArray("action").getJSONObject(k));
                                                }
                                                obj.put("action", arr);

                                                // The next action becomes due "delay" seconds from
                                                // now. For example, a delay of 3 gives now + 3000
                                                // ms. Without a delay it is due right away, on the
                                                // next pass.
                                                if (action.has("delay")) {
                                                    long delay = action.getLong("delay");
                                                    obj.put("time", System.currentTimeMillis() + delay * 1000);
                                                } else {
                                                    obj.put("time", System.currentTimeMillis());
                                                }
                                                // The updated entry is stored back before the
                                                // command is sent. If sending throws, the action has
                                                // already been removed and is not retried.
                                                feedbackControlObj.put(names.getString(j), obj);

                                                if (action.has("action")) {
                                                    String cmd = action.getString("action");
                                                    // "-1" is the value sent for on and off. Only "sld"
                                                    // takes a real value from the action.
                                                    String sldValue = "-1";
                                                    JSONObject media = null;
                                                    // Only the first device whose id matches is used,
                                                    // because of the break below.
                                                    for (int k = 0; k < deviceArr.length(); k++) {
                                                        if (deviceArr.getJSONObject(k).getString("id").contentEquals(names.getString(j))) {
                                                            JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                            // "on" and "off" depend on position: the first
                                                            // control is on and the second is off. A device with
                                                            // fewer than two controls throws here, and that
                                                            // entry is skipped by the catch.
                                                            if (cmd.contentEquals("on")) media = controlArr.getJSONObject(0);
                                                            else if (cmd.contentEquals("off"))
                                                                media = controlArr.getJSONObject(1);
                                                            else if (cmd.contentEquals("sld")) {
                                                                sldValue = action.getString("value");
                                                                // The loop stops at the first control whose type is
                                                                // "sld".
                                                                for (int o = 0; o < controlArr.length() && media == null; o++) {
                                                                    if (controlArr.getJSONObject(o).getString("type").contentEquals("sld"))
                                                                        media = controlArr.getJSONObject(o);
                                                                }
                                                            }
                                                            // If the command is not recognized, or no slider is
                                                            // found, media stays null and nothing is sent.
                                                            if (media != null) {
                                                                initControlDevice(names.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue, media.getString("delay"));
                                                                if (ls_gw != null) ls_gw.sendCommand("FB", new String[]{"device", names.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue});
                                                                // There is a 200 ms gap after each feedback command
                                                                // before the next device is handled.
                                                                Thread.sleep(200);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // This is the same replay logic as above, applied to the separate
                                // AC feedback queue. Both queues are drained in the same worker,
                                // one after the other.
                                JSONArray acNames = acFeedbackControlObj.names();
                                if (acNames != null) for (int j = 0; j < acNames.length(); j++) {
                                    try {
                                        if (acFeedbackControlObj.getJSONObject(acNames.getString(j)).has("action") && acFeedbackControlObj.getJSONObject(acNames.getString(j)).getJSONArray("action").length() > 0) {
                                            long time = acFeedbackControlObj.getJSONObject(acNames.getString(j)).getLong("time");
                                            if (System.currentTimeMillis() > time) {
                                                JSONObject obj = acFeedbackControlObj.getJSONObject(acNames.getString(j));
                                                JSONObject action = obj.getJSONArray("action").getJSONObject(0);
                                                JSONArray arr = new JSONArray();
                                                for (int k = 1; k < obj.getJSONArray("action").length(); k++) {
                                                    arr.put(obj.getJSONArray("action").getJSONObject(k));
                                                }
                                                obj.put("action", arr);

                                                if (action.has("delay")) {
                                                    long delay = action.getLong("delay");
                                                    obj.put("time", System.currentTimeMillis() + delay * 1000);
                                                } else {
                                                    obj.put("time", System.currentTimeMillis());
                                                }
                                                acFeedbackControlObj.put(acNames.getString(j), obj);

                                                if (action.has("action")) {
                                                    String cmd = action.getString("action");
                                                    String sldValue = "-1";
                                                    JSONObject media = null;
                                                    for (int k = 0; k < deviceArr.length(); k++) {
                                                        if (deviceArr.getJSONObject(k).getString("id").contentEquals(acNames.getString(j))) {
                                                            JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                            if (cmd.contentEquals("on")) media = controlArr.getJSONObject(0);
                                                            else if (cmd.contentEquals("off"))
                                                                media = controlArr.getJSONObject(1);
                                                            else if (cmd.contentEquals("sld")) {
                                                                sldValue = action.getString("value");
                                                                for (int o = 0; o < controlArr.length() && media == null; o++) {
                                                                    if (controlArr.getJSONObject(o).getString("type").contentEquals("sld"))
                                                                        media = controlArr.getJSONObject(o);
                                                                }
                                                            }
                                                            if (media != null) {
                                                                initControlDevice(acNames.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue, media.getString("delay"));
                                                                if (ls_gw != null)
                                                                    ls_gw.sendCommand("FB", new String[]{"device", acNames.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue});
                                                                Thread.sleep(200);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Cleared only after both queues are done, so the next tick can
                                // start a new pass.
                                isFeedbackControlLoading = false;
                            }
                        }).start();
                    }

                    // plans are checked once per minute
                    tsLong = tsLong - tsLong % 60000;
                    // The time is rounded down to the minute, for example 125000 becomes 120000.
                    // Since ticks come about once per second, the plan fetches run only on the
                    // first tick of each minute.
                    if (tsLong != prev_ck_trigger_time) {
                        prev_ck_trigger_time = tsLong;
                        try {
                            // The request runs asynchronously and the result comes back through
                            // onSuccess. Errors are ignored, and the next minute simply tries
                            // again.
                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.GET_LIGHTING_PLAN, null, new HttpPostAsyncTask.Listener() {
                                @Override
                                public void onSuccess(final JSONObject obj) {
                                    // Applying the plan sleeps between commands, so it is moved
                                    // off the callback onto its own thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("GET_LIGHTING_PLAN", "onSuccess: "+obj.toString());
                                            // Nothing is done unless the response carries both
                                            // ids.
                                            if (obj.has("time_table_id") && obj.has("lighting_plan_id")) {
                                                try {
                                                    // The feedback state is reset only when the time
                                                    // table or the plan id differs from the last values
                                                    // recorded.
                                                    if (!prev_time_table.contentEquals(obj.getString("time_table_id")) || !prev_lighting_plan.contentEquals(obj.getString("lighting_plan_id"))) {
                                                        resetFeedbackObj(obj.getString("time_table_id"), obj.getString("lighting_plan_id"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                DatabaseManager db = new DatabaseManager(getApplicationContext());
                                                try {
                                                    // A failure anywhere in this block drops the rest of
                                                    // the plan for this minute. The database is still
                                                    // closed below.
                                                    JSONArray arr = db.getLightingPlan(obj.getString("time_table_id"), obj.getString("lighting_plan_id"));
                                                    int cmdCnt = 0;
                                                    for (int i = 0; i < arr.length(); i++) {
                                                        JSONObject pObj = arr.getJSONObject(i);
                                                        // Entries with no "value" send "-1", the same as the
                                                        // on/off feedback commands.
                                                        String value = "-1";
                                                        if (pObj.has("value")) {
                                                            value = pObj.getString("value");
                                                        }
                                                        // && binds tighter than ||. A plan entry is applied
                                                        // if the device has no feedback entry at all, or if
                                                        // its action queue is empty and its "time" is
                                                        // missing or at least 600000 ms (10 minutes) old.
                                                        // This means a plan does not override a device that
                                                        // has pending actions or recent feedback activity.
                                                        if (pObj.has("device_id") && pObj.has("control_id") && (!feedbackControlObj.has(pObj.getString("device_id")) || (!feedbackControlObj.getJSONObject(pObj.getString("device_id")).has("action") || feedbackControlObj.getJSONObject(pObj.getString("device_id")).getJSONArray("action").length() <= 0) && (!feedbackControlObj.getJSONObject(pObj.getString("device_id")).has("time") || System.currentTimeMillis() - feedbackControlObj.getJSONObject(pObj.getString("device_id")).getLong("time") >= 600000))) {
                                                            for (int k = 0; k < deviceArr.length(); k++) {
                                                                if (deviceArr.getJSONObject(k).getString("id").contentEquals(pObj.getString("device_id"))) {
                                                                    JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                                    for (int j = 0; j < controlArr.length(); j++) {
                                                                        // The control is matched by id rather than by
                                                                        // position. Only the first match on each device is
                                                                        // used.
                                                                        if (controlArr.getJSONObject(j).getString("id").contentEquals(pObj.getString("control_id"))) {
                                                                            initControlDevice(pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value, controlArr.getJSONObject(j).getString("delay"));
                                                                            if (ls_gw != null) {
                                                                                ls_gw.sendCommand("FB", new String[]{"device", pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value});
                                                                                // cmdCnt only counts commands that were actually
                                                                                // sent to the gateway.
                                                                                cmdCnt++;
                                                                                try {
                                                                                    // Commands are paced at 500 ms, with a 2000 ms pause
                                                                                    // after every seventh one. For example, 14 commands
                                                                                    // take 12 × 500 + 2 × 2000 = 10000 ms.
                                                                                    Thread.sleep(cmdCnt % 7 == 0 ? 2000 : 500);
                                                                                } catch (Exception e) {
                                                                                }
                                                                            }
                                                                            // This break leaves the control loop. The break that
                                                                            // follows leaves the device loop.
                                                                            break;
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                db.close();
                                            }
                                        }
                                    }).start();
                                }

                                @Override
                                public void onError(JSONObject obj) {
                                }
                            }).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // This AC plan fetch mirrors the lighting plan fetch, using the AC ids
                            // and the AC feedback queue.
                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.GET_AC_PLAN, null, new HttpPostAsyncTask.Listener() {
                                @Override
                                public void onSuccess(final JSONObject obj) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("GET_AC_PLAN", "onSuccess: "+obj.toString());
                                            if (obj.has("time_table_id") && obj.has("ac_plan_id")) {
                                                try {
                                                    // The AC state is reset only when the AC time table
                                                    // or the AC plan id changes.
                                                    if (!prev_ac_time_table.contentEquals(obj.getString("time_table_id")) || !prev_ac_plan.contentEquals(obj.getString("ac_plan_id"))) {
                                                        resetAcFeedbackObj(obj.getString("time_table_id"), obj.getString("ac_plan_id"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                DatabaseManager db = new DatabaseManager(getApplicationContext());
                                                try {
                                                    JSONArray arr = db.getAcPlan(obj.getString("time_table_id"), obj.getString("ac_plan_id"));
                                                    int cmdCnt = 0;
                                                    for (int i = 0; i < arr.length(); i++) {
                                                        JSONObject pObj = arr.getJSONObject(i);
                                                        Log.e("GET_AC_PLAN", "pObj: "+i+" : "+pObj.toString());
                                                        String value = "-1";
                                                        if (pObj.has("value")) {
                                                            value = pObj.getString("value");
                                                        }
                                                        if (pObj.has("device_id") && pObj.has("control_id")) {
                                                            Log.e("GET_AC_PLAN", "acFeedbackControlObj has: "+(acFeedbackControlObj.has(pObj.getString("device_id"))? "T" : "F"));
                                                            if (acFeedbackControlObj.has(pObj.getString("device_id"))) {
                                                                Log.e("GET_AC_PLAN", "has device_id: "+acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).toString());
                                                            }
                                                            // This uses the same rule as the lighting plan. The
                                                            // device is skipped while it has queued AC actions
                                                            // or AC feedback from less than 10 minutes ago.
                                                            if (!acFeedbackControlObj.has(pObj.getString("device_id")) || (!acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).has("action") || acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).getJSONArray("action").length() <= 0) && (!acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).has("time") || System.currentTimeMillis() - acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).getLong("time") >= 600000)) {
                                                                for (int k = 0; k < deviceArr.length(); k++) {
                                                                    if (deviceArr.getJSONObject(k).getString("id").contentEquals(pObj.getString("device_id"))) {
                                                                        JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                                        for (int j = 0; j < controlArr.length(); j++) {
                                                                            if (controlArr.getJSONObject(j).getString("id").contentEquals(pObj.getString("control_id"))) {
                                                                                initControlDevice(pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value, controlArr.getJSONObject(j).getString("delay"));
                                                                                if (ls_gw != null) {
                                                                                    ls_gw.sendCommand("FB", new String[]{"device", pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value});
                                                                                    cmdCnt++;
                                                                                    try {
                                                                                        // The pacing is the same as for lighting: 500 ms
                                                                                        // between commands, and 2000 ms after every seventh.
                                                                                        // cmdCnt restarts for each plan fetch.
                                                                                        Thread.sleep(cmdCnt % 7 == 0 ? 2000 : 500);
                                                                                    } catch (Exception e) {
                                                                                    }
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                db.close();
                                            }
                                        }
                                    }).start();
                                }

                                @Override
                                public void onError(JSONObject obj) {
                                }
                            }).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                gcCount++;
                // With one tick per second, 120 ticks means a gc is requested about every two
                // minutes. The count runs whatever the state is.
                if (gcCount >= 120) {
                    System.gc();
                    gcCount = 0;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                // This is not recursion on the stack. The call starts a fresh thread, and the
                // current one then exits.
                loop();
            }
        }).start();
    }

}
