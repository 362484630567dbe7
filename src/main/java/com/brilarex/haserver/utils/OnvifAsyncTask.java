package com.brilarex.haserver.utils;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * ONVIF cameras: WS-Discovery on the LAN and the device and media SOAP calls, sent through
 * HttpWithAuthHandler with a WS-Security UsernameToken when credentials are given. Entries are
 * device service URLs, with or without "user:password@" before the host.
 */
public class OnvifAsyncTask {
    private static String TAG = "OnvifAsyncTask";
    public static final int WS_DISCOVERY_TIMEOUT = 3000;
    public static final int WS_DISCOVERY_PORT = 3702;

    public enum Action {
        GET_HOSTNAME,
        GET_CAPABILITY,
        SET_NETWORK_PROTOCOL,
        GET_STREAM
    }

    public interface Listener {
        void onComplete(JSONObject data);

        void onFeedback(String callbackAddress, String callbackData, Action action, String result);
    }

    /**
     * Probes for network video transmitters and returns ip -> first XAddr of each answer.
     */
    public static JSONObject discoverWsDevices() {
        JSONObject result = new JSONObject();
        DatagramSocket socket = null;
        try {
            String probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                    + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                    + "<e:Header><w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID>"
                    + "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
                    + "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>"
                    + "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
            byte[] data = probe.getBytes("UTF-8");
            socket = new DatagramSocket();
            socket.setSoTimeout(500);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(Fun.multicast_addr), WS_DISCOVERY_PORT));
            long end = System.currentTimeMillis() + WS_DISCOVERY_TIMEOUT;
            byte[] buf = new byte[8192];
            while (System.currentTimeMillis() < end) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (java.net.SocketTimeoutException e) {
                    continue;
                }
                String xAddrs = getTag(new String(p.getData(), 0, p.getLength(), "UTF-8"), "XAddrs");
                if (!xAddrs.contentEquals("")) {
                    String entry = xAddrs.trim().split("\\s+")[0];
                    result.put(getIpFromUrl(entry), entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socket != null) socket.close();
        Log.e(TAG, "discoverWsDevices: " + result);
        return result;
    }

    /**
     * The camera's host name, "unauthorized" when it refuses the credentials, "" on failure.
     */
    public static String getHostname(String entry) {
        String[] cred = getCredentialFromUrl(entry);
        JSONObject res = call(entry, cred.length > 1 ? cred[0] : "", cred.length > 1 ? cred[1] : "", "GetHostname", "device",
                "<GetHostname xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>");
        if (isUnauthorized(res)) return "unauthorized";
        return res == null ? "" : getTag(res.optString("result"), "Name");
    }

    /**
     * {"media": the media service's address}, or null when the camera gives none.
     */
    public static JSONObject getCapability(String entry, String username, String password) {
        try {
            JSONObject res = call(entry, username, password, "GetCapabilities", "device",
                    "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>All</Category></GetCapabilities>");
            if (res != null) {
                String xml = res.optString("result");
                int i = xml.indexOf("Media>");
                if (i >= 0) {
                    String media = getTag(xml.substring(i), "XAddr");
                    if (!media.contentEquals("")) {
                        JSONObject obj = new JSONObject();
                        obj.put("media", media);
                        return obj;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Moves the camera's RTSP service to port; true when the camera accepted it.
     */
    public static boolean setNetworkProtocol(String entry, String username, String password, int port) {
        String schemaNs = " xmlns=\"http://www.onvif.org/ver10/schema\"";
        JSONObject res = call(entry, username, password, "SetNetworkProtocols", "device",
                "<SetNetworkProtocols xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><NetworkProtocols>"
                        + "<Name" + schemaNs + ">RTSP</Name><Enabled" + schemaNs + ">true</Enabled><Port" + schemaNs + ">" + port + "</Port>"
                        + "</NetworkProtocols></SetNetworkProtocols>");
        return res != null && res.optInt("code") == 200;
    }

    /**
     * The RTSP URI of the first media profile, its port replaced by port when port is not 0.
     */
    public static String getStream(String entry, String username, String password, String mediaEntry, String mediaService, int port) {
        Log.e(TAG, "getStream: " + entry + " / " + mediaEntry);
        JSONObject res = call(mediaService, username, password, "GetProfiles", "media",
                "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>");
        if (res == null) return "";
        Matcher m = Pattern.compile("Profiles[^>]*\\stoken=\"([^\"]*)\"").matcher(res.optString("result"));
        if (!m.find()) return "";
        String schemaNs = " xmlns=\"http://www.onvif.org/ver10/schema\"";
        res = call(mediaService, username, password, "GetStreamUri", "media",
                "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><StreamSetup><Stream" + schemaNs + ">RTP-Unicast</Stream>"
                        + "<Transport" + schemaNs + "><Protocol>RTSP</Protocol></Transport></StreamSetup>"
                        + "<ProfileToken>" + m.group(1) + "</ProfileToken></GetStreamUri>");
        String uri = res == null ? "" : getTag(res.optString("result"), "Uri");
        if (uri.contentEquals("") || port == 0) return uri;
        String ip = getIpFromUrl(uri);
        int i = uri.indexOf(ip) + ip.length();
        String rest = uri.substring(i);
        if (rest.startsWith(":")) {
            int j = rest.indexOf("/");
            rest = j < 0 ? "" : rest.substring(j);
        }
        return uri.substring(0, i) + ":" + port + rest;
    }

    /**
     * The host of a URL such as "http://user:pass@192.168.0.20:80/onvif/device_service", or of a
     * bare "user:pass@192.168.0.20".
     */
    public static String getIpFromUrl(String url) {
        String host = getAuthority(url);
        int i = host.lastIndexOf("@");
        if (i >= 0) host = host.substring(i + 1);
        i = host.indexOf(":");
        return i >= 0 ? host.substring(0, i) : host;
    }

    /**
     * The URL's port, or its scheme's default (554 for rtsp, 80 otherwise).
     */
    public static int getPortFromUrl(String url) {
        String host = getAuthority(url);
        int i = host.lastIndexOf("@");
        if (i >= 0) host = host.substring(i + 1);
        i = host.indexOf(":");
        if (i >= 0) {
            try {
                return Integer.parseInt(host.substring(i + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url.startsWith("rtsp://") ? 554 : 80;
    }

    /**
     * {username, password} from the URL, {username} when no password is given, {} when none.
     */
    public static String[] getCredentialFromUrl(String url) {
        String host = getAuthority(url);
        int i = host.lastIndexOf("@");
        if (i < 0) return new String[0];
        String cred = host.substring(0, i);
        int j = cred.indexOf(":");
        return j < 0 ? new String[]{cred} : new String[]{cred.substring(0, j), cred.substring(j + 1)};
    }

    /**
     * "user:pass@ip" of the URL, or the ip alone when it has no credentials.
     */
    public static String getIpWithCredentialFromUrl(String url) {
        String host = getAuthority(url);
        int i = host.lastIndexOf("@");
        return (i >= 0 ? host.substring(0, i + 1) : "") + getIpFromUrl(url);
    }

    private static String getAuthority(String url) {
        int i = url.indexOf("://");
        String s = i >= 0 ? url.substring(i + 3) : url;
        i = s.indexOf("/");
        return i >= 0 ? s.substring(0, i) : s;
    }

    private static boolean isUnauthorized(JSONObject res) {
        return res != null && (res.optInt("code") == 401 || res.optString("result").contains("NotAuthorized"));
    }

    private static String getTag(String xml, String name) {
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(3).trim() : "";
    }

    /**
     * Posts one SOAP call to entry (without its credentials in the URL).
     */
    private static JSONObject call(String entry, String username, String password, String action, String service, String body) {
        String url = entry;
        int i = url.indexOf("@");
        if (i > 0 && url.indexOf("://") > 0) {
            url = url.substring(0, url.indexOf("://") + 3) + url.substring(i + 1);
        }
        String header = "";
        try {
            if (username != null && !username.contentEquals("")) {
                byte[] nonce = new byte[16];
                new Random().nextBytes(nonce);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                String created = f.format(new Date());
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(nonce);
                sha1.update(created.getBytes("UTF-8"));
                sha1.update(password.getBytes("UTF-8"));
                header = "<s:Header><Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                        + "<UsernameToken><Username>" + username + "</Username>"
                        + "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
                        + Base64.getEncoder().encodeToString(sha1.digest()) + "</Password>"
                        + "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-soap-message-security-1.0#Base64Binary\">"
                        + Base64.getEncoder().encodeToString(nonce) + "</Nonce>"
                        + "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + created + "</Created>"
                        + "</UsernameToken></Security></s:Header>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">"
                + header + "<s:Body>" + body + "</s:Body></s:Envelope>";
        return new HttpWithAuthHandler().postRequestByContent(url, action, service, envelope);
    }
}
