/*
 * Queries or switches a networked plug through its basicevent SOAP service, or subscribes to its
 * events, on a background thread, and delivers a JSON result to a listener. doInBackground
 * prepares a failure object, then sendCommand picks the request: a SOAP POST through postContent,
 * or a raw SUBSCRIBE through subscribe. parseResponse turns the XML reply into one or two status
 * objects. The device port is not fixed: the static portIndex selects one of three entries in
 * portArr, and a "change_port" reply advances it so the next task, for any device, tries the next
 * port. getLocalIpAddress supplies the callback host for subscriptions.
 */
package com.brilarex.haserver.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.brilarex.haserver.extend.InterfaceWemo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WemoAsyncTask extends AsyncTask<Void, Void, JSONObject> {
    private Context context;
    private Listener listener;
    private Action action;
    private JSONObject valueObj;
    /**
     * Shared by every instance and thread; advanced only after a "change_port" reply, cycling 0,
     * 1, 2, 0, so ports 49154, 49153 and 49152 are tried in turn.
     */
    public static int portIndex = 0;
    public static final int[] portArr = new int[] {
            49154,
            49153,
            49152
    };

    public WemoAsyncTask(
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
        // Returned unchanged for TOGGLE, NONE, an empty address, or a failed request.
        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("address", valueObj.getString("address"));
            resultObj.put("udn", valueObj.getString("udn"));
            resultObj.put("result", false);
            resultObj.put("msg", "error");
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            String address = valueObj.getString("address");

            String responseStr = "";
            if(action == Action.GET_STATE || action == Action.ON || action == Action.OFF
                    || action == Action.SUBSCRIBE) {
                responseStr = sendCommand(address, action);
            }

            // The caller receives msg "change_port" plus the action and decides whether to resend;
            // this task does not retry by itself.
            if(responseStr.contentEquals("change_port")) {
                resultObj.put("msg", responseStr);
                resultObj.put("action", action);

                portIndex = (portIndex + 1) % portArr.length;

                return resultObj;
            }

            JSONArray tempArr = parseResponse(valueObj, responseStr);
            if(tempArr != null) {
                // One element means only the on/off state was found, and that object is returned
                // as-is, without action or msg. Any other length, including an empty array from a
                // failed parse, is stored under "status" in the default object, whose result stays
                // false.
                if(tempArr.length() == 1) {
                    return tempArr.getJSONObject(0);
                } else {
                    resultObj.put("status", tempArr);
                }
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return resultObj;
    }

    private String sendCommand(String address, Action action) {
        // Returning "" makes doInBackground fall through to the default failure object.
        if(address.contentEquals("")) {
            Log.e("WemoAsyncTask", "sendCommand: No address");
            return "";
        }

        String body = "";
        String soapAction = "";

        if(action == Action.GET_STATE) {
            Log.e("WemoAsyncTask", "Action.GET_STATE");
            soapAction = "GetBinaryState";
            // A GetBinaryState query; the reply carries the current state in a BinaryState element
            // that parseResponse reads.
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope" +
                    "/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                    "<s:Body>\n" +
                    "<u:" + soapAction +
                    " xmlns:u=\"urn:Belkin:service:basicevent:1\">\n" +
                    "<BinaryState>1</BinaryState>\n" +
                    "</u:"  + soapAction + ">\n" +
                    "</s:Body>\n" +
                    "</s:Envelope>";
        }

        else if(action == Action.ON || action == Action.OFF) {
            Log.e("WemoAsyncTask", "Action.ON / Action.OFF");
            soapAction = "SetBinaryState";
            // A SetBinaryState request carrying 1 for ON and 0 for OFF; the reply is parsed in the
            // same way as a state query.
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope" +
                    "/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                    "<s:Body>\n" +
                    "<u:" + soapAction +
                    " xmlns:u=\"urn:Belkin:service:basicevent:1\">\n" +
                    "<BinaryState>" + (action == Action.ON ? "1" : "0") + "</BinaryState>\n" +
                    "<Duration></Duration>\n" +
                    "<EndAction></EndAction>\n" +
                    "<UDN></UDN>\n" +
                    "</u:"  + soapAction + ">\n" +
                    "</s:Body>\n" +
                    "</s:Envelope>";
        }

        else if(action == Action.SUBSCRIBE) {
            // A SocketException, such as a refused connection, or a FileNotFoundException counts
            // as the wrong port; any other error yields "".
            try {
                return subscribe(address);
            } catch(java.net.SocketException ex) {
                return "change_port";
            } catch(java.io.FileNotFoundException ex) {
                return "change_port";
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        // HttpURLConnection throws FileNotFoundException for a 404 status, which is taken as the
        // wrong port; any other failure, timeouts included, gives "" and hence the default failure
        // object.
        try {
            return postContent(address, soapAction, body);
        } catch(java.io.FileNotFoundException ex) {
            return "change_port";
        } catch(Exception ex) {
        }
        return "";
    }

    protected void onPostExecute(JSONObject result) {
        if (listener != null)
            listener.onComplete(result);
    }

    public static String postContent(
            String address, String soapAction, String body
    ) throws Exception {
        String url = "http://" + address + ":"
                + portArr[portIndex] + "/upnp/control/basicevent1";
        URL requestUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty(
                "SOAPACTION",
                "\"urn:Belkin:service:basicevent:1#" + soapAction + "\""
        );
        connection.setRequestProperty("Accept", "");
        connection.setRequestProperty("Connection", "close");
        connection.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        // writeBytes keeps only the low byte of each char, which is enough for this ASCII-only
        // body.
        wr.writeBytes(body); wr.flush();
        wr.close();

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String str;
        StringBuffer content = new StringBuffer();
        // Lines are joined without separators, so the result is the whole XML body on one line.
        while ((str = in.readLine()) != null) {
            content.append(str);
        }
        in.close();

        return content.toString();
    }

    /**
     * Needs exactly one BinaryState element. Its text is split on "|": the first field is the
     * on/off flag and the eighth, when present, is turned into a watt figure. Any parse error
     * leaves whatever was already added.
     */
    public static JSONArray parseResponse(JSONObject valueObj, String res) {
        JSONArray resultArr = new JSONArray();

        if(res.contentEquals("")) {
            return resultArr;
        }

        try {
            Document doc = loadXMLFromString(res);
            NodeList nodes = doc.getElementsByTagName("BinaryState");
            if(nodes.getLength() != 1) {
                return resultArr;
            }

            Node node = nodes.item(0);
            String text = node.getTextContent();
            String[] texts = text.split("\\|");
            if(texts.length <= 0) {
                return resultArr;
            }

            JSONObject statusObj = new JSONObject();
            statusObj.put("address", valueObj.getString("address"));
            statusObj.put("udn", valueObj.getString("udn"));
            statusObj.put("result", true);
            // Any first field other than "0" counts as on, e.g. "1" or "8".
            statusObj.put("state", texts[0].contentEquals("0") ? "off" : "on");
            resultArr.put(statusObj);

            // Fewer than eight fields, e.g. a plain "1", yield only the state object.
            if(texts.length <= 7) {
                return resultArr;
            }

            // Worked example: an eighth field "12345" gives 123.45, Math.round makes 123, and
            // dividing by 10 yields "watt:12.3"; a non-numeric field throws and keeps only the
            // state object.
            double watt = ((double)Double.parseDouble(texts[7])) / 100;

            JSONObject wattObj = new JSONObject();
            wattObj.put("address", valueObj.getString("address"));
            wattObj.put("udn", valueObj.getString("udn"));
            wattObj.put("result", true);
            wattObj.put("state", "watt:" + ((double)Math.round(watt)) / 10);
            resultArr.put(wattObj);

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return resultArr;
    }

    private static Document loadXMLFromString(String xml) throws Exception
    {
        // Rejects DOCTYPE declarations where the parser supports that feature and leaves entity
        // references unexpanded; parse errors propagate to parseResponse, which returns the empty
        // array.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch(Exception ex) {
            // feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);
    }

    /**
     * Opens a raw TCP connection and sends an HTTP/1.0 SUBSCRIBE for the timesync1 event path,
     * asking the device to call this host back on InterfaceWemo.SUBSCRIBE_PORT for 3600 seconds.
     */
    private String subscribe(String address) throws Exception {
        String destip = address + ":" + portArr[portIndex];

        String[] hostports = destip.split(":");
        int port = 80;
        if(hostports.length > 1) {
            port = Integer.parseInt(hostports[1]);
        }

        Socket s = new Socket();
        s.setReuseAddress(true);
        InetSocketAddress sockAddr = new InetSocketAddress(InetAddress.getByName(hostports[0]), port);
        // Waits at most 3 seconds to connect; a refusal raises a SocketException, which
        // sendCommand turns into "change_port".
        s.connect(sockAddr, 3000);

        PrintWriter writer = new PrintWriter(s.getOutputStream());
        writer.println("SUBSCRIBE /upnp/event/timesync1 HTTP/1.0");
        writer.println("CALLBACK: <http://" + getLocalIpAddress() + ":" + InterfaceWemo.SUBSCRIBE_PORT + ">");
        writer.println("NT: upnp:event");
        writer.println("TIMEOUT: Second-3600");
        writer.println("HOST: " + destip);
        writer.println("");
        writer.flush();

        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String str;
        StringBuffer content = new StringBuffer();
        // No read timeout is set, so this blocks until the device closes the connection.
        while ((str = in.readLine()) != null) {
            content.append(str);
        }
        in.close();

        String res = content.toString();

        if(res.startsWith("HTTP/1.1 200 OK")) {

        }

        // Called whatever the device answered, on the background thread rather than through
        // onPostExecute; listener must be non-null here.
        listener.onSubscribe(address);

        return "";
    }

    /**
     * Returns the first dotted, non-loopback address not starting with 192.168.58., scanning
     * interfaces until one yields a match. Falls back to the Wi-Fi address, and returns "" if both
     * fail.
     */
    public String getLocalIpAddress() {
        String addr = "";

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaces.hasMoreElements()
                    && addr.contentEquals("")) {
                NetworkInterface networkInterface = interfaces
                        .nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface
                        .getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress.getHostAddress()
                            .toString().indexOf(".") > 0
                            && !inetAddress.getHostAddress().toString()
                            .startsWith("192.168.58.")) {
                        addr = inetAddress.getHostAddress().toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(addr.contentEquals("")) {
            try {
                WifiManager wifi = (WifiManager)context.getSystemService(
                        Context.WIFI_SERVICE
                );
                if (wifi != null) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (info != null) {
                        int ipAddress = info.getIpAddress();
                        byte[] ip = {(byte) (ipAddress & 0xFF),
                                (byte) ((ipAddress >> 8) & 0xFF),
                                (byte) ((ipAddress >> 16) & 0xFF),
                                (byte) (ipAddress >> 24 & 0xFF)};

                        addr = (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return addr;
    }


    public enum Action {
        NONE,
        GET_STATE,
        ON,
        OFF,
        TOGGLE,
        SUBSCRIBE
    }


    public interface Listener {
        void onComplete(JSONObject result);
        void onSubscribe(String address);
    }
}
