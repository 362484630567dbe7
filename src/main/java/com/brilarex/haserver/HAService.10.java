package com.brilarex.haserver;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import com.brilarex.haserver.components.ClientListener;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAService extends Service{
    public String expire_url = "";
    private JSONArray deviceArr;
    private JSONObject feedbackControlObj = new JSONObject();
    private JSONObject acFeedbackControlObj = new JSONObject();
    public int state = 0;
    private ClientListener ls_c;
    private GWListener ls_gw;

    public void HAServiceShowToast(final String msg) {
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
        @Override
        public void run() {
            try {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }catch (Exception e){ e.printStackTrace(); }
        }
    });
    }

    ArrayList<TcpCommandHandler> commandHandlerList =  new ArrayList<TcpCommandHandler>();
    class TcpCommandHandler extends Thread{
        long t = 0;
        boolean isRun = true;
        Socket socket = null;
        InetSocketAddress nAddr;
        String ip;
        int port;
        String tag;
        String msg;
        public TcpCommandHandler(String _ip, int _port, String _tag, String _msg){
            this.ip = _ip;
            this.port = _port;
            this.tag = _tag;
            // The message may carry literal backslash-r and backslash-n text; these become real CR
            // and LF bytes before sending.
            this.msg = _msg.replace("\\r", "\r").replace("\\n", "\n");
            t = System.currentTimeMillis();
            try {
                socket = new Socket();
                socket.setSoTimeout(0);
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(false);
                socket.setReuseAddress(true);
                nAddr = new InetSocketAddress(InetAddress.getByName(_ip), _port);
            } catch (Exception e) { e.printStackTrace(); }
        }
        public boolean resend(String _msg){
            this.msg = _msg.replace("\\r", "\r").replace("\\n", "\n");
            Log.e("HAService", "resend hex -> "+ Fun.bytesToHex(msg.getBytes()));
            try {
                socket.getOutputStream().write(msg.getBytes()); socket.getOutputStream().flush();
                t = System.currentTimeMillis();
            } catch (Exception e) { e.printStackTrace(); return false; }
            return  true;
        }
        public boolean isRunning(){
            if(!isRun) return false;
            // A handler counts as reusable only once connected and more than 100 ms after its last
            // send, which keeps a fresh command from being queued onto a send still in progress.
            if(socket!=null&&socket.isConnected()&&System.currentTimeMillis()-t>100){
                return true;
            }
            return false;
        }
        @Override
        public void run() {
            Log.e("TcpCommandHandler", "newTcpCommand -> "+ip+":"+port+" -> "+msg+" / "+tag);
            Log.e("HAService", "TcpCommandHandler hex -> "+ Fun.bytesToHex(msg.getBytes()));
            try{
                socket.connect(nAddr, 5000);
                Log.e("HAService", "TcpCommandHandler connected");
                socket.getOutputStream().write(msg.getBytes()); socket.getOutputStream().flush();
                // The connection stays open for 30 s after the last send. A call to resend()
                // resets t, so each resend extends that window.
                while(isRun&&System.currentTimeMillis() - t < 30000) {
                    Thread.sleep(2000);
                    // The input is polled every 2 s instead of blocking, because the timeout is 0
                    // and a blocking read would never let the loop notice isRun or the 30 s limit.
                    if (socket.getInputStream().available() > 0) {
                        byte[] buff = new byte[1024];
                        int r_size = socket.getInputStream().read(buff);
                        if (r_size > 0) {
                            byte[] r = new byte[r_size];
                            for(int i=0;i<r_size;i++) r[i] = buff[i];
                            String reMsg = new String(r);
                            String divider = "";
                            // Replies are split on the first line ending found, preferring CRLF.
                            // If none is present, the divider stays empty and split("") breaks the
                            // reply into single characters, each sent as its own feedback item.
                            if(reMsg.indexOf("\r\n")>=0) divider = "\r\n";
                            else if(reMsg.indexOf("\r")>=0) divider = "\r";
                            else if(reMsg.indexOf("\n")>=0) divider = "\n";
                            String[] reMsgArr = reMsg.split(divider);
                            String[] msgArr = msg.split("\\|");
                            for(int i=0;i<reMsgArr.length;i++) ls_gw.sendCommand("IF", new String[]{"Tcp", tag, reMsgArr[i]});
                        }
                    }
                }
                isRun = false; socket.close();
            } catch (Exception e){ e.printStackTrace(); }
            // The socket is closed again here so that it is also released when connect or an I/O
            // call threw.
            try { if(socket!=null) socket.close(); } catch (Exception e) { e.printStackTrace(); }
            try{
                socket = null;
                // Every handler with the same ip, port and tag is removed, not just this one, and
                // the loop runs backwards so removal does not skip entries. The list is not
                // synchronized.
                for(int i=commandHandlerList.size()-1;i>=0;i--)
                    if(commandHandlerList.get(i).ip.contentEquals(ip)&&
                            commandHandlerList.get(i).port==port&&
                            commandHandlerList.get(i).tag.contentEquals(tag))
                        commandHandlerList.remove(i);
                // An "end" feedback is sent for the tag after the connection closes, whether it
                // ended normally or with an error.
                ls_gw.sendCommand("IF", new String[]{"Tcp", tag, "end"});
            } catch (Exception e){ e.printStackTrace(); }
            Log.e("HAService", "TcpCommandHandler end");
        }
        public void end() {
            isRun = false;
        }
    }

    // Extracts an "rrggbb" hex string from state_str, using the [r]/[g]/[b] template in ctrl_state_str
    private String getColorValue(boolean isHex, JSONObject dataObj, JSONObject paramObj, String ctrl_state_str, String state_str){
        try{
            // In hex mode both strings are first decoded from hex to text and trimmed, so the
            // template is matched against the decoded text.
            ctrl_state_str = (isHex) ? new String(Fun.hexToByte(ctrl_state_str)).trim() : ctrl_state_str;
            state_str = (isHex) ? new String(Fun.hexToByte(state_str)).trim() : state_str;
            int namePos = ctrl_state_str.indexOf("[");
            if(namePos < 0) return  "";
            String preStr = ctrl_state_str.substring(0, namePos);
            if(!preStr.contentEquals("")){
                // Prefix and suffix are stripped only when state_str carries the same literal
                // text; otherwise no color can be read and the result is empty. Cutting at namePos
                // drops the prefix from both strings, since it matched in full.
                if(namePos > 0&&state_str.startsWith(preStr)){
                    state_str = state_str.substring(namePos);
                    ctrl_state_str = ctrl_state_str.substring(namePos);
                }else return "";
            }
            namePos = ctrl_state_str.lastIndexOf("]");
            if(namePos < 0) return "";
            String sufStr = ctrl_state_str.substring(namePos+1);
            if(!sufStr.contentEquals("")){
                if(namePos > 0&&state_str.endsWith(sufStr)){
                    state_str = state_str.substring(0, state_str.length() - sufStr.length());
                    ctrl_state_str = ctrl_state_str.substring(0,ctrl_state_str.length() - sufStr.length());
                }else return "";
            }
            boolean hex = false;
            if(paramObj.getJSONObject("param_pairs").has("format")&&paramObj.getJSONObject("param_pairs").getString("format").contentEquals("hex")) hex = true;
            String r="",g="", b="";
            for(int i = 0; i < 3; i++){
                // Each pass handles one placeholder: the text between this "]" and the next "[" is
                // the separator that ends the value in state_str. When no text follows the "]",
                // the rest of state_str is taken as the last value.
                if(ctrl_state_str.indexOf("]")+1 < ctrl_state_str.length()) {
                    int start = ctrl_state_str.indexOf("]")+1;
                    int nextPos = ctrl_state_str.indexOf("[", start);
                    if(nextPos== -1) nextPos = ctrl_state_str.length();
                    sufStr = ctrl_state_str.substring(start,nextPos);
                    if(sufStr.contentEquals("")&&!hex) break;
                    int valPos;
                    // With hex format and no separator, a value is taken to be exactly two hex
                    // digits. For example, template "[r][g][b]" with state "ff8000" gives r="ff",
                    // g="80", b="00".
                    if(sufStr.contentEquals("")) valPos = 2;
                    else valPos = state_str.indexOf(sufStr);
                    // A separator at position 0 means an empty value, which is read as zero: "00"
                    // in hex, "0" in decimal.
                    if(valPos == 0) preStr = (hex)? "00" : "0";
                    else if(valPos > 0) preStr = state_str.substring(0, valPos);
                    else break;
                    state_str = state_str.substring(valPos+sufStr.length());
                    if(!hex){
                        // Decimal values become hex with no zero padding, so 255 gives "ff" but 5
                        // gives "5". The length check at the end then rejects any color with a
                        // one-digit part.
                        preStr = Integer.toHexString(Integer.parseInt(preStr));
                    }
                    sufStr = ctrl_state_str.substring(0,start);
                    if(sufStr.contentEquals("[r]")) r = preStr;
                    else if(sufStr.contentEquals("[g]")) g = preStr;
                    else if(sufStr.contentEquals("[b]")) b = preStr;
                    ctrl_state_str = ctrl_state_str.substring(nextPos);
                }else if(!state_str.contentEquals("")){
                    if(ctrl_state_str.contentEquals("[r]")) r = state_str;
                    else if(ctrl_state_str.contentEquals("[g]")) g = state_str;
                    else if(ctrl_state_str.contentEquals("[b]")) b = state_str;
                    ctrl_state_str = "";
                    state_str = "";
                }
            }
            Log.e("getColorValue", "rgb: "+r+" : "+g+" : "+b);
            // Only a full six-character rrggbb result is returned. Missing channels, over-long
            // parts and unpadded decimals all give "", the same result as a parse failure.
            if((r+""+g+""+b).length() == 6) return r+""+g+""+b;
        }catch (Exception e){e.printStackTrace();}
        return "";
    }
    public String getLocalIpAddress() {
        String ip = "";
        try{
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            // The outer loop stops at the first interface that gives a non-loopback address
            // containing a dot, which skips IPv6 forms.
            while (enumNetworkInterfaces.hasMoreElements() && ip.contentEquals("")) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()&&inetAddress.getHostAddress().toString().indexOf(".") > 0) {
                        ip = inetAddress.getHostAddress().toString();
                        break;
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}

        if(ip.contentEquals("")) {
            try{
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    int ip_ = wifiManager.getConnectionInfo().getIpAddress();
                    byte[] bytes_i_praddress = new byte[]{(byte) (ip_ & 0xFF),
                            (byte) ((ip_ >> 8) & 0xFF),
                            (byte) ((ip_ >> 16) & 0xFF),
                            (byte) ((ip_ >> 24) & 0xFF)};

                    ip = (bytes_i_praddress[0] & 0xFF) + "." +
                            (bytes_i_praddress[1] & 0xFF) +
                            "." +
                            (bytes_i_praddress[2] & 0xFF) +
                            "." +
                            (bytes_i_praddress[3] & 0xFF);
                }
            }catch (Exception e){e.printStackTrace();}
        }
        return ip;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {return START_STICKY;}
    public class LocalBinder extends Binder {
        HAService getService(){ return HAService.this;}
    }

    public class UpdateDeviceThread extends Thread{
        private Context context;
        private boolean is_running = true;
        public UpdateDeviceThread(Context _context){
            this.context = _context;
            // Creating the thread resets the shared service state to 0 before any check runs.
            state = 0;
        }
        public void end(){ this.is_running = false; }
        public void run() {
            boolean is_updated = false;
            try{
                DatabaseManager dm = new DatabaseManager(context);
                if(is_running) {
                    try {
                        JSONObject d_obj = dm.getDeviceIdDateList();
                        if (d_obj != null) {
                            JSONObject post_data = new JSONObject();
                            post_data.put("action", "ck_device_list");
                            post_data.put("gateway_id", Fun.getSsid(context));
                            post_data.put("app_version", Fun.version);
                            post_data.put("device_id_list", d_obj.getString("id_list"));
                            post_data.put("device_update_date_list", d_obj.getString("date_list"));
                            String res_str = Fun.post(Fun.server_api, post_data);
                            Log.e("init update device", res_str);
                            JSONObject res_obj = new JSONObject(res_str);
                            // Of the failure replies, only "not_latest_version" stops the thread
                            // early, with state 6. Any other failure falls through as not updated,
                            // which leads to a retry.
                            if (!res_obj.getString("result").contentEquals("1")) {
                                if (res_obj.getString("msg").contentEquals("not_latest_version")) {
                                    if (res_obj.has("expire_url"))
                                        expire_url = "<br>&nbsp;<br><a href='" + res_obj.getString("expire_url") + "'>" + res_obj.getString("expire_url") + "</a><br>&nbsp;";
                                    state = 6;
                                    dm.close();
                                    end();
                                    return;
                                }
                            } else {
                                dm.setName(res_obj.getString("gateway_name"));
                                JSONArray updaArr = res_obj.getJSONArray("data");
                                for (int i = 0; i < updaArr.length(); i++) dm.updateDevice(updaArr.getJSONObject(i));
                                // The device cache and both feedback maps are rebuilt only when
                                // the server reports state "1". Rows from "data" are stored in
                                // every success case.
                                if (res_obj.getString("state").contentEquals("1")) {
                                    is_updated = true;
                                    deviceArr = dm.getDevice(context);
                                    feedbackControlObj = new JSONObject();
                                    acFeedbackControlObj = new JSONObject();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("UpdateDeviceThread", "fail to update device");
                        e.printStackTrace();
                    }
                }
                dm.close();
            }catch (Exception e){e.printStackTrace();}
            if(is_running) {
                if (is_updated) {
                    // When state is 2, 3 or 5, the service is restarted instead of re-initialised
                    // in place.
                    if (state != 2 && state != 3 && state != 5) {
                        state = 1;

                        end();
                        // Client sockets are closed and given 200 ms to shut down before init(),
                        // so that a new listener is not started while the old one is still open.
                        if(ls_c != null){
                            ls_c.closeAllSocket();
                            ls_c = null;
                            try{Thread.sleep(200);}catch (Exception e){e.printStackTrace();}
                        }
                        init();
                    } else {
                        if(is_running){ end(); restart(); }
                    }
                } else {
                    // When nothing was updated, a client listener is still started, and after 5 s
                    // the whole update is restarted unless end() was called first.
                    initClientListener();
                    try {
                        Thread.sleep(5000);
                    }catch (Exception e){e.printStackTrace();}
                    if(is_running){ end(); restart(); }
                }
            }
        }
    }

/////////////////////////listener start/////////////////////////////
    public interface MainListener{
        public void log(String _str);
        public void showToast(String _str);
        public void onVC(String _str);
        public String getLocalIp();
        public void test(String _str);
    }
}
