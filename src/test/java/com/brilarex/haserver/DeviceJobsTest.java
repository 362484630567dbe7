/*
 * Tests how the cloud's uplink commands drive TCP, UDP and SensorMon devices. setUp starts a
 * replying TCP relay on port 5000, a silent TCP sensor on 5002 and an echoing UDP dimmer on 5001.
 * It configures the cloud with matching devices, one feedback rule and a speech answer. It then
 * waits until the TCP listener holds two ready threads and the UDP listener one thread with an
 * instance, and takes the uplink handler. Each test calls onReceive with a command code and a
 * payload. It then checks what the fake devices received and what host.awaitSent finds among the
 * lines the gateway sends up.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloud.CloudStub;

import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.components.TcpListener;
import com.brilarex.haserver.components.TcpThread;
import com.brilarex.haserver.components.UdpListener;
import com.brilarex.haserver.components.UdpThread;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud's commands on the uplink and the TCP, UDP and SensorMon devices they drive, behind
 * the licence check: the uplink never finishes its handshake, its handler is driven directly,
 * and what the gateway sends up is read from the lines it caches meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final FakeDevices fakes = new FakeDevices();
    private FakeDevices.Tcp relay, sensor;
    private FakeDevices.Udp dimmer;
    private CloudStub cloud;
    private AppHost host;
    private Device.UpdateHandler uplink;

    @Before
    public void setUp() throws Exception {
        // The relay answers any read that starts with ON with ON and a carriage return. Other
        // reads, such as poll requests, get no answer.
        relay = fakes.tcp(5000, text -> text.startsWith("ON") ? "ON\r" : null);
        sensor = fakes.tcp(5002, null);
        dimmer = fakes.udp(5001);
        // The control codes hold a backslash followed by r as two characters, yet the relay waits
        // for a real carriage return, so the gateway must turn the escape into the control
        // character. The dimmer's format is hex, so its codes go out as bytes, and the Udp fake
        // records them as hex again. SensorMon has no controls and is driven only by IF commands.
        JSONArray devices = new JSONArray()
                .put(device(1, 1, "127.0.0.1:5000", "tcp", "relay", "", new JSONArray()
                        .put(control(1, "btn", "ON\\r", "ON", "gp=1"))
                        .put(control(2, "btn", "OFF\\r", "OFF", "gp=1"))
                        .put(control(3, "polling", "STATUS?\\r", "", "").put("delay", "1"))))
                .put(device(2, 2, "127.0.0.1:5001", "udp", "dimmer", "hex", new JSONArray()
                        .put(control(1, "btn", "0101", "0101", "gp=2"))
                        .put(control(2, "btn", "0202", "0202", "gp=2"))))
                .put(device(3, 3, "127.0.0.1:5002", "tcp", "SensorMon", "", new JSONArray()));
        // Feedback rule 1 points at control 2 of device 1. The FC test later expects exactly this
        // action to be stored.
        JSONObject feedback = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "1").put("type", "lighting")
                .put("action", new JSONArray().put(new JSONObject().put("device_id", "1").put("control_id", "2")))));
        // The speech answer lights on is what the voice-clip test expects to see as a toast.
        cloud = fakes.cloud(new JSONObject().put("devices", devices).put("get_feedback_control", feedback).put("speech", new JSONObject().put("data", "lights on")));
        host = new AppHost("127.0.0.1");
        host.startService();
        Field ls = HAService.class.getDeclaredField("ls_tcp");
        ls.setAccessible(true);
        Field pool = TcpListener.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        // Two TCP threads are expected, one for the relay and one for the sensor. Both must report
        // ready before any test sends commands.
        assertTrue(host.waitFor(15000, () -> {
            try {
                List<TcpThread> threads = new ArrayList<>((List<TcpThread>) pool.get(ls.get(host.service.get())));
                return threads.size() == 2 && threads.stream().allMatch(t -> t.getInstant() != null && t.getInstant().isReady());
            } catch (Exception e) {
                return false;
            }
        }));
        Field lsUdp = HAService.class.getDeclaredField("ls_udp");
        lsUdp.setAccessible(true);
        Field udpPool = UdpListener.class.getDeclaredField("threadPool");
        udpPool.setAccessible(true);
        // Only the dimmer uses UDP. Here an instance is required, but no ready state.
        assertTrue(host.waitFor(15000, () -> {
            try {
                List<UdpThread> threads = new ArrayList<>((List<UdpThread>) udpPool.get(lsUdp.get(host.service.get())));
                return threads.size() == 1 && threads.get(0).getInstant() != null;
            } catch (Exception e) {
                return false;
            }
        }));
        uplink = host.uplinkHandler();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
    }

    @Test
    public void controlReachesTheTcpDeviceAndItsReplyComesBackAsFeedback() throws Exception {
        // Control 1 sends ON to the relay. The relay's reply matches control 1's feedback ON,
        // which gives the FB line ending in -1.
        uplink.onReceive("CT", "", "device|1|1|1|1|0");
        assertTrue(relay.await("ON\r", 5000));
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|", 5000));

        // a read that ends with the start of the next line keeps it for the next read
        relay.send("ON\rOF");
        // OFF, the feedback of control 2, appears only if the OF at the end of the first write is
        // joined with the F from the second. The line for control 2 proves that this happened.
        Thread.sleep(300);
        relay.send("F\r");
        assertEquals("FBdevice|1|1|2|-1", host.awaitSent("FBdevice|1|1|2|", 5000));
    }

    @Test
    public void tcpDeviceIsPolled() throws Exception {
        // The polling control has delay 1. After the first STATUS? arrives, waiting 2.5 seconds
        // must show at least one more, so polling repeats and does not run just once.
        assertTrue(relay.await("STATUS?\r", 5000));
        Thread.sleep(2500);
        assertTrue(relay.count("STATUS?\r") >= 2);
    }

    @Test
    public void twoQueuedUdpCommandsAreBothSent() throws Exception {
        // Two commands are sent back to back. The dimmer must get both codes, so the second is not
        // lost while the first is still being sent.
        uplink.onReceive("CT", "", "device|2|2|1|1|0");
        uplink.onReceive("CT", "", "device|2|2|2|1|0");
        assertTrue(host.waitFor(5000, () -> dimmer.received.contains("0101") && dimmer.received.contains("0202")));
    }

    @Test
    public void deletedDeviceIsNoLongerControlled() throws Exception {
        // DL removes device 1 from the database. A CT for it afterwards must not reach the relay
        // within 2 seconds.
        uplink.onReceive("DL", "", "device|1");
        DatabaseManager db = new DatabaseManager(host.app);
        assertNull(db.getDeviceById(1));
        db.close();
        uplink.onReceive("CT", "", "device|1|1|1|1|0");
        assertFalse(relay.await("ON\r", 2000));
    }

    @Test
    public void pingAnswersPn1ForAListeningPortAndPn0ForAClosedOne() throws Exception {
        // Port 5000 has the relay listening and gives PN1. Nothing is bound on 5999, which gives
        // PN0.
        uplink.onReceive("PN", "", "127.0.0.1|5000");
        assertEquals("PN1", host.awaitSent("PN", 10000));
        uplink.onReceive("PN", "", "127.0.0.1|5999");
        assertEquals("PN0", host.awaitSent("PN", 10000));
    }

    @Test
    public void gatewayIdFromTheCloudIsWhatLanClientsHear() throws Exception {
        File qr = new File(host.app.getFilesDir(), "qrcode.png");
        // An empty QR code file is created first, so the test can see the SY command delete it.
        qr.createNewFile();
        uplink.onReceive("SY", "", "gwid|GW0001");
        assertFalse(qr.exists());
        Socket s = null;
        long end = System.currentTimeMillis() + 15000;
        String answer = null;
        while (answer == null && System.currentTimeMillis() < end) {
            try {
                s = new Socket("127.0.0.1", Fun.c_port);
                s.setSoTimeout(3000);
                new PrintWriter(s.getOutputStream(), true).println("HI");
                answer = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            } catch (Exception e) {
                host.pump(200);
            }
        }
        // The id now comes from SY, and the name from the gateway_name that FakeDevices.cloud adds
        // to the stub's data.
        assertEquals("HIGW0001|Test gateway", answer);
        s.close();
    }

    @Test
    public void rawTcpCommandRelaysEachReplyLineThenEnd() throws Exception {
        // The replier answers hello with two complete lines, and anything else with three and no
        // line break.
        FakeDevices.Tcp raw = fakes.tcp(5003, text -> text.equals("hello\r\n") ? "one\r\ntwo\r\n" : "three");
        // The payload carries backslash-r and backslash-n as escape text. The device must see a
        // real line break, or the replier would answer three instead of one and two.
        uplink.onReceive("IF", "", "Tcp|127.0.0.1:5003|t1|hello\\r\\n");
        assertEquals("IFTcp|t1|one", host.awaitSent("IFTcp|t1|", 8000));
        assertEquals("IFTcp|t1|two", host.awaitSent("IFTcp|t1|", 1000));
        uplink.onReceive("IF", "", "Tcp|127.0.0.1:5003|t1|again");
        assertEquals("IFTcp|t1|three", host.awaitSent("IFTcp|t1|", 8000));
        // After the last reply, the gateway closes the exchange with an end line. Up to 40 seconds
        // are allowed for it.
        assertEquals("IFTcp|t1|end", host.awaitSent("IFTcp|t1|", 40000));
        // The last bytes the device received are again, with nothing added after them.
        assertTrue(raw.received.toString().endsWith("again"));
    }

    @Test
    public void sensorMonLearnsAnIrCodeOrReportsTimeout() throws Exception {
        // IL for device 3 makes the gateway send IL000000 and a line break to the sensor.
        uplink.onReceive("IF", "", "SensorMon|IL|3");
        assertTrue(sensor.await("IL000000\n", 5000));
        sensor.send("IL0123456789ABCDEF\r\n");
        // A learned code comes back compressed and encoded and is checked after learnedCode
        // unpacks it.
        assertEquals("IR0123456789ABCDEF\r\n", learnedCode(host.awaitSent("IFSensorMon|IL|3|", 5000)));

        uplink.onReceive("IF", "", "SensorMon|IL|3");
        sensor.send("IL000000\n");
        // A reply of IL000000 is reported as TIMEOUT rather than as a code.
        assertEquals("IFSensorMon|IL|3|TIMEOUT", host.awaitSent("IFSensorMon|IL|3|", 5000));

        // a read that ends with the start of the next line keeps it for the next read
        for (String lineBreak : new String[]{"\n", "\r\n"}) {
            // Each write holds a complete timeout line plus the start of a code line. That start
            // must be kept until the rest of the line arrives, for both line-break styles.
            sensor.send("IL000000" + lineBreak + "IL01234567");
            assertEquals("IFSensorMon|IL|3|TIMEOUT", host.awaitSent("IFSensorMon|IL|3|", 5000));
            sensor.send("89ABCDEF\r\n");
            assertEquals("IR0123456789ABCDEF\r\n", learnedCode(host.awaitSent("IFSensorMon|IL|3|", 5000)));
        }
    }

    /**
     * Strips the fixed prefix, decodes the Base64 and unzips the GZIP stream, and returns the text
     * in the platform's default charset.
     */
    private static String learnedCode(String line) throws Exception {
        String code = line.substring("IFSensorMon|IL|3|".length());
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(code)));
        return new String(in.readAllBytes());
    }

    @Test
    public void voiceClipReachesTheSpeechApiIntactAndItsAnswerIsShown() throws Exception {
        StringBuilder clip = new StringBuilder("VC");
        // Appends one character for each value from 0x61 to 0xFF. The fake sends ISO-8859-1, so
        // each character becomes exactly one byte on the wire.
        for (int i = 0x61; i < 0x100; i++) clip.append((char) i);
        // a datagram in the same read after the clip is read as one
        sensor.send(clip + "\nIL0123456789ABCDEF\r\n");
        Map<String, String> req = null;
        // Drains requests until one with path speech comes. The result is null if 10 seconds pass
        // without one.
        while ((req = cloud.requests.poll(10, TimeUnit.SECONDS)) != null && !"speech".equals(req.get("path"))) {
        }
        assertNotNull(req);
        // every byte up to the closing line break becomes a 16-bit sample
        byte[] pcm = new byte[(0x100 - 0x61 + 1) * 2];
        for (int i = 0x61, j = 0; i <= 0x100; i++, j += 2) {
            // Index 0x100 stands for the closing line break, 0x0A. Each byte b becomes (b - 0x60)
            // * 16 in little-endian order: 0x61 gives 16, or bytes 10 00, and 0xFF gives 2544, or
            // F0 09. The line break gives -1376, or A0 FA. The 160 samples fill 320 bytes.
            short s = (short) (((i == 0x100 ? 0x0A : i) - 0x60) * 16);
            pcm[j] = (byte) (s & 0xff);
            pcm[j + 1] = (byte) ((s >> 8) & 0xff);
        }
        String expected = Base64.getEncoder().encodeToString(pcm);
        // Ensures the expected Base64 has a plus sign, so the check also proves that the plus sign
        // reaches the stub intact.
        assertTrue(expected.contains("+"));
        assertEquals(expected, req.get("data"));
        assertTrue(host.waitFor(5000, () -> "lights on".equals(ShadowToast.getTextOfLatestToast())));
        // The IL line that came in the same write as the clip must still be handled as a separate
        // datagram.
        assertEquals("IR0123456789ABCDEF\r\n", learnedCode(host.awaitSent("IFSensorMon|IL|3|", 5000)));
    }

    @Test
    public void feedbackActionsFromTheCloudAreStored() throws Exception {
        // After FC, the rule stored in the private feedbackControlObj must be the one the stub
        // serves, keyed by id 1 with control 2.
        uplink.onReceive("FC", "", "|5|6|1|1|1|1");
        Field f = HAService.class.getDeclaredField("feedbackControlObj");
        f.setAccessible(true);
        assertTrue(host.waitFor(5000, () -> {
            try {
                return ((JSONObject) f.get(host.service.get())).has("1");
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals("2", ((JSONObject) f.get(host.service.get())).getJSONObject("1").getJSONArray("action").getJSONObject(0).getString("control_id"));
    }

    @Test
    public void layerSwitchesTheDevicesOfAnArea() throws Exception {
        uplink.onReceive("IF", "", "Layer|1|on|1");
        assertTrue(relay.await("ON\r", 5000));
        // Unlike a CT command, whose feedback ends in -1, the layer switch reports device 1's
        // control 1 with a trailing 1.
        assertEquals("FBdevice|1|1|1|1", host.awaitSent("FBdevice|1|1|1|1", 5000));
    }
}
