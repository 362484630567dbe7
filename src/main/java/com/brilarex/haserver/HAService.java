/*
 * Runs the home-automation gateway as a sticky foreground Android service. onCreate takes a wake
 * lock, posts the foreground notification and starts UpdateDeviceThread, which syncs the device
 * list with the server and then calls init() to open the gateway, TCP, UDP, client and BLE
 * listeners and build one ExtendInterface per protocol in protocolObj. Commands come in mainly
 * through the gateway listener's onReceive, which dispatches by command code and ends in
 * initControlDevice; its worker thread, controlDevice, sends to a listener or queues on an
 * interface. Device messages flow the other way through updateDeviceStatus, which matches them
 * against each control's feedback patterns and reports results to the gateway as "FB" commands.
 * While isRun is set, a loop() thread chain ticks once a second, replaying queued feedback steps
 * and fetching the lighting and AC plans once a minute. closeAll() tears the listeners down so
 * that restart() can rebuild them through a new update thread.
 */
package com.brilarex.haserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.abstracts.SonosSoapHandler;
import com.brilarex.haserver.components.BleListener;
import com.brilarex.haserver.components.ClientListener;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.components.TcpListener;
import com.brilarex.haserver.components.UdpDevice;
import com.brilarex.haserver.components.UdpListener;
import com.brilarex.haserver.extend.ExtendInterface;
import com.brilarex.haserver.extend.InterfaceHttp;
import com.brilarex.haserver.extend.InterfaceHue;
import com.brilarex.haserver.extend.InterfaceModbus;
import com.brilarex.haserver.extend.InterfaceOnvif;
import com.brilarex.haserver.extend.InterfaceTelnet;
import com.brilarex.haserver.extend.InterfaceUHoo;
import com.brilarex.haserver.extend.InterfaceWemo;
import com.brilarex.haserver.extend.InterfaceZWaveDongle;
import com.brilarex.haserver.utils.CompressHandler;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.DevicePingHandler;
import com.brilarex.haserver.utils.FileHandler;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.GlobalExceptionHandler;
import com.brilarex.haserver.utils.HttpPostAsyncTask;
import com.brilarex.haserver.utils.LocationHandler;
import com.brilarex.haserver.utils.OnvifAsyncTask;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that runs a one-second tick while isRun is set. On each tick it replays
 * queued feedback actions and, once per minute, fetches the lighting and AC plans and applies
 * them.
 *
 * Android service that keeps the device list, the per-protocol interface objects and the
 * TCP/UDP/BLE listeners in step with the device database.
 *
 * Android service that routes device commands to the TCP, UDP or BLE listeners, or to per-protocol
 * interfaces kept in protocolObj under the protocol name ("wemo", "hue", "http" and so on).
 */
public class HAService extends Service {

    /**
     * Callbacks passed to every listener component. The service's own instance below sends them on
     * to the UI, Logcat, toasts, the voice-control endpoint and the local address lookup.
     */
    public interface MainListener {
        String getLocalIp();

        void log(String msg);

        void onVC(String msg);

        void showToast(String msg);

        void test(String msg);
    }

    /**
     * Static, so it is shared by every reference to this class and other classes can append to it.
     * postCacheStatus hands the current array to an upload and puts a fresh one in its place, so
     * entries added during the upload go into the next batch.
     */
    public static JSONArray cacheStatusArr = new JSONArray();
    /**
     * Device rows as loaded by DatabaseManager.getDevice. Each row has id, protocol, address,
     * sub_address, format, area_id and a control array, and the methods below read all of these.
     * The update thread, updateDevice and deleteDevice replace the whole array.
     */
    private JSONArray deviceArr;
    /**
     * Gateway link. It carries every "FB" and "IF" report and receives the commands handled in
     * init()'s onReceive. closeAll sets it to null, which is why most senders check it first.
     */
    private GWListener ls_gw;
    private UdpListener ls_udp;
    /**
     * Read and replaced from several threads: the update thread closes and rebuilds it while
     * listener callbacks send through it.
     */
    private volatile ClientListener ls_c;
    private TcpListener ls_tcp;
    private BleListener ls_ble;
    /**
     * Current device-sync thread. restart() ends it before starting a new one, and onDestroy ends
     * it.
     */
    public UpdateDeviceThread ud;
    /**
     * Connection state as this class sets it: 0 reset, 1 devices updated and init running, 2
     * gateway connecting, 3 gateway failed or init threw, 4 destroyed, 5 gateway connected, 6 app
     * version rejected by the server. loop() does its feedback and plan work only at 5.
     */
    public int state = 0;
    /**
     * Consecutive gateway connect failures. It is reset on a successful connect and at the start
     * of init, and more than five failures in a row trigger a full close and restart.
     */
    public int gwFailCount = 0;


    /**
     * Matches any single character that is not a letter, digit or one of the listed punctuation
     * marks.
     */
    private Pattern pattern = Pattern.compile("[^a-zA-Z.:/0-9\\-+=?#$%^&()*<>,;'\"]"); // for characters match

    /**
     * Maps a protocol key such as "wemo" or "http" to its ExtendInterface. An entry is replaced
     * when its interface reports that it is no longer running, and "soap" devices share the "http"
     * entry.
     */
    private JSONObject protocolObj = new JSONObject();
    /**
     * Last control sent per device and gp, shaped as {did: {gp: {"cid", "val"}}}.
     * initControlDevice writes it for every command it starts.
     */
    private JSONObject statusObj = new JSONObject();

    /**
     * Partial wake lock held from onCreate to onDestroy. It stays null if acquiring failed, and
     * onDestroy checks for that before releasing.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Field separator of the gateway text protocol. SP_HEX is the same character in the hex form
     * used by hex feedback strings, which is why updateDeviceStatus and isMatchFeedback split hex
     * patterns on "7C".
     */
    public static final String SP = "|";
    public static final String SP_HEX = "7C";


    /**
     * True from onCreate until onDestroy. UpdateDeviceThread checks it after init() returns, to
     * catch a destroy that happened while init was running.
     */
    public volatile boolean isCreated = false;
    /**
     * HTML link fragment, built when the server answers not_latest_version, for the UI to show.
     */
    public String expire_url = "";
    /**
     * Keeps loop() rescheduling itself. onDestroy and license expiry clear it; onCreate and
     * restart() set it and start the chain only when it was clear.
     */
    private boolean isRun = false;

    private long resetTime = 0;
    private Calendar mainCalendar = Calendar.getInstance();


    LocationHandler locationHandler;
    /**
     * Both flags stop onDestroy from sending its restart broadcast. updateVSInfo sets the license
     * flag when the server reports license_expired.
     */
    public boolean isStopByLicenseExpired = false;
    public boolean isStopByManual = false;

    public static final String sys_mode = "";
    /**
     * Per device id: {"action": [pending steps], "time": epoch ms when the next step is due}.
     * feedbackControl fills it, loop() takes off one step at a time, and the minute plan check
     * skips devices with pending steps or with a step in the last ten minutes.
     * acFeedbackControlObj has the same shape for AC devices.
     */
    private JSONObject feedbackControlObj = new JSONObject();
    private JSONObject acFeedbackControlObj = new JSONObject();
    /**
     * Static guard so only one replay pass runs at a time. A pass can take longer than a tick
     * because of its 200 ms sleeps, and the ticks that come in meanwhile skip starting another
     * pass.
     */
    private static boolean isFeedbackControlLoading = false;

    /**
     * Service-side MainListener, handed to every listener created in init() and
     * initClientListener().
     */
    private MainListener mainListener = new MainListener() {

        @Override
        public void test(String msg) {
            // UI code 3 shows debug text. Nothing is shown while no UI is attached.
            if (uiListener != null) {
                uiListener.onUpdate(3, msg);
            }
        }

        @Override
        public void log(String msg) {
            // Every listener log line goes to Logcat at error level under the tag MainListener.
            Log.e("MainListener", msg);
        }

        @Override
        public void showToast(String msg) {
            // HAServiceShowToast posts to the main looper, so listener threads can call this.
            HAServiceShowToast(msg);
        }

        @Override
        public String getLocalIp() {
            // Uses getLocalIpAddress, which prefers an interface address and falls back to the
            // Wi-Fi connection.
            return getLocalIpAddress();
        }


        @Override
        public void onVC(String msg) {
            // Sends a voice-control phrase to the server as {"msg": ...}. The reply is only
            // logged, and a failure to build or start the task is only printed.
            try {
                JSONObject obj = new JSONObject();
                obj.put("msg", msg);

                new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.VOICE_CONTROL, obj, new HttpPostAsyncTask.Listener() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        if (object != null) {
                            Log.e("onVC", "onSuccess: " + object.toString());
                        }
                    }

                    @Override
                    public void onError(JSONObject object) {
                        if (object != null) {
                            Log.e("onVC", "onError: " + object.toString());
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set by the bound activity through setUiListener. Every use checks for null because the
     * service also runs with no UI attached.
     */
    private Main.UiListener uiListener = null;

    public HAService() {
    }

    /**
     * Gives a client in the same process this service instance directly from the binder returned
     * by onBind.
     */
    public class LocalBinder extends Binder {
        HAService getService() {
            return HAService.this;
        }
    }

    /**
     * Foreground notification id used below API 26; API 26 and later call startForeground with id
     * 2.
     */
    private int ID_FOREGROUND = 50002;
    private IBinder mBinder = null;

    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created on the first bind and returned to every later bind.
        if (mBinder == null) {
            mBinder = new LocalBinder();
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.e("HAService", "init");
        // Set before the update thread starts below, so the thread sees the service as alive when
        // it checks after init().
        isCreated = true;

        // The application context goes to Fun before the update thread and the tick loop start,
        // since both call Fun.post and Fun.getSsid.
        Fun.init(this.getApplicationContext()); //init util
        // Replaces the process-wide default handler, so an uncaught exception on any thread,
        // including the many started by this service, goes to GlobalExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getApplicationContext()));
        try {
            // A partial wake lock keeps the CPU running with the screen off, so the listener and
            // tick threads keep running. If anything here fails, wakeLock is left null and startup
            // continues.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrilaRex:WakeLock");
            wakeLock.acquire();
        } catch (Exception e) {
            wakeLock = null;
        }

        try {
            // API 26 and later need a notification channel before startForeground. The channel is
            // created with IMPORTANCE_NONE and the notification is marked ongoing.
            if (Build.VERSION.SDK_INT >= 26) {

                String CHANNEL_ID = getPackageName();
                String CHANNEL_NAME = getString(R.string.app_name) + " Service";
                NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                Notification notification = notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.app_icon_512)
                        .setContentTitle(getString(R.string.app_name) + " Service")
                        .setPriority(NotificationManager.IMPORTANCE_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                // Any exception while going foreground is printed and startup continues, so the
                // service can still run in the background.
                startForeground(2, notification);
            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
                Notification notification = notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.app_icon_512)
                        .setContentTitle(getString(R.string.app_name) + " Service")
                        .setPriority(NotificationManager.IMPORTANCE_MAX)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                startForeground(ID_FOREGROUND, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tries to grant this app permission for every USB device already attached, before any
        // interface opens one.
        grantUSB();
        // try to turn Wi-Fi on
        try {
            Context context = this.getApplicationContext();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The boolean result is ignored, and any exception is printed before startup
            // continues.
            wm.setWifiEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("HAService", "onCreate");

        try {
            // An empty array, rather than null, lets code that loops over deviceArr before the
            // first database load see no devices.
            if (deviceArr == null) {
                deviceArr = new JSONArray();
            }


            // Both feedback maps start empty. The plan check seeds them when it first sees a time
            // table and plan pair.
            feedbackControlObj = new JSONObject();
            acFeedbackControlObj = new JSONObject();


            // restart() calls this again when closeAll has dropped the handler.
            initLocationHandler();


            // The update thread syncs the device list and only then calls init(), so the listeners
            // open after its server round-trip, not here.
            ud = new UpdateDeviceThread(getApplicationContext());
            ud.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        resetTime = System.currentTimeMillis();
        // loop() starts only when no tick chain is running; restart() uses the same guard.
        if (!isRun) {
            isRun = true;
            loop();
        }
    }


    /**
     * Creates a LocationHandler whose updates are ignored here. restart() calls this through the
     * main looper.
     */
    private void initLocationHandler() {
        locationHandler = new LocationHandler(getApplicationContext(), new LocationHandler.Listener() {
            @Override
            public void onUpdateLocation(Location loc) {

            }
        });
    }

    /**
     * Counts one-second ticks. On every 120th tick, about every two minutes, loop() calls
     * System.gc() and resets the count.
     */
    private int gcCount = 0;
    /**
     * Minute boundary, in epoch ms, at which the plans were last fetched. The reset subcommands
     * toggle it between 0 and 120000, and neither value equals a current minute boundary, so the
     * next tick fetches again.
     */
    private long prev_ck_trigger_time = 0;
    /**
     * Time table and plan ids last used by resetFeedbackObj and resetAcFeedbackObj. A change in
     * either id clears and reseeds the matching feedback map.
     */
    private String prev_time_table = "";
    private String prev_ac_time_table = "";

    private String prev_lighting_plan = "";
    private String prev_ac_plan = "";






    private boolean isStarted = false;

    /**
     * Registered in init() and unregistered in closeAll(). Each branch acts only on an existing
     * "zwave" entry in protocolObj and never creates one.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONArray protocolName;
                // Attach: when a listed dongle is present, permission is granted again before the
                // interface tries to open the new device.
                if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    Log.e("HAService", "ACTION_USB_DEVICE_ATTACHED");
                    if (hasZWaveDongle()) {
                        grantUSB();
                        protocolName = protocolObj.names();
                        if (protocolName != null) {
                            for (int i = 0; i < protocolName.length(); i++) {
                                if (protocolName.getString(i).contentEquals("zwave")) {
                                    ((InterfaceZWaveDongle) protocolObj.get(protocolName.getString(i))).initIfNotInitialized();
                                }
                            }
                        }
                    }
                } else if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    Log.e("HAService", "ACTION_USB_DEVICE_DETACHED");
                    // Detach: the controller is closed only when no listed dongle is still
                    // attached.
                    if (!hasZWaveDongle()) {
                        protocolName = protocolObj.names();
                        if (protocolName != null) {
                            for (int i = 0; i < protocolName.length(); i++) {
                                if (protocolName.getString(i).contentEquals("zwave")) {
                                    ((InterfaceZWaveDongle) protocolObj.get(protocolName.getString(i))).closeController();
                                }
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.zj.usbconn.USB")) {
                    // Permission result broadcast. The extra "permission" must be true; a missing
                    // extras bundle throws, and the exception is printed.
                    if (intent.getExtras().getBoolean("permission")) {
                        protocolName = protocolObj.names();
                        if (protocolName != null) {
                            for (int i = 0; i < protocolName.length(); i++) {
                                if (protocolName.getString(i).contentEquals("zwave")) {
                                    ((InterfaceZWaveDongle) protocolObj.get(protocolName.getString(i))).initIfNotInitialized();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Open raw-TCP sessions started by "IF|Tcp" commands, keyed by ip, port and tag. newTcpCommand
     * appends to it, and each handler removes every entry with its key when its thread ends.
     */
    ArrayList<TcpCommandHandler> commandHandlerList = new ArrayList<>();


    /**
     * Shared by every ExtendInterface. Each status report runs updateDeviceStatus on a new thread,
     * so the interface's own thread returns at once.
     */
    private ExtendInterface.Listener listener_extendInterface = new ExtendInterface.Listener() {
        @Override
        public void onReceive(final String id, final String sub_addr, final String status) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateDeviceStatus(id, sub_addr, status);
                }
            }).start();
        }

        @Override
        public void onSendCmd(String[] param) {
            // Sends an interface's parameters to the gateway as an "IF" command.
            ls_gw.sendCommand("IF", param);
        }

        @Override
        public void showDebugInfo(String str) {
            // Interface debug text goes to the UI as code 3, the same code as MainListener.test.
            if (uiListener != null) {
                // debug
                uiListener.onUpdate(3, str);

            }
        }

        @Override
        public void onReady(String str) {
        }
    };

    /**
     * Each call starts one thread that runs a tick, sleeps a second and calls loop() again, so the
     * ticks form a chain of short-lived threads. The chain ends at the first call after isRun is
     * cleared. Only the GC counter runs outside state 5.
     */
    private void loop() {
        if (isRun) new Thread(new Runnable() {
            @Override
            public void run() {
                // Feedback replay and the plan checks run only with the gateway connected, since
                // both send "FB" reports through it.
                if (state == 5) {
                    long tsLong = System.currentTimeMillis();
                    // When a pass is still running, this tick skips replay and goes straight to
                    // the minute check.
                    if (!isFeedbackControlLoading) {
                        isFeedbackControlLoading = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sends one due step per device. Example: for actions
                                // [{"action":"on","delay":5},{"action":"off"}], the first due pass
                                // sends on and sets time to now + 5000. About five seconds later
                                // the off step is sent and time is set to now. The empty list then
                                // ends replay for that device.
                                JSONArray names = feedbackControlObj.names();
                                if (names != null) for (int j = 0; j < names.length(); j++) {
                                    try {
                                        // Devices without an action list, or with an empty one,
                                        // are skipped, including the empty objects seeded by
                                        // resetFeedbackObj.
                                        if (feedbackControlObj.getJSONObject(names.getString(j)).has("action") && feedbackControlObj.getJSONObject(names.getString(j)).getJSONArray("action").length() > 0) {
                                            long time = feedbackControlObj.getJSONObject(names.getString(j)).getLong("time");
                                            // The comparison is strictly later than, so a step
                                            // runs on the first pass after its time has passed.
                                            if (System.currentTimeMillis() > time) {
                                                JSONObject obj = feedbackControlObj.getJSONObject(names.getString(j));
                                                // The first step is taken off by copying the steps
                                                // from index 1 onward into a new array.
                                                JSONObject action = obj.getJSONArray("action").getJSONObject(0);
                                                JSONArray arr = new JSONArray();
                                                for (int k = 1; k < obj.getJSONArray("action").length(); k++) {
                                                    arr.put(obj.getJSONArray("action").getJSONObject(k));
                                                }
                                                obj.put("action", arr);

                                                // delay is in seconds and sets when the following
                                                // step is due. Without it, the following step is due
                                                // at once.
                                                if (action.has("delay")) {
                                                    long delay = action.getLong("delay");
                                                    obj.put("time", System.currentTimeMillis() + delay * 1000);
                                                } else {
                                                    obj.put("time", System.currentTimeMillis());
                                                }
                                                // Written back before sending, so the step is used
                                                // up even if sending it throws.
                                                feedbackControlObj.put(names.getString(j), obj);

                                                // A step without an "action" key only sets the wait
                                                // before the next step.
                                                if (action.has("action")) {
                                                    String cmd = action.getString("action");
                                                    String sldValue = "-1";
                                                    JSONObject media = null;
                                                    // Finds the device row with this id. on uses control
                                                    // 0, off uses control 1, and sld uses the first
                                                    // control whose type is sld, sent with the step's
                                                    // value. Any other action sends nothing.
                                                    for (int k = 0; k < deviceArr.length(); k++) {
                                                        if (deviceArr.getJSONObject(k).getString("id").contentEquals(names.getString(j))) {
                                                            JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                            // on and off read the first two controls of the row.
                                                            // A row with fewer controls throws, and the catch
                                                            // skips only this device.
                                                            if (cmd.contentEquals("on")) media = controlArr.getJSONObject(0);
                                                            else if (cmd.contentEquals("off"))
                                                                media = controlArr.getJSONObject(1);
                                                            else if (cmd.contentEquals("sld")) {
                                                                sldValue = action.getString("value");
                                                                for (int o = 0; o < controlArr.length() && media == null; o++) {
                                                                    if (controlArr.getJSONObject(o).getString("type").contentEquals("sld"))
                                                                        media = controlArr.getJSONObject(o);
                                                                }
                                                            }
                                                            if (media != null) {
                                                                // Starts the command and reports it to the gateway
                                                                // as FB. sldValue stays "-1" for on and off.
                                                                initControlDevice(names.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue, media.getString("delay"));
                                                                if (ls_gw != null) ls_gw.sendCommand("FB", new String[]{"device", names.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue});
                                                                // 200 ms between the commands of one pass.
                                                                Thread.sleep(200);
                                                            }
                                                            // Stops at the first row whose id matches, whether
                                                            // or not a control was found.
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The same replay for the AC map, run after the lighting map in
                                // the same pass.
                                JSONArray acNames = acFeedbackControlObj.names();
                                if (acNames != null) for (int j = 0; j < acNames.length(); j++) {
                                    try {
                                        if (acFeedbackControlObj.getJSONObject(acNames.getString(j)).has("action") && acFeedbackControlObj.getJSONObject(acNames.getString(j)).getJSONArray("action").length() > 0) {
                                            long time = acFeedbackControlObj.getJSONObject(acNames.getString(j)).getLong("time");
                                            if (System.currentTimeMillis() > time) {
                                                JSONObject obj = acFeedbackControlObj.getJSONObject(acNames.getString(j));
                                                JSONObject action = obj.getJSONArray("action").getJSONObject(0);
                                                JSONArray arr = new JSONArray();
                                                for (int k = 1; k < obj.getJSONArray("action").length(); k++) {
                                                    arr.put(obj.getJSONArray("action").getJSONObject(k));
                                                }
                                                obj.put("action", arr);

                                                if (action.has("delay")) {
                                                    long delay = action.getLong("delay");
                                                    obj.put("time", System.currentTimeMillis() + delay * 1000);
                                                } else {
                                                    obj.put("time", System.currentTimeMillis());
                                                }
                                                acFeedbackControlObj.put(acNames.getString(j), obj);

                                                if (action.has("action")) {
                                                    String cmd = action.getString("action");
                                                    String sldValue = "-1";
                                                    JSONObject media = null;
                                                    for (int k = 0; k < deviceArr.length(); k++) {
                                                        if (deviceArr.getJSONObject(k).getString("id").contentEquals(acNames.getString(j))) {
                                                            JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                            if (cmd.contentEquals("on")) media = controlArr.getJSONObject(0);
                                                            else if (cmd.contentEquals("off"))
                                                                media = controlArr.getJSONObject(1);
                                                            else if (cmd.contentEquals("sld")) {
                                                                sldValue = action.getString("value");
                                                                for (int o = 0; o < controlArr.length() && media == null; o++) {
                                                                    if (controlArr.getJSONObject(o).getString("type").contentEquals("sld"))
                                                                        media = controlArr.getJSONObject(o);
                                                                }
                                                            }
                                                            if (media != null) {
                                                                initControlDevice(acNames.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue, media.getString("delay"));
                                                                if (ls_gw != null)
                                                                    ls_gw.sendCommand("FB", new String[]{"device", acNames.getString(j), media.getJSONObject("param_pairs").getString("gp"), media.getString("id"), sldValue});
                                                                Thread.sleep(200);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Each device's errors are caught inside its own loop iteration,
                                // so this reset is reached at the end of every pass.
                                isFeedbackControlLoading = false;
                            }
                        }).start();
                    }

                    // plans are checked once per minute
                    tsLong = tsLong - tsLong % 60000;
                    // Example: 125400 ms is rounded down to 120000, so both plans are fetched once
                    // when the minute changes, not on every tick.
                    if (tsLong != prev_ck_trigger_time) {
                        prev_ck_trigger_time = tsLong;
                        try {
                            // GET_LIGHTING_PLAN returns the time table and lighting plan ids now
                            // in force. The commands themselves come from the local database rows
                            // for that pair.
                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.GET_LIGHTING_PLAN, null, new HttpPostAsyncTask.Listener() {
                                @Override
                                public void onSuccess(final JSONObject obj) {
                                    // Applying a plan sleeps between commands, so the work runs on
                                    // its own thread rather than in the callback.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("GET_LIGHTING_PLAN", "onSuccess: "+obj.toString());
                                            // A reply missing either id applies nothing.
                                            if (obj.has("time_table_id") && obj.has("lighting_plan_id")) {
                                                try {
                                                    // A different table or plan id reseeds
                                                    // feedbackControlObj, which drops any pending steps.
                                                    // The same ids keep them.
                                                    if (!prev_time_table.contentEquals(obj.getString("time_table_id")) || !prev_lighting_plan.contentEquals(obj.getString("lighting_plan_id"))) {
                                                        resetFeedbackObj(obj.getString("time_table_id"), obj.getString("lighting_plan_id"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                DatabaseManager db = new DatabaseManager(getApplicationContext());
                                                try {
                                                    // Each row names device_id, control_id and an
                                                    // optional value; a row without a value sends "-1".
                                                    JSONArray arr = db.getLightingPlan(obj.getString("time_table_id"), obj.getString("lighting_plan_id"));
                                                    int cmdCnt = 0;
                                                    for (int i = 0; i < arr.length(); i++) {
                                                        JSONObject pObj = arr.getJSONObject(i);
                                                        String value = "-1";
                                                        if (pObj.has("value")) {
                                                            value = pObj.getString("value");
                                                        }
                                                        // A row is skipped while its device is under
                                                        // feedback control. When the device has an entry,
                                                        // that entry must have no pending steps, and its
                                                        // time must be missing or at least 600000 ms (ten
                                                        // minutes) old. A device seeded with an empty object
                                                        // still follows the plan.
                                                        if (pObj.has("device_id") && pObj.has("control_id") && (!feedbackControlObj.has(pObj.getString("device_id")) || (!feedbackControlObj.getJSONObject(pObj.getString("device_id")).has("action") || feedbackControlObj.getJSONObject(pObj.getString("device_id")).getJSONArray("action").length() <= 0) && (!feedbackControlObj.getJSONObject(pObj.getString("device_id")).has("time") || System.currentTimeMillis() - feedbackControlObj.getJSONObject(pObj.getString("device_id")).getLong("time") >= 600000))) {
                                                            // Finds the device, then the control with the row's
                                                            // control_id, and sends it with that control's gp
                                                            // and delay.
                                                            for (int k = 0; k < deviceArr.length(); k++) {
                                                                if (deviceArr.getJSONObject(k).getString("id").contentEquals(pObj.getString("device_id"))) {
                                                                    JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                                    for (int j = 0; j < controlArr.length(); j++) {
                                                                        if (controlArr.getJSONObject(j).getString("id").contentEquals(pObj.getString("control_id"))) {
                                                                            initControlDevice(pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value, controlArr.getJSONObject(j).getString("delay"));
                                                                            if (ls_gw != null) {
                                                                                ls_gw.sendCommand("FB", new String[]{"device", pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value});
                                                                                cmdCnt++;
                                                                                try {
                                                                                    // Paces commands at 500 ms, with a 2 s pause after
                                                                                    // every seventh one (after commands 7, 14, 21 and so
                                                                                    // on). The count and the pause apply only while
                                                                                    // ls_gw is set.
                                                                                    Thread.sleep(cmdCnt % 7 == 0 ? 2000 : 500);
                                                                                } catch (Exception e) {
                                                                                }
                                                                            }
                                                                            break;
                                                                        }
                                                                    }
                                                                    // Stops at the first matching device row, whether or
                                                                    // not the control was found.
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // Closed after the try, so it also runs when reading
                                                // the plan throws.
                                                db.close();
                                            }
                                        }
                                    }).start();
                                }

                                @Override
                                public void onError(JSONObject obj) {
                                }
                            }).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The AC plan uses the same rules as the lighting plan, against
                            // acFeedbackControlObj and ac_plan_id.
                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.GET_AC_PLAN, null, new HttpPostAsyncTask.Listener() {
                                @Override
                                public void onSuccess(final JSONObject obj) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("GET_AC_PLAN", "onSuccess: "+obj.toString());
                                            // A reply missing either id applies nothing, as with
                                            // the lighting plan.
                                            if (obj.has("time_table_id") && obj.has("ac_plan_id")) {
                                                try {
                                                    // A changed table or AC plan id reseeds
                                                    // acFeedbackControlObj through resetAcFeedbackObj.
                                                    if (!prev_ac_time_table.contentEquals(obj.getString("time_table_id")) || !prev_ac_plan.contentEquals(obj.getString("ac_plan_id"))) {
                                                        resetAcFeedbackObj(obj.getString("time_table_id"), obj.getString("ac_plan_id"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                DatabaseManager db = new DatabaseManager(getApplicationContext());
                                                try {
                                                    JSONArray arr = db.getAcPlan(obj.getString("time_table_id"), obj.getString("ac_plan_id"));
                                                    int cmdCnt = 0;
                                                    for (int i = 0; i < arr.length(); i++) {
                                                        JSONObject pObj = arr.getJSONObject(i);
                                                        // Each plan row is logged before it is checked.
                                                        Log.e("GET_AC_PLAN", "pObj: "+i+" : "+pObj.toString());
                                                        String value = "-1";
                                                        if (pObj.has("value")) {
                                                            value = pObj.getString("value");
                                                        }
                                                        if (pObj.has("device_id") && pObj.has("control_id")) {
                                                            Log.e("GET_AC_PLAN", "acFeedbackControlObj has: "+(acFeedbackControlObj.has(pObj.getString("device_id"))? "T" : "F"));
                                                            if (acFeedbackControlObj.has(pObj.getString("device_id"))) {
                                                                Log.e("GET_AC_PLAN", "has device_id: "+acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).toString());
                                                            }
                                                            // The same ten-minute hold-off as the lighting plan,
                                                            // checked against the AC map.
                                                            if (!acFeedbackControlObj.has(pObj.getString("device_id")) || (!acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).has("action") || acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).getJSONArray("action").length() <= 0) && (!acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).has("time") || System.currentTimeMillis() - acFeedbackControlObj.getJSONObject(pObj.getString("device_id")).getLong("time") >= 600000)) {
                                                                for (int k = 0; k < deviceArr.length(); k++) {
                                                                    if (deviceArr.getJSONObject(k).getString("id").contentEquals(pObj.getString("device_id"))) {
                                                                        JSONArray controlArr = deviceArr.getJSONObject(k).getJSONArray("control");
                                                                        for (int j = 0; j < controlArr.length(); j++) {
                                                                            if (controlArr.getJSONObject(j).getString("id").contentEquals(pObj.getString("control_id"))) {
                                                                                initControlDevice(pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value, controlArr.getJSONObject(j).getString("delay"));
                                                                                if (ls_gw != null) {
                                                                                    ls_gw.sendCommand("FB", new String[]{"device", pObj.getString("device_id"), controlArr.getJSONObject(j).getJSONObject("param_pairs").getString("gp"), pObj.getString("control_id"), value});
                                                                                    cmdCnt++;
                                                                                    try {
                                                                                        // Same pacing as the lighting plan: 500 ms, and 2 s
                                                                                        // after every seventh command.
                                                                                        Thread.sleep(cmdCnt % 7 == 0 ? 2000 : 500);
                                                                                    } catch (Exception e) {
                                                                                    }
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                db.close();
                                            }
                                        }
                                    }).start();
                                }

                                @Override
                                public void onError(JSONObject obj) {
                                }
                            }).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on every tick, whatever the state.
                gcCount++;
                if (gcCount >= 120) {
                    // Only asks the runtime to collect garbage; the timing stays with the VM.
                    System.gc();
                    gcCount = 0;
                }
                try {
                    // The next tick starts one second after this tick's synchronous work, which is
                    // short because the heavy work runs on other threads.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                loop();
            }
        }).start();
    }

    /**
     * Synchronized, and the ids are checked again inside, because plan callbacks from different
     * minutes run on separate threads; only the first caller with a new pair reseeds. The map is
     * rebuilt with one empty entry per sensor-plan row.
     */
    private synchronized void resetFeedbackObj(String time_table, String lighting_plan) {
        DatabaseManager dm = new DatabaseManager(getApplicationContext());

        try {
            // Same ids as last time: the map and its pending steps are kept.
            if (!prev_time_table.contentEquals(time_table) || !prev_lighting_plan.contentEquals(lighting_plan)) {
                prev_time_table = time_table;
                prev_lighting_plan = lighting_plan;

                // A new object replaces the map, dropping every pending step from the old plan.
                feedbackControlObj = new JSONObject();

                Log.e("GET_LIGHTING_PLAN", "reset feedbackControlObj: " + time_table + " : " + lighting_plan);
                JSONArray sensorPlanArr = dm.getSensorPlan(time_table, lighting_plan);

                // each entry is "x,feedbackDeviceID,y"; only the device id is kept
                for (int i = 0; i < sensorPlanArr.length(); i++) {
                    String sensorPlan = sensorPlanArr.getString(i);

                    String[] params = sensorPlan.split(",");
                    // Example: "3,17,5" adds key "17". "3,17" has only two parts and is skipped,
                    // and so is "3,17,", since split drops a trailing empty part.
                    if (params.length == 3) {
                        String feedbackDeviceID = params[1];

                        // An empty object puts the device in the map with no action or time, so
                        // the plan check still applies the plan to it.
                        feedbackControlObj.put(feedbackDeviceID, new JSONObject());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Closed after the try, so it also runs when reading fails.
        dm.close();
    }

    /**
     * AC counterpart of resetFeedbackObj, with the same id recheck and the same three-part seeding
     * rule, reading getAcSensorPlan.
     */
    private synchronized void resetAcFeedbackObj(String time_table, String ac_plan) {
        DatabaseManager dm = new DatabaseManager(getApplicationContext());

        try {
            if (!prev_ac_time_table.contentEquals(time_table) || !prev_ac_plan.contentEquals(ac_plan)) {
                prev_ac_time_table = time_table;
                prev_ac_plan = ac_plan;

                // Replacing the map drops every pending AC step from the old plan.
                acFeedbackControlObj = new JSONObject();

                Log.e("GET_AC_PLAN", "reset acFeedbackControlObj: " + time_table + " : " + ac_plan);
                JSONArray sensorPlanArr = dm.getAcSensorPlan(time_table, ac_plan);
                Log.e("GET_AC_PLAN", "sensorPlanArr: " + sensorPlanArr.toString());

                for (int i = 0; i < sensorPlanArr.length(); i++) {
                    String sensorPlan = sensorPlanArr.getString(i);

                    String[] params = sensorPlan.split(",");
                    // Same rule as the lighting map: only rows that split into exactly three parts
                    // seed a key.
                    if (params.length == 3) {
                        String feedbackDeviceID = params[1];

                        acFeedbackControlObj.put(feedbackDeviceID, new JSONObject());
                    }
                }

                Log.e("resetAcFeedbackObj", acFeedbackControlObj.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dm.close();
    }

    /**
     * Returns the raw state code; the state field lists what each value means.
     */
    public int getHAServiceState() {
        return state;
    }

    /**
     * Starts a client listener only when there is none or the current one has stopped. It answers
     * each "HI" greeting with "HI" + gateway id + "|" + stored name, e.g. "HIgw01|Office" for id
     * gw01 and name Office.
     */
    public void initClientListener() {

        try {
            if (ls_c == null || !ls_c.isRunning()) {
                Device.UpdateHandler h = new Device.UpdateHandler() {
                    @Override
                    public int onReceive(String fromID, String data, String mac) {
                        try {
                            // answer a "HI" greeting with this gateway's ssid and name
                            if (fromID.contentEquals("HI")) {
                                String name = "";

                                // A database error leaves the name empty, and the reply is still
                                // sent.
                                DatabaseManager dm = new DatabaseManager(getApplicationContext());

                                try {
                                    name = dm.getName();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                dm.close();

                                ls_c.sendCommand(data, "HI" + Fun.getSsid(getApplicationContext()) + "|" + name);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Returns 0 for every message, as the other handlers in this class do.
                        return 0;
                    }

                    @Override
                    public int onCloseSocket(String mac) {
                        return 0;
                    }

                    @Override
                    public JSONObject getData(int option, String mac) {
                        return null;
                    }

                    @Override
                    public void onConnect(String mac) {
                    }

                    @Override
                    public void onReady(String mac){

                    };
                };

                // Both client listener constructors in this class use Fun.c_port.
                ls_c = new ClientListener(getApplicationContext(), h, mainListener, Fun.c_port);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs when the gateway becomes ready. It takes the whole pending batch and uploads it on a
     * new thread as a JSON string under "data". Synchronized, so two calls cannot take the same
     * batch.
     */
    private synchronized void postCacheStatus() {
        try {
            if (cacheStatusArr.length() > 0) {
                // The array is swapped before the upload starts, so a batch whose upload fails is
                // not kept for another try.
                final JSONArray statusArr = cacheStatusArr;
                cacheStatusArr = new JSONArray();

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject postData = new JSONObject();
                            // Payload: action upload_device_status, the gateway id, and the batch
                            // as a string.
                            postData.put("action", "upload_device_status");
                            postData.put("gateway_id", Fun.getSsid(getApplicationContext()));
                            postData.put("data", statusArr.toString());

                            String result = Fun.post(Fun.server_api, postData);
                            Log.e("postCacheStatus", "result: " + result);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })).start();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as init(false).
     */
    private void init() {
        init(false);
    }

    /**
     * Called by UpdateDeviceThread after the device list changes. It registers the USB receiver,
     * opens the TCP, UDP, gateway, client and BLE listeners in that order, builds protocolObj from
     * deviceArr, then starts the plan checks. isRestart is passed in but does not change any step.
     */
    private void init(boolean isRestart) {
        // A fresh init starts with no gateway failures counted.
        gwFailCount = 0;
        isStarted = true;

        try {
            // closeAll unregisters this receiver. There, an unregister without a matching
            // registration throws, and the exception is caught.
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction("com.zj.usbconn.USB");
            registerReceiver(usbReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //TURN ON LISTENERS
            Device.UpdateHandler tcpInitHandler = new Device.UpdateHandler() {
                @Override
                public void onConnect(String cid) {

                }

                @Override
                public int onReceive(String cid, String command, String value) {
                    // TCP data is reported under the connection id with an empty sub address.
                    updateDeviceStatus(cid, "", value);
                    return 0;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                // Adds each tcp and global_cache device whose address splits into exactly host and
                // port, e.g. "host:4998" gives port 4998. An address with no port, or with more
                // than one colon, is skipped.
                @Override
                public void onReady(String id) {
                    try {
                        String[] hpArr;
                        //add devices address to listener
                        for (int i = 0; i < deviceArr.length(); i++) {
                            // global_cache devices share the TCP listener with plain tcp devices.
                            if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("tcp") ||
                                    deviceArr.getJSONObject(i).getString("protocol").contentEquals("global_cache")) {
                                hpArr = deviceArr.getJSONObject(i).getString("address").split(":");
                                if (hpArr.length == 2)
                                    ls_tcp.addAddress(hpArr[0], Integer.parseInt(hpArr[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }
            };

            // The handler's onReady reads ls_tcp, so it can only run after this assignment.
            ls_tcp = new TcpListener(getApplicationContext(), tcpInitHandler, mainListener);
            // Its devices are added once ls_tcp is set, which the handler reads.
            tcpInitHandler.onReady("");

            //UDP LISTENER AND FEEDBACK
            UdpDevice.UpdateHandler udpInitHandler = new UdpDevice.UpdateHandler() {
                @Override
                public void onConnect(String cid) {

                }

                @Override
                public int onReceive(String cid, String command, String value) {
                    return 0;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                // Adds each udp device to the UDP listener by host and port.
                @Override
                public void onReady(String id) {
                    try {
                        String[] hpArr;
                        for (int i = 0; i < deviceArr.length(); i++) {
                            if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("udp")) {
                                hpArr = deviceArr.getJSONObject(i).getString("address").split(":");
                                ls_udp.addAddress(hpArr[0], Integer.parseInt(hpArr[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }
            };

            //INIT UDP LISTENER AND FEEDBACK
            ls_udp = new UdpListener(getApplicationContext(), udpInitHandler, mainListener);
            // Its devices are added once ls_udp is set, which the handler reads.
            udpInitHandler.onReady("");

            //SEND FEEDBACK INFO TO GATEWAY

            ls_gw = new GWListener(getApplicationContext(), new Device.UpdateHandler() {
                // Maps gateway connection events to state: "connecting" 2, "connected" 5, "failed"
                // 3. A sixth failure in a row (count above 5) sets state 0, closes everything and
                // restarts, and the restart starts a new UpdateDeviceThread.
                @Override
                public void onConnect(String cid) {
                    if (cid.contentEquals("connecting")) {
                        state = 2;
                    } else if (cid.contentEquals("connected")) {
                        state = 5;
                        gwFailCount = 0;
                    } else if (cid.contentEquals("failed")) {
                        state = 3;
                        gwFailCount++;
                        if (gwFailCount > 5) {
                            state = 0;
                            end();
                            restart();
                        }
                    }
                }

                // Dispatches gateway commands by their two-letter code. value holds the fields
                // after the code, separated by "|". Every path returns 0.
                @Override
                public int onReceive(String command, String cid, String value) {
                    // Only the first field is logged: later ones can carry an account's password.
                    Log.e("onReceive", command + " : " + value.split("\\|")[0]);
                    // FC: needs exactly seven fields. Fields 1 to 6 go to feedbackControl in
                    // order; field 0 is not passed on.
                    if (command.contentEquals("FC")) {
                        //FC|deviceID|ControlID|OnOff|Dim|Red|Green|Blue
                        try {
                            String[] vs = value.split("\\|");
                            if (vs.length == 7)
                                feedbackControl(vs[1], vs[2], vs[3], vs[4], vs[5], vs[6]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (command.contentEquals("UD")) {
                        //UD|device|deviceID|FeedBackCode(Command)
                        try {
                            // UD device: asks the server for the device's record and, on result
                            // "1", applies it through updateDevice.
                            JSONObject sObj = new JSONObject();
                            String[] vs = value.split("\\|");
                            // UD gw (the other branch) refreshes gateway info through
                            // updateVSInfo.
                            if (vs[0].contentEquals("device")) {
                                sObj.put("action", "ck_" + vs[0]);
                                sObj.put("gateway_id", cid);
                                sObj.put("device_id", vs[1]);
                                // A literal backslash-x in the reply becomes two backslashes and
                                // x. The JSON parser then reads a backslash and an x instead of
                                // failing on an escape it does not know.
                                String s = Fun.post(Fun.server_api, sObj).replace("\\x", "\\\\x").trim();
                                JSONObject jo = new JSONObject(s);
                                if (jo.getString("result").contentEquals("1")) {
                                    updateDevice(jo.getJSONObject("data"));
                                }

                            } else if (vs[0].contentEquals("gw")) {
                                //UD|gw|gwid
                                updateVSInfo(cid);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (command.contentEquals("DL")) {
                        //DL|device|deviceID
                        String[] vs = value.split("\\|");
                        // DL: exactly two fields, "device" and the id; anything else is ignored.
                        if (vs.length == 2) {
                            if (vs[0].contentEquals("device")) {
                                deleteDevice(vs[1]);
                            }
                        }

                    } else if (command.contentEquals("QR")) {
                        // QR: the value goes to the UI as code 1.
                        if (uiListener != null) {
                            uiListener.onUpdate(1, value);
                        }

                    } else if (command.contentEquals("CT")) {
                        //CT|device|deviceID|controlID|0|64h9n905
                        String[] vs = value.split("\\|");
                        // CT: exactly six fields. Fields 1 to 5 go to initControlDevice as device
                        // id, gp, control id, value and delay.
                        if (vs.length == 6) {
                            if (vs[0].contentEquals("device")) {
                                initControlDevice(vs[1], vs[2], vs[3], vs[4], vs[5]);
                            }
                        }
                    } else if (command.contentEquals("PN")) {
                        // PN: reachability probe. Two fields give address and port; a third adds
                        // data, given in hex and written as bytes. The gateway gets "PN|1" when
                        // the target is found, or "PN|0" when the probe completes without finding
                        // it.
                        String[] vs = value.split("\\|");

                        if (vs.length == 2 || vs.length == 3) {
                            try {
                                JSONObject sObj = new JSONObject();
                                if (vs.length == 2) {
                                    //PN|[IP]|[port]
                                    sObj.put("address", vs[0]);
                                    sObj.put("port", Integer.parseInt(vs[1]));
                                } else { //vs.length==3
                                    //PN|[IP]|[port]|[writeDataInHex]
                                    sObj.put("address", vs[0]);
                                    sObj.put("port", Integer.parseInt(vs[1]));
                                    // The hex field is decoded to bytes and then turned into a
                                    // String for the ping handler.
                                    sObj.put("write_data", new String(Fun.hexToByte(vs[2])));
                                }
                                new DevicePingHandler(getApplicationContext(), sObj, new DevicePingHandler.Listener() {

                                    // Per-probe state, separate from the service's state field: 0
                                    // nothing found yet, 1 found, 2 complete. onComplete sends "0"
                                    // only when it is still 0.
                                    int state = 0;

                                    @Override
                                    public void onFound(JSONObject jo) {
                                        state = 1;
                                        try {
                                            ls_gw.sendCommand("PN", new String[]{"1"});
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(int type) {

                                    }

                                    @Override
                                    public void onComplete() {
                                        if (state == 0) {
                                            //notFound
                                            try {
                                                ls_gw.sendCommand("PN", new String[]{"0"});
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        state = 2;
                                    }
                                }).execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (command.contentEquals("SY")) {
                        // restart the program & set guid
                        String[] vs = value.split("\\|");
                        // SY: one field "restart" restarts the service. Two fields "gwid|X" store
                        // X as the gateway id when it is not empty and delete the stored
                        // qrcode.png. Both two-field cases then restart.
                        if (vs.length == 1) {
                            //only restart device.
                            if (vs[0].contentEquals("restart")) {
                                // The full close runs first, then a restart that re-syncs devices
                                // and calls init() again.
                                end(true);
                                restart();
                            }
                        } else if (vs.length == 2) {
                            if (vs[0].contentEquals("gwid")) {
                                if (!vs[1].contentEquals("")) {
                                    DatabaseManager control = new DatabaseManager(getApplicationContext());
                                    try {
                                        control.setSsid(vs[1]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    control.close();
                                    FileHandler.deleteInternalFile(getApplicationContext(), "qrcode.png");
                                }
                                end(true);
                                restart();
                            }
                        }
                    } else if (command.contentEquals("IF")) {
                        //IF|Wemo|deviceID|0 or 1
                        try {
                            // IF: interface commands, dispatched by the name in field 0. A name
                            // that needs an ExtendInterface uses the one in protocolObj if it is
                            // running; otherwise a new one is created and stored first.
                            String[] vs = value.split("\\|");
                            if (vs[0].contentEquals("ZWaveDongle")) {
                                //IF|ZwaveDongle|1|CFD1
                                boolean isNew = false;
                                // A missing entry and a stopped one are both replaced before
                                // control gets field 1.
                                if (!protocolObj.has("zwave")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("zwave")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceZWaveDongle obj = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("zwave", obj);
                                }

                                ((InterfaceZWaveDongle) protocolObj.get("zwave")).control(vs[1]);
                            } else if (vs[0].contentEquals("Tcp")) {
                                //IF|Tcp|ip:port|cmd|isBinary
                                String[] hpArr = vs[1].split("\\:");
                                // Field 1 must be "ip:port", field 2 is the session tag, and field
                                // 3 is the text sent. An address without exactly one colon returns
                                // without sending, and a bad port number is printed.
                                if (hpArr.length != 2)
                                    return 0;
                                try {
                                    int portNumber = Integer.parseInt(hpArr[1]);
                                    newTcpCommand(hpArr[0], portNumber, vs[2], vs[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (vs[0].contentEquals("SensorMon")) {
                                //IF|SensorMon|IL|deviceID
                                Log.e("SensorMon", vs[1] + "|" + vs[2]);
                                // SensorMon IL: looks up the device by the id in field 2 and sends
                                // "IL000000\n" to it over TCP with its sub address. A missing
                                // device leaves controlObj null, and the send then throws and is
                                // caught.
                                if (vs[1].contentEquals("IL")) {
                                    JSONObject controlObj = null;
                                    DatabaseManager control = new DatabaseManager(getApplicationContext());

                                    try {
                                        controlObj = control.getDeviceById(Integer.parseInt(vs[2]));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        control.close();
                                        String[] addressPortArr = controlObj.getString("address").split(":");
                                        // Example: "host" gives port 80 and "host:4998" gives
                                        // 4998.
                                        int port = addressPortArr.length == 2 ? Integer.parseInt(addressPortArr[1]) : 80;
                                        ls_tcp.sendCommand(addressPortArr[0], port, controlObj.getString("sub_address"), "IL000000\n".getBytes(), 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (vs[0].contentEquals("Wemo")) {
                                //IF|Wemo|devicID|0 or 1
                                boolean isNew = false;
                                // control gets field 1, the device id, after the interface is
                                // created or replaced as needed.
                                if (!protocolObj.has("wemo")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("wemo")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceWemo obj = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("wemo", obj);
                                }

                                ((InterfaceWemo) protocolObj.get("wemo")).control(vs[1]);
                            } else if (vs[0].contentEquals("Onvif")) {
                                //IF|Onvif|ControlID|deviceID|0 or 1
                                boolean isNew = false;
                                // Same create-or-reuse rule as above, for the onvif entry.
                                if (!protocolObj.has("onvif")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("onvif")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceOnvif obj = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("onvif", obj);
                                }

                                // control_id is everything after the first "|", e.g.
                                // "Onvif|5|12|1" gives "5|12|1".
                                final String control_id = value.substring(value.indexOf("|") + 1);
                                if (isNew) {
                                    // a new interface needs discovery to finish before it can control
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Waits the discovery timeout plus 2000 ms, then
                                                // controls through whatever "onvif" entry is in the
                                                // map at that moment.
                                                Thread.sleep(OnvifAsyncTask.WS_DISCOVERY_TIMEOUT + 2000);
                                                ((InterfaceOnvif) protocolObj.get("onvif")).control(control_id);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    thread.start();
                                } else ((InterfaceOnvif) protocolObj.get("onvif")).control(control_id);
                            } else if (vs[0].contentEquals("UHoo")) {
                                //IF|UHoo|ControlID|deviceID
                                boolean isNew = false;
                                // Same create-or-reuse rule, for the uhoo entry.
                                if (!protocolObj.has("uhoo")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("uhoo")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceUHoo obj = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("uhoo", obj);
                                }

                                // Same split as Onvif: everything after the first "|" goes to
                                // control.
                                int spi = value.indexOf("|");
                                String control_id = value.substring(spi + 1);
                                ((InterfaceUHoo) protocolObj.get("uhoo")).control(control_id);
                            } else if (vs[0].contentEquals("TimeTable")) {
                                //Update cmd for TimeTable
                                Log.e("HAService", "IFTimeTable");
                                // update with three fields posts UPDATE_TIME_TABLE. With four
                                // fields it posts UPDATE_LIGHTING_PLAN and UPDATE_AC_PLAN, each
                                // with the section id. Any other length leaves api at 0.
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|TimeTable|update|TIME_TABLE_ID
                                        //IF|TimeTable|update|TIME_TABLE_ID|SECTION_ID
                                        JSONObject sObj = new JSONObject();
                                        sObj.put("id", vs[2]);
                                        int api = 0;
                                        if (vs.length == 3) {
                                            api = HttpPostAsyncTask.UPDATE_TIME_TABLE;
                                        } else if (vs.length == 4) {
                                            api = HttpPostAsyncTask.UPDATE_LIGHTING_PLAN;
                                            sObj.put("section_id", vs[3]);
                                        }

                                        // The result is not used; the next minute's plan check
                                        // picks up whatever the update changed.
                                        new HttpPostAsyncTask(getApplicationContext(), api, sObj, new HttpPostAsyncTask.Listener() {
                                            @Override
                                            public void onSuccess(JSONObject jObj) {

                                            }

                                            @Override
                                            public void onError(JSONObject jObj) {
                                            }
                                        }).execute();

                                        //Update ACPlan Trigger Time Table
                                        if (vs.length == 4) {
                                            // The AC request gets its own copy of the parameters,
                                            // made by a string round trip, so the two tasks do not
                                            // share one object.
                                            JSONObject sObj2 = new JSONObject(sObj.toString());
                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_AC_PLAN, sObj2, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("LightingPlan")) {
                                //Update or reset cmd for LightingPlan
                                Log.e("HAService", "IFLightingPlan");
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|LightingPlan|update|LIGHTING_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_LIGHTING_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    } else if (vs[1].contentEquals("reset")) {
                                        // reset forces a fresh fetch: neither 0 nor 120000 equals
                                        // a current minute boundary, so the next tick in state 5
                                        // fetches both plans again.
                                        if (prev_ck_trigger_time == 0) {
                                            prev_ck_trigger_time = 120000;
                                        } else {
                                            prev_ck_trigger_time = 0;
                                        }
                                    }
                                }

                            } else if (vs[0].contentEquals("AcPlan")) {
                                //Update or reset cmd for AcPlan
                                Log.e("HAService", "IFAcPlan");
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|AcPlan|update|AC_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_AC_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    } else if (vs[1].contentEquals("reset")) {
                                        // Same reset as LightingPlan. It also refetches the
                                        // lighting plan, since both plans share
                                        // prev_ck_trigger_time.
                                        if (prev_ck_trigger_time == 0) {
                                            prev_ck_trigger_time = 120000;
                                        } else {
                                            prev_ck_trigger_time = 0;
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("SensorPlan")) {
                                //Update cmd for SensorPlan
                                Log.e("HAService", "IFSensorPlan");
                                // Four fields post the id and section id to UPDATE_SENSOR_PLAN;
                                // nothing changes locally.
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|SensorPlan|update|SENSOR_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_SENSOR_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("AcSensorPlan")) {
                                //Update cmd for AcSensorPlan
                                Log.e("HAService", "IFAcSensorPlan");
                                // Same as SensorPlan, posted to UPDATE_AC_SENSOR_PLAN.
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|AcSensorPlan|update|SENSOR_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_AC_SENSOR_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("Layer")) {
                                //IF|Layer|1|on|1
                                Log.e("HAService", "IFLayer");
                                // Needs at least four fields: area id, then on, off or dim, then
                                // the value sent with each command. Each device in that area gets
                                // its first control for on, its second for off, or its first sld
                                // control for dim.
                                if (vs.length > 3) {
                                    String layer_area_id = vs[1];
                                    String onoff = vs[2];
                                    String colorState = vs[3];

                                    //setControl to each devices
                                    if (layer_area_id.contentEquals("")) return 0;
                                    // Runs on the gateway callback's thread and sleeps between
                                    // devices, so a large area holds that thread until all are
                                    // sent.
                                    for (int i = 0; i < deviceArr.length(); i++) {
                                        if (deviceArr.getJSONObject(i).getString("area_id").contentEquals(layer_area_id)) {
                                            JSONArray ja = deviceArr.getJSONObject(i).getJSONArray("control");
                                            try {
                                                String gp = "";
                                                String dsp = "";
                                                String delay = "0";
                                                // Devices with too few controls leave dsp empty and
                                                // get no on or off command.
                                                if (onoff.contentEquals("on")) {
                                                    if (ja.length() > 0) {
                                                        dsp = ja.getJSONObject(0).getString("id");
                                                        gp = ja.getJSONObject(0).getJSONObject("param_pairs").getString("gp");
                                                        delay = ja.getJSONObject(0).getString("delay");
                                                    }

                                                } else if (onoff.contentEquals("off")) {
                                                    if (ja.length() > 1) {
                                                        dsp = ja.getJSONObject(1).getString("id");
                                                        gp = ja.getJSONObject(1).getJSONObject("param_pairs").getString("gp");
                                                        delay = ja.getJSONObject(1).getString("delay");
                                                    }
                                                }
                                                // A command is sent only when a control was found
                                                // for on or off.
                                                if (!dsp.contentEquals("")) {
                                                    initControlDevice(deviceArr.getJSONObject(i).getString("id"),
                                                            gp,
                                                            dsp,
                                                            colorState, delay);

                                                    if (ls_gw != null) {
                                                        //FeedBack Control Action to Gateway
                                                        ls_gw.sendCommand("FB", new String[]{"device", deviceArr.getJSONObject(i).getString("id"), gp, dsp, colorState});
                                                    }
                                                    // Example: a delay of "1.5" sleeps 1500 ms before
                                                    // the next step.
                                                    Thread.sleep((long) Math.floor(Double.parseDouble(delay) * 1000)); //delay seconds.
                                                }

                                                // dim reuses gp, dsp and delay from the first sld
                                                // control, if the device has one.
                                                if (onoff.contentEquals("dim")) {
                                                    for (int j = 0; j < ja.length(); j++) {
                                                        if (ja.getJSONObject(j).getString("type").contentEquals("sld")) {
                                                            dsp = ja.getJSONObject(j).getString("id");
                                                            gp = ja.getJSONObject(j).getJSONObject("param_pairs").getString("gp");
                                                            delay = ja.getJSONObject(j).getString("delay");
                                                            break;
                                                        }
                                                    }
                                                    initControlDevice(deviceArr.getJSONObject(i).getString("id"),
                                                            gp,
                                                            dsp,
                                                            colorState, delay);

                                                    if (ls_gw != null) {
                                                        //FeedBack Control Action to Gateway
                                                        ls_gw.sendCommand("FB", new String[]{"device", deviceArr.getJSONObject(i).getString("id"), gp, dsp, colorState});
                                                    }
                                                    Thread.sleep((long) Math.floor(Double.parseDouble(delay) * 1000)); //delay seconds.
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return 0;
                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                @Override
                public void onReady(String id) {
                    // When the gateway is ready, any cached status is uploaded, then gateway info
                    // is refreshed from the server.
                    Log.e("HAService", "onReady: sys_mode: ");
                    postCacheStatus();
                    updateVSInfo(id);
                }
            }, mainListener);

            //CLIENT LISTENER
            ls_c = new ClientListener(getApplicationContext(), new Device.UpdateHandler() {
                @Override
                public void onConnect(String cid) {

                }

                @Override
                public int onReceive(String command, String cid, String value) {
                    // Answers "HI" with the gateway id and stored name, like initClientListener's
                    // handler; a database error leaves the name empty.
                    if (command.contentEquals("HI")) {
                        //HI|FeedBackInfo(gwid|gatewayName)
                        DatabaseManager control = new DatabaseManager(getApplicationContext());
                        String gatewayName = "";
                        try {
                            gatewayName = control.getName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        control.close();
                        try {
                            if (ls_c != null)
                                ls_c.sendCommand(cid, "HI" + Fun.getSsid(getApplicationContext()) + "|" + gatewayName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return 0;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                @Override
                public void onReady(String id) {

                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }
            }, mainListener, Fun.c_port);

            //BLE LISTENER
            BleListener.Listener bleHandler = new BleListener.Listener() {
                // Adds each ble device whose address is six hex pairs joined by ":" or "-", e.g.
                // "AA:BB:CC:DD:EE:FF"; other addresses are skipped.
                @Override
                public void onReady() {
                    String mac;
                    //add devices address to listener
                    try {
                        for (int i = 0; i < deviceArr.length(); i++) {
                            if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("ble")) {
                                mac = deviceArr.getJSONObject(i).getString("address");
                                if (mac.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
                                    ls_ble.addAddress(mac, null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String mac, String value) {
                    try {
                        // BLE data is reported under the device's MAC with an empty sub address.
                        updateDeviceStatus(mac, "", value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            ls_ble = new BleListener(getApplicationContext(), bleHandler, mainListener);
            // Its devices are added once ls_ble is set, which the handler reads.
            bleHandler.onReady();

            // Rebuilds protocolObj with one interface per protocol found in deviceArr. Each
            // interface gets its stored polling delay when it is created, then each device of its
            // protocol. "soap" devices go to the "http" interface.
            DatabaseManager control = new DatabaseManager(this);
            // The map is replaced, not merged, so an interface from an earlier init is no longer
            // reachable through it; closeAll ends those before a restart.
            protocolObj = new JSONObject();
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("wemo")) {
                    boolean isNew = false;
                    if (!protocolObj.has("wemo")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("wemo")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceWemo obj = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                        // The delay comes from the database, where updateVSInfo stores it in ms.
                        obj.setPollingDelay(control.getPollingDelay("wemo"));
                        protocolObj.put("wemo", obj);
                    }

                    ((InterfaceWemo) protocolObj.get("wemo")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("onvif")) {
                    boolean isNew = false;
                    if (!protocolObj.has("onvif")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("onvif")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceOnvif obj = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("onvif"));
                        protocolObj.put("onvif", obj);
                    }
                    ((InterfaceOnvif) protocolObj.get("onvif")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("hue")) {
                    boolean isNew = false;
                    if (!protocolObj.has("hue")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("hue")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceHue obj = new InterfaceHue(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("hue"));
                        protocolObj.put("hue", obj);
                    }
                    ((InterfaceHue) protocolObj.get("hue")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("zwave")) {
                    boolean isNew = false;
                    if (!protocolObj.has("zwave")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("zwave")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceZWaveDongle obj = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("zwave"));
                        protocolObj.put("zwave", obj);
                    }
                    ((InterfaceZWaveDongle) protocolObj.get("zwave")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("uhoo")) {
                    boolean isNew = false;
                    if (!protocolObj.has("uhoo")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("uhoo")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceUHoo obj = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("uhoo"));
                        protocolObj.put("uhoo", obj);
                    }
                    ((InterfaceUHoo) protocolObj.get("uhoo")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("telnet")) {
                    boolean isNew = false;
                    if (!protocolObj.has("telnet")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("telnet")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceTelnet obj = new InterfaceTelnet(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("telnet"));
                        protocolObj.put("telnet", obj);
                    }
                    ((InterfaceTelnet) protocolObj.get("telnet")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("modbus")) {
                    boolean isNew = false;
                    if (!protocolObj.has("modbus")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("modbus")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceModbus obj = new InterfaceModbus(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("modbus"));
                        protocolObj.put("modbus", obj);
                    }
                    ((InterfaceModbus) protocolObj.get("modbus")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("http") || deviceArr.getJSONObject(i).getString("protocol").contentEquals("soap")) {
                    boolean isNew = false;
                    if (!protocolObj.has("http")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("http")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceHttp obj = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("http"));
                        protocolObj.put("http", obj);
                    }
                    ((InterfaceHttp) protocolObj.get("http")).addDevice(deviceArr.getJSONObject(i));
                }
            }
            // One database handle serves every polling-delay lookup in the loop and is closed
            // afterwards.
            control.close();

            //Check Lighting Plan, then Sensor Plan
            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_LIGHTING_PLAN, null, new HttpPostAsyncTask.Listener() {
                // The sensor-plan check starts only after the lighting-plan check succeeds; an
                // error ends the chain there.
                @Override
                public void onSuccess(JSONObject jObj) {
                    try {
                        new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_SENSOR_PLAN, null, new HttpPostAsyncTask.Listener() {
                            @Override
                            public void onSuccess(JSONObject jObj) {

                            }

                            @Override
                            public void onError(JSONObject jObj) {

                            }
                        }).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(JSONObject jObj) {

                }
            }).execute();

            //Check AC Plan
            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_AC_PLAN, null, new HttpPostAsyncTask.Listener() {
                // The AC sensor-plan check likewise waits for a successful AC plan check.
                @Override
                public void onSuccess(JSONObject jObj) {
                    try {
                        new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_AC_SENSOR_PLAN, null, new HttpPostAsyncTask.Listener() {
                            @Override
                            public void onSuccess(JSONObject jObj) {

                            }

                            @Override
                            public void onError(JSONObject jObj) {

                            }
                        }).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(JSONObject jObj) {

                }
            }).execute();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening listeners or building interfaces marks the gateway as
            // failed (state 3), which stops loop()'s plan work.
            state = 3;
        }
    }

    /**
     * Asks the server which feedback steps follow this control. Each returned item of type
     * "lighting" or "ac" replaces its device's action list in the matching map and sets time to
     * now, so the next replay pass sends its first step. Items of other types are ignored.
     */
    public void feedbackControl(String time_table_id, String lighting_plan_id, String device_id, String gp, String cid, String val) {
        try {
            JSONObject object = new JSONObject();
            object.put("time_table_id", time_table_id);
            object.put("lighting_plan_id", lighting_plan_id);
            object.put("device_id", device_id);
            object.put("gp", gp);
            object.put("control_id", cid);
            object.put("value", val);
            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.GET_FEEDBACK_CONTROL, object,
                    new HttpPostAsyncTask.Listener() {
                        @Override
                        public void onSuccess(JSONObject resultObj) {
                            Log.e("HAservice", "feedbackControl: " + resultObj.toString());
                            if (resultObj.has("data")) {
                                try {
                                    JSONArray dataArr = resultObj.getJSONArray("data");
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        String id = dataArr.getJSONObject(i).getString("id");
                                        if (dataArr.getJSONObject(i).getString("type").contentEquals("lighting")) {
                                            if (!feedbackControlObj.has(id)) {
                                                feedbackControlObj.put(id, new JSONObject());
                                            }
                                            // Replaces, not appends: a new feedback response
                                            // cancels any steps still pending for that device.
                                            feedbackControlObj.getJSONObject(id).put("action", dataArr.getJSONObject(i).getJSONArray("action"));
                                            feedbackControlObj.getJSONObject(id).put("time", System.currentTimeMillis());
                                        } else if (dataArr.getJSONObject(i).getString("type").contentEquals("ac")) {
                                            if (!acFeedbackControlObj.has(id)) {
                                                acFeedbackControlObj.put(id, new JSONObject());
                                            }
                                            acFeedbackControlObj.getJSONObject(id).put("action", dataArr.getJSONObject(i).getJSONArray("action"));
                                            acFeedbackControlObj.getJSONObject(id).put("time", System.currentTimeMillis());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(JSONObject resultObj) {

                        }
                    }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same request with ac_plan_id. Every returned item goes into acFeedbackControlObj whatever
     * its type.
     */
    public void acFeedbackControl(String time_table_id, String acPlan, String device_id, String gp, String cid, String val) {
        try {
            JSONObject object = new JSONObject();
            object.put("time_table_id", time_table_id);
            object.put("ac_plan_id", acPlan);
            object.put("device_id", device_id);
            object.put("gp", gp);
            object.put("control_id", cid);
            object.put("value", val);
            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.GET_FEEDBACK_CONTROL, object,
                    new HttpPostAsyncTask.Listener() {
                        @Override
                        public void onSuccess(JSONObject resultObj) {
                            if (resultObj.has("data")) {
                                try {
                                    JSONArray dataArr = resultObj.getJSONArray("data");
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        String id = dataArr.getJSONObject(i).getString("id");
                                        if (!acFeedbackControlObj.has(id)) {
                                            acFeedbackControlObj.put(id, new JSONObject());
                                        }
                                        acFeedbackControlObj.getJSONObject(id).put("action", dataArr.getJSONObject(i).getJSONArray("action"));
                                        acFeedbackControlObj.getJSONObject(id).put("time", System.currentTimeMillis());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(JSONObject resultObj) {

                        }
                    }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Runs controlDevice on a new thread, so the caller does not wait on the database or the
	 * network, then records cid and val under statusObj[did][gp]. The record is written whether or
	 * not the command later succeeds.
	 */
	public void initControlDevice(final String did, final String gp, final String cid,
			final String val, final String delay)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				controlDevice(did, gp, cid, val,delay);
			}
		}).start();
		// ***** Save controled status *****
		try
		{
			// The nested objects are created on first use for each device and gp.
			if (!statusObj.has(did))
			{
				statusObj.put(did, new JSONObject());
			}
			if (!statusObj.getJSONObject(did).has(gp))
			{
				statusObj.getJSONObject(did).put(gp, new JSONObject());
			}
			statusObj.getJSONObject(did).getJSONObject(gp).put("cid", cid);
			statusObj.getJSONObject(did).getJSONObject(gp).put("val", val);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Tries grantAutomaticPermission for each attached USB device. A failure for one device is
     * handled inside that call, and the rest are still tried.
     */
    private void grantUSB() {
        try {
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                Log.e("grantUSB", usbDevice.getDeviceName());
                grantAutomaticPermission(getApplicationContext(), usbDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// Grants USB device permission through the hidden IUsbManager API via reflection
	public boolean grantAutomaticPermission(Context context, UsbDevice usbDevice) {
		// Looks up the "usb" system binder through ServiceManager, wraps it as IUsbManager and
		// calls grantDevicePermission(device, this app's uid). Any exception, such as the hidden
		// class or method being missing or the call being refused, returns false.
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Class serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
			getServiceMethod.setAccessible(true);
			IBinder iBinder = (IBinder) getServiceMethod.invoke(null, "usb");
			Class iUsbManagerClass = Class.forName("android.hardware.usb.IUsbManager");
			Class iUsbManagerStubClass = Class.forName("android.hardware.usb.IUsbManager$Stub");
			Method asInterfaceMethod = iUsbManagerStubClass.getDeclaredMethod("asInterface", IBinder.class);
			asInterfaceMethod.setAccessible(true);
			Object iUsbManager = asInterfaceMethod.invoke(null, iBinder);
			Log.e("USB Permission", "UID : " + ai.uid + " " + ai.processName + " " + ai.permission);
			Method grantDevicePermissionMethod = iUsbManagerClass.getDeclaredMethod("grantDevicePermission", UsbDevice.class, int.class);
			grantDevicePermissionMethod.setAccessible(true);
			// The uid comes from this app's own ApplicationInfo, so the permission is granted to
			// this package.
			grantDevicePermissionMethod.invoke(iUsbManager, usbDevice, ai.uid);
			Log.e("USB Permission", "Method OK : " + iBinder + "  " + iUsbManager);
			return true;
		} catch (Exception e) {
			Log.e("USB Permission", "Error trying to assing automatic usb permission : ");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Posts ck_gw for this gateway and waits for the reply. On result "1" it stores the name and
	 * applies any polling delays from config. Otherwise, a license_expired message stops the
	 * service.
	 */
	private void updateVSInfo(String gateway_id) {

		try {
			JSONObject object = new JSONObject();
			object.put("action", "ck_gw");
			object.put("gateway_id", gateway_id);
			String getData = Fun.post(Fun.server_api, object);
			JSONObject resultObj = new JSONObject(getData);
			if (resultObj.getString("result").contentEquals("1")) {
				updateGateway(resultObj.getString("name"));

				if (resultObj.has("config")) {
					JSONObject configObj = resultObj.getJSONObject("config");
					// polling_delay maps protocol keys to seconds, e.g. {"wemo": "1.5"} stores
					// "1500" (ms). Empty keys are skipped, and a value that is not a number
					// throws, so the remaining keys are not stored.
					if (configObj.has("polling_delay")) {
						// process for polling delay
						JSONObject pollObj = configObj.getJSONObject("polling_delay");
						JSONArray names = pollObj.names();
						if (names != null) {
							DatabaseManager db = new DatabaseManager(this);
							for (int i = 0; i < names.length(); i++) {
								if (!names.getString(i).contentEquals("")) {
									double data = Double.parseDouble(pollObj.getString(names.getString(i)));
									data *= 1000;
									db.setPollingDelay(names.getString(i), ""+((long) data));
								}
							}
							// Every interface in protocolObj, then the TCP and UDP listeners,
							// reload their delay from the database, so a protocol missing from
							// this reply keeps its stored value.
							if (protocolObj != null) {
								names = protocolObj.names();
								if (names != null) {
									for (int i = 0; i < names.length(); i++) {
										ExtendInterface extend = (ExtendInterface) protocolObj.get(names.getString(i));
										extend.setPollingDelay(db.getPollingDelay(names.getString(i)));
									}
								}
							}
							if (ls_tcp != null) {
								ls_tcp.setPollingDelay(db.getPollingDelay("tcp"));
							}
							if (ls_udp != null) {
								ls_udp.setPollingDelay(db.getPollingDelay("udp"));
							}
							db.close();
						}
					}
				}
			} else {
				if (resultObj.has("msg")) {
					// License expiry: posts a notification, tells the UI (code 4), sets the flag
					// so onDestroy sends no restart broadcast, closes everything, ends the tick
					// chain and stops the service.
					if (resultObj.getString("msg").contentEquals("license_expired")) {
						pushNotification("Acme Home", "Trial license expired, please contact us\nhttps://www.acme-home.example/");
						if (uiListener != null) {
							uiListener.onUpdate(4, "");
						}
						isStopByLicenseExpired = true;
						end(true);
						isRun = false;
						stopSelf();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The id is the current time cast to int, so notifications posted in different milliseconds
     * get different ids and pile up instead of replacing each other. Tapping one fires a
     * getActivity PendingIntent aimed at this service class.
     */
    public void pushNotification(String title,String msg)
    {
        final NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent notificationIntent = new Intent(getApplicationContext(), HAService.class);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.logo_small_icon);
        builder.setContentText(msg);
        builder.setContentTitle(title);
        builder.setAutoCancel(false);
        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification notification = builder.build();
        mgr.notify((int) System.currentTimeMillis(), notification);
    }

	/**
	 * Returns true as soon as one attached USB device matches one of four vendor and product id
	 * pairs, and false when none does. Only a failure of the USB service itself is thrown to the
	 * caller.
	 */
	public boolean hasZWaveDongle() throws Exception {
		UsbManager manager = (UsbManager) getApplicationContext().getSystemService( Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values()
				.iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			try {
				if (((usbDevice.getVendorId() == 1624) && (usbDevice
						.getProductId() == 512))
						|| ((usbDevice.getVendorId() == 10899) && (usbDevice
								.getProductId() == 770))
						|| ((usbDevice.getVendorId() == 10899) && (usbDevice
								.getProductId() == 785))
						|| ((usbDevice.getVendorId() == 10899) && (usbDevice
								.getProductId() == 786))) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

    /**
     * Searching from the newest, reuses a running session with the same ip, port and tag; resend
     * writes the message on its socket. When none is running, or every resend fails, a new
     * TcpCommandHandler connects, writes the message and relays replies until 30 s pass without a
     * send.
     */
    public void newTcpCommand(String ip, int port, String tag, String msg) {
        boolean isPass = false;
        for (int i = commandHandlerList.size() - 1; i >= 0; i--) {
            // isRunning also needs more than 100 ms since that session's last send, so a command
            // that follows within 100 ms opens a second session.
            if (commandHandlerList.get(i).ip.contentEquals(ip) && commandHandlerList.get(i).port == port && commandHandlerList.get(i).tag.contentEquals(tag) && commandHandlerList.get(i).isRunning()) {
                isPass = commandHandlerList.get(i).resend(msg);
                if (isPass) {
                    break;
                }
            }
        }
        if (!isPass) {
            TcpCommandHandler handler = new TcpCommandHandler(ip, port, tag, msg);
            commandHandlerList.add(handler);
            handler.start();
        }
    }

	/**
	 * Synchronized, so restarts from gateway failures, SY commands and the update thread run one
	 * at a time. It replaces the update thread, which re-syncs devices and calls init() again, and
	 * restarts the tick chain if it had stopped.
	 */
	public synchronized void restart() {
		Log.e("HAService", "restart()");
		try {
			// closeAll ended and dropped the location handler, so a restart starts it again, on the
			// main thread, whose looper receives the location updates.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The location handler is recreated only when closeAll has dropped it.
					if (locationHandler == null) {
						initLocationHandler();
					}
				}
			});
			// The old thread's flag is cleared first, so the old thread does not also run its own
			// pending restart or init.
			if (ud != null) {
				ud.end();
			}
			ud = new UpdateDeviceThread(getApplicationContext());
			ud.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The same guard as onCreate, so an already running chain is not doubled.
		if (!isRun) {
			isRun = true;
			loop();
		}
	}

	/**
	 * Both end overloads lead to closeAll().
	 */
	public void end() {
		end(false);
	}

	public void end(boolean isForce) {
		closeAll();
	}

	/**
	 * Sets state to 0 and closes every listener, the location handler and each ExtendInterface in
	 * protocolObj, setting each field to null. Each step has its own try, so one failure does not
	 * stop the rest. deviceArr and the feedback maps are kept.
	 */
	public void closeAll() {
		Log.e("HAService", "closeAll()");
		state = 0;
		try {
			// Throws when the receiver is not registered, e.g. on a second close; the catch keeps
			// the rest of the close running.
			unregisterReceiver(usbReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (ls_tcp != null) {
				ls_tcp.closeAllSocket();
			}
			ls_tcp = null;
		} catch (Exception e) {
		}
		try {
			if (ls_udp != null) {
				ls_udp.closeAllSocket();
			}
			ls_udp = null;
		} catch (Exception e) {
		}
		try {
			if (ls_gw != null) {
				ls_gw.closeAllSocket();
			}
			ls_gw = null;
		} catch (Exception e) {
		}
		try {
			if (ls_c != null) {
				ls_c.closeAllSocket();
			}
			ls_c = null;
		} catch (Exception e) {
		}
		try {
			if (ls_ble != null) {
				ls_ble.end();
			}
			ls_ble = null;
		} catch (Exception e) {
		}
		try {
			if (locationHandler != null) {
				locationHandler.end();
			}
			locationHandler = null;
		} catch (Exception e) {
		}
		try {
			// An empty protocolObj returns null names; the loop then throws and skips the reset
			// below, which leaves the map empty anyway.
			JSONArray names = protocolObj.names();
			for (int i = 0; i < names.length(); i++) {
				if (protocolObj.get(names.getString(i)) instanceof ExtendInterface) {
					((ExtendInterface) protocolObj.get(names.getString(i))).end();
				}
			}
			protocolObj = new JSONObject();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		// Cleared first, so the next tick call ends the chain and the update thread skips its
		// pending work.
		isRun = false;
		isCreated = false;
		if (ud != null) {
			ud.end();
		}
		// State 6 is kept so that a version rejection stays visible after destroy; any other state
		// becomes 4.
		if (state != 6) {
			state = 4;
		}
		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch (Exception e) {
		}
		// Closing everything again is harmless here, because every step catches its own failure.
		end(true);
		super.onDestroy();
		// Unless the stop came from license expiry or a manual stop, it broadcasts
		// "com.brilarex.haserver".
		if (!isStopByLicenseExpired && !isStopByManual) {
			sendBroadcast(new Intent("com.brilarex.haserver"));
		}
	}

	public void setUiListener(Main.UiListener ui) {
		uiListener = ui;
	}

	/**
	 * Returns the gateway listener's result, or false when there is no gateway listener or the
	 * send throws.
	 */
	public boolean sendCommandToServer(String group, String value[]) {
		try {
			if (ls_gw != null) {
				return ls_gw.sendCommand(group, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stores the gateway name and tells the UI (code 2). The UI is told even when the database
	 * write fails.
	 */
	private void updateGateway(String name) {
		DatabaseManager db = new DatabaseManager(getApplicationContext());
		try {
			db.setName(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();

		if (uiListener != null) {
			uiListener.onUpdate(2, "");
		}

	}
    //endregion

    private void updateDevice(JSONObject jsonObject){
        // Applies one server device record: writes it to the database, detaches the old copy of
        // that id, reloads deviceArr and attaches every device again. A record without "id" is
        // ignored. Both feedback maps are cleared, dropping any pending feedback steps.
        Log.w("updateDevice", jsonObject.toString());
        if (jsonObject.has("id")) {
            DatabaseManager db = new DatabaseManager(getApplicationContext());
            try{
                db.updateDevice(jsonObject);

                // The old row, still in deviceArr, gives the address and protocol to detach. BLE
                // addresses are left in place.
                for (int i = 0; i < deviceArr.length(); i++){
                    if (deviceArr.getJSONObject(i).getInt("id") == jsonObject.getInt("id")){
                        String protocol = deviceArr.getJSONObject(i).getString("protocol");
                        if (protocol.contentEquals("tcp") || protocol.contentEquals("global_cache")){
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            if (address.length == 2){
                                ls_tcp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("udp")){
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            if (address.length == 2){
                                ls_udp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("ble")){
                            // BLE addresses are not removed on update
                        } else if(protocol.contentEquals("wemo")){
                            if (protocolObj.has("wemo")){
                                InterfaceWemo devices = (InterfaceWemo)protocolObj.get("wemo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("onvif")){
                            if (protocolObj.has("onvif")){
                                InterfaceOnvif devices = (InterfaceOnvif)protocolObj.get("onvif");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("hue")){
                            if (protocolObj.has("hue")){
                                InterfaceHue devices = (InterfaceHue)protocolObj.get("hue");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("zwave")){
                            if (protocolObj.has("zwave")){
                                InterfaceZWaveDongle devices = (InterfaceZWaveDongle)protocolObj.get("zwave");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("uhoo")){
                            if (protocolObj.has("uhoo")){
                                InterfaceUHoo devices = (InterfaceUHoo)protocolObj.get("uhoo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("telnet")){
                            if (protocolObj.has("telnet")){
                                InterfaceTelnet devices = (InterfaceTelnet)protocolObj.get("telnet");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("modbus")){
                            if (protocolObj.has("modbus")){
                                InterfaceModbus devices = (InterfaceModbus)protocolObj.get("modbus");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("http")){
                            if (protocolObj.has("http")){
                                InterfaceHttp devices = (InterfaceHttp)protocolObj.get("http");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                        break;
                    }
                }

                // After the reload, every device is added again, not only the updated one, walking
                // from the last index to the first.
                deviceArr = db.getDevice(getApplicationContext());
                feedbackControlObj = new JSONObject();
                acFeedbackControlObj = new JSONObject();
                // TCP and UDP rows are added only when their address splits into exactly host and
                // port.
                for (int i = deviceArr.length() - 1; i >= 0; i--){
                    String protocol = deviceArr.getJSONObject(i).getString("protocol");
                    if (protocol.contentEquals("tcp") || protocol.contentEquals("global_cache")){
                        String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                        if (address.length == 2){
                            ls_tcp.addAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        }
                    }else if (protocol.contentEquals("udp")){
                        String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                        if (address.length == 2){
                            ls_udp.addAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        }
                    }else if (protocol.contentEquals("ble")){
                        ls_ble.addAddress(deviceArr.getJSONObject(i).getString("address"), null);
                    }else if (protocol.contentEquals("wemo")){
                        // A missing or stopped interface is replaced before the device is added.
                        if (!protocolObj.has("wemo") || !((ExtendInterface)protocolObj.get("wemo")).isRunning()){
                            InterfaceWemo devices = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("wemo", devices);
                        }

                        InterfaceWemo devices = (InterfaceWemo)protocolObj.get("wemo");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("onvif")){
                        if (!protocolObj.has("onvif") || !((ExtendInterface)protocolObj.get("onvif")).isRunning()){
                            InterfaceOnvif devices = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("onvif", devices);
                        }

                        InterfaceOnvif devices = (InterfaceOnvif)protocolObj.get("onvif");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("hue")){
                        if (!protocolObj.has("hue") || !((ExtendInterface)protocolObj.get("hue")).isRunning()){
                            InterfaceHue devices = new InterfaceHue(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("hue", devices);
                        }

                        InterfaceHue devices = (InterfaceHue)protocolObj.get("hue");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("zwave")){
                        if (!protocolObj.has("zwave") || !((ExtendInterface)protocolObj.get("zwave")).isRunning()){
                            InterfaceZWaveDongle devices = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("zwave", devices);
                        }

                        InterfaceZWaveDongle devices = (InterfaceZWaveDongle)protocolObj.get("zwave");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("uhoo")){
                        if (!protocolObj.has("uhoo") || !((ExtendInterface)protocolObj.get("uhoo")).isRunning()){
                            InterfaceUHoo devices = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("uhoo", devices);
                        }

                        InterfaceUHoo devices = (InterfaceUHoo)protocolObj.get("uhoo");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("telnet")){
                        if (!protocolObj.has("telnet") || !((ExtendInterface)protocolObj.get("telnet")).isRunning()){
                            InterfaceTelnet devices = new InterfaceTelnet(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("telnet", devices);
                        }

                        InterfaceTelnet devices = (InterfaceTelnet)protocolObj.get("telnet");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("modbus")){
                        if (!protocolObj.has("modbus") || !((ExtendInterface)protocolObj.get("modbus")).isRunning()){
                            InterfaceModbus devices = new InterfaceModbus(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("modbus", devices);
                        }

                        InterfaceModbus devices = (InterfaceModbus)protocolObj.get("modbus");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("http")){
                        if (!protocolObj.has("http") || !((ExtendInterface)protocolObj.get("http")).isRunning()){
                            InterfaceHttp devices = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("http", devices);
                        }

                        InterfaceHttp devices = (InterfaceHttp)protocolObj.get("http");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Closed after the try, so it also runs when the update throws.
            db.close();
        }
    }

    /**
     * Removes one device. It detaches the device from its listener or interface only when the
     * database reports at most one record with the same address and protocol, so a connection
     * still used by other records stays open. It then deletes the record, reloads deviceArr and
     * drops the device's feedback entries.
     */
    private void deleteDevice(String deviceId){
        DatabaseManager db = new DatabaseManager(getApplicationContext());
        try {
            // A non-numeric id throws here, and nothing is changed.
            int id = Integer.parseInt(deviceId);

            JSONArray new_deviceArr = new JSONArray();
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getInt("id") == id) {
                    String protocol = deviceArr.getJSONObject(i).getString("protocol");
                    // The count is read before the database delete below.
                    int countDevice = db.getSameDeviceCount(deviceArr.getJSONObject(i).getString("address"), protocol);

                    if (countDevice <= 1) {
                        if (protocol.contentEquals("tcp") || protocol.contentEquals("global_cache")) {
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            ls_tcp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("udp")) {
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            ls_udp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        } else if (protocol.contentEquals("ble")) {
                            ls_ble.deleteAddress(deviceArr.getJSONObject(i).getString("address"));
                        } else if (protocol.contentEquals("wemo")) {
                            if (protocolObj.has("wemo")) {
                                InterfaceWemo devices = (InterfaceWemo) protocolObj.get("wemo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("onvif")) {
                            if (protocolObj.has("onvif")) {
                                InterfaceOnvif devices = (InterfaceOnvif) protocolObj.get("onvif");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("hue")) {
                            if (protocolObj.has("hue")) {
                                InterfaceHue devices = (InterfaceHue) protocolObj.get("hue");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("zwave")) {
                            if (protocolObj.has("zwave")) {
                                InterfaceZWaveDongle devices = (InterfaceZWaveDongle) protocolObj.get("zwave");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("uhoo")) {
                            if (protocolObj.has("uhoo")) {
                                InterfaceUHoo devices = (InterfaceUHoo) protocolObj.get("uhoo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("telnet")) {
                            if (protocolObj.has("telnet")) {
                                InterfaceTelnet devices = (InterfaceTelnet) protocolObj.get("telnet");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("modbus")){
                            if (protocolObj.has("modbus")){
                                InterfaceModbus devices = (InterfaceModbus)protocolObj.get("modbus");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("http")){
                            if (protocolObj.has("http")){
                                InterfaceHttp devices = (InterfaceHttp)protocolObj.get("http");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                    }
                } else {
                    new_deviceArr.put(deviceArr.getJSONObject(i));
                }
            }

            // The database delete runs after the listeners are detached, and deviceArr is then
            // reloaded from it.
            db.deleteDevice(id);

            deviceArr = db.getDevice(getApplicationContext());

            // The feedback maps are keyed by the id as a string.
            if (feedbackControlObj.has("" + id)) {
                feedbackControlObj.remove("" + id);
            }
            if (acFeedbackControlObj.has("" + id)) {
                acFeedbackControlObj.remove("" + id);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Runs on the thread that initControlDevice starts. It needs a non-empty device id and delay;
     * otherwise it does nothing. The control id selects the mode: an empty or 0 control id sends
     * only a delay, and any other id loads that control row and sends its code. The database is
     * closed before anything is sent.
     */
    private void controlDevice(String deviceID, String gpNum, String controlID, String value, String delay) {
        Log.e("controlDevice", deviceID + " : " + gpNum + " : " + controlID + " : " + value + " : " + delay);
        DatabaseManager db = new DatabaseManager(getApplicationContext());
        JSONObject obj = null;
        try {
            // Get device or control
            if (!deviceID.contentEquals("") && !delay.contentEquals("")) {
                int deviceIDInt = Integer.parseInt(deviceID);
                // Example: delay "1.5" gives 1500.0 ms, and "-2" is clamped to 0.
                int controlIDInt = controlID.contentEquals("") ? 0 : Integer.parseInt(controlID);
                double delayDouble = delay.contentEquals("") ? 0.0 : (Double.parseDouble(delay) * 1000.0);
                if (delayDouble < 0.0) {
                    delayDouble = 0.0;
                }

                // Control id 0 means a pure delay. The device row is tagged with type "delay" and
                // the delay in ms, for the interface queue.
                if (controlIDInt == 0) {
                    obj = db.getDeviceById(deviceIDInt);
                    if (obj != null) {
                        obj.put("type", "delay");
                        obj.put("delay", (double) delayDouble);
                    }
                } else {
                    // The control row is fetched with the value, so the database can return a code
                    // for that value.
                    obj = db.getDeviceControl(deviceIDInt, controlIDInt, value);
                    if (obj != null) {
                        obj.put("type", "control");
                    }
                }
            } else {
                obj = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed before sending, since some sends below can take a long time.
        db.close();

        try {
            // The ids and delay are parsed again from the same strings, so they match the first
            // block.
            if (!deviceID.contentEquals("") && !delay.contentEquals("")) {
                int deviceIDInt = Integer.parseInt(deviceID);
                int controlIDInt = controlID.contentEquals("") ? 0 : Integer.parseInt(controlID);
                double delayDouble = delay.contentEquals("") ? 0.0 : (Double.parseDouble(delay) * 1000.0);
                if (delayDouble < 0.0) {
                    delayDouble = 0.0;
                }
                if (controlIDInt == 0) {
                    // Send delay
                    if (obj != null) {
                        // TCP sends an empty payload carrying only the delay. The port defaults to
                        // 80 when the address has none.
                        if (obj.getString("protocol").contentEquals("tcp") || obj.getString("protocol").contentEquals("global_cache")) {
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            ls_tcp.sendCommand(addrArr[0], addrPort, obj.getString("sub_address"), new byte[0], (int) delayDouble);
                        } else if (obj.getString("protocol").contentEquals("wemo")) {
                            // Interfaces queue the delay object only when their entry already
                            // exists; a pure delay never creates one.
                            if (protocolObj.has("wemo")) {
                                ((InterfaceWemo) protocolObj.get("wemo")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("onvif")) {
                            if (protocolObj.has("onvif")) {
                                ((InterfaceOnvif) protocolObj.get("onvif")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("hue")) {
                            if (protocolObj.has("hue")) {
                                ((InterfaceHue) protocolObj.get("hue")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("zwave")) {
                            if (protocolObj.has("zwave")) {
                                ((InterfaceZWaveDongle) protocolObj.get("zwave")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("uhoo")) {
                            if (protocolObj.has("uhoo")) {
                                ((InterfaceUHoo) protocolObj.get("uhoo")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("telnet")) {
                            if (protocolObj.has("telnet")) {
                                ((InterfaceTelnet) protocolObj.get("telnet")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("modbus")) {
                            if (protocolObj.has("modbus")) {
                                ((InterfaceModbus) protocolObj.get("modbus")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("http")) {
                            if (protocolObj.has("http")) {
                                ((InterfaceHttp) protocolObj.get("http")).addCommandToQueue(obj);
                            }
                        }
                    }
                } else {
                    // Send control
                    if (obj != null) {
                        // A button, or a control with no widget, whose param_pairs action is
                        // "vs_app" launches the app package named in code, or opens its store page
                        // when it is not installed. Nothing is then sent to a device.
                        if (((obj.has("widget")) && (obj.getString("widget").contentEquals("") || obj.getString("widget").contentEquals("btn")))) {
                            JSONObject paramObj = obj.getJSONObject("param_pairs");
                            if (paramObj.has("action")) {
                                if (paramObj.getString("action").contentEquals("vs_app")) {
                                    Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(obj.getString("code"));
                                    if (intent == null) {
                                        intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=" + obj.getString("code")));
                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                    return;
                                }
                            }
                        }

                        // From here the code is sent by protocol. TCP and UDP send code_hex
                        // decoded to bytes, with the delay in ms.
                        if (obj.getString("protocol").contentEquals("tcp") || obj.getString("protocol").contentEquals("global_cache")) {
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            // Port 80 is used when the address has no ":port".
                            ls_tcp.sendCommand(addrArr[0], addrPort, obj.getString("sub_address"), Fun.hexToByte(obj.getString("code_hex")), (int) delayDouble);
                        } else if (obj.getString("protocol").contentEquals("udp")) {
                            Log.e("control obj", obj.toString());
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            Log.e("control addrArr", addrArr[0] + " : " + addrPort);
                            ls_udp.sendCommand(addrArr[0], addrPort, obj.getString("sub_address"), Fun.hexToByte(obj.getString("code_hex")), (int) delayDouble);
                        } else if (obj.getString("protocol").contentEquals("soap")) {
                            // SOAP goes through the http interface after the placeholders in its
                            // content are filled from value, whose parts are separated by
                            // "&#124;".
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            JSONObject httpObj = null;
                            if (obj.has("http")) {
                                httpObj = obj.getJSONObject("http");
                            }
                            if (httpObj != null) {
                                // Fill the placeholders in the request content
                                String[] valueArr = value.split("&#124;");
                                String content = httpObj.getString("content");
                                String[] contentArr = content.split("\\|");
                                // [time] reads the first part as seconds and formats it as
                                // HH:mm:ss in UTC, e.g. "3725" gives "01:02:05"; "-1" or "" gives
                                // "00:00:00". [value] takes the second part and stays in place
                                // when there is none.
                                if (content.contains("[time]")) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    long val = 0;
                                    if (!value.contentEquals("-1") && !value.contentEquals("")) {
                                        val = Long.parseLong(valueArr[0]);
                                    }
                                    content = httpObj.getString("content").replace("[time]", sdf.format(new Date(val * 1000)));
                                } else if (content.contains("[value]")) {
                                    if (valueArr.length > 1) {
                                        content = httpObj.getString("content").replace("[value]", valueArr[1]);
                                    }
                                }
                                // The filled content is written back into obj's http object, which
                                // the queued command carries.
                                httpObj.put("content", content);
                            }
                            // A running http interface is reused. Otherwise a new one takes the
                            // old one's device list, so it still knows those devices.
                            if (protocolObj.has("http") && ((ExtendInterface) protocolObj.get("http")).isRunning()) {

                            } else {
                                InterfaceHttp interHttp = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("http")) {
                                    interHttp.setDeviceArr(((ExtendInterface) protocolObj.get("http")).getDeviceArr());
                                }
                                protocolObj.put("http", interHttp);
                            }
                            ((InterfaceHttp) protocolObj.get("http")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("ble")) {
                            // BLE code is "service uuid|characteristic uuid|control code". The
                            // command is sent only when the address has 17 characters, as in
                            // "AA:BB:CC:DD:EE:FF", and all three parts exist; the control code
                            // goes through Fun.controlCodeToHex.
                            JSONObject bleObj = new JSONObject();
                            bleObj.put("device_id", deviceIDInt);
                            bleObj.put("control_id", controlIDInt);
                            bleObj.put("gp", gpNum);
                            bleObj.put("value", value);
                            String[] codeArr = obj.getString("code").split("\\|");
                            bleObj.put("service_uuid", codeArr[0]);
                            bleObj.put("char_uuid", codeArr[1]);
                            if (obj.getString("address").length() == 17 && codeArr.length >= 3) {
                                ls_ble.sendCommand(obj.getString("address"), codeArr[0], codeArr[1], Fun.controlCodeToHex(codeArr[2]), (double) delayDouble, bleObj);
                            }
                        } else if (obj.getString("protocol").contentEquals("wemo")) {
                            // Each remaining protocol follows one rule: reuse the running
                            // interface, or replace it with a new one that takes the previous
                            // device list, then queue obj.
                            if (protocolObj.has("wemo") && ((ExtendInterface) protocolObj.get("wemo")).isRunning()) {

                            } else {
                                InterfaceWemo interWemo = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("wemo")) {
                                    interWemo.setDeviceArr(((ExtendInterface) protocolObj.get("wemo")).getDeviceArr());
                                }
                                protocolObj.put("wemo", interWemo);
                            }
                            ((InterfaceWemo) protocolObj.get("wemo")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("onvif")) {
                            if (protocolObj.has("onvif") && ((ExtendInterface) protocolObj.get("onvif")).isRunning()) {

                            } else {
                                InterfaceOnvif interOnvif = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("onvif")) {
                                    interOnvif.setDeviceArr(((ExtendInterface) protocolObj.get("onvif")).getDeviceArr());
                                }
                                protocolObj.put("onvif", interOnvif);
                            }
                            ((InterfaceOnvif) protocolObj.get("onvif")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("hue")) {
                            if (protocolObj.has("hue") && ((ExtendInterface) protocolObj.get("hue")).isRunning()) {

                            } else {
                                InterfaceHue interHue = new InterfaceHue(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("hue")) {
                                    interHue.setDeviceArr(((ExtendInterface) protocolObj.get("hue")).getDeviceArr());
                                }
                                protocolObj.put("hue", interHue);
                            }
                            ((InterfaceHue) protocolObj.get("hue")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("zwave")) {
                            if (protocolObj.has("zwave") && ((ExtendInterface) protocolObj.get("zwave")).isRunning()) {

                            } else {
                                InterfaceZWaveDongle interZWave = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("zwave")) {
                                    interZWave.setDeviceArr(((ExtendInterface) protocolObj.get("zwave")).getDeviceArr());
                                }
                                protocolObj.put("zwave", interZWave);
                            }
                            ((InterfaceZWaveDongle) protocolObj.get("zwave")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("uhoo")) {
                            if (protocolObj.has("uhoo") && ((ExtendInterface) protocolObj.get("uhoo")).isRunning()) {

                            } else {
                                InterfaceUHoo interUHoo = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("uhoo")) {
                                    interUHoo.setDeviceArr(((ExtendInterface) protocolObj.get("uhoo")).getDeviceArr());
                                }
                                protocolObj.put("uhoo", interUHoo);
                            }
                            ((InterfaceUHoo) protocolObj.get("uhoo")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("telnet")) {
                            if (protocolObj.has("telnet") && ((ExtendInterface) protocolObj.get("telnet")).isRunning()) {

                            } else {
                                InterfaceTelnet interTelnet = new InterfaceTelnet(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("telnet")) {
                                    interTelnet.setDeviceArr(((ExtendInterface) protocolObj.get("telnet")).getDeviceArr());
                                }
                                protocolObj.put("telnet", interTelnet);
                            }
                            ((InterfaceTelnet) protocolObj.get("telnet")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("modbus")) {
                            if (protocolObj.has("modbus") && ((ExtendInterface) protocolObj.get("modbus")).isRunning()) {

                            } else {
                                InterfaceModbus interModbus = new InterfaceModbus(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("modbus")) {
                                    interModbus.setDeviceArr(((ExtendInterface) protocolObj.get("modbus")).getDeviceArr());
                                }
                                protocolObj.put("modbus", interModbus);
                            }
                            ((InterfaceModbus) protocolObj.get("modbus")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("http")) {
                            if (protocolObj.has("http") && ((ExtendInterface) protocolObj.get("http")).isRunning()) {

                            } else {
                                InterfaceHttp interHttp = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("http")) {
                                    interHttp.setDeviceArr(((ExtendInterface) protocolObj.get("http")).getDeviceArr());
                                }
                                protocolObj.put("http", interHttp);
                            }
                            ((InterfaceHttp) protocolObj.get("http")).addCommandToQueue(obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a message from a device. dev is the source, such as an address, a MAC or an
     * interface name, and cmd is the payload. Interface names are passed straight to the gateway.
     * Otherwise every device row with address equal to dev is checked, and for each control whose
     * feedback matches, an "FB" report with a value goes to the gateway.
     */
    public void updateDeviceStatus(String dev, String sub_addr, String cmd)
    {
        Log.d("updateDeviceStatus", dev + " : " + sub_addr + " : " + cmd);
        try
        {
            // These four names come from interfaces reporting for themselves; the message is
            // passed on as "IF" unchanged.
            if(dev.contentEquals("ZWaveDongle") || dev.contentEquals("Wemo") || dev.contentEquals("Onvif") || dev.contentEquals("UHoo"))
            {
                ls_gw.sendCommand("IF", new String[]{dev, cmd});
                return;
            }
        }
        catch(Exception e) {e.printStackTrace();}

        // Each device entry is handled in its own try block, from the message as it arrived. A
        // malformed entry, such as one missing a key, is skipped without stopping the rest.
        final String oriCmd = cmd;
        for(int a=0;a<deviceArr.length();a++)
            try
            {
                // cmd is reset for each row, because matching may strip a prefix from it.
                cmd = oriCmd;
                JSONObject devObj = deviceArr.getJSONObject(a);
                String addr = devObj.getString("address"), sub = devObj.getString("sub_address"), format = devObj.getString("format");

                // Only rows whose address equals dev are considered. Several rows can share one
                // address, and each is checked.
                if(addr.contentEquals(dev))
                {
                    // Sensor-monitor replies start with the hex form of "IL". "IL000000" reports a
                    // timeout. A longer reply has its line ending adjusted and its first two
                    // characters replaced by "IR", and is sent compressed. Either way, the row is
                    // done.
                    if(cmd.startsWith(Fun.bytesToHex("IL".getBytes())))
                    {
                        try
                        {
                            cmd = new String(Fun.hexToByte(cmd));
                            if(cmd.trim().contentEquals("IL000000")) //time out error
                            {
                                // The timeout report names the device id so the gateway can match
                                // it to its request.
                                ls_gw.sendCommand("IF", new String[]{"SensorMon", "IL", devObj.getString("id"), "TIMEOUT"});
                            }
                            else if(cmd.length()>8) //direct ir forward
                            {
                                if (cmd.endsWith("\n")) {
                                    if (!cmd.endsWith("\r\n"))
                                        cmd = cmd.substring(0, cmd.length() - 1) + "\r\n";
                                } else if (!cmd.endsWith("\r")) {
                                    cmd += "\n";
                                } else if (!cmd.endsWith("\r\n")) {
                                    cmd += "\r\n";
                                }
                                String irCmd = "IR" + cmd.substring(2);
                                ls_gw.sendCommand("IF",  new String[]{"SensorMon", "IL", devObj.getString("id"), CompressHandler.compress(irCmd)});
                            }
                        }
                        catch(Exception e) {e.printStackTrace();}
                        continue;
                    }

                    String protocol = devObj.getString("protocol");
                    boolean bMatch = false;
                    // For the extended protocols the interface has already routed the message, so
                    // any row with this address matches.
                    if(protocol.contentEquals("wemo") || protocol.contentEquals("onvif") || protocol.contentEquals("zwave") || protocol.contentEquals("uhoo") || protocol.contentEquals("telnet") || protocol.contentEquals("hue"))
                        bMatch = true;
                    else if(protocol.contentEquals("modbus"))
                    {
                        // Modbus: a row with a sub address matches only messages that start with
                        // "sub|", and that prefix is removed, e.g. sub "3" and "3|40001|17" leaves
                        // "40001|17".
                        if(devObj.getString("sub_address").contentEquals("") || cmd.startsWith(devObj.getString("sub_address") + "|"))
                            bMatch = true;
                        if(bMatch) cmd = cmd.substring((devObj.getString("sub_address") + "|").length());
                    }
                    else if(protocol.contentEquals("http"))
                    {
                        // For http, the stored sub address and the caller's sub_addr are both hex.
                        // An empty stored value matches any caller.
                        String s = new String(Fun.hexToByte(sub));
                        if(s.contentEquals("") || sub.contentEquals(sub_addr))
                            bMatch = true;
                    }
                    else
                    {
                        // Other protocols match when the row has no sub address, or when its sub
                        // address appears in the message. Hex-format devices are searched by their
                        // sub_address_ascii form.
                        if(devObj.getString("sub_address").contentEquals(""))
                            bMatch = true;
                        else
                        {
                            String temp = cmd, search = "";
                            if(format.contentEquals("hex"))
                                search = devObj.getString("sub_address_ascii");
                            else
                                search = devObj.getString("sub_address");
                            while(temp.indexOf(search)!=-1 && temp.indexOf(search)%2!=0)
                                temp = temp.substring(temp.indexOf(search)); //if search match occurs at odd number character in the string then it cuts the string and repeats
                            if(temp.indexOf(search)!=-1)
                                bMatch = true;
                        }
                    }
                    if(bMatch)
                    {
                        // hex selects which columns are compared: feedback_hex and code_hex for
                        // plain socket protocols whose device format is neither hex nor
                        // hex_no_line_break, and feedback and code otherwise.
                        boolean hex = false;
                        JSONArray contArr = devObj.getJSONArray("control");
                        // SOAP replies go to their own parser instead of these pattern rules.
                        if(protocol.contentEquals("soap"))
                            soapFeedback(devObj.getInt("id"), contArr, cmd);
                        else
                        {
                            if(!protocol.contentEquals("wemo") && !protocol.contentEquals("onvif") && !protocol.contentEquals("hue") && !protocol.contentEquals("zwave") && !protocol.contentEquals("uhoo") && !protocol.contentEquals("telnet") && !protocol.contentEquals("modbus") && !protocol.contentEquals("http") && !protocol.contentEquals("ble") && !format.contentEquals("hex") && !format.contentEquals("hex_no_line_break"))
                                hex = true;
                            // For this model, the message, the stored code and the stored feedback
                            // all lose trailing commas before comparing.
                            if(protocol.contentEquals("ble") && devObj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
                                cmd = simplifyYeeLightCmd(cmd);
                            // Each control builds fbArr, the list of strings to compare: its
                            // feedback split on "|" (hex "7C" at an even index), followed by its
                            // code.
                            for (int b = 0; b < contArr.length(); b++)
                            {
                                JSONArray fbArr = new JSONArray();
                                String tempFb = contArr.getJSONObject(b).getString("feedback" + (hex ? "_hex" : ""));
                                // Example: hex feedback "AA017CBB02" splits into "AA01" and
                                // "BB02". A "7C" first found at an odd index straddles two bytes,
                                // so the feedback is kept whole.
                                if(!tempFb.contentEquals(""))
                                    if(tempFb.indexOf("7C")%2==0)
                                    {
                                        int tempPos = 0;
                                        while (tempPos < tempFb.length())
                                        {
                                            int search = tempFb.indexOf("7C", tempPos);
                                            // The loop stops at an odd index or at -1, which is
                                            // odd under Java's remainder (-1 % 2 is -1); whatever
                                            // follows tempPos is added as the last part.
                                            if(search%2!=0)
                                                break;
                                            if (search != -1)
                                                fbArr.put(tempFb.substring(tempPos, search));
                                            tempPos = search + 2;
                                        }
                                        if(tempPos<tempFb.length())
                                            fbArr.put(tempFb.substring(tempPos));
                                    }
                                    else
                                    {
                                        if(protocol.contentEquals("ble") && devObj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
                                            tempFb = simplifyYeeLightCmd(contArr.getJSONObject(b).getString("feedback"));
                                        fbArr.put(tempFb);
                                    }
                                String tempCode = contArr.getJSONObject(b).getString("code" + (hex ? "_hex" : ""));
                                if(protocol.contentEquals("ble") && devObj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
                                    tempCode = simplifyYeeLightCmd(contArr.getJSONObject(b).getString("code"));
                                // The control's code counts as feedback too, so a device that
                                // echoes the command also updates its status.
                                if(!tempCode.contentEquals(""))
                                    fbArr.put(tempCode);

                                // Modbus controls carry "value=<type>,bit_pos=<n>" in parameter,
                                // e.g. value=bit,bit_pos=2. modbusMsg uses these to convert the
                                // register value before matching.
                                String modbusValue = "", modbusBitPos = "0", parameter = "";
                                if(protocol.contentEquals("modbus"))
                                {
                                    parameter = contArr.getJSONObject(b).getString("parameter");
                                    if(!parameter.contentEquals(""))
                                    {
                                        String[] parArr = parameter.split("\\,");
                                        for(int c=0;c<parArr.length;c++)
                                            if(parArr[c].startsWith("value="))
                                            {
                                                String[] temp = parArr[c].split("\\=");
                                                if(temp.length==2)
                                                    modbusValue = temp[1];
                                            }
                                            else if(parArr[c].startsWith("bit_pos="))
                                            {
                                                String[] temp = parArr[c].split("\\=");
                                                if(temp.length==2)
                                                    modbusBitPos = temp[1];
                                            }
                                    }
                                }

                                for (int c = 0; c < fbArr.length(); c++)
                                {
                                    String t = contArr.getJSONObject(b).getString("type");
                                    // Level controls report a fraction from 0 to 1. A pattern
                                    // containing "%" uses the wildcard extractor; any other
                                    // pattern uses getFeedbackValue. Float.MIN_VALUE, the smallest
                                    // positive float, marks no value, and then nothing is sent.
                                    if(t.contentEquals("gssw") || t.contentEquals("sld") || t.contentEquals("sld_hue") || t.contentEquals("sld_tem"))
                                    {
                                        float val = Float.MIN_VALUE;
                                        String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                        boolean bLike = false;
                                        if(hex)
                                            if(new String(Fun.hexToByte(fbArr.getString(c))).contains("%"))
                                                bLike = true;
                                        if(!hex)
                                            if(fbArr.getString(c).contains("%"))
                                                bLike = true;
                                        if(bLike)
                                        {
                                            // A result that does not parse as a number leaves val
                                            // at Float.MIN_VALUE, so nothing is sent.
                                            String str = isFeedbackStatusLike(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                            try
                                            {
                                                val = (float)Double.parseDouble(str);
                                            }
                                            catch(Exception e) {}
                                        }
                                        else
                                            val = getFeedbackValue(hex, devObj, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                        if(val!=Float.MIN_VALUE)
                                            ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "" + val});
                                    }
                                    else if(t.contentEquals("hsv"))
                                    {
                                        // Colour controls report "rrggbb" from getColorValue, read
                                        // from cmd as received rather than the modbus-converted
                                        // text.
                                        String color = getColorValue(hex, devObj, contArr.getJSONObject(b), fbArr.getString(c), cmd);
                                        if(!color.contentEquals(""))
                                            ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "" + color});
                                    }
                                    else if(t.contentEquals("st") || t.contentEquals("alert") || t.contentEquals("stb"))
                                    {
                                        // An exact match on st or alert reports "-1". Modbus bit
                                        // controls are excluded, because they must compare the
                                        // extracted bit below.
                                        if(!modbusValue.contentEquals("bit") && (t.contentEquals("st") || t.contentEquals("alert")) && cmd.contentEquals(fbArr.getString(c)))
                                        {
                                            ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                        else if(t.contentEquals("st"))
                                        {
                                            String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                            // st also matches by wildcard, by the text with a
                                            // trailing CR/LF removed (hex "0D0A", "0D" or "0A"),
                                            // by decoded text, by a status value or by a split()
                                            // rule.
                                            boolean bMatch2 = isMatchPercent(hex, tempCmd, fbArr.getString(c));
                                            if(!bMatch2)
                                            {
                                                // compare without a trailing line break
                                                String msg = tempCmd;
                                                // Example: "AA010D0A" becomes "AA01", and "AA010A"
                                                // also becomes "AA01".
                                                if(msg.length()>4 && msg.endsWith("0D0A"))
                                                    msg = msg.substring(0, msg.length()-4);
                                                else if(msg.length()>2 && (msg.endsWith("0D") || msg.endsWith("0A")))
                                                    msg = msg.substring(0, msg.length()-2);
                                                bMatch2 = msg.contentEquals(fbArr.getString(c));
                                                if(!bMatch2)
                                                {
                                                    String temp = new String(Fun.hexToByte(fbArr.getString(c)));
                                                    if(msg.contentEquals(temp))
                                                        bMatch2 = true;
                                                }
                                                if(!isFeedbackStatus(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd).contentEquals("") || isFunMatch(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd))
                                                    bMatch2 = true;
                                            }
                                            if(bMatch2)
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                        else if(t.contentEquals("stb"))
                                        {
                                            // stb reports the status value itself when it is not
                                            // empty: "-1" on an exact match, or a fraction from 0
                                            // to 1.
                                            String state;
                                            String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                            boolean bLike = false;
                                            if(hex)
                                                if(new String(Fun.hexToByte(fbArr.getString(c))).contains("%"))
                                                    bLike = true;
                                            if(!hex)
                                                if(fbArr.getString(c).contains("%"))
                                                    bLike = true;
                                            if(bLike)
                                                state = isFeedbackStatusLike(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                            else
                                                state = isFeedbackStatus(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                            if(!state.contentEquals(""))
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "" + state});
                                        }
                                    }
                                    else
                                    {
                                        // Other control types report "-1" on a wildcard, exact or
                                        // split() match.
                                        if(!protocol.contentEquals("zwave"))
                                        {
                                            String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                            boolean bMatch2 = isMatchPercent(hex, tempCmd, fbArr.getString(c));
                                            if(!bMatch2 && (tempCmd.contentEquals(fbArr.getString(c)) || isFunMatch(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd)))
                                                bMatch2 = true;
                                            if(bMatch2)
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                        else
                                        {
                                            // zwave messages such as "on|5" match feedback whose
                                            // first two fields are the same, e.g. "on|5|x". Other
                                            // messages must equal the feedback exactly.
                                            String[] cmdArr = cmd.split("\\|");
                                            if(cmdArr.length>1 && (cmdArr[0].contentEquals("on") || cmdArr[0].contentEquals("off")))
                                            {
                                                String[] fbParts = fbArr.getString(c).split("\\|");
                                                if(fbParts.length>1 && fbParts[0].contentEquals(cmdArr[0]) && fbParts[1].contentEquals(cmdArr[1]))
                                                    ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                            }
                                            else if(cmd.contentEquals(fbArr.getString(c)))
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Wildcard match where "%" marks an open end: "%ON%" needs ON anywhere, "%ON" needs it at the
     * end and "ON%" at the start of the trimmed message. A pattern without "%", one with "%" only
     * in the middle, or an empty string on either side never matches. In hex mode both strings are
     * decoded first.
     */
    private boolean isMatchPercent(boolean isHex, String str, String percent) {

        String ct = str, ctPer = percent;

        if (isHex) {

            ct = new String(Fun.hexToByte(str)).trim();

            ctPer = new String(Fun.hexToByte(percent));

        } else {

            ct = str.trim();

        }

        if (!ct.contentEquals("") && !ctPer.contentEquals("")) {

            if (ctPer.contains("%")) {

                if (ctPer.startsWith("%") && ctPer.endsWith("%")) {

                    return ct.contains(ctPer.replace("%", ""));

                } else if (ctPer.startsWith("%")) {

                    return ct.endsWith(ctPer.replace("%", ""));

                } else if (ctPer.endsWith("%")) {

                    return ct.startsWith(ctPer.replace("%", ""));

                }

            }

        }


        return false;

    }

    /**
     * Rewrites the third field of an "a|b|n" register message according to the control's value
     * type. A message without exactly three fields, or any other type, is returned unchanged.
     */
    private String modbusMsg(String funCode, String regAddress, String msg) {

        String r = msg;

        if (funCode.contentEquals("float")) {

            String[] msgs = msg.split("\\|");

            if (msgs.length == 3) {

                // float: the int's bytes are read back in reverse order as a float. E.g. 32831
                // (0x0000803F) gives bytes 00 00 80 3F, read little-endian as 0x3F800000, which is
                // 1.0, so "a|b|32831" becomes "a|b|1.0". Values below 0.000001, negatives
                // included, become 0.
                int numberFloat = Integer.parseInt(msgs[2]);

                byte[] bytes = new byte[4];

                bytes[0] = (byte) (numberFloat >> 24 & 0xFF);
                bytes[1] = (byte) (numberFloat >> 16 & 0xFF);
                bytes[2] = (byte) (numberFloat >> 8 & 0xFF);
                bytes[3] = (byte) (numberFloat & 0xFF);

                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

                float f = buffer.getFloat();

                if (f < 0.000001) f = 0;

                String sr = "" + Math.abs(f * 1000000) / 1000000;

                r = "" + msgs[0] + "|" + msgs[1] + "|" + sr;

            }

        } else if (funCode.contentEquals("bit")) {

            String[] msgs = msg.split("\\|");

            if (msgs.length == 3) {

                // bit: extracts one bit, e.g. 6 with bit position 1 gives 1. A position above 31
                // reads bit 0.
                int numberInt = Integer.parseInt(msgs[2]);

                int bit = Integer.parseInt(regAddress);

                if (bit > 31) {

                    bit = 0;

                }

                String bitStr = "" + ((numberInt >> bit) & 0x01);

                r = "" + msgs[0] + "|" + msgs[1] + "|" + bitStr;

            }

        } else if (funCode.contentEquals("unsigned_int")) {

            String[] msgs = msg.split("\\|");

            if (msgs.length == 3) {

                // unsigned_int: reads the int as unsigned, e.g. "-1" gives 4294967295. The input
                // must fit an int; a larger number throws to the caller.
                long numberInt = Integer.parseInt(msgs[2]);

                long us_int = 2147483647 & numberInt;

                long signBit = ((numberInt >> 31) & 0x01);

                if (signBit == 1) {

                    signBit <<= 31;

                } else {

                    signBit = 0;

                }

                r = "" + msgs[0] + "|" + msgs[1] + "|" + (signBit + us_int);

            }

        }


        return r;

    }

    /**
     * Matches hex content of the form split(sep;n;expected): the decoded feedback is split on sep,
     * and its n-th non-empty part (1-based), trimmed, must equal expected. Example: split(,;2;ON)
     * against "A,,ON" gives the parts A and ON, and the second is ON. Non-hex input never matches,
     * and sep is used as a regular expression.
     */
    private boolean isFunMatch(boolean isHex, JSONObject device, String content, String feedback) {

        if (isHex) {

            try {

                String cont = new String(Fun.hexToByte(content));

                String feed = new String(Fun.hexToByte(feedback));

                if (cont.startsWith("split(") && cont.endsWith(")")) {

                    cont = cont.substring(6);

                    cont = cont.substring(0, cont.length() - 1);

                    String[] set = cont.split(";");

                    // Needs exactly three settings and a non-empty separator; anything else is no
                    // match.
                    if (set.length == 3 && !set[0].contentEquals("")) {

                        String[] sub = feed.split(set[0]);

                        int index = -1;

                        try {

                            index = Integer.parseInt(set[1]);

                            // A number that does not parse leaves index at -1, which no part
                            // reaches.
                            index--;

                        } catch (Exception ide) {

                            ide.printStackTrace();

                        }

                        int ii = 0;

                        for (int i = 0; i < sub.length; i++) {

                            // Empty parts, from separators next to each other, are not counted.
                            if (!sub[i].contentEquals("")) {

                                if (ii == index) {

                                    if (set[2].trim().contentEquals(sub[i].trim())) {

                                        return true;

                                    }

                                }

                                ii++;

                            }

                        }

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return false;

    }


    // YeeLight Part

    private String simplifyYeeLightCmd(String cmd) {

        // Removes trailing commas from the last "|" field only, e.g. "a,|b,c,," becomes "a,|b,c".
        // split drops trailing empty fields, so a message ending in "|" loses that too. Any
        // exception returns cmd unchanged.
        try {

            String[] cmds = cmd.split("\\|");

            int length = cmds[cmds.length - 1].length() - 1;

            for (int i = length; i >= 0; i--) {

                if (cmds[cmds.length - 1].charAt(i) == ',') {

                    cmds[cmds.length - 1] = cmds[cmds.length - 1].substring(0, i);

                } else {

                    break;

                }

            }

            String r = "";

            for (int i = 0; i < cmds.length; i++) {

                if (i > 0) {

                    r += "|";

                }

                r += "" + cmds[i];

            }

            return r;

        } catch (Exception e) {

            e.printStackTrace();

            return cmd;

        }

    }

    /**
     * Parses a SOAP message into cmd and msg. Each control whose feedback_hex contains cmd either
     * runs its own code as a command (gp "trigger") or reports msg to the gateway as that
     * control's status. gatewayid carries the device id here. A null parse result sends nothing.
     */
    private void soapFeedback(int gatewayid, JSONArray array, String feedback) {

        JSONObject fs = SonosSoapHandler.getSoapFeedback(feedback);

        if (fs == null) {

            return;

        }

        try {

            for (int i = 0; i < array.length(); i++) {

                if (array.getJSONObject(i).getString("feedback_hex").contains(fs.getString("cmd"))) {

                    if (array.getJSONObject(i).getJSONObject("param_pairs").getString("gp").contentEquals("trigger")) {

                        // Trigger controls send their code with delay "0", on this thread rather
                        // than through initControlDevice.
                        controlDevice("" + gatewayid,
                                array.getJSONObject(i).getJSONObject("param_pairs").getString("gp"),
                                array.getJSONObject(i).getString("id"),
                                array.getJSONObject(i).getString("code"),
                                "0");

                    } else {

                        ls_gw.sendCommand("FB",

                                new String[]{

                                        "device", "" + gatewayid,

                                        array.getJSONObject(i).getJSONObject("param_pairs").getString("gp"),

                                        array.getJSONObject(i).getString("id"),

                                        fs.getString("msg")

                                });

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Extracts the text in feedback that stands where valueLine sits in fbPattern. Returns "" when
     * the pattern lacks valueLine or the fixed parts do not line up. In hex mode, valueLine is
     * hex-encoded first, so the pattern and the feedback must both be hex.
     */
    private String getFeedbackStringValue(boolean isHex, JSONObject feedback_pairs, String fbPattern, String feedback, String valueLine) {

        try {

            if (isHex) {

                valueLine = Fun.bytesToHex(valueLine.getBytes());

            }

            if (fbPattern.contains(valueLine)) {

                if (fbPattern.contentEquals(valueLine)) {

                    // The pattern is only the placeholder, so the whole feedback is the value.
                    return feedback;

                } else if (fbPattern.startsWith(valueLine)) {

                    // Placeholder first: the fixed suffix is removed, e.g. "[value]%" with "35%"
                    // gives "35". replace removes every copy of the suffix, not only the last.
                    String cl = fbPattern.replace(valueLine, "");

                    if (!feedback.endsWith(cl)) {

                        return "";

                    }

                    return feedback.replace(cl, "");

                } else if (fbPattern.endsWith(valueLine)) {

                    // Placeholder last: e.g. "VOL[value]" with "VOL35" gives "35". Every copy of
                    // the prefix is removed.
                    String cl = fbPattern.replace(valueLine, "");

                    if (!feedback.startsWith(cl)) {

                        return "";

                    }

                    return feedback.replace(cl, "");

                } else {

                    // Placeholder in the middle: the brackets are escaped so that split treats it
                    // as text, e.g. "A[value]B" with "A12B" gives "12".
                    valueLine = valueLine.replace("[", "\\[");

                    valueLine = valueLine.replace("]", "\\]");

                    String[] pattern = fbPattern.split(valueLine);

                    if (feedback.startsWith(pattern[0]) && feedback.endsWith(pattern[1])) {

                        String ystr = feedback.substring(pattern[0].length(), feedback.length() - pattern[1].length());

                        return ystr;

                    } else {

                        return "";

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

            return "";

        }

        return "";

    }

    /**
     * Returns a control's level as a fraction from 0 to 1, or Float.MIN_VALUE when no value can be
     * read. The value comes from the [value] position or, failing that, from the control's on or
     * off param when the message matches device control 0 or 1. Example: "VOL35" with pattern
     * "VOL[value]", min 0 and max 70 gives 0.5.
     */
    private float getFeedbackValue(boolean isHex, JSONObject device, JSONObject propertyPair, String feedbackPair, String feedback) {

        String valueOr = getFeedbackStringValue(isHex, propertyPair, feedbackPair, feedback, "[value]");

        if (valueOr.contentEquals("")) {

            try {

                // on is checked against control 0 and off against control 1, so a device's first
                // two controls must be its on and off controls.
                if (propertyPair.getJSONObject("param_pairs").has("on")
                        && isMatchFeedback(isHex, device.getJSONArray("control").getJSONObject(0), feedback)) {

                    valueOr = propertyPair.getJSONObject("param_pairs").getString("on");

                    if (isHex) {

                        // The on and off values are plain text; hex feedback carries its value as
                        // hex, so they are converted to match and decoded again below.
                        valueOr = Fun.bytesToHex(valueOr.getBytes());

                    }

                } else if (propertyPair.getJSONObject("param_pairs").has("off")
                        && isMatchFeedback(isHex, device.getJSONArray("control").getJSONObject(1), feedback)) {

                    valueOr = propertyPair.getJSONObject("param_pairs").getString("off");

                    if (isHex) {

                        valueOr = Fun.bytesToHex(valueOr.getBytes());

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        float one = Float.MIN_VALUE;

        if (!valueOr.contentEquals("")) {

            try {

                // Hex format, set on the control or on the device, parses value, max and min as
                // hex, e.g. "80" with min "00" and max "FF" gives 128/255, about 0.502.
                boolean isH = propertyPair.getJSONObject("param_pairs").has("format") &&

                        propertyPair.getJSONObject("param_pairs").getString("format").contentEquals("hex");

                if (!isH && device.getString("format").contentEquals("hex")) {

                    isH = true;

                }

                if (isH) {

                    long value = Long.parseLong(valueOr, 16);

                    long max = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("max"), 16);

                    long min = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("min"), 16);

                    // Out-of-range values are clamped, so the fraction stays within 0 to 1.
                    if (value > max) {

                        value = max;

                    }

                    if (value < min) {

                        value = min;

                    }

                    one = ((float) (value - min)) / ((float) (max - min));

                } else {

                    // In hex mode, the extracted text is still hex-encoded and is decoded before
                    // parsing. An empty value counts as 0.
                    if (isHex) {

                        valueOr = new String(Fun.hexToByte(valueOr)).trim();

                    }

                    double value = valueOr.contentEquals("") ? 0 : Double.parseDouble(valueOr);

                    double max = propertyPair.getJSONObject("param_pairs").getDouble("max");

                    double min = propertyPair.getJSONObject("param_pairs").getDouble("min");

                    if (value > max) {

                        value = max;

                    }

                    if (value < min) {

                        value = min;

                    }

                    one = ((float) (value - min)) / ((float) (max - min));

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return one;

    }

    /**
     * True when msg equals the control's code, or any part of its feedback split on "|" ("7C" in
     * hex mode), or the whole feedback when it has no separator. A missing key returns false.
     */
    private boolean isMatchFeedback(boolean isHex, JSONObject control, String msg) {

        try {

            String fs = isHex ? "_hex" : "";

            // The code and the feedback are read in the same form as msg.
            String feedback = control.getString("code" + fs);

            if (feedback.contentEquals(msg)) {

                return true;

            }

            String feedbackBak = control.getString("feedback" + fs);

            if (isHex && feedbackBak.indexOf("7C") >= 0) {

                String[] cs = feedbackBak.split("7C");

                for (int i = 0; i < cs.length; i++) {

                    if (cs[i].contentEquals(msg)) {

                        return true;

                    }

                }

            } else if (!isHex && feedbackBak.indexOf("|") >= 0) {

                String[] cs = feedbackBak.split("\\|");

                for (int i = 0; i < cs.length; i++) {

                    if (cs[i].contentEquals(msg)) {

                        return true;

                    }

                }

            } else {

                if (feedbackBak.contentEquals(msg)) {

                    return true;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return false;

    }

    /**
     * Handles patterns with a "%" wildcard around a [value] placeholder. The feedback is cut to
     * the part between prefix and suffix, the prefix is put back, and the result goes to
     * isFeedbackStatus with "%" removed from the pattern. Example in text mode: pattern
     * "%T=[value]C%" and feedback "xxT=25C yy" give "T=25C" and "T=[value]C", so the value read is
     * 25.
     */
    private String isFeedbackStatusLike(boolean isHex, JSONObject propertyPair, String pattern, String feedback) {

        if (isHex) {

            String pattern_Str = new String(Fun.hexToByte(pattern));

            if (!pattern_Str.contentEquals("")) {

                String feedback_Str = new String(Fun.hexToByte(feedback));

                // Only a pattern with exactly one placeholder and text on both sides takes this
                // path; any other goes to isFeedbackStatus unchanged at the end.
                String[] patternParts = pattern_Str.split("\\[value\\]");

                if (patternParts.length == 2) {   //Percent Sign %

                    String prefix = "";

                    if (patternParts[0].startsWith("%")) {

                        patternParts[0] = patternParts[0].replace("%", "");

                        int index = feedback_Str.indexOf(patternParts[0]);

                        // index > 0 skips a prefix found at position 0, so prefix stays empty and
                        // the feedback is left as it is.
                        if (index > 0) {

                            prefix = patternParts[0];

                            feedback_Str = feedback_Str.substring(index + prefix.length());

                        }

                    }

                    if (patternParts[1].endsWith("%")) {

                        patternParts[1] = patternParts[1].replace("%", "");

                        int index = feedback_Str.indexOf(patternParts[1]);

                        // Likewise, a suffix found at index 0 leaves the feedback uncut.
                        if (index > 0) {

                            feedback_Str = feedback_Str.substring(0, index + patternParts[1].length());

                        }

                    }

                    feedback_Str = (prefix + feedback_Str).trim();

                    return isFeedbackStatus(isHex, propertyPair,

                            Fun.bytesToHex(pattern_Str.replace("%", "").getBytes()),

                            Fun.bytesToHex(feedback_Str.getBytes()));

                }

            }

        } else {

            // In text mode the pattern is HTML-decoded first, so an entity such as &#124; becomes
            // its character before matching.
            String pattern_Str = Html.fromHtml(pattern).toString();

            if (!pattern_Str.contentEquals("")) {

                String[] patternParts = pattern_Str.split("\\[value\\]");

                if (patternParts.length == 2) {   //Percent Sign %

                    String prefix = "";

                    if (patternParts[0].startsWith("%")) {

                        patternParts[0] = patternParts[0].replace("%", "");

                        int index = feedback.indexOf(patternParts[0]);

                        if (index > 0) {

                            prefix = patternParts[0];

                            feedback = feedback.substring(index + prefix.length());

                        }

                    }

                    if (patternParts[1].endsWith("%")) {

                        patternParts[1] = patternParts[1].replace("%", "");

                        int index = feedback.indexOf(patternParts[1]);

                        if (index > 0) {

                            feedback = feedback.substring(0, index + patternParts[1].length());

                        }

                    }

                    feedback = (prefix + feedback).trim();

                    return isFeedbackStatus(isHex, propertyPair,

                            pattern_Str.replace("%", ""),

                            feedback);

                }

            }

        }

        return isFeedbackStatus(isHex, propertyPair, pattern, feedback);

    }

    /**
     * Returns "-1" for an exact match. Otherwise it reads [value], scales it from min..max
     * (default 0..100) to a fraction r clamped to 0..1, and returns r as text. It returns "" when
     * no value is read or the value fails the gt or lt bound. Example: value 30, min 0, max 100
     * and gt 20 give "0.3"; with gt 40 the result is "".
     */
    private String isFeedbackStatus(boolean isHex, JSONObject propertyPair, String pattern, String feedback) {

        if (feedback.contentEquals(pattern)) {

            return "-1"; // Feedback equals the pattern exactly

        }

        //Status Pattern

        String valueOr = getFeedbackStringValue(isHex, propertyPair, pattern, feedback, "[value]").trim();

        if (!valueOr.contentEquals("")) {

            try {

                double max = 100;

                double min = 0;

                boolean isH = propertyPair.getJSONObject("param_pairs").has("format") &&

                        propertyPair.getJSONObject("param_pairs").getString("format").contentEquals("hex");

                double value = 0;

                boolean gt_null = true;
                double gt = 0;
                boolean lt_null = true;
                double lt = 0;

                if (isH) {

                    // Hex format parses the value and both bounds as hex, e.g. "1E" is 30.
                    value = Long.parseLong(valueOr, 16);

                    if (propertyPair.getJSONObject("param_pairs").has("gt")) {

                        gt = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("gt"), 16);

                        gt_null = false;

                    }

                    if (propertyPair.getJSONObject("param_pairs").has("lt")) {

                        lt = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("lt"), 16);

                        lt_null = false;

                    }

                } else {

                    // In hex mode without hex format, the value is hex-encoded text and is decoded
                    // before parsing.
                    value = Double.parseDouble(isHex ? new String(Fun.hexToByte(valueOr)) : valueOr);

                    if (propertyPair.getJSONObject("param_pairs").has("gt")) {

                        gt = propertyPair.getJSONObject("param_pairs").getDouble("gt");

                        gt_null = false;

                    }

                    if (propertyPair.getJSONObject("param_pairs").has("lt")) {

                        lt = propertyPair.getJSONObject("param_pairs").getDouble("lt");

                        lt_null = false;

                    }

                }

                if (propertyPair.getJSONObject("param_pairs").has("max")) {

                    if (isH) {

                        max = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("max"), 16);

                    } else {

                        max = propertyPair.getJSONObject("param_pairs").getDouble("max");

                    }

                }

                if (propertyPair.getJSONObject("param_pairs").has("min")) {

                    if (isH) {

                        min = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("min"), 16);

                    } else {

                        min = propertyPair.getJSONObject("param_pairs").getDouble("min");

                    }

                }

                final float one = (float) ((value - min) / (max - min));

                float r = one;

                if (r > 1.0f) r = 1.0f;

                if (r < 0.0f) r = 0.0f;

                // Target range defaults to the source range
                double to_max = max;

                // Example: r 0.25 with to_min 0 and to_max 40 gives cvalue 10. gt and lt are
                // compared against this mapped value.
                double to_min = min;

                if (propertyPair.getJSONObject("param_pairs").has("to_max")) {

                    if (isH) {

                        to_max = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("to_max"), 16);

                    } else {

                        to_max = propertyPair.getJSONObject("param_pairs").getDouble("to_max");

                    }

                }

                if (propertyPair.getJSONObject("param_pairs").has("to_min")) {

                    if (isH) {

                        to_min = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("to_min"), 16);

                    } else {

                        to_min = propertyPair.getJSONObject("param_pairs").getDouble("to_min");

                    }

                }

                double cvalue = to_min + (to_max - to_min) * r;

                // Rounds to four decimals, e.g. 12.345678 becomes 12.3457.
                cvalue = ((double) Math.round(cvalue * 10000)) / 10000;

                if (!gt_null) {

                    if (cvalue < gt) {

                        return "";

                    }

                }

                if (!lt_null) {

                    if (cvalue > lt) {

                        return "";

                    }

                }

                // The text returned is r, not cvalue; to_min and to_max only affect the bound
                // checks.
                return "" + r;

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return "";

    }

    /**
     * Posts to the main looper, because a Toast needs a thread with a looper and callers are
     * usually listener threads.
     */
    public void HAServiceShowToast(final String msg) {
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
        @Override
        public void run() {
            try {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }catch (Exception e){ e.printStackTrace(); }
        }
    });
    }
    /**
     * One raw TCP session for "IF|Tcp". It connects, writes msg, then every 2 s forwards any reply
     * lines to the gateway as "IF|Tcp|tag|line". It stops when 30 s pass without a send or end()
     * is called, then removes itself from commandHandlerList and sends "IF|Tcp|tag|end".
     */
    class TcpCommandHandler extends Thread{
        /**
         * Time of creation or of the last successful send. The 30 s idle limit and the 100 ms gap
         * in isRunning both count from it.
         */
        long t = 0;
        boolean isRun = true;
        Socket socket = null;
        InetSocketAddress nAddr;
        String ip;
        int port;
        String tag;
        String msg;
        public TcpCommandHandler(String _ip, int _port, String _tag, String _msg){
            this.ip = _ip;
            this.port = _port;
            this.tag = _tag;
            // The two-character escapes backslash-r and backslash-n become real CR and LF, so text
            // typed as PWR followed by backslash-r ends in a carriage return.
            this.msg = _msg.replace("\\r", "\r").replace("\\n", "\n");
            t = System.currentTimeMillis();
            try {
                socket = new Socket();
                // Timeout 0 means a read waits with no limit, but run() reads only after
                // available() reports data.
                socket.setSoTimeout(0);
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(false);
                socket.setReuseAddress(true);
                // An unresolvable host leaves nAddr null; run() then fails at connect and prints
                // the exception.
                nAddr = new InetSocketAddress(InetAddress.getByName(_ip), _port);
            } catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * Writes a new message on the open socket and restarts the 30 s idle timer. Returns false
         * when the write throws, and newTcpCommand then opens a new session.
         */
        public boolean resend(String _msg){
            this.msg = _msg.replace("\\r", "\r").replace("\\n", "\n");
            Log.e("HAService", "resend hex -> "+ Fun.bytesToHex(msg.getBytes()));
            try {
                socket.getOutputStream().write(msg.getBytes()); socket.getOutputStream().flush();
                t = System.currentTimeMillis();
            } catch (Exception e) { e.printStackTrace(); return false; }
            return  true;
        }
        public boolean isRunning(){
            if(!isRun) return false;
            // True only while not ended, connected, and more than 100 ms after the last send.
            if(socket!=null&&socket.isConnected()&&System.currentTimeMillis()-t>100){
                return true;
            }
            return false;
        }
        @Override
        public void run() {
            Log.e("TcpCommandHandler", "newTcpCommand -> "+ip+":"+port+" -> "+msg+" / "+tag);
            Log.e("HAService", "TcpCommandHandler hex -> "+ Fun.bytesToHex(msg.getBytes()));
            try{
                // Waits at most 5000 ms to connect.
                socket.connect(nAddr, 5000);
                Log.e("HAService", "TcpCommandHandler connected");
                socket.getOutputStream().write(msg.getBytes()); socket.getOutputStream().flush();
                // Polls every 2 s, so replies reach the gateway up to 2 s late.
                while(isRun&&System.currentTimeMillis() - t < 30000) {
                    Thread.sleep(2000);
                    if (socket.getInputStream().available() > 0) {
                        // Reads at most 1024 bytes per poll; anything longer is read on later
                        // polls.
                        byte[] buff = new byte[1024];
                        int r_size = socket.getInputStream().read(buff);
                        if (r_size > 0) {
                            byte[] r = new byte[r_size];
                            for(int i=0;i<r_size;i++) r[i] = buff[i];
                            String reMsg = new String(r);
                            String divider = "";
                            // Replies are split on the first line ending found, preferring CRLF.
                            // A reply without one is sent whole, as one feedback item.
                            if(reMsg.indexOf("\r\n")>=0) divider = "\r\n";
                            else if(reMsg.indexOf("\r")>=0) divider = "\r";
                            else if(reMsg.indexOf("\n")>=0) divider = "\n";
                            // A reply with no line ending is sent whole, as one item.
                            String[] reMsgArr = divider.contentEquals("") ? new String[]{reMsg} : reMsg.split(divider);
                            String[] msgArr = msg.split("\\|");
                            for(int i=0;i<reMsgArr.length;i++) ls_gw.sendCommand("IF", new String[]{"Tcp", tag, reMsgArr[i]});
                        }
                    }
                }
                isRun = false; socket.close();
            } catch (Exception e){ e.printStackTrace(); }
            try { if(socket!=null) socket.close(); } catch (Exception e) { e.printStackTrace(); }
            try{
                socket = null;
                // Removes every entry with this key, including a newer session with the same ip,
                // port and tag.
                for(int i=commandHandlerList.size()-1;i>=0;i--)
                    if(commandHandlerList.get(i).ip.contentEquals(ip)&&
                            commandHandlerList.get(i).port==port&&
                            commandHandlerList.get(i).tag.contentEquals(tag))
                        commandHandlerList.remove(i);
                // The gateway is told the tag has ended, even after a connect failure.
                ls_gw.sendCommand("IF", new String[]{"Tcp", tag, "end"});
            } catch (Exception e){ e.printStackTrace(); }
            Log.e("HAService", "TcpCommandHandler end");
        }
        /**
         * Takes effect at the next 2 s check in run().
         */
        public void end() {
            isRun = false;
        }
    }

    // Extracts an "rrggbb" hex string from state_str, using the [r]/[g]/[b] template in ctrl_state_str
    private String getColorValue(boolean isHex, JSONObject dataObj, JSONObject paramObj, String ctrl_state_str, String state_str){
        // Worked example in text mode: template "RGB [r],[g],[b]" and state "RGB 255,0,5". The
        // shared prefix "RGB " is removed. Each pass then takes the text up to the next separator:
        // 255 becomes "ff" for [r] and 0 becomes "00" for [g]. The last value 5 becomes "05" for
        // [b], giving "ff0005".
        try{
            ctrl_state_str = (isHex) ? new String(Fun.hexToByte(ctrl_state_str)).trim() : ctrl_state_str;
            state_str = (isHex) ? new String(Fun.hexToByte(state_str)).trim() : state_str;
            int namePos = ctrl_state_str.indexOf("[");
            if(namePos < 0) return  "";
            String preStr = ctrl_state_str.substring(0, namePos);
            // A fixed prefix before the first placeholder must start the state, and it is cut from
            // both strings at the template's position.
            if(!preStr.contentEquals("")){
                if(namePos > 0&&state_str.startsWith(preStr)){
                    state_str = state_str.substring(namePos);
                    ctrl_state_str = ctrl_state_str.substring(namePos);
                }else return "";
            }
            namePos = ctrl_state_str.lastIndexOf("]");
            if(namePos < 0) return "";
            String sufStr = ctrl_state_str.substring(namePos+1);
            // A fixed suffix after the last placeholder must end the state, and it is cut from
            // both strings.
            if(!sufStr.contentEquals("")){
                if(namePos > 0&&state_str.endsWith(sufStr)){
                    state_str = state_str.substring(0, state_str.length() - sufStr.length());
                    ctrl_state_str = ctrl_state_str.substring(0,ctrl_state_str.length() - sufStr.length());
                }else return "";
            }
            boolean hex = false;
            // Hex format takes the values as hex digits; with no separator, each value is then
            // read as two characters.
            if(paramObj.getJSONObject("param_pairs").has("format")&&paramObj.getJSONObject("param_pairs").getString("format").contentEquals("hex")) hex = true;
            String r="",g="", b="";
            for(int i = 0; i < 3; i++){
                if(ctrl_state_str.indexOf("]")+1 < ctrl_state_str.length()) {
                    int start = ctrl_state_str.indexOf("]")+1;
                    int nextPos = ctrl_state_str.indexOf("[", start);
                    if(nextPos== -1) nextPos = ctrl_state_str.length();
                    sufStr = ctrl_state_str.substring(start,nextPos);
                    if(sufStr.contentEquals("")&&!hex) break;
                    int valPos;
                    // With no separator, valPos 2 reads a fixed two-digit value; a value found at
                    // position 0 is taken as zero.
                    if(sufStr.contentEquals("")) valPos = 2;
                    else valPos = state_str.indexOf(sufStr);
                    if(valPos == 0) preStr = (hex)? "00" : "0";
                    else if(valPos > 0) preStr = state_str.substring(0, valPos);
                    else break;
                    state_str = state_str.substring(valPos+sufStr.length());
                    if(!hex){
                        // Decimal values become two hex digits: 255 gives "ff", 5 gives "05".
                        preStr = String.format("%02x", Integer.parseInt(preStr));
                    }
                    sufStr = ctrl_state_str.substring(0,start);
                    if(sufStr.contentEquals("[r]")) r = preStr;
                    else if(sufStr.contentEquals("[g]")) g = preStr;
                    else if(sufStr.contentEquals("[b]")) b = preStr;
                    ctrl_state_str = ctrl_state_str.substring(nextPos);
                }else if(!state_str.contentEquals("")){
                    // The last value, with no separator after it, is converted like the others.
                    if(!hex) state_str = String.format("%02x", Integer.parseInt(state_str));
                    if(ctrl_state_str.contentEquals("[r]")) r = state_str;
                    else if(ctrl_state_str.contentEquals("[g]")) g = state_str;
                    else if(ctrl_state_str.contentEquals("[b]")) b = state_str;
                    ctrl_state_str = "";
                    state_str = "";
                }
            }
            Log.e("getColorValue", "rgb: "+r+" : "+g+" : "+b);
            // Only a full six-character rrggbb result is returned. Missing channels and over-long
            // parts give "", the same result as a parse failure.
            if((r+""+g+""+b).length() == 6) return r+""+g+""+b;
        }catch (Exception e){e.printStackTrace();}
        return "";
    }
    public String getLocalIpAddress() {
        String ip = "";
        try{
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements() && ip.contentEquals("")) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()&&inetAddress.getHostAddress().toString().indexOf(".") > 0) {
                        ip = inetAddress.getHostAddress().toString();
                        break;
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}

        if(ip.contentEquals("")) {
            try{
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    int ip_ = wifiManager.getConnectionInfo().getIpAddress();
                    byte[] bytes_i_praddress = new byte[]{(byte) (ip_ & 0xFF),
                            (byte) ((ip_ >> 8) & 0xFF),
                            (byte) ((ip_ >> 16) & 0xFF),
                            (byte) ((ip_ >> 24) & 0xFF)};

                    ip = (bytes_i_praddress[0] & 0xFF) + "." +
                            (bytes_i_praddress[1] & 0xFF) +
                            "." +
                            (bytes_i_praddress[2] & 0xFF) +
                            "." +
                            (bytes_i_praddress[3] & 0xFF);
                }
            }catch (Exception e){e.printStackTrace();}
        }
        return ip;
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, calling
     * onStartCommand again with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {return START_STICKY;}

    /**
     * Syncs the local device list with the server once, then picks the next step. After an update
     * it runs init(), or restart() if the gateway is connecting, failed or connected. When nothing
     * changed it starts a client listener and retries after 5 s. The constructor resets state to
     * 0.
     */
    public class UpdateDeviceThread extends Thread{
        private Context context;
        /**
         * Volatile because end() is called from other threads, such as restart() and onDestroy.
         */
        private volatile boolean is_running = true;
        public UpdateDeviceThread(Context _context){
            this.context = _context;
            state = 0;
        }
        public void end(){ this.is_running = false; }
        public void run() {
            boolean is_updated = false;
            try{
                DatabaseManager dm = new DatabaseManager(context);
                // Sends the stored device ids and their update dates; the server replies with the
                // changed records.
                if(is_running) {
                    try {
                        JSONObject d_obj = dm.getDeviceIdDateList();
                        if (d_obj != null) {
                            JSONObject post_data = new JSONObject();
                            post_data.put("action", "ck_device_list");
                            post_data.put("gateway_id", Fun.getSsid(context));
                            post_data.put("app_version", Fun.version);
                            post_data.put("device_id_list", d_obj.getString("id_list"));
                            post_data.put("device_update_date_list", d_obj.getString("date_list"));
                            String res_str = Fun.post(Fun.server_api, post_data);
                            // Logged by size only: the device list carries device credentials.
                            Log.e("init update device", res_str.length() + " chars");
                            JSONObject res_obj = new JSONObject(res_str);
                            // A failed result with any other msg leaves is_updated false and leads
                            // to the retry below; a reply with no msg throws and does the same.
                            if (!res_obj.getString("result").contentEquals("1")) {
                                if (res_obj.getString("msg").contentEquals("not_latest_version")) {
                                    if (res_obj.has("expire_url"))
                                        expire_url = "<br>&nbsp;<br><a href='" + res_obj.getString("expire_url") + "'>" + res_obj.getString("expire_url") + "</a><br>&nbsp;";
                                    // State 6 survives onDestroy. This thread returns without
                                    // retrying, so nothing restarts until the service itself is
                                    // started again.
                                    state = 6;
                                    dm.close();
                                    end();
                                    return;
                                }
                            } else {
                                dm.setName(res_obj.getString("gateway_name"));
                                JSONArray updaArr = res_obj.getJSONArray("data");
                                for (int i = 0; i < updaArr.length(); i++) dm.updateDevice(updaArr.getJSONObject(i));
                                // Only state "1" reloads deviceArr and clears the feedback maps;
                                // the records are written to the database either way.
                                if (res_obj.getString("state").contentEquals("1")) {
                                    is_updated = true;
                                    deviceArr = dm.getDevice(context);
                                    feedbackControlObj = new JSONObject();
                                    acFeedbackControlObj = new JSONObject();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("UpdateDeviceThread", "fail to update device");
                        e.printStackTrace();
                    }
                }
                dm.close();
            }catch (Exception e){e.printStackTrace();}
            if(is_running) {
                if (is_updated) {
                    // When the gateway is not connecting, failed or connected, this is a fresh
                    // start. The client listener from the no-update path is closed, with a 200 ms
                    // pause, and init() opens everything.
                    if (state != 2 && state != 3 && state != 5) {
                        state = 1;

                        end();
                        if(ls_c != null){
                            ls_c.closeAllSocket();
                            ls_c = null;
                            try{Thread.sleep(200);}catch (Exception e){e.printStackTrace();}
                        }
                        init();
                        // A destroy while init() ran closed the listeners that were open by
                        // then; what init() opened after it is closed here.
                        if (!isCreated) closeAll();
                    } else {
                        // When a gateway listener is already up or failing, the whole cycle
                        // restarts instead of running init() on top of it.
                        if(is_running){ end(); restart(); }
                    }
                } else {
                    // When nothing was updated, a client listener is still started, and after 5 s
                    // the whole update is restarted unless end() was called first. A destroy that
                    // ended this thread meanwhile may have closed the listeners before this one
                    // opened, so it is closed here.
                    initClientListener();
                    if(!is_running && ls_c != null) ls_c.closeAllSocket();
                    try {
                        Thread.sleep(5000);
                    }catch (Exception e){e.printStackTrace();}
                    // restart() replaces this thread with a new one, so syncing repeats about
                    // every 5 s while nothing is updated.
                    if(is_running){ end(); restart(); }
                }
            }
        }
    }
}
