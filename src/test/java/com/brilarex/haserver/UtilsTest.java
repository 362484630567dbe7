/*
 * Calls DatabaseManager, Fun, AES, CompressHandler and OnvifAsyncTask directly, without starting
 * the service. The database tests use the Robolectric application context. Each test feeds a known
 * input and checks the exact output.
 */
package com.brilarex.haserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.brilarex.haserver.utils.AES;
import com.brilarex.haserver.utils.CompressHandler;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.OnvifAsyncTask;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversion rules that the device table, the uplink and the ONVIF interface rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void controlCodesBecomeHexInTheDeviceTable() throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        JSONObject dev = new JSONObject();
        dev.put("id", 7);
        dev.put("area_id", 1);
        dev.put("address", "127.0.0.1:5000");
        dev.put("sub_address", "A1");
        dev.put("protocol", "tcp");
        dev.put("model", "");
        dev.put("format", "");
        dev.put("last_update_date", "1");
        // After Java and JSON unescaping, the stored code is the ten plain characters ON\r\n\x1b,
        // with each backslash kept as text.
        dev.put("control", "[{\"type\":\"btn\",\"code\":\"ON\\\\r\\\\n\\\\x1b\",\"feedback\":\"ok|\",\"parameter\":\"\"}]");
        db.updateDevice(dev);
        JSONArray devices = db.getDevice(RuntimeEnvironment.getApplication());
        db.close();

        JSONObject control = devices.getJSONObject(0).getJSONArray("control").getJSONObject(0);
        // Each escape becomes one byte, so the ten characters give five bytes: 4F and 4E for O and
        // N, 0D for \r, 0A for \n and 1B for \x1b.
        assertEquals("4F4E0D0A1B", control.getString("code_hex"));
        // The feedback has no escapes, so the three characters give three bytes. The sub_address
        // is read back as hex as well, so A1 gives 4131.
        assertEquals("6F6B7C", control.getString("feedback_hex"));
        assertEquals("4131", devices.getJSONObject(0).getString("sub_address"));
        // hexToByte accepts upper- and lower-case digits in the same string.
        assertEquals("ON\r\n\u001b", new String(Fun.hexToByte("4f4e0D0a1B")));
        assertEquals("", Fun.bytesToHex(null));
        // An escape that is not recognised, such as \q, survives as a backslash followed by q.
        assertEquals("\\q", new String(Fun.hexToByte(Fun.controlCodeToHex("\\q"))));
    }

    @Test
    public void nightLightModelIsReadAsASensorMon() throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.updateDevice(new JSONObject().put("id", 8).put("area_id", 1).put("address", "127.0.0.1:5004").put("sub_address", "")
                .put("protocol", "tcp").put("model", "Night Light").put("format", "").put("last_update_date", "1").put("control", "[]"));
        // The lookup goes by address. Apart from its model, the device is an ordinary tcp row.
        assertTrue(db.isSensorMonDevice("127.0.0.1:5004"));
        db.close();
    }

    @Test
    public void aesKeepsAnUplinkLineOnOneLine() throws Exception {
        // The line mixes pipe separators, an apostrophe and non-ASCII text with a hex field whose
        // source bytes held a quote.
        String line = "GR" + Fun.bytesToHex("gw\"id".getBytes()) + "|" + "名前'|x";
        String enc = AES.encrypt(line, "k3y");
        // The ciphertext contains none of the separators, so it can travel as one uplink line and
        // one field. Decrypting with the same key must restore the exact text.
        assertFalse(enc.contains("|") || enc.contains("\n") || enc.contains("'") || enc.contains("\""));
        assertEquals(line, AES.decrypt(enc, "k3y"));
    }

    @Test
    public void compressedTextFitsInOneField() throws Exception {
        String ir = "IR0123456789|abc\r\n";
        String out = CompressHandler.compress(ir);
        assertFalse(out.contains("|") || out.contains("\n") || out.contains("\r"));
        // The output is Base64 of the gzip of the UTF-8 text. The Base64 alphabet keeps it free of
        // pipes and line breaks.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(out)));
        assertEquals(ir, new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void onvifUrlHelpersReadTheEntryForms() {
        // An entry comes either as a full URL with credentials and a port, or as a bare
        // user:pw@ip.
        String entry = "http://admin:pw@192.168.0.20:8080/onvif/device_service";
        assertEquals("192.168.0.20", OnvifAsyncTask.getIpFromUrl(entry));
        assertEquals("192.168.0.20", OnvifAsyncTask.getIpFromUrl("admin:pw@192.168.0.20"));
        assertEquals(8080, OnvifAsyncTask.getPortFromUrl(entry));
        // With no port given, http falls back to 80 and rtsp to 554. The [ip] placeholder host
        // still yields its explicit port.
        assertEquals(80, OnvifAsyncTask.getPortFromUrl("http://192.168.0.20/onvif/device_service"));
        assertEquals(8554, OnvifAsyncTask.getPortFromUrl("rtsp://[ip]:8554/live"));
        assertEquals(554, OnvifAsyncTask.getPortFromUrl("rtsp://192.168.0.20/live"));
        assertArrayEquals(new String[]{"admin", "pw"}, OnvifAsyncTask.getCredentialFromUrl(entry));
        // With no credentials the result is an empty array, not null.
        assertEquals(0, OnvifAsyncTask.getCredentialFromUrl("192.168.0.20").length);
        assertEquals("admin:pw@192.168.0.20", OnvifAsyncTask.getIpWithCredentialFromUrl(entry));
        assertEquals("192.168.0.20", OnvifAsyncTask.getIpWithCredentialFromUrl("http://192.168.0.20/x"));
    }
}
