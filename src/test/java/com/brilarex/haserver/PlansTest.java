/*
 * Runs the gateway service under Robolectric against a fake TCP relay on port 5000 and a CloudStub
 * whose data holds one time table, with lighting, sensor, AC and AC sensor plans for table 1
 * section 2, plus answers for the plan-fetch, feedback-control and location actions. setUp seeds
 * an unrelated plan row, starts the service and blocks until the plans have synced and the relay
 * is connected. Each test then injects uplink lines and checks the relay bytes, the feedback lines
 * sent, the database or the cloud's request queue. tearDown closes the host before the fakes.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import cloud.CloudStub;

import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.DatabaseManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Lighting and AC plans kept in step with the cloud and applied by loop(), feedback actions
 * replayed, location reporting and crash logging.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    /**
     * relay records the bytes the service writes. The tests edit cloud.data while the service runs
     * and read cloud.requests. uplink injects lines as though they came from the cloud's uplink.
     */
    private final FakeDevices fakes = new FakeDevices();
    private FakeDevices.Tcp relay;
    private CloudStub cloud;
    private AppHost host;
    private Device.UpdateHandler uplink;

    /**
     * Every row belongs to time table 1 and carries last_update_date 100. sectionKey lets the
     * lighting and AC plans use section_id while the two sensor plans use time_table_section_id,
     * the two keys CloudStub.planUpdate reads.
     */
    private static JSONObject plan(String id, String section, String sectionKey, String data) throws Exception {
        return new JSONObject().put("id", id).put("time_table_id", "1").put(sectionKey, section).put("data", data).put("last_update_date", "100");
    }

    @Before
    public void setUp() throws Exception {
        relay = fakes.tcp(5000, null);
        // The codes are written with a literal backslash-r (ON\\r in source), which the service
        // turns into a carriage return before sending, as the ON\r checks below show.
        JSONArray devices = new JSONArray().put(device(1, 1, "127.0.0.1:5000", "tcp", "relay", "", new JSONArray()
                .put(control(1, "btn", "ON\\r", "ON", "gp=1"))
                .put(control(2, "btn", "OFF\\r", "OFF", "gp=1"))));
        // Feedback control 1 holds two actions: on, then, after a delay of 2, off. The second test
        // times the gap between them.
        JSONObject feedback = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "1").put("type", "lighting")
                .put("action", new JSONArray().put(new JSONObject().put("action", "on").put("delay", 2)).put(new JSONObject().put("action", "off")))));
        cloud = fakes.cloud(new JSONObject().put("devices", devices)
                .put("time_table", new JSONArray().put(new JSONObject().put("id", "1").put("name", "Week").put("data", "{}").put("last_update_date", "100")))
                .put("lighting_plan", new JSONArray().put(plan("10", "2", "section_id", "[{\"device_id\":\"1\",\"control_id\":\"1\",\"value\":\"-1\"}]")))
                .put("sensor_plan", new JSONArray().put(plan("20", "2", "time_table_section_id", "1,1,1")))
                .put("ac_plan", new JSONArray().put(plan("30", "2", "section_id", "[]")))
                .put("ac_sensor_plan", new JSONArray().put(plan("40", "2", "time_table_section_id", "1,1,1")))
                .put("get_lighting_plan", new JSONObject().put("time_table_id", "1").put("lighting_plan_id", "2"))
                .put("get_ac_plan", new JSONObject().put("time_table_id", "1").put("ac_plan_id", "2"))
                .put("get_feedback_control", feedback)
                .put("update_location_gw", new JSONObject()));
        host = new AppHost("127.0.0.1");
        DatabaseManager db = new DatabaseManager(host.app);
        // A plan for time table 5 section 5 is stored before the service starts. The cloud has no
        // such row, so CloudStub answers its id with last_update_date -1, and
        // planTablesFollowTheCloud checks that the sync removed it.
        db.updateLightingPlan("5", "5", plan("99", "5", "section_id", "[]").put("last_update_date", "1"));
        db.close();
        host.startService();
        // Ready means two things: the lighting plan and the AC sensor plan are stored, and the
        // relay has accepted a connection. Each poll opens and closes its own DatabaseManager.
        assertTrue(host.waitFor(15000, () -> {
            DatabaseManager d = new DatabaseManager(host.app);
            boolean synced = d.getLightingPlan("1", "2").length() == 1 && d.getAcSensorPlan("1", "2").length() == 1;
            d.close();
            return synced && relay.socket != null;
        }));
        uplink = host.uplinkHandler();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
    }

    @Test
    public void planTablesFollowTheCloud() throws Exception {
        DatabaseManager db = new DatabaseManager(host.app);
        assertEquals(0, db.getLightingPlan("5", "5").length());
        // The sensor plan's data "1,1,1" comes back as one string, not split.
        assertEquals("1,1,1", db.getSensorPlan("1", "2").getString(0));
        // The AC plan's data "[]" gives an empty array.
        assertEquals(0, db.getAcPlan("1", "2").length());
        db.close();

        // Edits the cloud row in place and raises its date from 100 to 200. The update line then
        // names time table 1 and section 2, and the wait passes once the stored row points at
        // control 2.
        cloud.data.getJSONArray("lighting_plan").getJSONObject(0).put("data", "[{\"device_id\":\"1\",\"control_id\":\"2\"}]").put("last_update_date", "200");
        uplink.onReceive("IF", "", "LightingPlan|update|1|2");
        assertTrue(host.waitFor(5000, () -> {
            DatabaseManager d = new DatabaseManager(host.app);
            String control = d.getLightingPlan("1", "2").optJSONObject(0).optString("control_id");
            d.close();
            return control.equals("2");
        }));
    }

    @Test
    public void planReachesTheDeviceAndFeedbackActionsTakeOverForTenMinutes() throws Exception {
        // A reset applies the current plan: value -1 on control 1 sends ON\r to the relay and
        // reports FBdevice|1|1|1|-1.
        uplink.onReceive("IF", "", "LightingPlan|reset");
        assertTrue(host.waitFor(10000, () -> relay.received.indexOf("ON\r") >= 0));
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|1|1|", 5000));

        // Clearing the buffer leaves only the bytes of the feedback actions for the checks below.
        relay.received.setLength(0);
        // The FC line makes the service run the actions of the get_feedback_control answer: ON
        // first, then OFF after the delay.
        uplink.onReceive("FC", "", "|1|2|1|1|1|1");
        assertTrue(host.waitFor(10000, () -> relay.received.indexOf("ON\r") >= 0));
        long on = System.currentTimeMillis();
        assertTrue(host.waitFor(10000, () -> relay.received.indexOf("OFF\r") >= 0));
        // The action's delay of 2 is checked against 1500 ms, which leaves slack for timing.
        assertTrue(System.currentTimeMillis() - on >= 1500);
        // Exactly these two codes arrive, with no plan output in between.
        assertEquals("ON\rOFF\r", relay.received.toString());
        assertEquals("FBdevice|1|1|2|-1", host.awaitSent("FBdevice|1|1|2|", 5000));

        uplink.onReceive("IF", "", "LightingPlan|reset");
        // A reset soon after the feedback run must not apply the plan. Searching from index 1
        // skips the ON\r already at position 0, so any new ON within 4 s fails the test.
        assertFalse(host.waitFor(4000, () -> relay.received.indexOf("ON\r", 1) >= 0));
    }

    @Test
    public void locationIsPostedWhenItMovesFarEnoughAlsoAfterARestart() throws Exception {
        // Robolectric's LocationManager shadow hands simulated fixes to the service's listeners.
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location(22.30, 114.17));
        Map<String, String> req = awaitLocation();
        // The latitude is posted as the double's string form, so 22.30 arrives as "22.3".
        assertEquals("22.3", req.get("lat"));
        // Later moves are judged once the posted fix is in the database.
        awaitStored(22.30);
        shadowOf(lm).simulateLocation(location(22.35, 114.20));
        // Used only to let one second pass; the result is ignored.
        host.waitFor(1000, () -> false);
        assertEquals(null, pollLocation(1));
        // a far move in latitude alone is posted
        shadowOf(lm).simulateLocation(location(22.60, 114.20));
        assertEquals("22.6", awaitLocation().get("lat"));
        awaitStored(22.60);

        // After a restart a fix far from the stored 22.6 is still posted.
        uplink.onReceive("SY", "", "restart");
        host.waitFor(3000, () -> false);
        shadowOf(lm).simulateLocation(location(23.50, 115.40));
        assertEquals("23.5", awaitLocation().get("lat"));

        // with both providers switched off and one back on, the location is followed again
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Pumping lets the provider changes reach the service before the next step.
        host.pump(100);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.pump(100);
        shadowOf(lm).simulateLocation(location(24.50, 116.40));
        assertEquals("24.5", awaitLocation().get("lat"));
    }

    @Test
    public void uncaughtExceptionOfAWorkerThreadIsLoggedOnceAfterARestart() throws Exception {
        // Stopping and starting again runs the start-up code twice. The assertion then requires
        // that one uncaught exception gives exactly one GlobalExceptionHandler entry with its
        // message.
        host.close();
        host.startService();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        t.start();
        // The default handler runs on the failing thread before it ends, so after join the log
        // entry is already written.
        t.join();
        assertEquals(1, ShadowLog.getLogsForTag("GlobalExceptionHandler").stream()
                .filter(l -> l.throwable != null && "worker failed".equals(l.throwable.getMessage())).count());
    }

    /**
     * A GPS fix at the given coordinates, stamped with the current time.
     */
    private static Location location(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Pumps the main looper for 50 ms, then drains the request queue until it returns the first
     * update_location_gw request. Every other request taken on the way is dropped for good.
     * Returns null once the given number of seconds has passed.
     */
    private Map<String, String> pollLocation(int seconds) throws Exception {
        Map<String, String> req;
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            host.pump(50);
            while ((req = cloud.requests.poll(50, TimeUnit.MILLISECONDS)) != null) {
                if ("update_location_gw".equals(req.get("action"))) return req;
            }
        }
        return null;
    }

    private void awaitStored(double lat) throws Exception {
        assertTrue(host.waitFor(5000, () -> {
            DatabaseManager d = new DatabaseManager(host.app);
            JSONObject stored = d.getLocation();
            d.close();
            // Exact double equality holds because the stored value comes from the same literal
            // that was posted.
            return stored != null && stored.optDouble("lat") == lat;
        }));
    }

    /**
     * Fails the test when no location request arrives within 5 s.
     */
    private Map<String, String> awaitLocation() throws Exception {
        Map<String, String> req = pollLocation(5);
        assertTrue(req != null);
        return req;
    }
}
