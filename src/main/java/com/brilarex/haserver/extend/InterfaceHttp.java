/*
 * Sends commands as HTTP requests to the host named in each command's "address", acting as the
 * transport behind the queue loop of ExtendInterface. write() throttles each address with its own
 * clock map and builds the URL. sendRequest() performs the request on a new thread, marks the
 * device replied, and passes any non-empty response to the listener's onReceive. Due polling
 * entries are fed back through onPolling() into the same queue, so they are throttled and retried
 * like any other command. After end(), write() sends nothing.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceHttp extends ExtendInterface {
    /**
     * Cleared by end(); while false, write() sends nothing.
     */
    private boolean is_readyToWrite = true;
    /**
     * Maps each address to the earliest time, in ms, that the next request may go there; this is
     * separate from the base class's WRITE_TIME field.
     */
    private JSONObject deviceWriteTime = new JSONObject();
    private Context context;
    /**
     * Random tag used only to label this instance's log lines.
     */
    private int rid = 0;

    public InterfaceHttp(Context context, Listener listener) {
        super(context, listener);
        this.context = context;
        rid = new Random().nextInt();
        // Shortens the base pause between writes to 100 ms.
        setWaitTime(100);
    }

    /**
     * Returns true when a request was started, or when reading the command throws, and the base
     * loop counts that as written. Returns false when the address is still inside its delay
     * window, which the loop counts as a failed attempt. The window comes from the command's
     * "delay" in seconds: "1.5" holds the address for 1500 ms after this write.
     */
    @Override
    protected boolean write(JSONObject target_cmd) {
        if(is_readyToWrite) {
            try {
                String address = target_cmd.getString("address");
                String sub_address = target_cmd.getString("sub_address");

                // A first write to an address compares against time 0, so it goes out at once.
                if (!deviceWriteTime.has(address)) {
                    deviceWriteTime.put(address, 0);
                }
                if (System.currentTimeMillis() > deviceWriteTime.getLong(address)) {
                    long delay = 0;
                    // A missing or non-numeric delay leaves the window at 0 ms.
                    try {
                        String delay_text = target_cmd.getString("delay");
                        if (!delay_text.contentEquals("")) {
                            delay = (long) (1000 * Double.parseDouble(delay_text));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A command without an "http" object sends nothing but still returns true.
                    if (target_cmd.has("http")) {
                        JSONObject http = target_cmd.getJSONObject("http");

                        String path = http.getString("path");
                        if(!path.startsWith("http:") && !path.startsWith("https:")){
                            if(path.startsWith("/")){
                                path = "http://" + address + http.getString("path");
                            } else {
                                path = "http://" + address + "/" + http.getString("path");
                            }
                        }
                        sendRequest(address, sub_address, path, http);

                    }

                    // Set after sendRequest returns, which happens at once because the request
                    // runs on its own thread.
                    deviceWriteTime.put(address, System.currentTimeMillis() + delay);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } else {
            // After end(), a command reports as written only if this address's last window ended
            // more than 60 s ago; otherwise it returns false.
            try {
                String address = target_cmd.getString("address");
                if(deviceWriteTime.has(address)) {
                    long t = System.currentTimeMillis();
                    if (t - deviceWriteTime.getLong(address) > 60 * 1000) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * A non-empty response is passed to onReceive with the address as the first argument and
     * sub_address as the second.
     */
    public void sendRequest(final String addr, final String sub_addr, final String path, final JSONObject httpObj) {
        Log.e("http / " + rid, "sendRequest: " + path);
        (new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    // The pause gives the base loop time to run its own setDeviceReplied(address,
                    // false) after write() returns, so the true set here is the value the next
                    // pass sees and the command is removed. The device counts as replied whether
                    // or not the request then succeeds.
                    Thread.sleep(100);
                    setDeviceReplied(addr, true);
                } catch (Exception e) {

                }

                String resp = "";
                try {
                    String formated_path = encodeUrl(path);
                    Log.e("http / " + rid, httpObj.toString());
                    // Any protocol other than "http" (soap) is sent on the built path, as a POST of
                    // its content when its method is post. An absolute path in the config takes
                    // the place of the built one.
                    if (!httpObj.getString("protocol").contentEquals("http")) {
                        resp = httpObj.getString("method").contentEquals("post") ? postContent(formated_path, httpObj) : get(formated_path, httpObj);
                    } else {
                        if(httpObj.getString("path").startsWith("http")){
                            formated_path = encodeUrl(httpObj.getString("path"));
                        }
                        // Any method other than get, post or put leaves resp empty, so no callback
                        // fires.
                        String method = httpObj.getString("method");
                        if (method.contentEquals("get")) {
                            resp = get(formated_path, httpObj);

                        } else if (method.contentEquals("post")) {
                            // A "parameter" object selects a form-encoded body; without one, the
                            // raw "content" string is sent.
                            if (httpObj.has("parameter")) {
                                resp = post(formated_path, httpObj);
                            } else {
                                resp = postContent(formated_path, httpObj);
                            }

                        } else if (method.contentEquals("put")) {
                            if (httpObj.has("parameter")) {
                                resp = put(formated_path, httpObj);
                            } else {
                                resp = putContent(formated_path, httpObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed request leaves resp empty, so the listener is not called.
                    e.printStackTrace();
                }

                if (!resp.contentEquals("")) {
                    Log.e("result", resp);
                    getListener().onReceive(addr, sub_addr, resp);
                }
            }
        })).start();

    }

    @Override
    public void end() {
        Log.d("http / " + rid, "end");
        // Stops the base loop first, then blocks further sends.
        super.end();
        try {
            is_readyToWrite = false;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPolling(JSONObject cmd) {
        try {
            // Polling entries go through addCommandToQueue, so they obey the 20-entry cap and are
            // sent only when the loop takes them. Each copy carries delay 0.2, which holds its
            // address for 200 ms after it is sent.
            addCommandToQueue(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * URL-encodes each query value as UTF-8 and leaves names and the part before "?" unchanged.
     * Only a path with exactly one "?" is rewritten, and pairs that do not split into exactly one
     * name and one value are dropped: "p?a=1 2&b&c=" becomes "p?a=1+2". Any exception returns the
     * path unchanged.
     */
    private String encodeUrl(String path){
        try {
            String[] params = path.split("\\?");

            if(params.length == 2){
                String[] pair;
                if(params[1].indexOf("&") == -1){
                    pair = new String[]{params[1]};
                } else {
                    pair = params[1].split("\\&");
                }

                String new_params = "";
                for(int i = 0; i < pair.length; i++){
                    String[] seg = pair[i].split("\\=");
                    if(seg.length == 2){
                        if(!new_params.contentEquals("")){
                            new_params += "&";
                        }
                        new_params += seg[0] + "=" + URLEncoder.encode(seg[1], "UTF-8");
                    }
                }
                return params[0] + "?" + new_params;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return path;
    }


    /**
     * GET Method
     */
    public static String get(String _url, JSONObject httpConf) throws Exception {
            // Sends a GET with a 3 s connect timeout and returns the body with its line breaks
            // removed, because readLine strips them and the lines are appended directly.
            URL url = new URL(_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setRequestMethod("GET");

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Cache-Control", "max-age=0");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");

            // Credentials in the form user:pass@ after "://" become a Basic Authorization header.
            if (_url.indexOf("@") > 0) {
                String auth_Str = _url.substring(0, _url.indexOf("@"));
                if (_url.indexOf("://") > 0) {
                    auth_Str = auth_Str.substring(_url.indexOf("://") + 3);
                    String[] sp_auth_Str = auth_Str.split(":");
                    if (sp_auth_Str.length == 2) {
                        String encoding = Base64.encodeToString(auth_Str.getBytes("UTF-8"),Base64.NO_WRAP);
                        connection.setRequestProperty("Authorization", "Basic " + encoding);
                    }
                }

            }

            // Config headers are applied last, so they override the defaults set above. A missing
            // "header" object makes getJSONObject throw, which ends the request with no response.
            JSONObject header = httpConf.getJSONObject("header");
            if (header != null) {
                JSONArray keys = header.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) {
                        connection.setRequestProperty(keys.getString(i), header.getString(keys.getString(i)));
                    }
                }
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            while((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
            return response.toString();
    }

    /**
     * POST Method
     */
    public static String postContent(String _url, JSONObject httpConf) throws Exception {
        // Both content variants send the config's "content" string as the raw UTF-8 body, using
        // POST or PUT.
        return put_postContent(_url, httpConf, "POST");
    }
    public static String putContent(String _url, JSONObject httpConf) throws Exception {
        return put_postContent(_url, httpConf, "PUT");
    }

    private static String put_postContent(String _url, JSONObject httpConf, String method) throws Exception {
            URL url = new URL(_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.setRequestMethod(method);

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");

            // Content that starts with "[" or "{" and ends with "}" or "]" is labelled
            // application/json. Other content gets no Content-Type here, though a config header
            // can supply one because headers are set after this.
            if ((httpConf.getString("content").startsWith("[") || httpConf.getString("content").startsWith("{"))
                    && (httpConf.getString("content").endsWith("}") || httpConf.getString("content").endsWith("]"))) {
                connection.setRequestProperty("Content-Type", "application/json");
            }

            JSONObject header = httpConf.getJSONObject("header");
            if (header != null) {
                JSONArray keys = header.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) {
                        Log.e("http", "httpRequestWithContent: set header: " + keys.getString(i) + ": " + header.getString(keys.getString(i)));
                        connection.setRequestProperty(keys.getString(i), header.getString(keys.getString(i)));
                    }
                }
            }

            connection.setDoOutput(true);

            Log.d("http", "httpRequest: " +  _url + " -> " + httpConf.getString("content"));

            // The body must be written and closed before the response is read below, since
            // HttpURLConnection allows no more output once the input stream is opened.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(httpConf.getString("content").getBytes("UTF-8"));
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            while((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
            return response.toString();
    }

    /**
     * Form variants: the body is built from the "parameter" object instead of "content".
     */
    public static String post(String _url, JSONObject httpConf) throws Exception {
        return put_post(_url, httpConf, "POST");
    }
    public static String put(String _url, JSONObject httpConf) throws Exception {
        return put_post(_url, httpConf, "PUT");
    }

    private static String put_post(String _url, JSONObject httpConf, String method) throws Exception {
            URL url = new URL(_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.setRequestMethod(method);

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");

            JSONObject header = httpConf.getJSONObject("header");
            if (header != null) {
                JSONArray keys = header.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) {
                        Log.e("http", "httpRequest: set header: " + keys.getString(i) + ": " + header.getString(keys.getString(i)));
                        connection.setRequestProperty(keys.getString(i), header.getString(keys.getString(i)));
                    }
                }
            }

            // Joins each parameter as name=value, with values URL-encoded in UTF-8 and names left
            // as they are: {"a":"x y","b":"1"} gives "a=x+y&b=1", in the order that names()
            // returns. An empty parameter object sends an empty body.
            String requestStr = "";
            JSONObject parameter = httpConf.getJSONObject("parameter");
            JSONArray keys = parameter.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    if (!requestStr.contentEquals(""))
                        requestStr += "&";
                    requestStr += keys.getString(i) + "=" + URLEncoder.encode(parameter.getString(keys.getString(i)), "utf-8");
                }
                Log.d("http", "httpRequest: " + _url + " -> " + requestStr);
            } else {
                Log.d("http", "httpRequest: " + _url);
            }

            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(requestStr);
            wr.flush();
            wr.close();

            // The status is only logged. getInputStream below throws for error statuses, so those
            // end in sendRequest's catch with no callback.
            int response_code = connection.getResponseCode();
            Log.d("http", "httpRequest: responseCode: " + response_code);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer response = new StringBuffer();

            String line;
            while((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
            return response.toString();
    }
}
