/*
 * Manages TCP-connected devices that are keyed by their "address" string and forwards their
 * replies as hex strings to the inherited listener. addDevice starts a DeviceConnector thread for
 * each new address. That thread builds an InterfaceTcpDevice and stores it in deviceByAddrObj, so
 * the device appears only after the thread has run. When a device ends, listener_device waits 10 s
 * and reconnects it. write and filterQuene use the device state (ready, last write, end time) to
 * decide whether a queued command is sent now.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.Fun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceTcp extends ExtendInterface
{
	private JSONObject deviceByAddrObj = new JSONObject();
	private JSONObject connectorObj = new JSONObject();

	private Context context;

	public InterfaceTcp(Context context, Listener listener) {
		super(context, listener);

		this.context = context;
		
	}

	@Override
	public synchronized void addDevice(JSONObject obj) {
		super.addDevice(obj);

		try {
			String address = obj.getString("address");

			// deviceByAddrObj is filled only by the connector thread, so a second call for the
			// same address can come here before that; connectDevice then returns early while the
			// first connector is still connecting.
			if(!deviceByAddrObj.has(address)) {
				Log.e("InterfaceTcp addDevice", address);
				connectDevice(address, obj);

				delayObj.put(address, 0);
			} else {
				((InterfaceTcpDevice)deviceByAddrObj.get(obj.getString("address"))).addDevicePolling(obj.getInt("id"));
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private JSONObject delayObj = new JSONObject();

	@Override
	public void addDelay(JSONObject deviceObj, long time) {
		try {
			Log.e("addDelay", deviceObj.getString("address") + " : " + time);
			((InterfaceTcpDevice)deviceByAddrObj.get(deviceObj.getString("address"))).addWriteTime(deviceObj.getString("sub_address"), time);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The attempt count carries over from the previous connector for the same address, so the
	 * first call gives 1, a reconnect gives 2, and so on.
	 */
	public void connectDevice(String address, JSONObject obj) {
		int connect_count = 0;
		if(connectorObj.has(address)) {
			try {
				// Returns early while a connector has not yet created its device, so only one
				// creation runs per address.
				if(((DeviceConnector)connectorObj.get(address)).isConnecting())
					return ;
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				connect_count = ((DeviceConnector)connectorObj.get(address)).connect_count;
			} catch(Exception e) {
				e.printStackTrace();
			}

		}

		try {
			DeviceConnector dc = new DeviceConnector(obj);
			dc.connect_count = ++connect_count;
			connectorObj.put(address, dc);

			dc.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private InterfaceTcpDevice.Listener listener_device = new InterfaceTcpDevice.Listener() {
		@Override
		public void onRead(JSONObject obj, String hexStr) {
			try {
				Log.e("InterfaceTcp onRead", obj.getString("address") + " : " + hexStr);
				String address = obj.getString("address");
				setDeviceReplied(address, true);

				getListener().onReceive(address, "", hexStr);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// This runs on the thread that called InterfaceTcpDevice.end and blocks it for 10 s before
		// reconnecting with the same device object.
		public void onEnd(JSONObject obj) {
			try {
				String address = obj.getString("address");
				Log.e("InterfaceTcp device", "onEnd: " + address);
				Thread.sleep(10000);

				connectDevice(address, obj);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected boolean isWritable(JSONObject obj) {
		try {
			String address = obj.getString("address");
			if (deviceByAddrObj.has(address)) {
				return ((InterfaceTcpDevice) deviceByAddrObj.get(address)).isWritable();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Addresses that have no device yet count as writable.
		return true;
	}

	protected boolean write(JSONObject obj) {
		Log.e("InterfaceTCP write", obj.toString());
		try {
			String address = obj.getString("address");
			String sub_address = obj.getString("sub_address");
			// "delay" is in seconds: 1.5 gives 1500 ms, which is added to the send time to set the
			// next allowed write for this sub_address.
			long delay = (long)(obj.getDouble("delay") * 1000);
			if(deviceByAddrObj.has(address)) {
				InterfaceTcpDevice device = (InterfaceTcpDevice)deviceByAddrObj.get(address);
				long now = System.currentTimeMillis();
				if(device.isReady() && device.isWritable()) {
					// A write is refused until the per-sub_address deadline set by setWriteTime or
					// addWriteTime has passed.
					if(now >= device.getWriteTime(sub_address)) {
						boolean rt = device.write(Fun.hexToByte(obj.getString("code_hex")));
						if(rt) {
							device.setWriteTime(sub_address, now + delay);
						}
						return rt;
					}
					return false;
				} else {
					// When the device is not ready, a reconnect is requested. It is reported as
					// handled (true) only if the device ended less than 60 s ago; otherwise the
					// method falls through to false.
					connectDevice(address, ((DeviceConnector)connectorObj.get(address)).getDeviceObj());

					long lastTime = ((InterfaceTcpDevice)deviceByAddrObj.get(address)).getEndTime();
					if(now - lastTime < 60000)
						return true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void end() {
		super.end();

		Log.e("InterfaceTcp", "end");

		try {
			JSONArray arr = connectorObj.names();
			for(int i = 0; i < arr.length(); i++) {
				((DeviceConnector)connectorObj.get(arr.getString(i))).end();
			}

			// forceEnd is used here instead of end so that onEnd does not fire and schedule a
			// reconnect.
			arr = deviceByAddrObj.names();
			for(int i = 0; i < arr.length(); i++) {
				((InterfaceTcpDevice)deviceByAddrObj.get(arr.getString(i))).forceEnd();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps, in their original order, only the queue entries whose address has a device that has
	 * not ended within the last 30 s. A device that never ended has end time 0, so it passes.
	 * Entries for addresses without a device are dropped. On an exception it returns the queue
	 * unchanged.
	 */
	protected ArrayList<JSONObject> filterQuene(ArrayList<JSONObject> queue) {
		ArrayList<JSONObject> result = queue;

		ArrayList<String> replied_devices = new ArrayList<>();
		JSONObject gp_index_obj = new JSONObject();

		long now = System.currentTimeMillis();

		try {
			// Walks the queue backwards, so the index stored per address and gp is that entry's
			// last occurrence.
			for (int i = queue.size() - 1; i >= 0; i--) {
				String address = queue.get(i).getString("address");
				if (!deviceByAddrObj.has(address)) continue;
				if(replied_devices.contains(address) == false) {
					long end_time = ((InterfaceTcpDevice) deviceByAddrObj.get(address)).getEndTime();
					if(now - end_time > 30000) {
						replied_devices.add(address);
						gp_index_obj.put(address, new JSONObject());
					}
				}

				String gp = queue.get(i).getString("gp");
				if(!gp.contentEquals("") && gp_index_obj.has(address)) {
					if(!gp_index_obj.getJSONObject(address).has(gp)) {
						gp_index_obj.getJSONObject(address).put(gp, i);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return result;
		}

		try {
			result = new ArrayList<>();
			for(int i = 0; i < queue.size(); i++) {
				String address = queue.get(i).getString("address");
				if(replied_devices.contains(address)) {
					String gp = queue.get(i).getString("gp");
					if(!gp.contentEquals("") && gp_index_obj.getJSONObject(address).getInt(gp) == i) {
						result.add(queue.get(i));
					} else {
						result.add(queue.get(i));
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return queue;
		}
		return result;
	}

	class DeviceConnector extends Thread
	{
		private JSONObject deviceObj = null;
		private boolean is_run = true;
		public int connect_count = 0;
		public DeviceConnector(JSONObject deviceObj) {
			this.deviceObj = deviceObj;
		}

		public void run() {
			Log.e("DeviceConnector", "run");
			String address = "";
			try {
				address = deviceObj.getString("address");
			} catch(Exception e) {
				e.printStackTrace();
			}
			// A failed device construction is retried every 5 s. After a success the thread still
			// sleeps once before it exits, but isConnecting already returns false.
			while(is_run) {
				try {
					InterfaceTcpDevice device = new InterfaceTcpDevice(context, deviceObj, listener_device);

					deviceByAddrObj.put(address, device);

					is_run = false;
				} catch(Exception e) {
					e.printStackTrace();
				}

				try {
					Thread.sleep(5000);
				} catch(Exception e) {
					e.printStackTrace();
				}

			}
		}

		public boolean isConnecting() {
			return is_run;
		}

		public JSONObject getDeviceObj() {
			return deviceObj;
		}

		public void end() {
			is_run = false;
		}
	}
}
