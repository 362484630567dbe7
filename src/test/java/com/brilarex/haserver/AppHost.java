package com.brilarex.haserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.lang.reflect.Field;

import java.time.Duration;

import org.json.JSONArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the launcher and the tests: the device's id, the cloud host setting,
 * HAService created on start requests and destroyed on stop requests, its binder (the next
 * instance's once one is destroyed) handed to bindService, and the main looper turned.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<HAService> service;
    public ActivityController<Main> main;
    private boolean created = false;
    private final java.util.Set<Object> taken = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public AppHost(String cloudHost) {
        Fun.multicast_addr = cloudHost;
        if (System.getProperty("debug.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Fun.ssid = "";
        HAService.cacheStatusArr = new JSONArray();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e7d1b4c60");
        DatabaseManager db = new DatabaseManager(app);
        db.getServerAddress();
        db.setServerAddress(cloudHost);
        db.close();
    }

    /** Main, bound to HAService, which its start request then creates, as on Android. */
    public Main startMain() {
        bindable();
        main = Robolectric.buildActivity(Main.class).setup();
        pump(100);
        return main.get();
    }

    private void bindable() {
        if (service == null) {
            service = Robolectric.buildService(HAService.class);
            created = false;
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HAService.class), service.get().onBind(null));
        }
    }

    public HAService startService() {
        shadowOf(app).clearStartedServices();
        bindable();
        if (!created) {
            service.create();
            created = true;
        }
        service.startCommand(0, 1);
        return service.get();
    }

    /** Hands on start and stop requests, then turns the main looper for ms. */
    public void pump(long ms) {
        ShadowApplication sa = shadowOf(app);
        boolean stop = sa.getNextStoppedService() != null;
        if (service != null && created && (stop || (shadowOf(service.get()).isStoppedBySelf() && sa.getBoundServiceConnections().isEmpty()))) {
            service.destroy();
            service = null;
            bindable();
        }
        if (sa.peekNextStartedService() != null) {
            startService();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Pumps until the condition holds, at most ms; returns whether it held. */
    public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            pump(50);
        }
        return true;
    }

    public void close() {
        if (main != null) main.pause().stop().destroy();
        pump(0);
        if (service != null && created) service.destroy();
        service = null;
    }

    /** The uplink's handler in the running service, which takes the cloud's commands. */
    public Device.UpdateHandler uplinkHandler() throws Exception {
        Field ls = HAService.class.getDeclaredField("ls_gw");
        ls.setAccessible(true);
        Field h = GWListener.class.getDeclaredField("updateHandler");
        h.setAccessible(true);
        return (Device.UpdateHandler) h.get(ls.get(service.get()));
    }

    /** How many devices the service's interface for a protocol holds; 0 before it exists. */
    public int interfaceDevices(String protocol) {
        try {
            Field f = HAService.class.getDeclaredField("protocolObj");
            f.setAccessible(true);
            org.json.JSONObject obj = (org.json.JSONObject) f.get(service.get());
            return obj.has(protocol) ? ((com.brilarex.haserver.extend.ExtendInterface) obj.get(protocol)).getDeviceArr().length() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Waits for a line the gateway sent up while its uplink was not ready (it caches them) and
     * takes it; null when none came within ms.
     */
    public String awaitSent(String prefix, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            JSONArray arr = HAService.cacheStatusArr;
            for (int i = 0; i < arr.length(); i++) {
                String cmd = arr.getJSONObject(i).getString("cmd");
                if (cmd.startsWith(prefix) && taken.add(arr.getJSONObject(i))) return cmd;
            }
            Thread.sleep(50);
            pump(50);
        }
        return null;
    }
}
