package com.brilarex.haserver.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared settings and helpers: the cloud addresses, the gateway id, hex conversion and HTTP calls.
 */
public class Fun {

    public static String ori_server_addr = "cloud.example";
    public static String server_addr = ori_server_addr;
    public static int server_port = 9000;
    public static String server_api = "http://" + server_addr + ":82/api.php";
    /**
     * Port of the LAN app clients' listener.
     */
    public static int c_port = 9001;
    public static String version = "1.0";
    /**
     * Multicast address of SSDP and WS-Discovery.
     */
    public static String multicast_addr = "239.255.255.250";
    /**
     * The gateway id, cached by getSsid; setSsid clears it.
     */
    public static String ssid = "";

    public static void init(Context c) {
        DatabaseManager db = new DatabaseManager(c);
        server_addr = db.getServerAddress();
        db.close();
        server_api = "http://" + server_addr + ":82/api.php";
        Log.e("Fun", "init: " + server_api);
    }

    public static String getSsid(Context c) {
        if (ssid.contentEquals("")) {
            DatabaseManager db = new DatabaseManager(c);
            ssid = db.getSsid(c);
            db.close();
        }
        return ssid;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    public static byte[] hexToByte(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /**
     * Hex of a control code, where \r, \n and \xHH stand for their bytes.
     */
    public static String controlCodeToHex(String input) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = input.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '\\' && i + 1 < bytes.length) {
                char n = (char) bytes[i + 1];
                if (n == 'r' || n == 'n') {
                    sb.append(n == 'r' ? "0D" : "0A");
                    i++;
                    continue;
                }
                if (n == 'x' && i + 3 < bytes.length && input.substring(i + 2, i + 4).matches("[0-9a-fA-F]{2}")) {
                    sb.append(input.substring(i + 2, i + 4).toUpperCase());
                    i += 3;
                    continue;
                }
            }
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    public static String get(String url) throws Exception {
        return request("GET", url, null, null, null);
    }

    public static String post(String url, JSONObject fields) throws Exception {
        return request("POST", url, formEncode(fields), "application/x-www-form-urlencoded", null);
    }

    public static String put(String url, JSONObject fields) throws Exception {
        return request("PUT", url, formEncode(fields), "application/x-www-form-urlencoded", null);
    }

    public static String postJson(String url, JSONObject json) throws Exception {
        return request("POST", url, json.toString(), "application/json", null);
    }

    public static String putJson(String url, JSONObject json) throws Exception {
        return request("PUT", url, json.toString(), "application/json", null);
    }

    /**
     * Sends obj's "content" to url plus obj's "path", with obj's "header" object as request
     * headers.
     */
    public static String postContent(String url, JSONObject obj) throws Exception {
        return request("POST", url + obj.optString("path"), obj.optString("content"), null, obj.optJSONObject("header"));
    }

    public static String putContent(String url, JSONObject obj) throws Exception {
        return request("PUT", url + obj.optString("path"), obj.optString("content"), null, obj.optJSONObject("header"));
    }

    private static String formEncode(JSONObject fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray names = fields.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                if (i > 0) sb.append("&");
                sb.append(URLEncoder.encode(names.getString(i), "UTF-8")).append("=")
                        .append(URLEncoder.encode(fields.getString(names.getString(i)), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String request(String method, String url, String body, String type, JSONObject header) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        con.setRequestMethod(method);
        if (type != null) con.setRequestProperty("Content-Type", type);
        JSONArray names = header == null ? null : header.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                con.setRequestProperty(names.getString(i), header.getString(names.getString(i)));
            }
        }
        if (body != null) {
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
        }
        InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
        }
        con.disconnect();
        return bos.toString("UTF-8");
    }
}
