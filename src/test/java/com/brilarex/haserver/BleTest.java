/*
 * Checks the BLE path end to end, using Robolectric's Bluetooth shadows. A single BLE device whose
 * control names a GATT service, characteristic and payload is configured through FakeDevices, and
 * the service is started. The test waits for the private ls_ble listener and feeds a scan result
 * straight into its callback. It then waits for the GATT connection this causes and gives the
 * shadow GATT a matching service before reporting it as connected. Finally a CT command is pushed
 * through the uplink handler, and the test checks both the feedback line sent up and the bytes
 * written to the characteristic.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.brilarex.haserver.components.BleListener;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A BLE lamp on Robolectric's Bluetooth shadows, the radio's stand-in: found by the scan,
 * connected over GATT, and its characteristic written by a control, which is reported back.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final FakeDevices fakes = new FakeDevices();
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
    }

    @Test
    public void controlWritesTheCharacteristicItNamesAndIsReported() throws Exception {
        // The control code holds the short service id, the short characteristic id and the
        // payload, separated by bars. The test later expects exactly the payload ON to be written
        // to that characteristic.
        JSONArray devices = new JSONArray().put(device(1, 1, MAC, "ble", "lamp", "", new JSONArray()
                .put(control(1, "btn", "0000ffe0|0000ffe1|ON", "", "gp=1"))));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        host.startService();
        Field f = HAService.class.getDeclaredField("ls_ble");
        f.setAccessible(true);
        // ls_ble is private and set only once the service is running, so it is read by reflection,
        // and any reflection failure counts as not ready yet.
        assertTrue(host.waitFor(10000, () -> {
            try {
                return f.get(host.service.get()) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        BleListener ble = (BleListener) f.get(host.service.get());

        BluetoothDevice lamp = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(lamp).setName("Lamp");
        // Calls the scan callback directly with RSSI -40 and an empty scan record, as if the radio
        // had just found the lamp.
        ble.DeviceLeScanCallback.onLeScan(lamp, -40, new byte[0]);
        assertTrue(host.waitFor(5000, () -> !shadowOf(lamp).getBluetoothGatts().isEmpty()));
        BluetoothGatt gatt = shadowOf(lamp).getBluetoothGatts().get(0);
        // The full UUIDs are the short ids from the control code placed into the standard
        // Bluetooth base UUID, so the gateway can match them.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection lets the gateway discover services, and the wait below holds
        // until the one added service is visible.
        shadowOf(gatt).notifyConnection(MAC);
        assertTrue(host.waitFor(5000, () -> gatt.getServices().size() == 1));

        host.uplinkHandler().onReceive("CT", "", "device|1|1|1|1|0");
        // The fourth field of the CT payload picks control 1. The gateway then reports feedback
        // ending in -1 and writes the payload to the characteristic.
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|1|1|", 10000));
        assertEquals("ON", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }
}
