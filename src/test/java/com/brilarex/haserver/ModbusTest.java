/*
 * Checks two Modbus TCP devices that share one host:port and differ only in sub_address, 1 and 2.
 * A fake gateway on 5020 accepts a single connection and reads fixed 12-byte request frames,
 * recording each one as unit|function|address. It answers every read with the value 100 × unit.
 * The test reads through both devices and checks the values and the recorded frames. It then
 * deletes both devices and waits for the gateway to see the connection end.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two Modbus TCP devices behind one host:port (InterfaceModbus, InterfaceModbusDevice): each
 * command goes out with its own unit id, and register values come back as feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class ModbusTest {
    private final FakeDevices fakes = new FakeDevices();
    /**
     * Written by the gateway thread and read by the test thread.
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    /**
     * Set by the gateway thread only when its read loop ends normally, and polled by the test at
     * the end.
     */
    private volatile boolean closed = false;
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
        fakes.close();
        server.close();
    }

    /** Answers register reads with the value 100 * unit id; notes when the gateway hangs up. */
    private void startServer() throws Exception {
        server = new ServerSocket();
        // Lets the bind go ahead while an earlier socket on port 5020 is still in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 5020));
        new Thread(() -> {
            try {
                // Only one connection is ever accepted, so both devices must send over the same
                // connection for the second read to be answered.
                Socket s = server.accept();
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] f = new byte[12];
                // Each frame is a 7-byte Modbus TCP header (transaction id, protocol id, length,
                // unit id), then the function code, a 2-byte address and a 2-byte count. The loop
                // stops at the first short read, which happens when the peer closes the stream.
                while (in.readNBytes(f, 0, 12) == 12) {
                    int unit = f[6] & 0xff, fc = f[7] & 0xff, addr = ((f[8] & 0xff) << 8) | (f[9] & 0xff);
                    frames.add(unit + "|" + fc + "|" + addr);
                    int value = 100 * unit;
                    // The reply echoes the transaction id and sets the length to 5, which covers
                    // unit, function, byte count and two value bytes. The value is written high
                    // byte first, so unit 2 gives 200 as bytes 0x00 and 0xC8.
                    out.write(new byte[]{f[0], f[1], 0, 0, 0, 5, (byte) unit, (byte) fc, 2, (byte) (value >> 8), (byte) value});
                    out.flush();
                }
                closed = true;
            } catch (Exception e) {
            }
        }).start();
    }

    @Test
    public void eachDeviceIsAddressedByItsUnitAndItsRegisterComesBack() throws Exception {
        startServer();
        JSONArray devices = new JSONArray()
                .put(device(1, 1, "127.0.0.1:5020", "modbus", "meter", "", new JSONArray()
                        .put(control(1, "sld", "3|40010|1", "3|40010|[value]", "gp=1,min=0,max=1000"))
                        .put(control(2, "sld", "4|30010|1", "4|30010|[value]", "gp=2,min=0,max=1000"))).put("sub_address", "1"))
                .put(device(2, 1, "127.0.0.1:5020", "modbus", "meter", "", new JSONArray()
                        .put(control(1, "sld", "3|40010|1", "3|40010|[value]", "gp=1,min=0,max=1000"))).put("sub_address", "2"));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        host.startService();
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("modbus") == 2));
        host.uplinkHandler().onReceive("CT", "", "device|1|1|1|1|0");
        // Unit 1 gets 100, which is 0.1 of the slider's max of 1000.
        assertEquals("FBdevice|1|1|1|0.1", host.awaitSent("FBdevice|1|", 5000));
        host.uplinkHandler().onReceive("CT", "", "device|2|1|1|1|0");
        // Unit 2 gets 200, which gives 0.2.
        assertEquals("FBdevice|2|1|1|0.2", host.awaitSent("FBdevice|2|", 5000));
        // Register 40010 must go out as address 9 with function 3, once for each unit id.
        assertTrue(frames.toString(), frames.contains("1|3|9") && frames.contains("2|3|9"));

        // input registers are read high byte first too
        host.uplinkHandler().onReceive("CT", "", "device|1|2|2|1|0");
        // The gateway answers function 4 just as it answers function 3, so unit 1 again gets 100,
        // that is 0.1.
        assertEquals("FBdevice|1|2|2|0.1", host.awaitSent("FBdevice|1|2|", 5000));

        // the connection closes with the last device on it
        host.uplinkHandler().onReceive("DL", "", "device|1");
        // Deleting the second, and last, device must close the shared connection. That ends the
        // gateway's loop and sets closed.
        host.uplinkHandler().onReceive("DL", "", "device|2");
        assertTrue(host.waitFor(5000, () -> closed));
    }
}
