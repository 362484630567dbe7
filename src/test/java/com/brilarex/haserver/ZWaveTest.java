/*
 * Starts the service with one dimmer device at address 2, then attaches a USB device through
 * Robolectric's UsbManager shadow and an attach broadcast. Inclusion, switching, dimming and
 * exclusion are then driven through the uplink. The dongle interface and its controller are
 * reached by reflection into private fields, so renaming protocolObj, its zwave key or dc breaks
 * these helpers. The test ends by detaching the device and checking that the controller reports it
 * is no longer initialized.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.extend.InterfaceZWaveDongle;
import com.brilarex.haserver.utils.ZWaveDongleController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Z-Wave USB dongle (stand-in driver of stubs/): attached, a node included, switched and
 * dimmed with feedback, excluded, and the controller closed when the dongle is detached.
 */
@RunWith(RobolectricTestRunner.class)
public class ZWaveTest {
    private final FakeDevices fakes = new FakeDevices();
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
    }

    /** A USB device with the given ids, built through the framework's own (hidden) builder. */
    private static UsbDevice usbDevice(int vendorId, int productId) throws Exception {
        // The builder is not public API; the constructor with the most parameters is chosen.
        Constructor<?> c = null;
        for (Constructor<?> k : Class.forName("android.hardware.usb.UsbDevice$Builder").getDeclaredConstructors()) {
            if (c == null || k.getParameterCount() > c.getParameterCount()) c = k;
        }
        c.setAccessible(true);
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        int ints = 0;
        // Each String parameter gets a device path. The first int gets the vendor id, the second
        // the product id and any later ones 0. Booleans get false, arrays are empty and other
        // types stay null. This assumes the two ids are the first two int parameters.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String.class) args[i] = "/dev/bus/usb/001/002";
            else if (types[i] == int.class) args[i] = ints == 0 ? vendorId : ints == 1 ? productId : 0;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i].isArray()) args[i] = java.lang.reflect.Array.newInstance(types[i].getComponentType(), 0);
            if (types[i] == int.class) ints++;
        }
        Object builder = c.newInstance(args);
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        java.lang.reflect.Method build = builder.getClass().getDeclaredMethod("build", reader);
        build.setAccessible(true);
        // build needs a serial reader; a proxy whose every method returns null satisfies it.
        return (UsbDevice) build.invoke(builder, java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[]{reader}, (p, m, a) -> null));
    }

    private InterfaceZWaveDongle dongle() throws Exception {
        Field f = HAService.class.getDeclaredField("protocolObj");
        f.setAccessible(true);
        // protocolObj maps a protocol name to its interface object. A cast failure here means
        // another class was registered under that key.
        return (InterfaceZWaveDongle) ((JSONObject) f.get(host.service.get())).get("zwave");
    }

    private ZWaveDongleController controller() throws Exception {
        // dc stays null until a dongle has been attached, hence the null check in the wait below.
        Field f = InterfaceZWaveDongle.class.getDeclaredField("dc");
        f.setAccessible(true);
        return (ZWaveDongleController) f.get(dongle());
    }

    @Test
    public void nodeIsIncludedSwitchedDimmedAndExcludedAndDetachingClosesTheController() throws Exception {
        JSONArray devices = new JSONArray().put(device(1, 1, "2", "zwave", "dimmer", "", new JSONArray()
                .put(control(1, "btn", "on", "on|8", "gp=1"))
                .put(control(2, "btn", "off", "off|8", "gp=1"))
                .put(control(3, "sld", "percent|[value]", "percent|[value]", "gp=2"))));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        host.startService();
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("zwave") == 1));

        UsbManager usb = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
        UsbDevice stick = usbDevice(1624, 512);
        // The device is added with permission granted, so the service can open it without asking.
        shadowOf(usb).addOrUpdateUsbDevice(stick, true);
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // controller() can throw before the interface exists; that counts as not ready yet.
        assertTrue(host.waitFor(5000, () -> {
            try {
                return controller() != null && controller().is_initialized;
            } catch (Exception e) {
                return false;
            }
        }));

        Device.UpdateHandler uplink = host.uplinkHandler();
        uplink.onReceive("IF", "", "ZWaveDongle|inclusion");
        // After inclusion, the reply lists node 2, which matches the device's address.
        assertEquals("IFZWaveDongle|search|2:D", host.awaitSent("IFZWaveDongle|search|", 10000));

        uplink.onReceive("CT", "", "device|1|1|1|1|0");
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|1|1|", 5000));
        // The slider value 0.5 is sent to control 3 of gp group 2 and comes back unchanged in the
        // feedback.
        uplink.onReceive("CT", "", "device|1|2|3|0.5|0");
        assertEquals("FBdevice|1|2|3|0.5", host.awaitSent("FBdevice|1|2|3|", 5000));

        uplink.onReceive("IF", "", "ZWaveDongle|exclusion");
        // After exclusion the reply lists no nodes.
        assertEquals("IFZWaveDongle|search|", host.awaitSent("IFZWaveDongle|search|", 10000));

        shadowOf(usb).removeUsbDevice(stick);
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Pumping delivers the detach broadcast before is_initialized is read.
        host.pump(200);
        assertFalse(controller().is_initialized);
    }
}
