/*
 * Finds UPnP internet gateways on the local network and manages TCP and UDP port mappings on them
 * through SOAP calls to their WANIPConnection service. Building the object starts a loop that,
 * once a minute, sends an M-SEARCH multicast and replaces the shared gwArr with every replying
 * gateway whose description lists a controlURL. addPortFor reads existing mappings through
 * getPortMapping, picks a free port with getNextAvailablePort, then runs postAddPort on each
 * gateway, which deletes the old mapping before adding TCP and then UDP. Every SOAP request goes
 * through postUPnP, which returns the response body, an empty string, or the marker
 * "ConflictInMappingEntry".
 */
package com.brilarex.haserver.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortForwardHandler {

    public static final String TAG = "PortForwardHandler";
    /**
     * M-SEARCH request asking every device type (ssdp:all) to answer within MX 3 seconds; each
     * header ends in CRLF and the empty line at the end closes the request.
     */
    private final String discoveryContent = "M-SEARCH * HTTP/1.1\r\n"
                                          + "ST: ssdp:all\r\n"
                                          + "HOST: 239.255.255.250:1900\r\n"
                                          + "MX: 3\r\n"
                                          + "MAN: \"ssdp:discover\"\r\n"
                                          + "\r\n";
    /**
     * Service type without its version: replies and descriptions are matched with contains, and
     * SOAP calls append ":1" to form the service id.
     */
    private final String schemasPortforward = "urn:schemas-upnp-org:service:WANIPConnection";
    /**
     * Lease in seconds (600) sent with every AddPortMapping; loop sleeps a tenth of it, so
     * mappings are found again well before they expire.
     */
    public static final int DURATION = 60 * 10;
    /**
     * Lowest external port getNextAvailablePort will hand out; getPortMapping records any port
     * read below it as 0.
     */
    private final int basePort = 8100;

    private boolean isRun = true;

    public PortForwardHandler() {
        // Returns at once, because both the search and the wait run on their own threads; gwArr
        // stays empty for about the 5-second listen window, so hasUPnpGateway reports false right
        // after construction.
        loop();
    }

    private void loop() {

        if (isRun) {
            searchUPnPGateway();
            // Each round starts one new thread that waits and then calls loop again, so one
            // sleeping thread carries the cycle forward at any time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 600 * 1000 / 10 gives 60000 ms between searches; an interrupt only shortens
                    // the wait.
                    try {Thread.sleep(DURATION * 1000 / 10);} catch (Exception e) {}
                    loop();
                }
            }).start();
        }

    }

    /**
     * Shared between the search thread, which swaps in a whole new array, and callers of the
     * public methods, with no locking; it is never filled in place.
     */
    private JSONArray gwArr = new JSONArray();

    private void searchUPnPGateway() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                DatagramSocket client = null;
                InetAddress addr = null;
                byte[] sndBuffer = discoveryContent.getBytes();
                byte[] recBuffer = new byte[1024];

                try {
                    client = new DatagramSocket();
                    addr = InetAddress.getByName(Fun.multicast_addr);
                    client.send(new DatagramPacket(sndBuffer, sndBuffer.length, addr, 1900));
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any setup or send failure the thread ends here, and the gateways found by
                    // the previous round stay in place.
                    client = null;
                }

                if (client == null) {
                    return;
                }

                DatagramPacket recPacket = new DatagramPacket(recBuffer, recBuffer.length);
                long start = System.currentTimeMillis();
                JSONArray res = new JSONArray();

                // Collects replies from every device that answers within 5 seconds of sending the
                // request.
                while (System.currentTimeMillis() - start < 1000 * 5) {
                    try {

                        // The timeout is what is left of the 5-second window, so a receive never
                        // runs past it; for example, after 1200 ms the socket waits at most 3800
                        // ms.
                        client.setSoTimeout((int) (1000 * 5 - (System.currentTimeMillis() - start)));
                        // A timeout throws and lands in the empty catch below; the while condition
                        // then ends the loop.
                        client.receive(recPacket);

                        // recBuffer is reused for every packet, so only this packet's length is
                        // read; replies longer than 1024 bytes are cut off.
                        String dataStr = new String(recBuffer, 0, recPacket.getLength());
                        String[] lines = dataStr.split("\r\n");

                        boolean hasPortForward = false; //only urn:schemas-upnp-org:service:WANIPConnection
                        for (int i=0 ; i<lines.length ; i++){
                            // A reply counts if any of its lines mentions the service type,
                            // whether in the ST, USN or another header.
                            if (lines[i].contains(schemasPortforward)) {
                                hasPortForward = true;
                            }
                        }
                        if (hasPortForward) {

                            JSONObject jsonObj = new JSONObject();

                            for (int i=0 ; i<lines.length ; i++){
                                // The match is case-sensitive, so a header sent as "Location:" is
                                // skipped; if a reply carries several, the last one wins.
                                if (lines[i].startsWith("LOCATION:")) {
                                    jsonObj.put("desc", lines[i].replace("LOCATION:", "").trim());
                                }
                            }

                            if (jsonObj.has("desc")) {
                                res.put(jsonObj);
                            }

                        }

                    } catch (Exception e) {}
                }

                // Built in a local array and swapped in as a whole at the end, so readers never
                // see a half-filled list.
                JSONArray gwArr = new JSONArray();

                for (int i=0 ; i<res.length() ; i++) {

                    try {

                        JSONObject jsonObj = res.getJSONObject(i);
                        if (!jsonObj.has("desc")) {
                            continue;
                        }

                        String desc = Fun.get(jsonObj.getString("desc")); //get xml desc from url

                        JSONObject gwObj = parseDesc(desc);

                        if (gwObj == null) {
                            continue;
                        }

                        if (!gwObj.has("controlURL")) {
                            continue;
                        }

                        String location = jsonObj.getString("desc");
                        int hostAt = location.indexOf("://");
                        if (hostAt <= 0) {
                            continue;
                        }
                        hostAt += 3;
                        int slashAt = location.indexOf("/", hostAt);
                        if (slashAt <= hostAt) {
                            continue;
                        }

                        gwObj.put("baseURL", location.substring(0, slashAt));
                        gwArr.put(i, gwObj);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Replaces the list even when it is empty, so a round that finds nothing clears
                // the gateways of the round before.
                PortForwardHandler.this.gwArr = gwArr;

                client.close();

            }
        }).start();

    }

    /**
     * Walks each <service>...</service> block of the description in turn and returns the URLs of
     * the last block that names the WANIPConnection service, or null if none does; a missing tag
     * gives an empty string for that key.
     */
    private JSONObject parseDesc(String desc) {

        JSONObject gwObj = null;

        while (!desc.contentEquals("")) {

            int a = desc.indexOf("<service>");
            if (a < 0) {
                desc = "";
                break;
            }

            // 9 is the length of "<service>", so a now points at the block's first character.
            a += 9;
            int b = desc.indexOf("</service>");

            // Covers both a missing closing tag (-1) and a closing tag found before the opening
            // one; either ends the scan.
            if (b < a) {
                desc = "";
                break;
            }

            String service = desc.substring(a, b);

            // 10 is the length of "</service>", so the next pass starts after this block.
            desc = desc.substring(b + 10);

            if (service.contains("urn:schemas-upnp-org:service:WANIPConnection")) {

                try {

                    gwObj = new JSONObject();

                    gwObj.put("controlURL", parseTextInTag("<controlURL>", "</controlURL>", service));
                    gwObj.put("eventSubURL", parseTextInTag("<eventSubURL>", "</eventSubURL>", service));
                    gwObj.put("SCPDURL", parseTextInTag("<SCPDURL>", "</SCPDURL>", service));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return gwObj;
    }

    /**
     * Returns the text between the first start tag and the next end tag after it, or "" when
     * either is missing; e.g. "<b>" and "</b>" on "x<b>5</b>" give "5".
     */
    private static String parseTextInTag(String start, String end, String text) {
        int a = text.indexOf(start);
        if (a >= 0) {
            text = text.substring(a + start.length());
            int b = text.indexOf(end);
            if (b >= 0) {
                text = text.substring(0, b);
                return text;
            }
        }
        return "";
    }

    public boolean hasUPnpGateway() {
        Log.d(TAG, "hasUPnpGateway: "+gwArr.length());
        return gwArr.length() > 0;
    }

    /**
     * Picks an external port at or above basePort that no gateway already uses and maps it on
     * every gateway. If ip already has a mapping, that mapping's local port is reused. pa collects
     * the existing mappings and is filled as a side effect. Returns the port, or 0 when there is
     * no gateway, no free port below 10000 or no gateway took the mapping.
     */
    public int addPortFor(final String ip, final JSONArray pa, final int innerPort) {

        // state from postAddPort
        // -1 : mapping conflict, try the next port
        //  1 : succeed
        //  0 : failed

        int port = 0;
        port = getNextAvailablePort(gwArr, ip, pa);

        if (port == 0) {
            return 0;
        }

        // With innerPort 0 the device listens on the same port it is reached at from outside.
        int inPort = port;
        if (innerPort != 0) {
            inPort = innerPort;
        }

        int gi = 0;
        boolean mapped = false;

        // Tries every gateway with the same port; a conflict on any of them bumps the port and
        // starts again from the first gateway, so all gateways end up mapping the same number,
        // e.g. a conflict on 8100 at the second gateway retries 8101 from gateway 0.
        while (gi < gwArr.length()) {
            try {
                JSONObject gwObj = gwArr.getJSONObject(gi);
                int state = postAddPort(gwObj, ip, port, inPort);
                // One gateway that accepts both protocols is enough for success; gateways that
                // answer 0 are skipped without a retry.
                if (state == 1) mapped = true;
                if (state == -1) {
                    port++;
                    if (port >= 10000) {
                        return 0;
                    }
                    gi = 0;
                    continue;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            gi++;
        }

        return mapped ? port : 0;
    }

    /**
     * Asks each gateway for its mappings and returns the external port of the first one whose
     * internal client equals ip, or 0 when no gateway has one.
     */
    public int getAssignedPortForIp(final String ip) {

        // Local copy, so a search finishing mid-loop cannot swap the array out from under the
        // index.
        JSONArray gwArr = this.gwArr;

        if (gwArr.length() == 0) {
            return 0;
        }

        int res = 0;

        for (int i=0 ; i<gwArr.length() ; i++) {
            try {
                // A fresh array per gateway, since getPortMapping appends to the array it is
                // given.
                JSONArray pa = new JSONArray();
                pa = getPortMapping(gwArr.getJSONObject(i), pa);
                for (int j=0 ; j<pa.length() ; j++) {
                    if (pa.getJSONObject(j).getString("local_ip").contentEquals(ip)) {
                        return pa.getJSONObject(j).getInt("ext_port");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return res;
    }

    /**
     * Reads every gateway's mappings into excludeArr and returns the first port from basePort up
     * to 9999 that none of them uses; returns at once with the local port if ip already has a
     * mapping, and 0 when there is no gateway or no free port.
     */
    private int getNextAvailablePort(JSONArray gatewayArr, String ip, JSONArray excludeArr) {

        if (gatewayArr.length() == 0) {
            return 0;
        }

        int res = basePort;
        boolean isPortUsed = true;

        JSONArray portArr = new JSONArray() ;

        for (int i=0 ; i<gatewayArr.length() ; i++) {

            try {
                JSONObject gw = gatewayArr.getJSONObject(i);
                // getPortMapping appends to excludeArr and returns that same array, so with two
                // gateways the first gateway's entries are scanned again; repeats in portArr do
                // not change the membership test.
                JSONArray gwResPortArr = getPortMapping(gw, excludeArr);

                for (int j=0 ; j<gwResPortArr.length() ; j++) {

                    Log.e("already matched port", gwResPortArr.getJSONObject(j).getString("local_ip")+" : "+gwResPortArr.getJSONObject(j).getInt("ext_port")+" -> "+gwResPortArr.getJSONObject(j).getInt("local_port"));

                    if (gwResPortArr.getJSONObject(j).getString("local_ip").contentEquals(ip)) {
                        return gwResPortArr.getJSONObject(j).getInt("local_port");
                    }

                    portArr.put(gwResPortArr.getJSONObject(j).getInt("ext_port"));

                    // Both external and local ports are kept as taken, so the chosen port clashes
                    // with neither; the local port is added only when it differs, to skip an exact
                    // repeat.
                    if (gwResPortArr.getJSONObject(j).getInt("local_port") != gwResPortArr.getJSONObject(j).getInt("ext_port")) {
                        portArr.put(gwResPortArr.getJSONObject(j).getInt("local_port"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Linear search upward: with 8100 and 8101 taken, 8100 and 8101 are rejected and 8102 is
        // returned; entries stored as 0 never match since res starts at 8100.
        while (isPortUsed && res < 10000) {

            isPortUsed = false;

            for (int i=0 ; i<portArr.length() ; i++) {
                try {
                    int tmpPort = portArr.getInt(i);
                    if (!isPortUsed && tmpPort == res) {
                        isPortUsed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

            }

            if (isPortUsed) {
                res++;
            }
        }

        // Every port from 8100 to 9999 was taken, so there is nothing to hand out.
        if (isPortUsed) {
            res = 0;
        }

        return res;
    }

    /**
     * Asks the gateway for mapping 0, 1, 2 and so on until postUPnP returns an empty string, which
     * is what it gives when the gateway answers with an error past the last entry or the call
     * fails; each usable entry is appended to resArr, which is also returned.
     */
    private JSONArray getPortMapping(JSONObject gwObj, JSONArray resArr) {

        try {

            boolean shouldContinue = true;

            try {

                int i = 0;

                while (shouldContinue) {

                    String response = postUPnP(gwObj.getString("baseURL")+gwObj.getString("controlURL"),
                            schemasPortforward+":1",
                            "GetGenericPortMappingEntry"
                            ,"<NewPortMappingIndex>"+i+"</NewPortMappingIndex>");

                    if (response.contentEquals("")) {
                        shouldContinue = false;
                        break;
                    } else {
                        String local_ip = parseTextInTag("<NewInternalClient>", "</NewInternalClient>", response);
                        for (int j=0 ; j<resArr.length() ; j++) {
                            resArr.getJSONObject(j).getString("local_ip").contentEquals(local_ip);
                        }

                        if (!local_ip.contentEquals("")) {

                            JSONObject jsonObject = new JSONObject();
                            // Defaults that stay when a field is missing, not a number, or below
                            // basePort.
                            jsonObject.put("local_ip", "");
                            jsonObject.put("ext_port", 0);
                            jsonObject.put("local_port", 0);

                            if (!local_ip.contentEquals("")) {
                                jsonObject.put("local_ip", local_ip);
                            }

                            String ext_port = parseTextInTag("<NewExternalPort>", "</NewExternalPort>", response);
                            if (!ext_port.contentEquals("")) {
                                try {
                                    int ccc = Integer.parseInt(ext_port);
                                    if (ccc >= basePort) {
                                        jsonObject.put("ext_port", ccc);
                                    }
                                } catch (Exception e) {}
                            }

                            String local_port = parseTextInTag("<NewInternalPort>", "</NewInternalPort>", response);
                            if (!local_port.contentEquals("")) {
                                try {
                                    int ccc = Integer.parseInt(local_port);
                                    if (ccc >= basePort) {
                                        jsonObject.put("local_port", ccc);
                                    }
                                } catch (Exception e) {}
                            }

                            Log.e("getPortMapping", jsonObject.getString("local_ip")+" : "+jsonObject.getString("ext_port")+" -> "+jsonObject.getString("local_port"));

                            // Keeps an entry only if it has a client and at least one port at or
                            // above basePort, so mappings wholly below 8100 are left out.
                            if (!jsonObject.getString("local_ip").contentEquals("") && jsonObject.getInt("ext_port") + jsonObject.getInt("local_port") != 0) {
                                resArr.put(jsonObject);
                            }

                        }
                    }

                    i++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resArr;
    }

    /**
     * Returns 1 only when both TCP and UDP were added, -1 when the TCP add hit a mapping conflict,
     * and 0 otherwise; the caller uses -1 to move to the next port.
     */
    private int postAddPort(JSONObject gwObj, String local_ip, int externalPort, int internalPort) throws Exception {

        int res = 0;

        // Clears any mapping already on this external port first; its result is ignored, so adding
        // goes ahead either way.
        postDeletePort(gwObj, local_ip, externalPort);

        Log.e("addPort", gwObj.getString("baseURL") + " -> local_ip: " + local_ip+", port: "+externalPort);

        String body = "<NewRemoteHost></NewRemoteHost>"
                +"<NewExternalPort>"+externalPort+"</NewExternalPort>"
                +"<NewProtocol>TCP</NewProtocol>"
                +"<NewInternalPort>"+internalPort+"</NewInternalPort>"
                +"<NewInternalClient>"+local_ip+"</NewInternalClient>"
                +"<NewEnabled>1</NewEnabled>"
                +"<NewPortMappingDescription>Control-Free ONVIF IP Cam</NewPortMappingDescription>"
                +"<NewLeaseDuration>" + DURATION +"</NewLeaseDuration>";

        String response = postUPnP(gwObj.getString("baseURL") + gwObj.getString("controlURL"),
                schemasPortforward+":1",
                "AddPortMapping",
                body);

        Log.e("addPort", "result: "+response);

        // UDP is tried only after TCP succeeds; a conflict on the UDP add yields 0, not -1.
        if (response.contains("AddPortMappingResponse")) {

            body = "<NewRemoteHost></NewRemoteHost>"
                    +"<NewExternalPort>"+externalPort+"</NewExternalPort>"
                    +"<NewProtocol>UDP</NewProtocol>"
                    +"<NewInternalPort>"+internalPort+"</NewInternalPort>"
                    +"<NewInternalClient>"+local_ip+"</NewInternalClient>"
                    +"<NewEnabled>1</NewEnabled>"
                    +"<NewPortMappingDescription>Control-Free ONVIF IP Cam</NewPortMappingDescription>"
                    +"<NewLeaseDuration>" + DURATION +"</NewLeaseDuration>";

            response = postUPnP(gwObj.getString("baseURL") + gwObj.getString("controlURL"),
                    schemasPortforward+":1",
                    "AddPortMapping",
                    body);

            if (response.contains("AddPortMappingResponse")) {
                res = 1;
            }

        } else if (response.contains("ConflictInMappingEntry")) {
            return -1;
        }

        return res;
    }

    /**
     * Removes the TCP mapping and, only if that succeeded, the UDP one; returns 1 when both
     * deletions were acknowledged, else 0.
     */
    private int postDeletePort(JSONObject gwObj, String local_ip, int externalPort) throws Exception {

        int res = 0;

        Log.e("deletePort", gwObj.getString("baseURL") + " -> local_ip: " + local_ip+", port: "+externalPort);

        String body = "<NewRemoteHost></NewRemoteHost>"
                +"<NewExternalPort>"+externalPort+"</NewExternalPort>"
                +"<NewProtocol>TCP</NewProtocol>";

        String response = postUPnP(gwObj.getString("baseURL") + gwObj.getString("controlURL"),
                schemasPortforward+":1",
                "DeletePortMapping",
                body);

        Log.e("deletePort", "result: "+response);

        if (response.contains("DeletePortMappingResponse")) {

            body = "<NewRemoteHost></NewRemoteHost>"
                    +"<NewExternalPort>"+externalPort+"</NewExternalPort>"
                    +"<NewProtocol>UDP</NewProtocol>";

            response = postUPnP(gwObj.getString("baseURL") + gwObj.getString("controlURL"),
                    schemasPortforward+":1",
                    "DeletePortMapping",
                    body);

            if (response.contains("DeletePortMappingResponse")) {
                res = 1;
            }

        } else if (response.contains("ConflictInMappingEntry")) {
            return -1;
        }

        return res;
    }

    /**
     * Wraps postData in a SOAP envelope for actionName under serviceId, POSTs it with a quoted
     * "service#action" SOAPAction header, and returns the response body with line breaks removed.
     */
    private String postUPnP(String url, String serviceId, String actionName, String postData) {

        Log.e("postUPnP", "url: "+url+", serviceId: "+serviceId+", action: "+actionName);

        String bodyStr = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
                +"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                +"<s:Body>"
                +"<u:"+actionName+" xmlns:u=\""+serviceId+"\">"+postData+"</u:"+actionName+">"
                +"</s:Body>"
                +"</s:Envelope>";

        Log.e("postUPnP", bodyStr);

        HttpURLConnection conn = null;

        try {
            URL urlOne = new URL(url);
            conn = (HttpURLConnection)urlOne.openConnection();
            // Each request waits at most 5 seconds to connect and 5 seconds per read, which bounds
            // each step of the gateway loops.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
            conn.setRequestProperty("Soapaction", "\""+serviceId+"#"+actionName+"\"");

            conn.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(bodyStr);
            dos.flush();
            dos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // conn can be set even when writing failed; reading then throws and takes the error path
        // below.
        if (conn != null) {
            String response = "";

            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer result = new StringBuffer();

                String line = null;

                // readLine strips line breaks; callers only search for substrings, so the joined
                // text still matches.
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                in.close();
                response = result.toString();
            } catch (Exception e) {

                // error body is only checked for a mapping conflict, otherwise an empty response is returned
                String errorResponse = "";

                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuffer result = new StringBuffer();

                    String line = null;

                    while ((line = in.readLine()) != null) {
                        result.append(line);
                    }
                    in.close();
                    errorResponse = result.toString();
                } catch (Exception ee) {}

                // Only AddPortMapping turns an error into the conflict marker; any other failed
                // action returns "", which getPortMapping reads as the end of the list.
                if (actionName.contentEquals("AddPortMapping")) {
                    if (errorResponse.contains("ConflictInMappingEntry")) {
                        Log.e("postUPnP", "AddPortMapping: ConflictInMappingEntry");
                        response = "ConflictInMappingEntry";
                    }
                }
            }

            return response;
        }

        return "";
    }

}
