package com.brilarex.haserver;
import android.app.Service;
import android.util.Log;

import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.components.ClientListener;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAService extends Service
{
    public int state = 0;

    private ClientListener ls_c;

    private JSONObject feedbackControlObj = new JSONObject();
    private JSONObject acFeedbackControlObj = new JSONObject();

    public static JSONArray cacheStatusArr = new JSONArray();

    private String prev_time_table = "";
    private String prev_ac_time_table = "";
    private String prev_lighting_plan = "";
    private String prev_ac_plan = "";

    private synchronized void resetFeedbackObj(String time_table, String lighting_plan) {
        DatabaseManager dm = new DatabaseManager(getApplicationContext());

        try {
            // The map is rebuilt only when the time table or lighting plan changes. Repeated calls
            // with the same pair keep the feedback entries already gathered.
            if (!prev_time_table.contentEquals(time_table) || !prev_lighting_plan.contentEquals(lighting_plan)) {
                prev_time_table = time_table;
                prev_lighting_plan = lighting_plan;

                // A new object replaces the map, so entries for devices that are no longer in the
                // plan are gone after a plan switch.
                feedbackControlObj = new JSONObject();

                Log.e("GET_LIGHTING_PLAN", "reset feedbackControlObj: " + time_table + " : " + lighting_plan);
                JSONArray sensorPlanArr = dm.getSensorPlan(time_table, lighting_plan);

                // each entry is "x,feedbackDeviceID,y"; only the device id is kept
                for (int i = 0; i < sensorPlanArr.length(); i++) {
                    String sensorPlan = sensorPlanArr.getString(i);

                    String[] params = sensorPlan.split(",");
                    // Entries that do not split into exactly three fields are skipped. A device id
                    // that appears twice keeps a single empty entry, because put overwrites the
                    // key.
                    if (params.length == 3) {
                        String feedbackDeviceID = params[1];

                        feedbackControlObj.put(feedbackDeviceID, new JSONObject());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The database is closed whether or not the rebuild threw, since the exception is caught
        // above.
        dm.close();
    }

    private synchronized void resetAcFeedbackObj(String time_table, String ac_plan) {
        DatabaseManager dm = new DatabaseManager(getApplicationContext());

        try {
            // This is the air-conditioning counterpart of resetFeedbackObj. It keeps its own
            // previous time table and plan, so a lighting change never resets this map.
            if (!prev_ac_time_table.contentEquals(time_table) || !prev_ac_plan.contentEquals(ac_plan)) {
                prev_ac_time_table = time_table;
                prev_ac_plan = ac_plan;

                acFeedbackControlObj = new JSONObject();

                Log.e("GET_AC_PLAN", "reset acFeedbackControlObj: " + time_table + " : " + ac_plan);
                JSONArray sensorPlanArr = dm.getAcSensorPlan(time_table, ac_plan);
                Log.e("GET_AC_PLAN", "sensorPlanArr: " + sensorPlanArr.toString());

                for (int i = 0; i < sensorPlanArr.length(); i++) {
                    String sensorPlan = sensorPlanArr.getString(i);

                    String[] params = sensorPlan.split(",");
                    // As with lighting, only well-formed "x,id,y" entries contribute their middle
                    // field as a key.
                    if (params.length == 3) {
                        String feedbackDeviceID = params[1];

                        acFeedbackControlObj.put(feedbackDeviceID, new JSONObject());
                    }
                }

                Log.e("resetAcFeedbackObj", acFeedbackControlObj.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dm.close();
    }

    public int getHAServiceState() {
        return state;
    }

    public void initClientListener() {

        try {
            // A new listener is created only when none exists or the old one has stopped, so
            // repeated calls do not open a second listener on the same port.
            if (ls_c == null || !ls_c.isRunning()) {
                Device.UpdateHandler h = new Device.UpdateHandler() {
                    @Override
                    public int onReceive(String fromID, String data, String mac) {
                        try {
                            // answer a "HI" greeting with this gateway's ssid and name
                            if (fromID.contentEquals("HI")) {
                                String name = "";

                                DatabaseManager dm = new DatabaseManager(getApplicationContext());

                                try {
                                    name = dm.getName();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                dm.close();

                                // The reply is sent back to the address carried in data. If the
                                // name lookup failed, the reply is still sent with an empty name
                                // after the "|".
                                ls_c.sendCommand(data, "HI" + Fun.getSsid(getApplicationContext()) + "|" + name);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return 0;
                    }

                    @Override
                    public int onCloseSocket(String mac) {
                        return 0;
                    }

                    @Override
                    public JSONObject getData(int option, String mac) {
                        return null;
                    }

                    @Override
                    public void onConnect(String mac) {
                    }

                    @Override
                    public void onReady(String mac){

                    };
                };

                // The handler above refers to ls_c, so it only works once this assignment has
                // happened.
                ls_c = new ClientListener(getApplicationContext(), h, mainListener, Fun.c_port);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method is synchronized together with the reset methods, so swapping the cache array
     * does not interleave with them on this instance.
     */
    private synchronized void postCacheStatus() {
        try {
            if (cacheStatusArr.length() > 0) {
                // The pending array is handed to the upload thread and replaced with a fresh one
                // while the lock is held, so statuses cached after this point go into the next
                // batch and are never sent twice. If the post fails, this batch is dropped and not
                // put back.
                final JSONArray statusArr = cacheStatusArr;
                cacheStatusArr = new JSONArray();

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject postData = new JSONObject();
                            postData.put("action", "upload_device_status");
                            postData.put("gateway_id", Fun.getSsid(getApplicationContext()));
                            postData.put("data", statusArr.toString());

                            String result = Fun.post(Fun.server_api, postData);
                            Log.e("postCacheStatus", "result: " + result);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })).start();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() {
        init(false);
    }
}
