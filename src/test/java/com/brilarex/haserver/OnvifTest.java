/*
 * Tests camera discovery, naming and streaming, with the stream port mapped through a router.
 * Everything runs on loopback: UDP responders for the WS-Discovery probe and the SSDP search, an
 * HTTP camera that checks a WS-Security digest and answers the ONVIF SOAP actions, and an HTTP
 * router that keeps its port mappings in a map. Each test starts these servers before the service,
 * configures one onvif device whose control URL carries the credentials, and then issues IF Onvif
 * commands through the uplink. Every socket and server is registered in open and closed after the
 * host.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static com.brilarex.haserver.FakeDevices.reply;
import static org.junit.Assert.assertTrue;

import com.brilarex.haserver.utils.OnvifAsyncTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An ONVIF camera (WS-Discovery on 3702, SOAP on 8088) and a router with UPnP IGD (SSDP on 1900,
 * SOAP on 7090), both on 127.0.0.1 (InterfaceOnvif, OnvifAsyncTask, HttpWithAuthHandler,
 * PortForwardHandler).
 */
@RunWith(RobolectricTestRunner.class)
public class OnvifTest {
    private final FakeDevices fakes = new FakeDevices();
    /**
     * The closers of every UDP socket and HTTP server started, closed in tearDown after the host.
     */
    private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
    /**
     * External port mapped to "client:internalPort", written by the router's handler thread and
     * read by the test.
     */
    private final Map<Integer, String> mappings = new ConcurrentHashMap<>();
    /**
     * Port values the camera received through SetNetworkProtocols. It stays empty when no such
     * call is made.
     */
    private final List<String> rtspPorts = new CopyOnWriteArrayList<>();
    private AppHost host;
    private volatile boolean refuseMappings = false;

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
        for (AutoCloseable c : open) c.close();
    }

    /**
     * Binds the port and answers each datagram that contains match by sending the fixed reply back
     * to its sender. The loop ends with an exception once tearDown closes the socket.
     */
    private void udp(int port, String match, String reply) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        open.add(s::close);
        new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    // Only the received length is decoded, because the buffer is reused and may
                    // still hold bytes from a longer earlier datagram.
                    if (new String(buf, 0, p.getLength()).contains(match)) {
                        byte[] out = reply.getBytes();
                        s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
            }
        }).start();
    }

    private void http(int port, com.sun.net.httpserver.HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        open.add(() -> server.stop(0));
    }

    private static String tag(String xml, String name) {
        // Matches the first element with this local name, with any namespace prefix and
        // attributes, whose content is plain text up to its closing tag. For example
        // "<tt:Name>cam1</tt:Name>" gives cam1. With no match the result is "".
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(3) : "";
    }

    /** The WS-Security digest must be of the password "pw". */
    private static boolean authorized(String body) throws Exception {
        // The digest is Base64(SHA-1(nonce bytes + created + password)), and the nonce is
        // Base64-decoded before hashing.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(tag(body, "Nonce")));
        sha1.update(tag(body, "Created").getBytes("UTF-8"));
        sha1.update("pw".getBytes("UTF-8"));
        return tag(body, "Username").equals("admin") && tag(body, "Password").equals(Base64.getEncoder().encodeToString(sha1.digest()));
    }

    private void startCameraAndRouter() throws Exception {
        // The probe match points the discovery at the device service on port 8088.
        udp(3702, "Probe", "<e:Envelope><e:Body><d:ProbeMatches><d:ProbeMatch><d:XAddrs>http://127.0.0.1:8088/onvif/device_service"
                + "</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>");
        http(8088, ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                // Every request is checked before its action is looked at, so a wrong password
                // gets a NotAuthorized fault for every call, GetHostname included.
                if (!authorized(body)) {
                    reply(ex, 400, "<env:Envelope><env:Body><env:Fault><env:Subcode><env:Value>ter:NotAuthorized</env:Value>"
                            + "</env:Subcode></env:Fault></env:Body></env:Envelope>");
                } else if (body.contains("<GetHostname")) {
                    // The camera's name, cam1, is what the search result is expected to append to
                    // the address.
                    replyCompressed(ex, "<s:Envelope><s:Body><tds:GetHostnameResponse><tds:HostnameInformation><tt:FromDHCP>false</tt:FromDHCP>"
                            + "<tt:Name>cam1</tt:Name></tds:HostnameInformation></tds:GetHostnameResponse></s:Body></s:Envelope>");
                } else if (body.contains("<GetCapabilities")) {
                    reply(ex, 200, "<s:Envelope><s:Body><tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media>"
                            + "<tt:XAddr>http://127.0.0.1:8088/onvif/media_service</tt:XAddr></tt:Media></tds:Capabilities>"
                            + "</tds:GetCapabilitiesResponse></s:Body></s:Envelope>");
                } else if (body.contains("<SetNetworkProtocols")) {
                    // Keeps the RTSP port the camera is told to use. The stream test expects it to
                    // equal the mapped external port.
                    rtspPorts.add(tag(body, "Port"));
                    reply(ex, 200, "<s:Envelope><s:Body><tds:SetNetworkProtocolsResponse/></s:Body></s:Envelope>");
                } else if (body.contains("<GetProfiles")) {
                    reply(ex, 200, "<s:Envelope><s:Body><trt:GetProfilesResponse><trt:Profiles token=\"Profile_1\" fixed=\"true\">"
                            + "<tt:Name>main</tt:Name></trt:Profiles></trt:GetProfilesResponse></s:Body></s:Envelope>");
                } else if (body.contains("<GetStreamUri")) {
                    // The camera reports port 554. The stream line expected later carries the
                    // mapped port in its place.
                    reply(ex, 200, "<s:Envelope><s:Body><trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:554/live"
                            + "</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse></s:Body></s:Envelope>");
                } else {
                    // Any other action is refused with 400.
                    reply(ex, 400, "");
                }
            } catch (Exception e) {
                reply(ex, 500, "");
            }
        });
        // The SSDP answer points the router discovery at the description served on 7090.
        udp(1900, "M-SEARCH", "HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:service:WANIPConnection:1\r\n"
                + "LOCATION: http://127.0.0.1:7090/desc.xml\r\n\r\n");
        http(7090, ex -> {
            try {
                router(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "");
            }
        });
    }

    /** Answers as a camera that compresses its answer when the request accepts gzip. */
    private static void replyCompressed(HttpExchange ex, String body) throws java.io.IOException {
        // String.valueOf turns an absent header into "null", so a request without Accept-Encoding
        // gets a plain answer.
        if (!String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            reply(ex, 200, body);
            return;
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so bytes holds the whole compressed body
        // before its size is used.
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(bytes)) {
            gz.write(body.getBytes("UTF-8"));
        }
        ex.getResponseHeaders().set("Content-Encoding", "gzip");
        // The length sent is the compressed size, not that of the XML.
        ex.sendResponseHeaders(200, bytes.size());
        ex.getResponseBody().write(bytes.toByteArray());
        ex.close();
    }

    private void router(HttpExchange ex) throws Exception {
        {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            // As in replyCompressed, an absent SOAPAction reads as "null" and matches no branch
            // below.
            String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
            if (ex.getRequestURI().getPath().equals("/desc.xml")) {
                reply(ex, 200, "<root><device><serviceList><service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>"
                        + "<controlURL>/ctl</controlURL><eventSubURL>/evt</eventSubURL><SCPDURL>/scpd.xml</SCPDURL></service>"
                        + "</serviceList></device></root>");
            } else if (action.contains("#AddPortMapping") && refuseMappings) {
                // With refuseMappings set, AddPortMapping fails with UPnP error 501 and nothing is
                // stored.
                reply(ex, 500, "<s:Envelope><s:Body><s:Fault><detail><UPnPError><errorCode>501</errorCode>"
                        + "<errorDescription>ActionFailed</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
            } else if (action.contains("#AddPortMapping")) {
                // The external port is the key; the value keeps the internal client and port.
                mappings.put(Integer.parseInt(tag(body, "NewExternalPort")), tag(body, "NewInternalClient") + ":" + tag(body, "NewInternalPort"));
                reply(ex, 200, "<s:Envelope><s:Body><u:AddPortMappingResponse/></s:Body></s:Envelope>");
            } else if (action.contains("#DeletePortMapping")) {
                // Answers 200 only when the mapping existed, so deleting an unknown port fails.
                reply(ex, mappings.remove(Integer.parseInt(tag(body, "NewExternalPort"))) != null ? 200 : 500,
                        "<s:Envelope><s:Body><u:DeletePortMappingResponse/></s:Body></s:Envelope>");
            } else if (action.contains("#GetGenericPortMappingEntry")) {
                int i = Integer.parseInt(tag(body, "NewPortMappingIndex"));
                // The index selects the entry at that position in the map's iteration order. One
                // past the last entry gives a 500 with no body.
                Map.Entry<Integer, String> e = mappings.entrySet().stream().skip(i).findFirst().orElse(null);
                if (e == null) {
                    reply(ex, 500, "");
                } else {
                    String[] client = e.getValue().split(":");
                    reply(ex, 200, "<s:Envelope><s:Body><u:GetGenericPortMappingEntryResponse><NewExternalPort>" + e.getKey()
                            + "</NewExternalPort><NewInternalPort>" + client[1] + "</NewInternalPort><NewInternalClient>" + client[0]
                            + "</NewInternalClient></u:GetGenericPortMappingEntryResponse></s:Body></s:Envelope>");
                }
            } else {
                reply(ex, 500, "");
            }
        }
    }

    /**
     * Repeats the search for up to twenty seconds, waiting up to seven seconds for each answer. A
     * result with anything after the bare prefix is returned. If none arrives the result is null.
     */
    private String search() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            host.uplinkHandler().onReceive("IF", "", "Onvif|search");
            String line = host.awaitSent("IFOnvif|search|", 7000);
            // An answer with nothing after "IFOnvif|search|" is an empty list.
            if (line != null && line.length() > "IFOnvif|search|".length()) return line;
            // an empty list starts a discovery, which takes its time
            host.waitFor(OnvifAsyncTask.WS_DISCOVERY_TIMEOUT + 1000, () -> false);
        }
        return null;
    }

    private void start(String credentials) throws Exception {
        // The camera and router start before the service, so its discoveries can find them.
        startCameraAndRouter();
        // The device is keyed by the device service URL, while its control URL carries the
        // credentials being tested.
        JSONArray devices = new JSONArray().put(device(1, 1, "http://127.0.0.1:8088/onvif/device_service", "onvif", "camera", "", new JSONArray()
                .put(control(1, "btn", "http://" + credentials + "@127.0.0.1:8088/onvif/device_service", "", "gp=1"))));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        host.startService();
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("onvif") == 1));
    }

    @Test
    public void cameraIsFoundNamedAndStreamedOnTheMappedPort() throws Exception {
        start("admin:pw");
        // With the right password the camera is listed as its address followed by its hostname.
        assertEquals("IFOnvif|search|127.0.0.1:cam1", search());

        // the router's discovery, started with the interface, takes five seconds
        host.waitFor(6000, () -> false);
        host.uplinkHandler().onReceive("IF", "", "Onvif|stream|admin:pw@127.0.0.1");
        String stream = host.awaitSent("IFOnvif|stream|", 20000);
        // Exactly one port mapping is expected. It must point to the camera's address on the same
        // port number, and that port must have been set on the camera and used in the stream URL.
        assertTrue(mappings.toString(), mappings.size() == 1);
        int port = mappings.keySet().iterator().next();
        assertEquals("127.0.0.1:" + port, mappings.get(port));
        assertTrue(rtspPorts.contains("" + port));
        assertEquals("IFOnvif|stream|admin:pw@127.0.0.1|rtsp://127.0.0.1:" + port + "/live", stream);
    }

    @Test
    public void refusedPortMappingGivesNoStreamAndLeavesTheCameraAlone() throws Exception {
        refuseMappings = true;
        start("admin:pw");
        assertEquals("IFOnvif|search|127.0.0.1:cam1", search());
        host.waitFor(6000, () -> false);
        host.uplinkHandler().onReceive("IF", "", "Onvif|stream|admin:pw@127.0.0.1");
        // A refused mapping must produce no stream line within ten seconds.
        assertEquals(null, host.awaitSent("IFOnvif|stream|", 10000));
        // With no mapping, the camera's network protocols must not be changed.
        assertTrue(rtspPorts.toString(), rtspPorts.isEmpty());
    }

    @Test
    public void wrongPasswordIsReportedAsUnauthorized() throws Exception {
        start("admin:wrong");
        // With a wrong password the hostname cannot be read, so the camera is listed by its
        // address alone.
        assertEquals("IFOnvif|search|127.0.0.1", search());
    }
}
