package com.brilarex.haserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import com.brilarex.haserver.components.BleListener;
import com.brilarex.haserver.components.ClientListener;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.components.TcpListener;
import com.brilarex.haserver.components.UdpListener;
import com.brilarex.haserver.extend.ExtendInterface;
import com.brilarex.haserver.extend.InterfaceZWaveDongle;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.GlobalExceptionHandler;
import com.brilarex.haserver.utils.HttpPostAsyncTask;
import com.brilarex.haserver.utils.LocationHandler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAService extends Service {

    public interface MainListener {
        String getLocalIp();

        void log(String msg);

        void onVC(String msg);

        void showToast(String msg);

        void test(String msg);
    }

    /**
     * Static, so every HAService instance in the process reads and writes the same array.
     */
    public static JSONArray cacheStatusArr = new JSONArray();
    private JSONArray deviceArr;
    private GWListener ls_gw;
    private UdpListener ls_udp;
    private ClientListener ls_c;
    private TcpListener ls_tcp;
    private BleListener ls_ble;
    public UpdateDeviceThread ud;
    public int state = 0;
    public int gwFailCount = 0;


    /**
     * Negated character class: it matches any single character outside the listed letters, digits
     * and punctuation, so a find() hit means the text holds at least one character not on that
     * list.
     */
    private Pattern pattern = Pattern.compile("[^a-zA-Z.:/0-9\\-+=?#$%^&()*<>,;'\"]"); // for characters match


    private JSONObject protocolObj = new JSONObject();
    private JSONObject statusObj = new JSONObject();

    private PowerManager.WakeLock wakeLock;

    public static final String SP = "|";
    /**
     * Hex form of SP. '|' is 0x7C in ASCII, so this must change together with SP.
     */
    public static final String SP_HEX = "7C";


    public boolean isCreated = false;
    public String expire_url = "";
    private boolean isRun = false;

    private long resetTime = 0;
    private Calendar mainCalendar = Calendar.getInstance();


    LocationHandler locationHandler;
    public boolean isStopByLicenseExpired = false;
    public boolean isStopByManual = false;

    public static final String sys_mode = "";
    private JSONObject feedbackControlObj = new JSONObject();
    private JSONObject acFeedbackControlObj = new JSONObject();
    private static boolean isFeedbackControlLoading = false;

    private MainListener mainListener = new MainListener() {

        @Override
        public void test(String msg) {
            // uiListener is null until a UI registers, so debug text sent before then is dropped.
            if (uiListener != null) {
                uiListener.onUpdate(3, msg);
            }
        }

        @Override
        public void log(String msg) {
            Log.e("MainListener", msg);
        }

        @Override
        public void showToast(String msg) {
            HAServiceShowToast(msg);
        }

        @Override
        public String getLocalIp() {
            return getLocalIpAddress();
        }


        @Override
        public void onVC(String msg) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("msg", msg);

                // The message is wrapped as {"msg": ...} and posted in the background. Results are
                // only logged, and nothing is reported back to the caller.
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

    private Main.UiListener uiListener = null;

    public HAService() {
    }

    public class LocalBinder extends Binder {
        HAService getService() {
            return HAService.this;
        }
    }

    private int ID_FOREGROUND = 50002;
    private IBinder mBinder = null;

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created on the first bind, and every later bind gets the same instance.
        if (mBinder == null) {
            mBinder = new LocalBinder();
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.e("HAService", "init");
        isCreated = true;

        Fun.init(this.getApplicationContext()); //init util
        // This replaces the default handler for every thread in the process, not only this
        // service's threads.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getApplicationContext()));
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. If it cannot be
            // created or acquired, wakeLock is left null and the service runs without it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrilaRex:WakeLock");
            wakeLock.acquire();
        } catch (Exception e) {
            wakeLock = null;
        }

        try {
            // From API 26 a notification must name an existing channel, so the channel is created
            // before startForeground. Re-creating a channel with the same id is harmless.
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
                // This branch uses id 2 while older versions use ID_FOREGROUND. Any later update
                // to the ongoing notification must use the id of the branch that ran.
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

        grantUSB();
        // try to turn Wi-Fi on
        try {
            Context context = this.getApplicationContext();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("HAService", "onCreate");

        try {
            // An array that already exists is kept, so a repeated onCreate on the same instance
            // does not drop known devices.
            if (deviceArr == null) {
                deviceArr = new JSONArray();
            }


            feedbackControlObj = new JSONObject();
            acFeedbackControlObj = new JSONObject();


            locationHandler = new LocationHandler(getApplicationContext(), new LocationHandler.Listener() {
                @Override
                public void onUpdateLocation(Location loc) {

                }
            });


            ud = new UpdateDeviceThread(getApplicationContext());
            ud.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Records when the service (re)started, as wall-clock milliseconds.
        resetTime = System.currentTimeMillis();
        // isRun ensures loop() is started at most once per instance, even if onCreate runs again.
        if (!isRun) {
            isRun = true;
            loop();
        }
    }


    private int gcCount = 0;
    private long prev_ck_trigger_time = 0;
    private String prev_time_table = "";
    private String prev_ac_time_table = "";

    private String prev_lighting_plan = "";
    private String prev_ac_plan = "";






    private boolean isStarted = false;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONArray protocolName;
                // On attach the zwave protocol is initialised only if a Z-Wave dongle is actually
                // present. USB permission is requested again first, because it is tied to the
                // attached device.
                if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    Log.e("HAService", "ACTION_USB_DEVICE_ATTACHED");
                    if (hasZWaveDongle()) {
                        grantUSB();
                        protocolName = protocolObj.names();
                        // names() returns null for an empty protocolObj, so each loop is skipped
                        // when no protocol is registered.
                        if (protocolName != null) {
                            for (int i = 0; i < protocolName.length(); i++) {
                                // Each protocol name is scanned and only the "zwave" entry is
                                // touched. The cast requires that the value stored under "zwave"
                                // is an InterfaceZWaveDongle, otherwise the catch below swallows
                                // the ClassCastException.
                                if (protocolName.getString(i).contentEquals("zwave")) {
                                    ((InterfaceZWaveDongle) protocolObj.get(protocolName.getString(i))).initIfNotInitialized();
                                }
                            }
                        }
                    }
                } else if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    Log.e("HAService", "ACTION_USB_DEVICE_DETACHED");
                    // The controller is closed only when no Z-Wave dongle remains, so detaching
                    // some other USB device leaves it open.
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
                    // The permission-result broadcast carries a boolean "permission" extra.
                    // Initialisation runs only when it was granted. A missing extras bundle throws
                    // and is caught below.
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

    ArrayList<TcpCommandHandler> commandHandlerList = new ArrayList<>();


    private ExtendInterface.Listener listener_extendInterface = new ExtendInterface.Listener() {
        @Override
        public void onReceive(final String id, final String c5, final String status) {
            // The status update runs on a new thread so the interface that delivers the status is
            // not blocked by it. Updates from separate calls can therefore finish in any order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateDeviceStatus(id, c5, status);
                }
            }).start();
        }

        @Override
        public void onSendCmd(String[] param) {
            // Commands from extend interfaces are forwarded through the gateway listener under the
            // "IF" tag. ls_gw must be set before any interface calls this.
            ls_gw.sendCommand("IF", param);
        }

        @Override
        public void showDebugInfo(String str) {
            if (uiListener != null) {
                // debug
                uiListener.onUpdate(3, str);

            }
        }

        @Override
        public void onReady(String str) {
        }
    };


}
