package com.brilarex.haserver.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Tries a TCP connection to obj's "address" and "port" and writes its "write_data", if any. The
 * listener hears onFound or onError, then onComplete once.
 */
public class DevicePingHandler extends AsyncTask<Void, Void, Boolean> {
    public static final int ERROR_CONNECT = 1;

    private Context c;
    private JSONObject obj;
    private Listener listener;

    public interface Listener {
        void onFound(JSONObject obj);

        void onError(int type);

        void onComplete();
    }

    public DevicePingHandler(Context c, JSONObject obj, Listener listener) {
        this.c = c;
        this.obj = obj;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(obj.getString("address"), obj.getInt("port")), 3000);
            if (obj.has("write_data")) {
                OutputStream os = s.getOutputStream();
                os.write(obj.getString("write_data").getBytes());
                os.flush();
            }
            return true;
        } catch (Exception e) {
            Log.e("DevicePingHandler", "not found: " + obj + " : " + e.getMessage());
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        if (found) {
            listener.onFound(obj);
        } else {
            listener.onError(ERROR_CONNECT);
        }
        listener.onComplete();
    }
}
