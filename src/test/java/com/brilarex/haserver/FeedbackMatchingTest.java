/*
 * Checks how device replies become feedback lines. Three fake TCP devices are put in the cloud
 * configuration and the service is started. Each test then pushes a raw reply into
 * updateDeviceStatus as hex and waits for the FB line it should cause. The expected line has the
 * form FBdevice|device|gp|control|value. The value is -1 for buttons and status, a 0 to 1 fraction
 * for sliders and six hex digits for colours.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilarex.haserver.utils.Fun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How device replies become FB lines (updateDeviceStatus and its helpers), for text and hex
 * devices: plain matches, slider values, on/off sliders and colours.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMatchingTest {
    /**
     * Given the device list through cloud() in setUp, and closed after each test together with the
     * host.
     */
    private final FakeDevices fakes = new FakeDevices();
    private AppHost host;
    private HAService service;

    @Before
    public void setUp() throws Exception {
        // Replies are matched against the fourth control argument, which is its pattern, and the
        // control's gp option becomes the second field of the FB line. Device 2 has the "hex"
        // format, so its codes and slider limits are hex digits.
        JSONArray devices = new JSONArray()
                .put(device(1, 1, "127.0.0.1:6001", "tcp", "amp", "", new JSONArray()
                        .put(control(1, "btn", "PWR ON", "PWR ON", "gp=1"))
                        .put(control(2, "btn", "PWR OFF", "PWR OFF", "gp=1"))
                        .put(control(3, "sld", "VOL [value]", "VOL [value]", "gp=2,min=0,max=100"))
                        .put(control(4, "sld", "", "x", "gp=3,on=100,off=0,min=0,max=100"))
                        .put(control(5, "hsv", "", "RGB [r],[g],[b];", "gp=4"))
                        .put(control(7, "hsv", "", "C[r][g][b]", "gp=6,format=hex"))
                        .put(control(6, "st", "", "READY", "gp=5"))))
                .put(device(2, 1, "127.0.0.1:6002", "tcp", "dimmer", "hex", new JSONArray()
                        .put(control(1, "btn", "AA01", "AA01", "gp=1"))
                        .put(control(2, "btn", "AA00", "AA00", "gp=1"))
                        .put(control(3, "sld", "", "FF", "gp=2,on=64,off=00,min=00,max=64"))))
                .put(device(3, 1, "127.0.0.1:6003", "tcp", "tv", "", new JSONArray()
                        .put(control(1, "btn", "PWR ON", "POWER=1", "gp=1"))
                        .put(control(2, "btn", "PWR OFF", "POWER=0", "gp=1"))
                        .put(control(3, "sld", "", "x", "gp=2,on=100,off=0,min=0,max=100"))));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        service = host.startService();
        // No test starts until the service state reaches 2 within ten seconds; otherwise setUp
        // fails.
        assertTrue(host.waitFor(10000, () -> service.getHAServiceState() >= 2));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
    }

    /**
     * Encodes the text as hex, which is the form updateDeviceStatus takes it in. Returns the first
     * line sent that starts with prefix within two seconds.
     */
    private String reply(String address, String text, String prefix) throws Exception {
        service.updateDeviceStatus(address, "", Fun.bytesToHex(text.getBytes()));
        return host.awaitSent(prefix, 2000);
    }

    @Test
    public void textRepliesMatchButtonsAndStatus() throws Exception {
        assertEquals("FBdevice|1|1|1|-1", reply("127.0.0.1:6001", "PWR ON", "FBdevice|1|1|"));
        // The trailing CR LF must not stop the reply from matching the status pattern READY.
        assertEquals("FBdevice|1|5|6|-1", reply("127.0.0.1:6001", "READY\r\n", "FBdevice|1|5|"));
    }

    @Test
    public void sliderValueIsReadFromItsPattern() throws Exception {
        // The prefix is only "FB", so the slider line must be the first feedback of any kind. 40
        // on the range 0 to 100 gives 40 / 100 = 0.4.
        assertEquals("FBdevice|1|2|3|0.4", reply("127.0.0.1:6001", "VOL 40", "FB"));
    }

    @Test
    public void onOffSliderFollowsTheSwitchInBothFormats() throws Exception {
        // Control 4 has no pattern of its own and takes its value from the gp=1 switch. Its off
        // value equals min, so PWR OFF gives 0.0.
        service.updateDeviceStatus("127.0.0.1:6001", "", Fun.bytesToHex("PWR OFF".getBytes()));
        assertEquals("FBdevice|1|3|4|0.0", host.awaitSent("FBdevice|1|3|4|", 2000));
        service.updateDeviceStatus("127.0.0.1:6001", "", Fun.bytesToHex("PWR ON".getBytes()));
        assertEquals("FBdevice|1|3|4|1.0", host.awaitSent("FBdevice|1|3|4|", 2000));
        // The hex device's reply is already hex, so it is passed as is. AA00 is the off button's
        // code and is expected to put slider 3 at 0.0.
        service.updateDeviceStatus("127.0.0.1:6002", "", "AA00");
        assertEquals("FBdevice|2|2|3|0.0", host.awaitSent("FBdevice|2|2|3|", 2000));
        // AA01 gives 1.0 because the slider's on value equals its max of 64.
        service.updateDeviceStatus("127.0.0.1:6002", "", "AA01");
        assertEquals("FBdevice|2|2|3|1.0", host.awaitSent("FBdevice|2|2|3|", 2000));
        // an echo of the switch's own code counts too
        assertEquals("FBdevice|3|2|3|1.0", reply("127.0.0.1:6003", "PWR ON", "FBdevice|3|2|3|"));
    }

    @Test
    public void colourIsReadAsHex() throws Exception {
        // Each decimal channel becomes two lowercase hex digits: 255, 16 and 128 give ff, 10 and
        // 80.
        assertEquals("FBdevice|1|4|5|ff1080", reply("127.0.0.1:6001", "RGB 255,16,128;", "FBdevice|1|4|5|"));
        // Small channels are zero-padded: 5, 0 and 15 give 05, 00 and 0f.
        assertEquals("FBdevice|1|4|5|05000f", reply("127.0.0.1:6001", "RGB 5,0,15;", "FBdevice|1|4|5|"));
        // With format=hex the three channels are taken from the reply as hex digits, so Cff8000
        // yields ff8000 unchanged.
        assertEquals("FBdevice|1|6|7|ff8000", reply("127.0.0.1:6001", "Cff8000", "FBdevice|1|6|7|"));
    }
}
