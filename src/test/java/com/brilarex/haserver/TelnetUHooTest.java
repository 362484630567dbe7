package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.CloudStub;

import com.brilarex.haserver.utils.Fun;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A Telnet switch on 127.0.0.1:23 (InterfaceTelnet) and uHoo sensors read through the cloud
 * stand-in (InterfaceUHoo, UHooAsyncTask).
 */
@RunWith(RobolectricTestRunner.class)
public class TelnetUHooTest {
    private final FakeDevices fakes = new FakeDevices();
    private CloudStub cloud;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The control code carries user:password@host before the pipe and the switch command after
        // it.
        JSONArray devices = new JSONArray()
                .put(device(1, 1, "127.0.0.1", "telnet", "switch", "", new JSONArray()
                        .put(control(1, "btn", "admin:secret@127.0.0.1|sw_poe_on 5", "", "gp=1"))))
                .put(device(2, 1, "UH1", "uhoo", "sensor", "", new JSONArray()
                        .put(control(1, "polling", "polling", "", "").put("delay", "1"))
                        .put(control(2, "sld", "", "temp|[value]", "gp=1,min=0,max=100"))
                        .put(control(3, "sld", "", "pm25|[value]", "gp=2,min=0,max=100"))));
        // get_uhoo lists device UH1 with label Office, and ck_uhoo answers the readings. The pm25
        // control is fed from the dust entry, as the 0.12 check shows.
        cloud = fakes.cloud(new JSONObject().put("devices", devices)
                .put("get_uhoo", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("value", "UH1").put("label", "Office"))))
                .put("ck_uhoo", new JSONObject().put("data", new JSONObject()
                        .put("temp", new JSONObject().put("value", "23.5")).put("dust", new JSONObject().put("value", "12")))));
        host = new AppHost("127.0.0.1");
        host.startService();
        // Waits until each of the two interfaces has loaded its one device.
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("telnet") == 1 && host.interfaceDevices("uhoo") == 1));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
    }

    @Test
    public void telnetSwitchSeesTheLoginThenTheCommand() throws Exception {
        StringBuffer seen = new StringBuffer();
        ServerSocket server = new ServerSocket();
        // Address reuse lets port 23 be bound again straight after an earlier run closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 23));
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String[] prompts = {"login: ", "Password: ", "switch#"};
                byte[] buf = new byte[256];
                // There is one read per prompt. The login and password each arrive after their own
                // prompt, and the whole expanded command is expected in the single read after
                // switch#.
                for (String prompt : prompts) {
                    out.write((prompt + "\r\n").getBytes());
                    out.flush();
                    int n = in.read(buf);
                    seen.append(new String(buf, 0, n));
                }
            } catch (Exception e) {
            }
        });
        t.start();
        // Fires control 1 of device 1, whose code holds the login and the command.
        host.uplinkHandler().onReceive("CT", "", "device|1|1|1|1|0");
        t.join(10000);
        server.close();
        // The login and password end with \r\n. sw_poe_on 5 expands to four lines ended by \r
        // alone, with the port number placed in int gi 1/5.
        assertEquals("admin\r\nsecret\r\nconfig t\rint gi 1/5\rpoe mode plus\rend\r", seen.toString());
        // the account stays out of the log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("secret")));
    }

    @Test
    public void uhooSearchAndReadingsComeFromTheCloud() throws Exception {
        host.uplinkHandler().onReceive("IF", "", "UHoo|search|user|uhoo-secret");
        // The search reply lists each device as id:label, with the label hex-encoded.
        assertEquals("IFUHoo|search2|UH1:" + Fun.bytesToHex("Office".getBytes()), host.awaitSent("IFUHoo|", 5000));
        // Readings are scaled by the slider range: temp 23.5 over 0 to 100 gives 0.235, and dust
        // 12 gives 0.12. Control 2 has gp=1 and is reported as 1|2; control 3 has gp=2 and is
        // reported as 2|3.
        assertEquals("FBdevice|2|1|2|0.235", host.awaitSent("FBdevice|2|1|2|", 5000));
        assertEquals("FBdevice|2|2|3|0.12", host.awaitSent("FBdevice|2|2|3|", 5000));

        // With get_uhoo gone, CloudStub answers result 0 with unknown_action, and the service
        // replies IFUHoo|error.
        cloud.data.remove("get_uhoo");
        host.uplinkHandler().onReceive("IF", "", "UHoo|search|user|uhoo-secret");
        assertEquals("IFUHoo|error", host.awaitSent("IFUHoo|", 5000));
        // the account stays out of the log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("secret")));
    }
}
