package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two WeMo plugs on 127.0.0.10 and 127.0.0.1 (SSDP on 1900, UPnP on 49154) found by the scan,
 * switched from the uplink, each state coming back as its own feedback (InterfaceWemo,
 * WemoScanner, WemoAsyncTask).
 */
@RunWith(RobolectricTestRunner.class)
public class WemoTest {
    /**
     * The two UDNs differ only in their last digit, so each device's address has to match its own
     * plug exactly.
     */
    private static final String UDN = "uuid:Socket-1_0-221517K0101769", HALL_UDN = "uuid:Socket-1_0-221517K0101770";
    private final FakeDevices fakes = new FakeDevices();
    /**
     * The HTTP server threads append to these lists while the test thread reads them.
     */
    private final List<String> states = new CopyOnWriteArrayList<>(), hallStates = new CopyOnWriteArrayList<>();
    private final List<HttpServer> plugs = new CopyOnWriteArrayList<>();
    private DatagramSocket ssdp, hallSsdp;
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
        ssdp.close();
        hallSsdp.close();
        for (HttpServer plug : plugs) plug.stop(0);
    }

    /** A plug's UPnP service on ip:49154 that records the states it is switched to. */
    private void plug(String ip, String name, String udn, List<String> switched) throws Exception {
        // Both servers use port 49154 and differ only in IP, so a command sent to the wrong plug
        // lands in the other list.
        HttpServer plug = HttpServer.create(new InetSocketAddress(ip, 49154), 0);
        plug.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String reply = "";
            if (ex.getRequestURI().getPath().equals("/setup.xml")) {
                reply = "<root><device><friendlyName>" + name + "</friendlyName><UDN>" + udn + "</UDN></device></root>";
            } else if (body.contains("SetBinaryState")) {
                // 13 is the length of <BinaryState>, so the substring is the text between the
                // tags, such as 1.
                String state = body.substring(body.indexOf("<BinaryState>") + 13, body.indexOf("</BinaryState>"));
                switched.add(state);
                reply = "<s:Envelope><s:Body><u:SetBinaryStateResponse xmlns:u=\"urn:Belkin:service:basicevent:1\">"
                        + "<BinaryState>" + state + "</BinaryState></u:SetBinaryStateResponse></s:Body></s:Envelope>";
            }
            // Any request that is neither the description nor a switch command gets 200 with an
            // empty body.
            FakeDevices.reply(ex, 200, reply);
        });
        plug.start();
        plugs.add(plug);
    }

    @Test
    public void plugsAreFoundByNameSwitchedAndReportTheirState() throws Exception {
        // the plug at 127.0.0.10 answers first, with a longer reply than the one at 127.0.0.1
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900));
        hallSsdp = new DatagramSocket(new InetSocketAddress("127.0.0.10", 0));
        new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                // The loop runs until tearDown closes a socket and receive or send throws, which
                // ends the thread silently.
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    // Only searches naming the plug's service type are answered.
                    if (new String(buf, 0, p.getLength()).contains("urn:Belkin:service:basicevent:1")) {
                        byte[] hall = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=86400\r\nSERVER: Unspecified, UPnP/1.0, Unspecified\r\n"
                                + "ST: urn:Belkin:service:basicevent:1\r\nUSN: " + HALL_UDN + "::urn:Belkin:service:basicevent:1\r\n"
                                + "LOCATION: http://127.0.0.10:49154/setup.xml\r\n\r\n").getBytes();
                        // Both replies go back to the searcher's address. The hall plug's comes
                        // first, with extra CACHE-CONTROL and SERVER headers.
                        hallSsdp.send(new DatagramPacket(hall, hall.length, p.getSocketAddress()));
                        byte[] out = ("HTTP/1.1 200 OK\r\nST: urn:Belkin:service:basicevent:1\r\n"
                                + "LOCATION: http://127.0.0.1:49154/setup.xml\r\nUSN: " + UDN + "\r\n\r\n").getBytes();
                        ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        plug("127.0.0.10", "Hall Lamp", HALL_UDN, hallStates);
        plug("127.0.0.1", "Desk Lamp", UDN, states);

        // the scan reports the setup description in lower case, and the cloud keeps the UDN so
        JSONArray devices = new JSONArray()
                .put(device(1, 1, HALL_UDN.toLowerCase(), "wemo", "plug", "", new JSONArray()
                        .put(control(1, "btn", "on", "on", "gp=1"))
                        .put(control(2, "btn", "off", "off", "gp=1"))))
                .put(device(2, 1, UDN.toLowerCase(), "wemo", "plug", "", new JSONArray()
                        .put(control(1, "btn", "on", "on", "gp=1"))
                        .put(control(2, "btn", "off", "off", "gp=1"))));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        host.startService();
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("wemo") == 2));

        String found = null;
        long end = System.currentTimeMillis() + 15000;
        // Each search waits up to 2 s for a reply longer than the bare prefix, and the searches
        // stop after 15 s. If nothing arrives, found stays null and the next assertion fails.
        while (found == null && System.currentTimeMillis() < end) {
            host.uplinkHandler().onReceive("IF", "", "Wemo|search");
            String line = host.awaitSent("IFWemo|search|", 2000);
            if (line != null && line.length() > "IFWemo|search|".length()) found = line;
        }
        // Entries are udn:name joined by commas, with the hall plug first as it answered, and the
        // names lowercased.
        assertEquals("IFWemo|search|" + HALL_UDN.toLowerCase() + ":hall lamp," + UDN.toLowerCase() + ":desk lamp", found);

        // Control 1 (on) of device 2 becomes state 1 at the desk plug; control 2 (off) becomes 0.
        host.uplinkHandler().onReceive("CT", "", "device|2|1|1|1|0");
        assertEquals("FBdevice|2|1|1|-1", host.awaitSent("FBdevice|2|1|1|", 5000));
        host.uplinkHandler().onReceive("CT", "", "device|2|1|2|1|0");
        assertEquals("FBdevice|2|1|2|-1", host.awaitSent("FBdevice|2|1|2|", 5000));
        assertEquals("[1, 0]", states.toString());
        host.uplinkHandler().onReceive("CT", "", "device|1|1|1|1|0");
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|1|1|", 5000));
        assertEquals("[1]", hallStates.toString());
    }
}
