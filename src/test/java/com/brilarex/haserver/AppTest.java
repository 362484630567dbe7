package com.brilarex.haserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.CloudStub;

import com.brilarex.haserver.components.ClientListener;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started as its users start it: Main, HAService, the cloud stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private CloudStub cloud;
    private AppHost host;

    private CloudStub startCloud(String key, String value) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/example.json")), "UTF-8"));
        if (key != null) data.put(key, value);
        cloud = new CloudStub(data);
        cloud.start("127.0.0.1", 82, Fun.server_port);
        return cloud;
    }

    @After
    public void tearDown() {
        // Both checks are needed because the LAN client test starts no cloud, and the port test
        // creates neither a host nor a cloud.
        if (host != null) host.close();
        if (cloud != null) cloud.stop();
    }

    /**
     * Holds every request awaitRequest has polled so far. JUnit builds a new instance for each
     * test, so this list starts empty in each one.
     */
    private final List<Map<String, String>> seen = new ArrayList<>();

    /**
     * Looks in seen first, then polls the stub's queue and stores each request in seen before it
     * tests the action. For example, while it waits for ck_device_list, an upload_device_status
     * request that arrives first is kept, and the later wait for it returns at once.
     */
    private Map<String, String> awaitRequest(String action) throws Exception {
        Map<String, String> req;
        for (Map<String, String> r : seen) {
            if (action.equals(r.get("action"))) return r;
        }
        // The 20-second limit applies to each poll, not to the whole wait. The AssertionError
        // comes only when 20 seconds pass with no new request.
        while ((req = cloud.requests.poll(20, TimeUnit.SECONDS)) != null) {
            seen.add(req);
            if (action.equals(req.get("action"))) return req;
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Unlike awaitRequest, this drops every line that does not start with prefix, so a later call
     * cannot see those lines.
     */
    private String awaitLine(String prefix) throws Exception {
        String line;
        while ((line = cloud.lines.poll(20, TimeUnit.SECONDS)) != null) {
            if (line.startsWith(prefix)) return line;
        }
        throw new AssertionError("no " + prefix);
    }

    private String screenText(Main main) {
        StringBuilder sb = new StringBuilder();
        collect(main.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Walks the tree depth first and adds one line per TextView. Buttons are TextViews too, so
     * their labels are included.
     */
    private void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void syncStoresDevicesThenUplinkHandshakeAndLicenceRefusalStopTheService() throws Exception {
        startCloud(null, null);
        host = new AppHost("127.0.0.1");
        // Seeded before the service starts, so that the later upload_device_status request has to
        // carry this cached status line.
        HAService.cacheStatusArr.put(new JSONObject().put("time", 1).put("msg", "FBdevice|1|1|1"));
        Main main = host.startMain();
        HAService service = host.service.get();

        assertEquals("1.0", awaitRequest("ck_device_list").get("app_version"));
        String gr = awaitLine("GR");
        // Drops the two-letter GR prefix, takes the first bar-separated field, and decodes it from
        // hex. The result must equal the device's SSID.
        assertEquals(Fun.getSsid(host.app), new String(Fun.hexToByte(gr.substring(2).split("\\|")[0])));
        assertTrue(awaitRequest("upload_device_status").get("data").contains("FBdevice|1|1|1"));
        assertEquals(Fun.getSsid(host.app), awaitRequest("ck_gw").get("gateway_id"));

        // The licence refusal must both set the flag and make the service stop itself, and both
        // are polled for up to 10 seconds.
        assertTrue(host.waitFor(10000, () -> service.isStopByLicenseExpired && shadowOf(service).isStoppedBySelf()));
        DatabaseManager db = new DatabaseManager(host.app);
        // The sync must have stored the three devices and the gateway name from example.json
        // before the service stopped.
        assertEquals(3, db.getDevice(host.app).length());
        assertEquals("Home gateway", db.getName());
        db.close();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().size() > 0);
        assertTrue(host.waitFor(15000, () -> screenText(main).contains("License expired")));
    }

    @Test
    public void newerAppVersionStopsSyncWithTheDownloadLink() throws Exception {
        // The stub advertises version 2.1 while the app reports 1.0. The screen must then show the
        // download address on the stub's port 82, and the service state must read 6.
        startCloud("latest_version", "2.1");
        host = new AppHost("127.0.0.1");
        Main main = host.startMain();
        assertTrue(host.waitFor(15000, () -> screenText(main).contains("http://127.0.0.1:82/download")));
        assertEquals(6, host.service.get().getHAServiceState());
    }

    @Test
    public void lanClientGetsIdAndNameWhileTheCloudIsAway() throws Exception {
        host = new AppHost("127.0.0.1");
        host.startMain();
        String hi = null, ke = null, split = null;
        long end = System.currentTimeMillis() + 15000;
        // No cloud is started here. Connecting is retried for up to 15 seconds, and the main
        // looper is pumped between tries so that the LAN listener can come up. The loop ends only
        // once the KE answer has been read.
        while (ke == null && System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", Fun.c_port)) {
                s.setSoTimeout(3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.println("HI");
                hi = in.readLine();
                out.println("KEkey|wrong-id|123456");
                ke = in.readLine();
                // a line that comes in two reads is answered once it is whole
                out.print("H");
                out.flush();
                Thread.sleep(300);
                out.println("I");
                split = in.readLine();
            } catch (Exception e) {
                host.pump(200);
            }
        }
        // With no cloud sync, the HI answer carries the SSID as the gateway id and nothing after
        // the bar. An unknown id in KE is answered KEER.
        assertEquals("HI" + Fun.getSsid(host.app) + "|", hi);
        assertEquals("KEER", ke);
        assertEquals(hi, split);
    }

    @Test
    public void lanListenersClosedAsTheyStartLeaveTheirPortsFree() throws Exception {
        // The proxy answers every MainListener call with null, so the listeners can report events
        // without any UI behind them.
        HAService.MainListener quiet = (HAService.MainListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HAService.MainListener.class}, (p, m, a) -> null);
        quiet.log(""); // the first call through a proxy is slow; it is not left to closeAllSocket
        // Each port is found by binding an ephemeral ServerSocket and closing it again. A
        // ClientListener on that port is then closed straight after construction, twenty times
        // over, to hit the case where closing races the listener's own start.
        int[] ports = new int[20];
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket free = new ServerSocket(0)) {
                ports[i] = free.getLocalPort();
            }
            new ClientListener(null, null, quiet, ports[i]).closeAllSocket();
        }
        Thread.sleep(500);
        // If any listener still held its port after the 500 ms pause, this bind would throw and
        // fail the test.
        for (int port : ports) new ServerSocket(port).close();
    }

    @Test
    public void powerButtonStopsAndStartsTheService() throws Exception {
        host = new AppHost("127.0.0.1");
        Main main = host.startMain();
        HAService first = host.service.get();
        View power = main.findViewById(android.R.id.content).getRootView();
        TextView button = findText(power, "Power");
        button.performClick();
        host.pump(100);
        assertTrue(first.isStopByManual);
        // After the first click, host.service no longer refers to the stopped instance, and the
        // status label reads Stopped.
        assertTrue(host.service.get() != first);
        assertTrue(screenText(main).contains("Service: Stopped"));

        button.performClick();
        host.pump(100);
        // uiListener is private, so reflection checks that the restarted service has a UI listener
        // attached again.
        java.lang.reflect.Field ui = HAService.class.getDeclaredField("uiListener");
        ui.setAccessible(true);
        assertTrue(ui.get(host.service.get()) != null);
        assertTrue(host.waitFor(5000, () -> !screenText(main).contains("Service: Stopped")));
    }

    private TextView findText(View v, String text) {
        // contentEquals compares against the CharSequence directly. The first match in depth-first
        // order is returned, and null if there is none.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
