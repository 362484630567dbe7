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
 * A WeMo plug on 127.0.0.1 (SSDP on 1900, UPnP on 49154) found by the scan, switched from the
 * uplink, its state coming back as feedback (InterfaceWemo, WemoScanner, WemoAsyncTask).
 */
@RunWith(RobolectricTestRunner.class)
public class WemoTest {
    private static final String UDN = "uuid:Socket-1_0-221517K0101769";
    private final FakeDevices fakes = new FakeDevices();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private DatagramSocket ssdp;
    private HttpServer plug;
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
        ssdp.close();
        plug.stop(0);
    }

    @Test
    public void plugIsFoundByNameSwitchedAndReportsItsState() throws Exception {
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900));
        new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    if (new String(buf, 0, p.getLength()).contains("urn:Belkin:service:basicevent:1")) {
                        byte[] out = ("HTTP/1.1 200 OK\r\nST: urn:Belkin:service:basicevent:1\r\n"
                                + "LOCATION: http://127.0.0.1:49154/setup.xml\r\nUSN: " + UDN + "\r\n\r\n").getBytes();
                        ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        plug = HttpServer.create(new InetSocketAddress("127.0.0.1", 49154), 0);
        plug.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String reply = "";
            if (ex.getRequestURI().getPath().equals("/setup.xml")) {
                reply = "<root><device><friendlyName>Desk Lamp</friendlyName><UDN>" + UDN + "</UDN></device></root>";
            } else if (body.contains("SetBinaryState")) {
                String state = body.substring(body.indexOf("<BinaryState>") + 13, body.indexOf("</BinaryState>"));
                states.add(state);
                reply = "<s:Envelope><s:Body><u:SetBinaryStateResponse xmlns:u=\"urn:Belkin:service:basicevent:1\">"
                        + "<BinaryState>" + state + "</BinaryState></u:SetBinaryStateResponse></s:Body></s:Envelope>";
            }
            FakeDevices.reply(ex, 200, reply);
        });
        plug.start();

        // the scan reports the setup description in lower case, and the cloud keeps the UDN so
        JSONArray devices = new JSONArray().put(device(1, 1, UDN.toLowerCase(), "wemo", "plug", "", new JSONArray()
                .put(control(1, "btn", "on", "on", "gp=1"))
                .put(control(2, "btn", "off", "off", "gp=1"))));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        host.startService();
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("wemo") == 1));

        String found = null;
        long end = System.currentTimeMillis() + 15000;
        while (found == null && System.currentTimeMillis() < end) {
            host.uplinkHandler().onReceive("IF", "", "Wemo|search");
            String line = host.awaitSent("IFWemo|search|", 2000);
            if (line != null && line.length() > "IFWemo|search|".length()) found = line;
        }
        assertEquals("IFWemo|search|" + UDN.toLowerCase() + ":desk lamp", found);

        host.uplinkHandler().onReceive("CT", "", "device|1|1|1|1|0");
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|1|1|", 5000));
        host.uplinkHandler().onReceive("CT", "", "device|1|1|2|1|0");
        assertEquals("FBdevice|1|1|2|-1", host.awaitSent("FBdevice|1|1|2|", 5000));
        assertEquals("[1, 0]", states.toString());
    }
}
