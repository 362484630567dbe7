/*
 * Holds one TCP connection to a device whose address is "host" or "host:port" (port 80 by
 * default). A LoopThread starts in the constructor; it connects, loads polling entries from the
 * database for that address, and then calls read every 20 ms. read converts incoming bytes to a
 * hex string, splits it on a line-ending delimiter, and passes each piece to Listener.onRead.
 * write and isWritable track send and receive times so that unanswered writes and write spacing
 * can be detected. end records the end time and calls Listener.onEnd; forceEnd only stops the
 * loop.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceTcpDevice {
	protected JSONObject deviceObj;
	protected Listener listener;

	protected Socket s = null;
	protected BufferedReader br;
	private boolean is_ready = false;

	private LoopThread loopThread = null;

	private JSONObject delayObj = new JSONObject();

	protected long receiveTime = 0;
	protected long writeTime = 0;
	private long endTime = 0;

	private JSONArray pollingDeviceIdArr = null;
	private JSONArray pollingArr;
	private int pollingIndex = 0;
	private long pollingTime = 0;

	private byte[] buffer = new byte[4096];

	private int failWriteCount = 0;

	private Context context;

	public InterfaceTcpDevice(Context context, JSONObject deviceObj, Listener listener) {
		super();
		this.context = context;
		this.deviceObj = deviceObj;
		this.listener = listener;

		try {
			loopThread = new LoopThread();
			loopThread.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private Socket createSocket(String host, int port) {
    	// Connect timeout is 10 s and read timeout is 7 s. Returns null instead of throwing if the
    	// connection fails.
    	Socket socket;
		try {
			socket = new Socket();
			socket.setSoTimeout(7000);
			socket.setKeepAlive(true);
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 10000);
			return socket;
		} catch(Exception e) {
			Log.e("InterfaceTcpDevice", "Fail to create socket: " + host + ":" + port);
		} catch(Error e) {
			Log.e("InterfaceTcpDevice", "Fail to create socket: " + host + ":" + port);
		}
		return null;
	}

	public final static String CRLF = "\n";
	public final static String SP = "|";

	public void addDevicePolling(int deviceId) {

	}
	protected void onReady() {
	}

	public void sendPolling() {

	}

	protected void read() {
		String delimiter = "0D0A";
		int idx = 0;
		int strLength = -1;

		try {
			// br is only used to check for pending input; the bytes themselves are read straight
			// from the socket stream into the 4096-byte buffer.
			if(br.ready()) {
				strLength = s.getInputStream().read(buffer);
				receiveTime = System.currentTimeMillis();

				failWriteCount = 0;
			}
		} catch(Exception e) {
			e.printStackTrace();

			end();
		}

		if(strLength != -1) {
			try {
				// Any received data counts as an answer, so the unanswered-write check in write
				// resets.
				writeTime = 0;

				byte data[] = new byte[strLength];
				for(int i = 0; i < strLength; i++) {
					data[i] = buffer[i];
				}

				Log.w("InterfaceTcpDevice read", deviceObj.getString("address") + " : " + Fun.bytesToHex(data));

				String receiveStr = Fun.bytesToHex(data);

				// indexOf returns -1 when the text is absent, and -1 % 2 is -1, so a missing
				// "0D0A" also falls back. An odd index means a match that straddles two bytes and
				// is not a real CR LF.
				if(receiveStr.indexOf("0D0A") % 2 != 0) {
					if(receiveStr.indexOf("0D") % 2 == 0) {
						delimiter = "0D";
					} else if(receiveStr.indexOf("0A") % 2 == 0) {
						delimiter = "0A";
					} else {
						delimiter = "";
					}
				}
				if(delimiter.contentEquals("")) {
					if(listener != null) {
						listener.onRead(deviceObj, receiveStr);
					}
					sendPolling();
					return;
				}

				// Example: bytes 41 0D 0A 42 give "410D0A42"; "0D0A" is at 2, so "410D0A" is
				// delivered first and the loop stops at the next -1. The leftover "42" is then
				// delivered by the block below.
				while(idx < receiveStr.length()) {
					int nextIdx = receiveStr.indexOf(delimiter, idx);
					if(nextIdx % 2 == 0) {
						String subStr = receiveStr.substring(idx, nextIdx + delimiter.length());
						if(listener != null) {
							listener.onRead(deviceObj, subStr);
						}
						idx = nextIdx + delimiter.length();
					} else {
						break;
					}
				}
				if(idx < receiveStr.length()) {
					String subStr = receiveStr.substring(idx);
					if(listener != null) {
						listener.onRead(deviceObj, subStr);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		sendPolling();
	}

	protected boolean write(byte[] data) {
		// The last write has had no reply since it was sent. After more than 5 such writes in a
		// row the connection is ended, and a successful read resets the count.
		if(writeTime > receiveTime) {
			failWriteCount++;
			if(failWriteCount > 5) {
				end();
			}
		}
		try {
			s.getOutputStream().write(data);
			Log.d("InterfaceTcpDevice", "write -> " + deviceObj.getString("address") + " : " + Fun.bytesToHex(data));
			s.getOutputStream().flush();
			writeTime = System.currentTimeMillis();
			return true;
		} catch(Exception e) {
			end();
			return false;
		}
	}

	public void forceEnd() {
		is_ready = false;

		loopThread.end();
	}
	public void end() {
		endTime = System.currentTimeMillis();

		is_ready = false;

		loopThread.end();

		if(listener != null) {
			listener.onEnd(deviceObj);
		}
	}

	public boolean isReady() {
		return is_ready;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * True only while ready and more than 1000 ms after the last write; a writeTime of 0 always
	 * passes.
	 */
	public boolean isWritable() {
		if(!is_ready)
			return false;

		long now = System.currentTimeMillis();

		long lastWriteTime = now - writeTime;
		if(lastWriteTime > 1000)
			return true;
		return false;
	}

	public long getWriteTime(String sub_address) {
		try {
			if (delayObj.has(sub_address)) {
				return delayObj.getLong(sub_address);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Extends an existing deadline by time ms. Otherwise the deadline starts at now + time; for
	 * example, 2000 gives now + 2000 ms.
	 */
	public void addWriteTime(String sub_address, long time) {
		try {
			if(delayObj.has(sub_address)) {
				delayObj.put(sub_address, delayObj.getLong(sub_address) + time);
			} else {
				delayObj.put(sub_address, System.currentTimeMillis() + time);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setWriteTime(String sub_address, long time) {
		try {
			delayObj.put(sub_address, time);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	class LoopThread extends Thread
	{
		private boolean is_run = true;

		/**
		 * Marks the device ready and starts the receive clock before connecting, so that end or
		 * forceEnd called during the connection attempt can clear is_ready.
		 */
		public LoopThread() {
			is_ready = true;
			writeTime = 0;
			receiveTime = System.currentTimeMillis();
		}

		public void run() {
			String host = "";
			int port;
			String address = "";
			try {
				address = deviceObj.getString("address");
				if(address.indexOf(":") >= 0) {
					String[] arr = address.split(":");
					host = arr[0];
					port = Integer.parseInt(arr[1]);
				} else {
					host = address;
					port = 80;
				}

				s = createSocket(host, port);
				if(s != null)
					br = new BufferedReader(new InputStreamReader(s.getInputStream()));

				// Keeps running unless end or forceEnd came while connecting.
				is_run = is_ready;
			} catch(Exception e) {
				e.printStackTrace();
			} 

			if(is_run && s != null && br != null) {
				DatabaseManager db = new DatabaseManager(context);

				try {
					pollingDeviceIdArr = db.getDeviceIdWithAddress(address);
				} catch(Exception e) {
					e.printStackTrace();
				}

				// Polling entries of all devices sharing this address are appended into the single
				// pollingArr.
				if(pollingDeviceIdArr != null) {
					try {
						for(int i = 0; i < pollingDeviceIdArr.length(); i++) {
							JSONArray tempArr = db.getPolling(pollingDeviceIdArr.getInt(i));
							if(tempArr.length() > 0) {
								if(pollingArr == null) {
									pollingArr = tempArr;
								} else {
									for(int j = 0; j < tempArr.length(); j++) {
										pollingArr.put(tempArr.getJSONObject(j));
									}
								}
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				db.close();

				Log.e("InterfaceTcpDevice", "ready: " + host);
				onReady();
			} else if(is_ready) {
				end();
				InterfaceTcpDevice.this.end();
			}

			while(is_run && s != null && br != null) {
				read();

				try {
					Thread.sleep(20);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// The socket is closed here after the read loop stops, whether the loop was stopped by
			// end or by forceEnd.
			try {
				if(s != null) s.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		public void end() {
			is_run = false;
		}
	}

	public interface Listener {
		/**
		 * msg is the received data as a hex string, one delimited piece per call.
		 */
		void onRead(JSONObject device, String msg);
		void onEnd(JSONObject device);
	}

}
