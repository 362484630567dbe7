/*
 * Sends one JSON POST to the server API off the main thread and, when the reply's "result" is "1",
 * writes the returned records into the local database. The constructor picks the body from the
 * request id: the check ids build a fresh object holding the locally stored id and date lists,
 * while the other ids reuse the caller's object and add "action" and usually "gateway_id".
 * doInBackground posts postObj and parses the reply. onPostExecute then runs the database step for
 * the same id, calls the listener and drops its references. stop() blocks both the post and the
 * callbacks if it runs before they do.
 */
package com.brilarex.haserver.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpPostAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Request kinds passed to the constructor as id; each one selects the action added to the body
     * and the database step run in onPostExecute.
     */
    public static int UPDATE_LOCATION = 1;
    public static int VOICE_CONTROL = 2;
    public static int UPDATE_TIME_TABLE = 3;
    public static int UPDATE_LIGHTING_PLAN = 4;
    public static int CHECK_TIME_TABLE = 5;
    public static int CHECK_LIGHTING_PLAN = 6;

    public static int GET_LIGHTING_PLAN = 7;

    public static int GET_FEEDBACK_CONTROL = 8;

    public static int UPDATE_AC_PLAN = 9;
    public static int CHECK_SENSOR_PLAN = 10;
    public static int UPDATE_SENSOR_PLAN = 11;
    public static int CHECK_AC_PLAN = 12;

    public static int GET_AC_PLAN = 13;

    public static int UPDATE_AC_SENSOR_PLAN = 14;

    public static int CHECK_AC_SENSOR_PLAN = 15;

    public static String access_token = "";

    private Listener listener = null;

    private Context c;
    /**
     * Read from Fun.server_api when the instance is created, so a later change to that field does
     * not affect tasks already built.
     */
    private String url = Fun.server_api;

    /**
     * preObj is the caller's input, or an empty object; postObj is what gets sent. For ids that
     * reuse the input they are the same object, so the added action and gateway_id also appear in
     * preObj, which onPostExecute later reads.
     */
    private JSONObject postObj, preObj;

    /**
     * Cleared by stop(); checked before posting and again before any database write or listener
     * call.
     */
    private boolean isOutput = true;

    private int post_id = 0;

    public interface Listener {
        void onSuccess(JSONObject json);

        void onError(JSONObject json);
    }

    /**
     * Runs its database reads on the calling thread and throws if a list lookup lacks "id_list" or
     * "date_list". An id that matches no constant leaves postObj as an empty object, so {} is
     * posted.
     */
    public HttpPostAsyncTask(Context context, int id, JSONObject json, Listener originListener) throws Exception {
        c = context;
        post_id = id;
        listener = originListener;
        isOutput = true;
        preObj = json;
        // A null input becomes an empty object, so the reuse branches can add fields and
        // onPostExecute can read preObj without a null check.
        if (preObj == null) preObj = new JSONObject();
        postObj = new JSONObject();

        DatabaseManager dbm = new DatabaseManager(c);

        if (post_id == UPDATE_LOCATION) {
            // From here on the reuse branches alias postObj to preObj, so the caller's JSONObject
            // is modified in place.
            postObj = preObj;
            postObj.put("action", "update_location_gw");
        } else if (post_id == VOICE_CONTROL) {
            postObj = preObj;
            postObj.put("action", "voice_control_gw");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == CHECK_TIME_TABLE) {
            postObj.put("action", "ck_time_table");
            postObj.put("gateway_id", dbm.getSsid(c));

            // The local ids and last-update dates go to the server as strings so that it can
            // return the records that differ; the "data" array it returns is applied in
            // onPostExecute.
            JSONObject listJson = dbm.getTimeTableIdDateList();
            postObj.put("id_list", listJson.getString("id_list"));
            postObj.put("last_update_date_list", listJson.getString("date_list"));

        } else if (post_id == CHECK_LIGHTING_PLAN) {
            postObj.put("action", "ck_lighting_plan");
            postObj.put("gateway_id", dbm.getSsid(c));

            JSONObject listJson = dbm.getLightingPlanIdDateList();
            postObj.put("id_list", listJson.getString("id_list"));
            postObj.put("last_update_date_list", listJson.getString("date_list"));
        } else if (post_id == UPDATE_LIGHTING_PLAN) {
            postObj = preObj;
            postObj.put("action", "ck_lighting_plan");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == UPDATE_TIME_TABLE) {
            postObj = preObj;
            postObj.put("action", "ck_time_table");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == GET_LIGHTING_PLAN) {
            postObj = preObj;
            postObj.put("action", "get_lighting_plan");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == GET_FEEDBACK_CONTROL) {
            postObj = preObj;
            postObj.put("action", "get_feedback_control");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == CHECK_SENSOR_PLAN) {
            postObj.put("action", "ck_sensor_plan");
            postObj.put("gateway_id", dbm.getSsid(c));

            JSONObject listJson = dbm.getSensorPlanIdDateList();
            postObj.put("id_list", listJson.getString("id_list"));
            postObj.put("last_update_date_list", listJson.getString("date_list"));
        } else if (post_id == UPDATE_SENSOR_PLAN) {
            postObj = preObj;
            postObj.put("action", "ck_sensor_plan");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == UPDATE_AC_PLAN) {
            postObj = preObj;
            postObj.put("action", "ck_ac_plan");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == CHECK_AC_PLAN) {
            postObj.put("action", "ck_ac_plan");
            postObj.put("gateway_id", dbm.getSsid(c));

            JSONObject listJson = dbm.getAcPlanIdDateList();
            postObj.put("id_list", listJson.getString("id_list"));
            postObj.put("last_update_date_list", listJson.getString("date_list"));
        } else if (post_id == GET_AC_PLAN) {
            postObj = preObj;
            postObj.put("action", "get_ac_plan");
            postObj.put("gateway_id", dbm.getSsid(c));
        } else if (post_id == CHECK_AC_SENSOR_PLAN) {
            postObj.put("action", "ck_ac_sensor_plan");
            postObj.put("gateway_id", dbm.getSsid(c));

            JSONObject listJson = dbm.getAcSensorPlanIdDateList();
            postObj.put("id_list", listJson.getString("id_list"));
            postObj.put("last_update_date_list", listJson.getString("date_list"));
        } else if (post_id == UPDATE_AC_SENSOR_PLAN) {
            postObj = preObj;
            postObj.put("action", "ck_ac_sensor_plan");
            postObj.put("gateway_id", dbm.getSsid(c));
        }

        // Closed here and reopened in onPostExecute, so no database handle is held while the
        // request is in flight.
        dbm.close();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            // After stop() this returns null without sending anything.
            if (isOutput) {
                String result = Fun.post(url, postObj);
                Log.d("Post result txt", result);
                // An empty reply gives null, which onPostExecute routes to onError. Text that is
                // not JSON throws, is caught, and also gives null.
                if (result.contentEquals("")) return null;
                return new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Once stopped, neither listener method is called and clear() is not run.
        if (isOutput) {
            try {
                // Success needs a non-null reply whose "result" string equals "1". A missing
                // "result" key throws and falls through to onError.
                if (result != null && result.getString("result").contentEquals("1")) {
                    DatabaseManager dbm = new DatabaseManager(c);

                    if (post_id == UPDATE_LOCATION) {
                        dbm.updateLocation(preObj);
                    } else if (post_id == CHECK_TIME_TABLE) {
                        // Every time-table entry is upserted; unlike the plan lists, there is no
                        // delete case here.
                        if (result.has("data")) {
                            JSONArray infoArr = result.getJSONArray("data");
                            for (int i = 0; i < infoArr.length(); i++) {
                                dbm.updateTimeTable(infoArr.getJSONObject(i));
                            }
                        }

                    } else if (post_id == CHECK_LIGHTING_PLAN) {
                        if (result.has("data")) {
                            JSONArray infoArr = result.getJSONArray("data");
                            for (int i = 0; i < infoArr.length(); i++) {
                                JSONObject json = infoArr.getJSONObject(i);
                                // A last_update_date of "-1" marks a record removed on the server,
                                // so it is deleted by id; any other value upserts it under
                                // time_table_id and section_id. Example:
                                // {"id":"7","last_update_date":"-1"} deletes plan 7.
                                if (json.getString("last_update_date").contentEquals("-1")) {
                                    dbm.deleteLightingPlan(json.getString("id"));
                                } else {
                                    dbm.updateLightingPlan(json.getString("time_table_id"), json.getString("section_id"), infoArr.getJSONObject(i));
                                }
                            }
                        }
                    } else if (post_id == UPDATE_TIME_TABLE) {
                        // The whole reply is stored, not a "data" member.
                        dbm.updateTimeTable(result);
                    } else if (post_id == UPDATE_LIGHTING_PLAN) {
                        if (result.has("data")) {
                            JSONObject json = result.getJSONObject("data");
                            dbm.updateLightingPlan(json.getString("time_table_id"), json.getString("section_id"), json);
                        }
                    } else if (post_id == CHECK_SENSOR_PLAN) {
                        if (result.has("data")) {
                            JSONArray infoArr = result.getJSONArray("data");
                            for (int i = 0; i < infoArr.length(); i++) {
                                JSONObject json = infoArr.getJSONObject(i);
                                if (json.getString("last_update_date").contentEquals("-1")) {
                                    dbm.deleteSensorPlan(json.getString("id"));
                                } else {
                                    // Sensor and AC-sensor records are keyed by
                                    // time_table_section_id rather than section_id.
                                    dbm.updateSensorPlan(json.getString("time_table_id"), json.getString("time_table_section_id"), infoArr.getJSONObject(i));
                                }
                            }
                        }
                    } else if (post_id == UPDATE_SENSOR_PLAN) {
                        if (result.has("sensor_plan")) {
                            JSONObject subJson = result.getJSONObject("sensor_plan");
                            if (subJson.has("data")) {
                                // The time table id comes from the request's own "id" field, not
                                // from the reply, so the caller's json must contain "id";
                                // otherwise getString throws and onError fires.
                                dbm.updateSensorPlan(preObj.getString("id"), subJson.getString("time_table_section_id"), subJson);
                            }
                        }
                    } else if (post_id == CHECK_AC_PLAN) {
                        if (result.has("data")) {
                            JSONArray infoArr = result.getJSONArray("data");
                            for (int i = 0; i < infoArr.length(); i++) {
                                JSONObject json = infoArr.getJSONObject(i);
                                if (json.getString("last_update_date").contentEquals("-1")) {
                                    dbm.deleteAcPlan(json.getString("id"));
                                } else {
                                    dbm.updateAcPlan(json.getString("time_table_id"), json.getString("section_id"), infoArr.getJSONObject(i));
                                }
                            }
                        }
                    } else if (post_id == CHECK_AC_SENSOR_PLAN) {
                        if (result.has("data")) {
                            JSONArray infoArr = result.getJSONArray("data");
                            for (int i = 0; i < infoArr.length(); i++) {
                                JSONObject json = infoArr.getJSONObject(i);
                                if (json.getString("last_update_date").contentEquals("-1")) {
                                    dbm.deleteAcSensorPlan(json.getString("id"));
                                } else {
                                    dbm.updateAcSensorPlan(json.getString("time_table_id"), json.getString("time_table_section_id"), infoArr.getJSONObject(i));
                                }
                            }
                        }
                    } else if (post_id == UPDATE_AC_PLAN) {
                        if (result.has("data")) {
                            JSONObject json = result.getJSONObject("data");
                            dbm.updateAcPlan(json.getString("time_table_id"), json.getString("section_id"), json);
                        }
                    } else if (post_id == UPDATE_AC_SENSOR_PLAN) {
                        if (result.has("data")) {
                            JSONObject json = result.getJSONObject("data");
                            if (json.has("data")) {
                                // Same rule as the sensor plan: "id" must be in the caller's json,
                                // and the reply must nest a second "data" inside "data".
                                dbm.updateAcSensorPlan(preObj.getString("id"), json.getString("time_table_section_id"), json);
                            }
                        }
                    }

                    // An exception in any step above jumps to the catch, so onError receives this
                    // same result even though some rows may already have been written.
                    dbm.close();

                    // Called before clear(), which nulls the listener.
                    if (listener != null) listener.onSuccess(result);

                    clear();
                    // Returning here keeps the success path from also reaching onError below.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on a null reply, a "result" other than "1", or any exception; result may be
            // null here.
            if (listener != null) listener.onError(result);
            clear();
        }
    }

    /**
     * Only sets the flag. It does not cancel the task, so a post already under way still
     * completes, but its reply is dropped.
     */
    public void stop() {
        Log.d("HttpPostAsyncTask", "stop");

        isOutput = false;

    }

    /**
     * Releases the request bodies and the listener once a reply has been handled.
     */
    public void clear() {
        preObj = null;
        postObj = null;
        listener = null;
    }
}
