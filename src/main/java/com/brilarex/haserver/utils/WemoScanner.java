/*
 * Finds devices that answer an SSDP search for the basicevent service and reports each one as
 * name, IP and UDN. The constructor starts the thread. run multicasts a single M-SEARCH, collects
 * the LOCATION header of every reply for about five seconds, then downloads each location with
 * Fun.get and extracts friendlyname and udn with getTagValue. The listener is called on this
 * thread: onComplete receives the array, and onFail receives ERROR_NOT_AVAILABLE if the send or
 * the later processing throws.
 */
package com.brilarex.haserver.utils;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class WemoScanner extends Thread {
    private static String TAG = "WemoScanner";
    public static int ERROR_NOT_AVAILABLE = 1;
    public static int ERROR = 2;

    private Listener listener;
    private boolean is_run = false;

    public interface Listener {
        void onComplete(JSONArray result);
        void onFail(int err);
    }

    public WemoScanner(
            Listener listener
    ) {
        this.listener = listener;

        Log.d(TAG, "init");

        start();
    }

    @Override
    public void run() {
        is_run = true;

        JSONArray result = new JSONArray();

        try {
            String message = "M-SEARCH * HTTP/1.1\r\n" +
                    "ST: urn:Belkin:service:basicevent:1\r\n" +
                    "MX: 1\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "\r\n";

            byte[] message_bytes = message.getBytes();
            int destPort = 1900;
            String destIP = Fun.multicast_addr;

            byte[] buf = new byte[1024];
            DatagramSocket sock = new DatagramSocket();

            sock.setBroadcast(true);
            // The request goes out once; a device whose reply is lost is simply missing from the
            // result.
            sock.send(new DatagramPacket(message_bytes, message_bytes.length, InetAddress.getByName(destIP), destPort));

            // collect SSDP responses for up to 5 seconds
            long startTime = System.currentTimeMillis();
            JSONArray deviceList = new JSONArray();
            while (true) {
                try {
                    // The receive timeout shrinks to the time left in the five-second window, e.g.
                    // 3800 ms after 1200 ms have passed.
                    sock.setSoTimeout(5000 - (int)(System.currentTimeMillis()-startTime));
                    DatagramPacket recv = new DatagramPacket(buf, buf.length);
                    sock.receive(recv);

                    String responseStr = new String(buf, 0, recv.getLength());
                    // One datagram holds a whole SSDP reply, so its header lines are split on CRLF
                    // here.
                    String[] responses = responseStr.trim().split("\\r\\n");
                    for(int i = 0; i < responses.length; i++) {
                        // The match is case-sensitive, so a header sent as "Location:" is skipped.
                        if(!responses[i].startsWith("LOCATION:")) {
                            continue;
                        }

                        // Keeps everything after the 9-character "LOCATION:" prefix as the
                        // description URL.
                        String url = responses[i].substring(9);

                        JSONObject deviceObj = new JSONObject();
                        deviceObj.put("url", url);
                        // The IP is taken from the packet's sender rather than from the URL.
                        deviceObj.put("ip", recv.getAddress().getHostAddress());

                        deviceList.put(deviceObj);
                    }

                    // Keeps listening until five seconds have passed; a receive timeout or any
                    // other receive error reaches the break through the empty catch.
                    if((System.currentTimeMillis()-startTime)<5000) {
                        continue;
                    }

                } catch (Exception e) {
                }
                break;
            }

            sock.close();

            for(int i = 0; i < deviceList.length(); i++) {
                String url = deviceList.getJSONObject(i).getString("url");

                // Each description is fetched in turn, so one slow device delays the whole result.
                String res = Fun.get(url);

                // getTagValue lowercases the document, so the name and UDN come back in lowercase.
                String deviceName = getTagValue(res, "friendlyname");
                String deviceUDN = getTagValue(res, "udn");
                String deviceIP = deviceList.getJSONObject(i).getString("ip");

                JSONObject deviceObj = new JSONObject();
                deviceObj.put("name", deviceName);
                deviceObj.put("ip", deviceIP);
                deviceObj.put("udn", deviceUDN);

                result.put(deviceObj);
            }

            if (listener != null)
                listener.onComplete(result);

        } catch(Exception e) {
            e.printStackTrace();

            listener.onFail(ERROR_NOT_AVAILABLE);
        }

        Log.e(TAG, "end");

        end();
    }

    /**
     * Case-insensitive lookup of the first element's text, e.g.
     * "<friendlyName>Lamp</friendlyName>" with find "friendlyname" gives "lamp". Any step that
     * finds nothing, or a tag found at index 0, returns "".
     */
    private String getTagValue(String str, String find) {
        str = str.toLowerCase();

        int startPos = str.indexOf("<" + find);
        if(startPos <= 0) {
            return "";
        }

        str = str.substring(startPos);

        int endPos = str.indexOf(">");
        if(endPos <= 0) {
            return "";
        }

        str = str.substring(endPos+1);

        endPos = str.indexOf("<");
        // Empty element text, such as "<udn></udn>", puts "<" at index 0 and also returns "".
        if(endPos <= 0) {
            return "";
        }

        str = str.substring(0, endPos);

        return str;
    }

    /**
     * Only clears the flag that run sets at start; it does not interrupt a scan already underway.
     */
    public void end() {
        is_run = false;
    }
}
