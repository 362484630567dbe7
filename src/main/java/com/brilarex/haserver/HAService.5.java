package com.brilarex.haserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import com.brilarex.haserver.components.BleListener;
import com.brilarex.haserver.components.ClientListener;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.components.TcpListener;
import com.brilarex.haserver.components.UdpListener;
import com.brilarex.haserver.extend.ExtendInterface;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.HttpPostAsyncTask;
import com.brilarex.haserver.utils.LocationHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAService extends Service {
    LocationHandler locationHandler;
    private BleListener ls_ble;
	private ClientListener ls_c;
	private GWListener ls_gw;
	private TcpListener ls_tcp;
    private UdpListener ls_udp;
	public UpdateDeviceThread ud;
	private PowerManager.WakeLock wakeLock;

	public boolean isCreated = false;

    public int state = 0;

    private JSONObject protocolObj = new JSONObject();
    private JSONObject statusObj = new JSONObject();
    private boolean isRun = false;
    public boolean isStopByLicenseExpired = false,
            isStopByManual = false;

    private JSONObject feedbackControlObj = new JSONObject();
    private JSONObject acFeedbackControlObj = new JSONObject();

    private Main.UiListener uiListener = null;
    ArrayList<TcpCommandHandler> commandHandlerList = new ArrayList<TcpCommandHandler>();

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
                            // A response without "data" leaves both maps unchanged.
                            if (resultObj.has("data")) {
                                try {
                                    JSONArray dataArr = resultObj.getJSONArray("data");
                                    // A malformed entry throws and stops processing of the
                                    // remaining entries, but earlier entries stay stored.
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        String id = dataArr.getJSONObject(i).getString("id");
                                        if (dataArr.getJSONObject(i).getString("type").contentEquals("lighting")) {
                                            // Entries are keyed by id, and each response replaces
                                            // the action list and refreshes the timestamp. Types
                                            // other than "lighting" and "ac" are ignored.
                                            if (!feedbackControlObj.has(id)) {
                                                feedbackControlObj.put(id, new JSONObject());
                                            }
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
                            // Unlike feedbackControl, every returned entry is stored as an ac
                            // entry whatever its type.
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

	public void initControlDevice(final String did, final String gp, final String cid,
			final String val, final String delay)
	{
		// The control runs on its own thread, so this method returns at once. The status below is
		// recorded whether or not the control succeeds.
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
			// Status is nested as did → gp → {cid, val}. A later control for the same did and gp
			// overwrites the earlier cid and val.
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
     * Permission is requested for every attached USB device. A failure on one device is logged by
     * grantAutomaticPermission, and the loop continues.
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
			grantDevicePermissionMethod.invoke(iUsbManager, usbDevice, ai.uid);
			Log.e("USB Permission", "Method OK : " + iBinder + "  " + iUsbManager);
			return true;
		} catch (Exception e) {
			Log.e("USB Permission", "Error trying to assing automatic usb permission : ");
			e.printStackTrace();
			return false;
		}
	}

	private void updateVSInfo(String gateway_id) {

		try {
			JSONObject object = new JSONObject();
			object.put("action", "ck_gw");
			object.put("gateway_id", gateway_id);
			String getData = Fun.post(Fun.server_api, object);
			JSONObject resultObj = new JSONObject(getData);
			// Only a result of "1" counts as success. Any other result is ignored unless msg is
			// "license_expired".
			if (resultObj.getString("result").contentEquals("1")) {
				updateGateway(resultObj.getString("name"));

				if (resultObj.has("config")) {
					JSONObject configObj = resultObj.getJSONObject("config");
					if (configObj.has("polling_delay")) {
						// process for polling delay
						JSONObject pollObj = configObj.getJSONObject("polling_delay");
						JSONArray names = pollObj.names();
						if (names != null) {
							DatabaseManager db = new DatabaseManager(this);
							for (int i = 0; i < names.length(); i++) {
								// Entries with an empty key are skipped and never written to the
								// database.
								if (!names.getString(i).contentEquals("")) {
									// The server sends the polling delay in seconds as a string,
									// and it is stored in milliseconds, truncated toward zero. For
									// example, "1.5" becomes 1500 and "0.0005" becomes 0. A value
									// that is not numeric throws here, so the rest of the response
									// is not processed.
									double data = Double.parseDouble(pollObj.getString(names.getString(i)));
									data *= 1000;
									db.setPollingDelay(names.getString(i), ""+((long) data));
								}
							}
							// After the database is updated, each loaded protocol gets its delay
							// pushed again from the database, so running protocols see the new
							// value without a restart.
							if (protocolObj != null) {
								names = protocolObj.names();
								if (names != null) {
									for (int i = 0; i < names.length(); i++) {
										// Every value in protocolObj is cast to ExtendInterface
										// here. A value of any other type throws and ends this
										// update.
										ExtendInterface extend = (ExtendInterface) protocolObj.get(names.getString(i));
										extend.setPollingDelay(db.getPollingDelay(names.getString(i)));
									}
								}
							}
							// The tcp and udp listeners read their delays under the fixed keys
							// "tcp" and "udp".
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
					if (resultObj.getString("msg").contentEquals("license_expired")) {
						pushNotification("Acme Home", "Trial license expired, please contact us\nhttps://www.acme-home.example/");
						if (uiListener != null) {
							uiListener.onUpdate(4, "");
						}
						// This flag must be set before stopSelf. onDestroy checks it to decide
						// whether to send the restart broadcast.
						isStopByLicenseExpired = true;
						// Listeners are closed first and isRun is cleared, so the service is fully
						// stopped before it asks to be destroyed.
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

    public void pushNotification(String title,String msg)
    {
        final NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent notificationIntent = new Intent(getApplicationContext(), HAService.class);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.logo_small_icon);
        builder.setContentText(msg);
        builder.setContentTitle(title);
        // The notification stays visible after it is tapped.
        builder.setAutoCancel(false);
        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification notification = builder.build();
        // The id comes from the current time cast to int, so each call usually posts a separate
        // notification instead of replacing the previous one.
        mgr.notify((int) System.currentTimeMillis(), notification);
    }

	/**
	 * This returns true at the first attached device that matches one of the listed vendor and
	 * product id pairs. An exception from UsbManager itself is passed to the caller.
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

    public void newTcpCommand(String ip, int port, String tag, String msg) {
        boolean isPass = false;
        // Handlers are scanned from newest to oldest. The message goes to the first running
        // handler with the same ip, port and tag that accepts it through resend.
        for (int i = commandHandlerList.size() - 1; i >= 0; i--) {
            if (commandHandlerList.get(i).ip.contentEquals(ip) && commandHandlerList.get(i).port == port && commandHandlerList.get(i).tag.contentEquals(tag) && commandHandlerList.get(i).isRunning()) {
                isPass = commandHandlerList.get(i).resend(msg);
                if (isPass) {
                    break;
                }
            }
        }
        // A new handler is created only when no matching running handler accepted the message.
        if (!isPass) {
            TcpCommandHandler handler = new TcpCommandHandler(ip, port, tag, msg);
            commandHandlerList.add(handler);
            handler.start();
        }
    }

	/**
	 * This is synchronized so that concurrent restarts cannot leave two update threads running.
	 * Any existing thread is ended before its replacement starts.
	 */
	public synchronized void restart() {
		Log.e("HAService", "restart()");
		try {
			if (ud != null) {
				ud.end();
			}
			ud = new UpdateDeviceThread(getApplicationContext());
			ud.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// loop() is started only once while isRun stays true, so repeated restarts replace only
		// the update thread.
		if (!isRun) {
			isRun = true;
			loop();
		}
	}

	public void end() {
		end(false);
	}

	public void end(boolean isForce) {
		closeAll();
	}

	/**
	 * Each resource is closed in its own try block, so a failure in one does not stop the others
	 * from closing. Each field is then set to null so it is not closed a second time.
	 */
	public void closeAll() {
		Log.e("HAService", "closeAll()");
		state = 0;
		try {
			// unregisterReceiver throws if the receiver is not registered. The exception is caught
			// so that closeAll can be called more than once.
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
			JSONArray names = protocolObj.names();
			for (int i = 0; i < names.length(); i++) {
				// Only values that implement ExtendInterface are ended. The whole map is replaced
				// afterward.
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
		isRun = false;
		isCreated = false;
		// State 6 is kept as it is, and every other state becomes 4 on destroy.
		if (state != 6) {
			state = 4;
		}
		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch (Exception e) {
		}
		end(true);
		super.onDestroy();
		// The broadcast is sent only when the service did not stop because of an expired license
		// or a manual stop.
		if (!isStopByLicenseExpired && !isStopByManual) {
			sendBroadcast(new Intent("com.brilarex.haserver"));
		}
	}

	public void setUiListener(Main.UiListener ui) {
		uiListener = ui;
	}

	/**
	 * Returns false when no gateway listener exists or when sending throws.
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

	private void updateGateway(String name) {
		// The database is closed even when setName fails.
		DatabaseManager db = new DatabaseManager(getApplicationContext());
		try {
			db.setName(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();

		if (uiListener != null) {
			// UI update code 2 follows a gateway name change, and code 4 above follows a license
			// stop.
			uiListener.onUpdate(2, "");
		}

	}

}
