/*
 * Runs one request against a remote server API on a background thread and hands a JSON result to a
 * listener. doInBackground first builds a failure object carrying the device address and action,
 * then reads the gateway SSID from DatabaseManager. It posts an action-specific JSON body with
 * Fun.post and passes the raw reply to parseResponse; only a non-null parse result replaces the
 * failure object. onPostExecute delivers whichever object remains to Listener.onComplete.
 * passwordHash is a standalone static helper that the task never calls.
 */
package com.brilarex.haserver.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UHooAsyncTask extends AsyncTask<Void, Void, JSONObject> {
    private Context context;
    private Listener listener;
    private Action action;
    private JSONObject valueObj;

    public UHooAsyncTask(
            Context context,
            Action action,
            JSONObject valueObj,
            Listener listener
    ) {
        this.context = context;
        this.action = action;
        this.valueObj = valueObj;
        this.listener = listener;
    }

    protected JSONObject doInBackground(Void... value) {
        String res = "";

        // Default reply, kept when the action is NONE, the reply is empty, or it lacks a "result"
        // key; if valueObj has no "address" the put throws and this object stays empty.
        JSONObject tempObj = new JSONObject();
        try {
            tempObj.put("address", valueObj.getString("address"));
            tempObj.put("result", false);
            tempObj.put("msg", "error");
            tempObj.put("action", action);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // The SSID becomes gateway_id in both requests; if the lookup throws, it stays "" and the
        // request is still sent.
        DatabaseManager db = new DatabaseManager(context);
        String ssid = "";
        try {
            ssid = db.getSsid(context);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        db.close();

        try {
            if(action == Action.GET_DEVICE_LIST) {
                String username = valueObj.getString("username");
                // An empty username skips the network call; the canned reply's result "" is not
                // "1", so parseResponse returns result false, msg "unauthorized" and the address.
                if(username.contentEquals("")) {
                    res = "{\"result\":\"\", \"msg\":\"unauthorized\"}";
                } else {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("action", "get_uhoo");
                    jsonObj.put("gateway_id", ssid);
                    jsonObj.put("id", valueObj.getString("username"));

                    res = Fun.post(Fun.server_api, jsonObj);
                }
            } else if(action == Action.GET_STATE) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("action", "ck_uhoo");
                jsonObj.put("gateway_id", ssid);
                jsonObj.put("device_id", valueObj.getString("address"));

                res = Fun.post(Fun.server_api, jsonObj);
            }

            // Null means an empty or result-less reply and keeps the default; otherwise the parsed
            // object wins and gets the action added, since parseResponse never sets it.
            JSONObject resultObj = parseResponse(action, valueObj, res);
            if(resultObj != null) {
                tempObj = resultObj;
                resultObj.put("action", action);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return tempObj;
    }

    protected void onPostExecute(JSONObject result) {
        if (listener != null)
            listener.onComplete(result);
    }

    /**
     * Wraps the password in fixed prefix and suffix strings, hashes the bytes (platform default
     * charset) with SHA-256, and returns the digest as lowercased hex from Fun.bytesToHex.
     */
    public static String passwordHash(String password) throws Exception {
        password = "15481c66054f5fce6c2c6c14339e2b33" +
                "408c0afcb8bc5d93a63e5f0202c8412a" + password + "@uhooinc.com";
        MessageDigest msgDigest  =MessageDigest.getInstance("SHA-256");
        msgDigest.update(password.getBytes());
        byte bytes[] =msgDigest.digest();

        return Fun.bytesToHex(bytes).toLowerCase(Locale.ENGLISH);
    }

    public static JSONObject parseResponse(Action action, JSONObject valueObj, String res) {

        // Each backslash is doubled before parsing, so escape sequences in the reply, such as \n,
        // survive as literal backslash text instead of being decoded.
        res = res.replace("\\", "\\\\");

        JSONObject resultObj = null;

        Log.d("UHooAsyncTask", "parseResponse: " + res);

        if(res.contentEquals("")) {
            return resultObj;
        }

        try {
            JSONObject tempObj = new JSONObject(res);
            if(!tempObj.has("result")) {
                return resultObj;
            }

            String jsonResult = tempObj.getString("result");
            if(jsonResult.contentEquals("1")) {
                resultObj = new JSONObject();
                resultObj.put("result", true);

                if(action == Action.GET_DEVICE_LIST) {
                    // If "data" is missing or of the wrong type, the exception is caught below and
                    // the object returned holds only result true, with no data and no address.
                    JSONArray dataArr = tempObj.getJSONArray("data");
                    resultObj.put("data", dataArr);
                } else if(action == Action.GET_STATE) {
                    JSONObject dataObj = tempObj.getJSONObject("data");
                    resultObj.put("data", dataObj);
                }

            } else {
                // Any result other than "1" keeps the whole server reply, such as its msg, with
                // result forced to false.
                resultObj = tempObj;
                resultObj.put("result", false);
            }

            resultObj.put("address", valueObj.getString("address"));

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return resultObj;
    }



    public enum Action {
        NONE,
        GET_DEVICE_LIST,
        GET_STATE
    }


    public interface Listener {
        void onComplete(JSONObject result);
    }
}
