package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilarex.haserver.utils.DatabaseManager;
import com.sun.net.httpserver.HttpServer;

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
 * A Hue bridge on 127.0.0.1:7080 (InterfaceHue, HueAsynTask): paired, switched, dimmed, and a
 * refused user forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public class HueTest {
    private final FakeDevices fakes = new FakeDevices();
    /**
     * Written by the bridge's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read by the handler thread, so it is volatile for the handler to
     * see the change.
     */
    private volatile boolean refuse = false;
    private HttpServer bridge;
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
        bridge.stop(0);
    }

    @Test
    public void bridgeIsPairedSwitchedAndDimmedAndARefusedUserIsForgotten() throws Exception {
        bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 7080), 0);
        bridge.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            String reply = "[{\"success\":{}}]";
            if (refuse) {
                reply = "[{\"error\":{\"type\":1,\"description\":\"unauthorized user\"}}]";
            } else if (ex.getRequestMethod().equals("POST")) {
                reply = "[{\"success\":{\"username\":\"u1\"}}]";
            } else if (ex.getRequestMethod().equals("GET")) {
                // The light state given for every GET. No assertion in the test depends on it.
                reply = "{\"name\":\"Lamp\",\"state\":{\"on\":true,\"bri\":127,\"hue\":0,\"sat\":0,\"ct\":300}}";
            }
            FakeDevices.reply(ex, 200, reply);
        });
        bridge.start();
        JSONArray devices = new JSONArray().put(device(1, 1, "127.0.0.1:7080", "hue", "bulb", "", new JSONArray()
                .put(control(1, "btn", "1:on", "1:on", "gp=1"))
                .put(control(2, "btn", "1:off", "1:off", "gp=1"))
                .put(control(3, "sld", "1:bri|[value]", "1:bri|[value]", "gp=2,min=0,max=254"))));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        host.startService();
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("hue") == 1));

        host.uplinkHandler().onReceive("CT", "", "device|1|1|1|1|0");
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|1|1|", 5000));
        // Nothing is stored for this bridge at first, so the first request must be the pairing
        // POST, made before any light command.
        assertTrue(requests.toString(), requests.get(0).startsWith("POST /api {\"devicetype\":"));
        assertTrue(requests.toString(), requests.contains("PUT /api/u1/lights/1/state {\"on\":true}"));
        DatabaseManager db = new DatabaseManager(host.app);
        // The username is stored per bridge address. A fresh DatabaseManager reads it and is
        // closed straight after.
        assertEquals("u1", db.getHueUsername("127.0.0.1:7080"));
        db.close();

        host.uplinkHandler().onReceive("CT", "", "device|1|1|2|1|0");
        assertEquals("FBdevice|1|1|2|-1", host.awaitSent("FBdevice|1|1|2|", 5000));
        assertTrue(requests.contains("PUT /api/u1/lights/1/state {\"on\":false}"));

        // Value 0.5 on the range 0 to 254 gives 0.5 × 254 = 127 for bri.
        host.uplinkHandler().onReceive("CT", "", "device|1|2|3|0.5|0");
        assertTrue(host.waitFor(5000, () -> requests.contains("PUT /api/u1/lights/1/state {\"bri\":127}")));

        refuse = true;
        // From now on every bridge answer is error type 1, including the answer to this command.
        host.uplinkHandler().onReceive("CT", "", "device|1|1|1|1|0");
        // A new DatabaseManager is opened and closed on each poll, until the stored username reads
        // as the empty string.
        assertTrue(host.waitFor(5000, () -> {
            DatabaseManager d = new DatabaseManager(host.app);
            String user = d.getHueUsername("127.0.0.1:7080");
            d.close();
            return "".equals(user);
        }));
    }
}
