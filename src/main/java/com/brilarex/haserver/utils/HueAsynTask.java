package com.brilarex.haserver.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueAsynTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Selects the request doInBackground sends. The SET_* values double as feedback codes in
     * onFeedback, and GET_STATE reports what it reads as SET_* values, not as GET_STATE.
     */
    public enum Action{
        NONE,
        LOGIN,
        GET_ALL_LIGHTS,
        GET_LIGHT,
        SET_LIGHT_ON,
        SET_LIGHT_OFF,
        SET_LIGHT_BRI,
        SET_LIGHT_HUE,
        SET_LIGHT_SAT,
        SET_LIGHT_CT,
        SET_LIGHT_TRANSITION_TIME,
        SET_LIGHT_COLOR_LOOP_ON,
        SET_LIGHT_COLOR_LOOP_OFF,
        GET_STATE
    }

    /**
     * onComplete gets the result object, or null when the constructor could not build the API URL.
     * onFeedback gets the action confirmed and a value string: empty for on, off and colour loop,
     * the decimal number for bri, hue, sat, ct and transitiontime.
     */
    public interface Listener{
        void onComplete(JSONObject resultObj);
        void onFeedback(String address, String id, Action action, String value);
    }

    private static final String TAG = "HueAsynTask";

    private Context context;
    private Listener listener;

    private Action action;
    /**
     * The caller's request. It must hold "address" and "id", plus the key matching the action for
     * the numeric SET actions; setOn and getLightState read "id" from it again.
     */
    private JSONObject valueObj;

    private String address = "";
    private String id = "";
    /**
     * Stays "" when "address" or "id" is missing, because it is assigned after both reads;
     * doInBackground then returns null.
     */
    private String url_api = "";
    private String ssid = "";
    private String username = "";

    public HueAsynTask(Context context, Action action, JSONObject valueObj, Listener listener){
        this.context = context;
        this.action = action;
        this.valueObj = valueObj;
        this.listener = listener;

        // Opened and closed within the constructor. An exception at any step leaves the later
        // fields at "", and close still runs because it sits after the catch.
        DatabaseManager databaseManager = new DatabaseManager(this.context);
        try{
            this.address = this.valueObj.getString("address");
            this.id = this.valueObj.getString("id");
            this.url_api = "http://" + this.address + "/api";
            this.ssid = databaseManager.getSsid(this.context);
            this.username = databaseManager.getHueUsername(address);
        }catch (Exception e){
            e.printStackTrace();
        }
        databaseManager.close();

        Log.e(TAG, "init: address: " + this.address + ", id: " + this.id);
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // Logs only whether a username exists, masking its value.
        Log.e(TAG, "username: " + (username == null || username.isEmpty() ? "" : "***"));
        // Returns null before any network use, so onComplete receives null instead of a result
        // object.
        if(url_api.contentEquals("")){
            return null;
        }

        // These defaults mean every later path returns at least address, id, result=false and
        // msg="", unless a branch overwrites them.
        JSONObject resultObj = new JSONObject();
        try{
            resultObj.put("address", address);
            resultObj.put("id", id);
            resultObj.put("result", false);
            resultObj.put("msg", "");

            // NONE reports success before registration or any request to the device.
            if(action == Action.NONE){
                resultObj.put("result", true);
                return resultObj;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Registration step. It POSTs a devicetype of "CFServer#" plus the SSID to /api and takes
        // the username from the first array element's "success" object. It stores the username per
        // address, so later tasks skip this step, and it continues into the requested action in
        // the same run.
        if(username.contentEquals("")){
            //get hue username first
            Log.e(TAG, "get username");
            try{
                JSONObject valueObj = new JSONObject();
                valueObj.put("devicetype", "CFServer#" + ssid);
                String result = Fun.postJson(url_api, valueObj);
                // When any authorization phrase appears, username stays "", so the final else
                // below sets msg to "unauthorized" again.
                if(isRequirePressLinkButton(result)){
                    resultObj.put("msg", "unauthorized");
                }
                else {
                    JSONArray resultArray = new JSONArray(result);
                    if(resultArray.length() > 0){
                        JSONObject object = resultArray.getJSONObject(0);
                        if(object.has("success")){
                            username = object.getJSONObject("success").getString("username");
                            DatabaseManager databaseManager = new DatabaseManager(context);
                            databaseManager.setHueUsername(address, username);
                            databaseManager.close();

                            // Registration alone sets result true and adds the username to the
                            // output, before the requested action runs.
                            resultObj.put("result", true);
                            resultObj.put("username", username);
                        }
                        else{
                            resultObj.put("msg", "hue_error");
                        }
                    }
                    else{
                        resultObj.put("msg", "hue_error");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try{
            // Every action below needs a username. Without one, which includes any failed
            // registration, control falls to the final else.
            if(!username.contentEquals("")){
                if(action == Action.GET_ALL_LIGHTS){
                    // Reads group 0 and copies its "lights" array, as returned, into the result.
                    String result = Fun.get(url_api + "/" + username + "/groups/0");
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONArray lightsArray = object.getJSONArray("lights");

                        for(int i=0; i<lightsArray.length(); i++){
                        }
                        resultObj.put("lights", lightsArray);
                        resultObj.put("result", true);
                    }
                }
                else if(action == Action.GET_LIGHT){
                    // Describes the single light by its name, with the id as sub_address and a
                    // fixed port of 80.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        resultObj.put("name", object.getString("name"));
                        resultObj.put("sub_address", valueObj.getString("id"));
                        resultObj.put("port", 80);
                        resultObj.put("result", true);
                    }
                }
                else if(action == Action.SET_LIGHT_ON){
                    // The state is fetched only to detect an authorization failure before the PUT.
                    // Success is judged by the substring "success" in the raw response, and
                    // feedback is sent only then.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        result = setOn(true);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "");
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_OFF){
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        result = setOn(false);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "");
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_BRI){
                    // Same pattern for all numeric setters. If state.on is false, setOn(true) is
                    // sent first; its response is overwritten, so only the PUT below decides
                    // success. Example: bri 200 sends {"bri":200} to .../lights/<id>/state and, on
                    // success, gives feedback "200" and then SET_LIGHT_ON.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONObject stateObject = object.getJSONObject("state");
                        if(!stateObject.getBoolean("on")){
                            //If the light is off, send request to turn on first
                            result = setOn(true);
                        }



                        // Only the single key is sent, read as an int from the caller's object. A
                        // missing key throws and ends the task through the outer catch.
                        JSONObject valueObj = new JSONObject();
                        valueObj.put("bri", this.valueObj.getInt("bri"));
                        result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "" + this.valueObj.getInt("bri"));
                            }

                            // A second feedback reports the light as on, because the branch
                            // switches it on when it was off.
                            if(listener != null){
                                //Make sure the state image is on
                                listener.onFeedback(address, id, Action.SET_LIGHT_ON, "");
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_HUE){
                    // Same flow as brightness, with the "hue" key.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONObject stateObject = object.getJSONObject("state");
                        if(!stateObject.getBoolean("on")){
                            //If the light is off, send request to turn on first
                            result = setOn(true);
                        }

                        JSONObject valueObj = new JSONObject();
                        valueObj.put("hue", this.valueObj.getInt("hue"));
                        result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "" + this.valueObj.getInt("hue"));
                            }

                            if(listener != null){
                                //Make sure the state image is on
                                listener.onFeedback(address, id, Action.SET_LIGHT_ON, "");
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_SAT){
                    // Same flow as brightness, with the "sat" key.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONObject stateObject = object.getJSONObject("state");
                        if(!stateObject.getBoolean("on")){
                            //If the light is off, send request to turn on first
                            result = setOn(true);
                        }

                        JSONObject valueObj = new JSONObject();
                        valueObj.put("sat", this.valueObj.getInt("sat"));
                        result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "" + this.valueObj.getInt("sat"));
                            }

                            if(listener != null){
                                //Make sure the state image is on
                                listener.onFeedback(address, id, Action.SET_LIGHT_ON, "");
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_CT){
                    // Same flow as brightness, with the "ct" key.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONObject stateObject = object.getJSONObject("state");
                        if(!stateObject.getBoolean("on")){
                            //If the light is off, send request to turn on first
                            result = setOn(true);
                        }

                        JSONObject valueObj = new JSONObject();
                        valueObj.put("ct", this.valueObj.getInt("ct"));
                        result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "" + this.valueObj.getInt("ct"));
                            }

                            if(listener != null){
                                //Make sure the state image is on
                                listener.onFeedback(address, id, Action.SET_LIGHT_ON, "");
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_TRANSITION_TIME){
                    // Same flow, but only the transitiontime feedback follows; no SET_LIGHT_ON
                    // feedback is sent, although the light may have been switched on above.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONObject stateObject = object.getJSONObject("state");
                        if(!stateObject.getBoolean("on")){
                            //If the light is off, send request to turn on first
                            result = setOn(true);
                        }

                        JSONObject valueObj = new JSONObject();
                        valueObj.put("transitiontime", this.valueObj.getInt("transitiontime"));
                        result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "" + this.valueObj.getInt("transitiontime"));
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_COLOR_LOOP_ON){
                    // Sends effect "colorloop" after making sure the light is on, then gives
                    // feedback for the loop and for the on state.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONObject stateObject = object.getJSONObject("state");
                        if(!stateObject.getBoolean("on")){
                            //If the light is off, send request to turn on first
                            result = setOn(true);
                        }

                        JSONObject valueObj = new JSONObject();
                        valueObj.put("effect", "colorloop");
                        result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "");
                            }

                            if(listener != null){
                                //Make sure the state image is on
                                listener.onFeedback(address, id, Action.SET_LIGHT_ON, "");
                            }
                        }
                    }
                }
                else if(action == Action.SET_LIGHT_COLOR_LOOP_OFF){
                    // Sends effect "none", switching the light on first if it was off, and gives
                    // feedback only for the loop-off action.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        JSONObject stateObject = object.getJSONObject("state");
                        if(!stateObject.getBoolean("on")){
                            //If the light is off, send request to turn on first
                            result = setOn(true);
                        }

                        JSONObject valueObj = new JSONObject();
                        valueObj.put("effect", "none");
                        result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
                        if(result.contains("\"success\"")){
                            resultObj.put("result", true);

                            if(listener != null){
                                listener.onFeedback(address, id, action, "");
                            }
                        }
                    }
                }
                else if(action == Action.GET_STATE){
                    // Replays the light's current state as a fixed sequence of feedback calls:
                    // on/off, bri, hue, sat, ct, then colour loop, 20 ms apart on the background
                    // thread. A missing key such as "ct" throws part way through, leaving result
                    // already true and the remaining feedback unsent.
                    String result = getLightState();
                    if(isRequirePressLinkButton(result)){
                        resultObj.put("msg", "unauthorized");
                    }
                    else {
                        JSONObject object = new JSONObject(result);
                        if(object.has("state")){
                            JSONObject stateObject = object.getJSONObject("state");

                            resultObj.put("result", true);

                            if(listener != null){
                                if(stateObject.getBoolean("on")){
                                    listener.onFeedback(address, id, Action.SET_LIGHT_ON, "");
                                }
                                else{
                                    listener.onFeedback(address, id, Action.SET_LIGHT_OFF, "");
                                }

                                Thread.sleep(20);
                                listener.onFeedback(address, id, Action.SET_LIGHT_BRI, "" + stateObject.getInt("bri"));

                                Thread.sleep(20);
                                listener.onFeedback(address, id, Action.SET_LIGHT_HUE, "" + stateObject.getInt("hue"));

                                Thread.sleep(20);
                                listener.onFeedback(address, id, Action.SET_LIGHT_SAT, "" + stateObject.getInt("sat"));

                                Thread.sleep(20);
                                listener.onFeedback(address, id, Action.SET_LIGHT_CT, "" + stateObject.getInt("ct"));

                                Thread.sleep(20);
                                if(stateObject.getString("effect").contentEquals("colorloop")){
                                    listener.onFeedback(address, id, Action.SET_LIGHT_COLOR_LOOP_ON, "");
                                }
                                else{
                                    listener.onFeedback(address, id, Action.SET_LIGHT_COLOR_LOOP_OFF, "");
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Also reached after a failed registration, so an earlier "hue_error" msg is
                // replaced here.
                resultObj.put("msg", "unauthorized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultObj;
    }

    @Override
    protected void onPostExecute(JSONObject resultObj) {
        if(listener != null){
            listener.onComplete(resultObj);
        }
    }

    /**
     * PUTs {"on": isOn} to the light's state and returns the raw response, or "" on an exception,
     * which contains no "success" marker and so counts as failure.
     */
    private String setOn(boolean isOn){
        String result = "";
        try{
            JSONObject valueObj = new JSONObject();
            valueObj.put("on", isOn);
            result = Fun.putJson(url_api + "/" + username + "/lights/" + this.valueObj.getString("id") + "/state", valueObj);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the light's JSON as text, or "" on an exception. Branches that parse it then throw,
     * while SET_LIGHT_ON and SET_LIGHT_OFF go straight on to the PUT.
     */
    private String getLightState(){
        String result = "";
        try {
            result = Fun.get(url_api + "/" + username + "/lights/" + this.valueObj.getString("id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Treats a response as an authorization failure when it contains any of three phrases. The
     * check is case-sensitive and matches anywhere in the text, including inside a light's name;
     * "" returns false.
     */
    private boolean isRequirePressLinkButton(String result){
        if(result.contains("unauthorized")){
            return true;
        }
        else if(result.contains("not pressed")){
            return true;
        }
        else if(result.contains("push the")){
            return true;
        }
        return false;
    }
}
