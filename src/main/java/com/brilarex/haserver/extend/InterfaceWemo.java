/*
 * Connects a queue of device commands to Wemo devices on the local network, keeping a map of
 * scanned devices keyed by udn that every path reads and updates. filterQuene serves as a
 * 60-second tick: it starts a WemoScanner, whose listener refreshes that map and subscribes when a
 * device's ip changes, and it restarts or renews event subscriptions. write turns on, off and
 * toggle codes into WemoAsyncTask requests sent to the device's last known ip, and wemoListener
 * marks devices replied and forwards their state. Event notifications arrive on a TCP server, one
 * SubscribeClient per connection, and are reported through the same feedback path.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.WemoAsyncTask;
import com.brilarex.haserver.utils.WemoScanner;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceWemo extends ExtendInterface {

	/**
	 * Used as the log prefix and as the source id passed to onReceive for search replies.
	 */
	private static String TAG = "Wemo";
	private WemoScanner upnpScanner;
	/**
	 * Start time of the last scan in ms; 0 makes the first filterQuene call scan at once.
	 */
	private long refreshDeviceTime = 0;
	private long pollingTime = 0;

	/**
	 * Maps a device address to the earliest time in ms at which write accepts another command for
	 * it.
	 */
	private JSONObject deviceWriteTime = new JSONObject();

	private Context context;
	private JSONObject statusObj = new JSONObject();
	/**
	 * Random tag for log lines; while it is 0, write refuses every command and filterQuene returns
	 * the queue without scanning.
	 */
	private int rid = 0;
	/**
	 * Keyed by udn. Scanned entries hold ip, udn, scan_time and subscribe_time. addDevice can add
	 * an empty placeholder, which has no ip, so state requests and writes skip it until a scan
	 * fills it in.
	 */
	private JSONObject scannedDevice = new JSONObject();
	
	/**
	 * Both receivers start their own threads in their constructors, so building this object opens
	 * both listening ports.
	 */
	private SubscribeReceiver subscribeReceiver;
	private StatusReceiver statusReceiver;
	
	public static int SUBSCRIBE_PORT = 8059;
    private int pollingIndex = 0;

	public InterfaceWemo(Context context, ExtendInterface.Listener listener) {
		super(context, listener);
		this.context = context;
		rid = (new Random()).nextInt();

		subscribeReceiver = new SubscribeReceiver();
		statusReceiver = new StatusReceiver();
	}

	@Override
	public synchronized void addDevice(JSONObject device) {
		// The length before and after super.addDevice shows whether the device was really
		// appended; a device that was not appended triggers nothing.
		int start_length = this.getDeviceArr().length();
		super.addDevice(device);
		if (this.getDeviceArr().length() - start_length > 0) {
			try {
				JSONObject data = new JSONObject();
				// A configured device's address is looked up as a udn key, so state is fetched at
				// once only if a scan has already seen it.
				if(scannedDevice.has(device.getString("address"))){
					JSONObject devObj = scannedDevice.getJSONObject(device.getString("address"));
					if(devObj.has("ip")){
						data.put("address", devObj.getString("ip"));
						data.put("udn", devObj.getString("udn"));
						new WemoAsyncTask(context, WemoAsyncTask.Action.GET_STATE, data, wemoListener).execute();				
					}
				}else{
					JSONObject devObj = new JSONObject();
					scannedDevice.put(device.getString("address"), devObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear search of the scanned map; returns the first entry whose ip matches, or null when
	 * none matches or the map is empty.
	 */
	public synchronized JSONObject getDeviceByIp(String ip) {
		try {
			JSONArray udn = scannedDevice.names();
			if (udn!=null) {
				for (int i = 0; i < udn.length(); i++) {
					JSONObject device = scannedDevice.getJSONObject(udn.getString(i));
					if (device.has("ip") && device.getString("ip").contentEquals(ip)) {
						return device;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	@Override
	protected boolean write(JSONObject data) {
		if (rid == 0) {
			return false;
		}
		Log.e("wemo / " + rid, "write: " + data);
		try {
			final String address = data.getString("address");
			// Throttle per address. Example: a write at time t with delay "1.5" stores t+1500, and
			// further writes to that address return false until t+1500 has passed.
			if (!deviceWriteTime.has(address)) {
				deviceWriteTime.put(address, 0);
			}
			if (System.currentTimeMillis() > deviceWriteTime.getLong(address)) {

				long delay = 0;
				try {
					String sDelay = data.getString("delay");
					if (!sDelay.contentEquals("")) {
						// The delay is given in seconds as text; a missing or unparsable value
						// leaves it at 0 and prints the exception.
						delay = (long) (Double.parseDouble(sDelay) * 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				JSONObject params = new JSONObject();
				// Any other code stays NONE and is still sent as a request when the device has an
				// ip.
				WemoAsyncTask.Action action = WemoAsyncTask.Action.NONE;
				if (data.getString("code").contentEquals("on")) {
					action = WemoAsyncTask.Action.ON;
				} else if (data.getString("code").contentEquals("off")) {
					action = WemoAsyncTask.Action.OFF;
				} else if (data.getString("code").contentEquals("toggle")) {
					action = WemoAsyncTask.Action.TOGGLE;
				}

				
				if(scannedDevice.has(address) && scannedDevice.getJSONObject(address).has("ip")){
					JSONObject devObj = scannedDevice.getJSONObject(address);
					
					params.put("address", devObj.getString("ip"));
					params.put("udn", devObj.getString("udn"));
					params.put("sub_address", data.getString("sub_address"));
					new WemoAsyncTask(context, action, params, wemoListener).execute();
					
				}else{
					// device not reachable yet: report it as replied so the queue moves on
					new Thread(new Runnable( ) {
						// Runs on its own thread, so setDeviceReplied is called about 100 ms
						// later, after write has returned true and stored the throttle time.
						public void run() {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
							setDeviceReplied(address, true);
						}
					}).start();
				}
				
				// Stored only on the accepted path; a rejected or failing write leaves the
				// throttle time unchanged.
				deviceWriteTime.put(address, System.currentTimeMillis() + delay);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}
	
	private WemoAsyncTask.Listener wemoListener = new WemoAsyncTask.Listener()
	{

		@Override
		public synchronized void onSubscribe(String ip) {
			try{
				JSONArray deviceJarr = scannedDevice.names();
				for(int a=0; a<deviceJarr.length(); a++){
					JSONObject devItem = scannedDevice.getJSONObject(deviceJarr.getString(a));
					if(devItem.has("ip") && devItem.getString("ip").contentEquals(ip)){
						devItem.put("subscribe_time", System.currentTimeMillis());
						scannedDevice.put(deviceJarr.getString(a), devItem);
					}
				}
			}catch(Exception e){ e.printStackTrace();}
		}
		
		@Override
		public void onComplete(JSONObject data) {
			try {
				Log.e("wemo", "onComplete: "+data.toString());
				if(data.has("status")){
					JSONArray jarr = data.getJSONArray("status");
					// All items are marked replied first, so the queue is not held back by the 50
					// ms pause after each feedback call in the next loop.
					for(int a=0; a<jarr.length(); a++){
						JSONObject item = jarr.getJSONObject(a);
						setDeviceReplied(item.getString("udn"), true);
					}
					
					for(int a=0; a<jarr.length(); a++){
						JSONObject item = jarr.getJSONObject(a);
						if(item.getBoolean("result")){
							feedback(item.getString("address"), item.getString("state"));
							Thread.sleep(50);
						}else if(item.has("msg") && item.getString("msg").contentEquals("change_port")){
							// A change_port failure is retried only when WemoAsyncTask.portIndex
							// is nonzero, reusing the result item itself, including its "action",
							// as the new request.
							if(WemoAsyncTask.portIndex != 0){
								new WemoAsyncTask(context, (WemoAsyncTask.Action) item.get("action"), item, wemoListener).execute();		
							}
						}
					}				
				}else{
					setDeviceReplied(data.getString("udn"), true);
					if(data.getBoolean("result")){
						feedback(data.getString("address"), data.getString("state"));
					}else if(data.has("msg") && data.getString("msg").contentEquals("change_port")){
						if(WemoAsyncTask.portIndex != 0){
							new WemoAsyncTask(context, (WemoAsyncTask.Action) data.get("action"), data, wemoListener).execute();		
						}
					}
				}
			   
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	};

	@Override
	public void end() {
		Log.d("wemo / " + rid, "end");
		super.end();
		if (subscribeReceiver != null) {
			try {
				subscribeReceiver.end();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(statusReceiver!=null){
			statusReceiver.end();
		}
	}

	@Override
	protected ArrayList<JSONObject> filterQuene(ArrayList<JSONObject> quene) {
		if (rid == 0) {
			return quene;
		}
		long time = System.currentTimeMillis();
		if (time - refreshDeviceTime > 60 * 1000) {
			upnpScanner = new WemoScanner(upnpListener);
			
			refreshDeviceTime = time;
			if (subscribeReceiver != null) {
				if (!subscribeReceiver.isRunning()) {
					subscribeReceiver = new SubscribeReceiver();
				} else {
					ckSubscribe();
				}
			}
		}

		return quene;
	}

	private synchronized void ckSubscribe(){
		try{
			JSONArray deviceJarr = scannedDevice.names();
			if(deviceJarr!=null){
				long currentTime = System.currentTimeMillis();
				for(int a=0; a< deviceJarr.length(); a++){
					JSONObject devItem = scannedDevice.getJSONObject(deviceJarr.getString(a));
					if(devItem.has("ip")){
						// renew subscriptions older than 59 minutes
						if(!devItem.has("subscribe_time") || (currentTime - devItem.getLong("subscribe_time") > (3540 * 1000))){
							JSONObject data = new JSONObject();
							data.put("address", devItem.getString("ip"));
							data.put("udn", devItem.getString("udn"));
							new WemoAsyncTask(context, WemoAsyncTask.Action.SUBSCRIBE, data, wemoListener).execute();							
						}
					}
				}
			}
		}catch(Exception e){ e.printStackTrace(); } 
	}
	
	/**
	 * Only "search" is handled; it replies "search|udn1:name1,udn2:name2" listing entries that
	 * have a name, or "search|" when there are none.
	 */
	public void control(String code) {

		Log.d(TAG + " / " + rid, "control: " + code);
		try {
			if (code.contentEquals("search")) {
				String devName = "";
				if (scannedDevice.length()>0) {
					JSONArray keyJarr = scannedDevice.names();
					for(int a=0; a<keyJarr.length(); a++){
						JSONObject item = scannedDevice.getJSONObject(keyJarr.getString(a));
						if(item.has("name")){
							if (!devName.contentEquals("")) {
								devName += ",";
							}
							devName += keyJarr.getString(a) + ":" + item.getString("name");
						}
					}
				}

				getListener().onReceive(TAG, "", "search|" + devName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private WemoScanner.Listener upnpListener = new WemoScanner.Listener() {

		@Override
		public synchronized void onComplete(JSONArray devices) {
			long currentTime = System.currentTimeMillis();
			for(int a=0 ; a<devices.length(); a++){
				try{
					JSONObject device = devices.getJSONObject(a);
					
					device.put("scan_time", currentTime);
					device.put("subscribe_time", 0);
					
					boolean doSubscribe = true;
					if (scannedDevice.has(device.getString("udn"))){
						if((scannedDevice.getJSONObject(device.getString("udn"))).has("ip")){
							String lastAddress = (scannedDevice.getJSONObject(device.getString("udn"))).getString("ip");
							if(lastAddress.contentEquals(device.getString("ip"))){
								device.put("subscribe_time", scannedDevice.getJSONObject(device.getString("udn")).get("subscribe_time"));
								doSubscribe = false;
							}
						}
					}else{
						doSubscribe = false;
					}
					
					scannedDevice.put(device.getString("udn"), device);
					
					if(doSubscribe){
						JSONObject data = new JSONObject();
						data.put("address", device.getString("ip"));
						data.put("udn", device.getString("udn"));
						new WemoAsyncTask(context, WemoAsyncTask.Action.SUBSCRIBE, data, wemoListener).execute();		
					}	
				}catch(Exception e){ e.printStackTrace(); }
				 
			}
			
			// Entries not seen by a scan for over 10 minutes are dropped. Placeholders have no
			// scan_time and count as fresh, so they are kept.
			try{
				JSONArray savedDevices = scannedDevice.names();
				if(savedDevices!=null){
					JSONObject tmpJobj = new JSONObject();
					for(int a=0; a<savedDevices.length();a++){
						JSONObject savedDevice = scannedDevice.getJSONObject(savedDevices.getString(a));
						long scanTime = currentTime;
						if (savedDevice.has("scan_time")){
							scanTime = savedDevice.getLong("scan_time");
						}
						long timeDiff = currentTime-scanTime;
						if(timeDiff <=(10*60*1000)){
							tmpJobj.put(savedDevices.getString(a), scannedDevice.getJSONObject(savedDevices.getString(a)));
						}
					}
					// The map is replaced by the filtered copy instead of being edited while its
					// names are read.
					scannedDevice = tmpJobj;
				}
				
			}catch(Exception e){e.printStackTrace();}
		}

		@Override
		public void onFail(int code) {

		}

	};



	/**
	 * Takes the device's ip and reports the state under its udn; nothing is sent for an unknown
	 * ip.
	 */
	public void feedback(String address, String state) {
		JSONObject device = getDeviceByIp(address);
		if(device!=null){
			try {
				if(device.has("udn")){
					getListener().onReceive(device.getString("udn"), "", state);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}

	/**
	 * Listens on UDP port 7900 and logs each datagram, pausing one second after each one. Since
	 * receive blocks, a cleared flag is only seen after the next datagram arrives.
	 */
	private class StatusReceiver extends Thread{
	    private boolean isRun = true;
	    
	    public StatusReceiver(){
	    	start();
	    }
	    
	    public void run(){
	    	byte[] rxbuffer = new byte[2048];
	        DatagramPacket dp = new DatagramPacket(rxbuffer, rxbuffer.length);
	    	DatagramSocket ds = null;
	    	
	    	try{
	    		ds = new DatagramSocket(7900);
	    		
	    		while(isRun){
	    			ds.receive(dp);
	    			Log.e("test", new String(rxbuffer, 0, dp.getLength()));
	                Thread.sleep(1000);
	    		}
	    	}catch(Exception e){ e.printStackTrace(); }
	    	
	    	
	    	
	        if(ds!=null){
	        	ds.close();
	        }
	    	
	    	
	    }
	    
	    public void end(){
	    	isRun = false;
	    }
	}
	
	/**
	 * Accept loop on SUBSCRIBE_PORT that hands each connection to its own SubscribeClient thread.
	 * end closes the socket, which makes the blocked accept throw and ends the loop.
	 */
	class SubscribeReceiver extends Thread {
		private ServerSocket serverSocket;
		private boolean is_running = false;
		private ArrayList<SubscribeClient> threadPool = new ArrayList<SubscribeClient>();

		public SubscribeReceiver() {
			is_running = true;
			start();
		}

		public void run() {

			try {
				serverSocket = new ServerSocket(SUBSCRIBE_PORT);
				serverSocket.setReuseAddress(true);
				serverSocket.setSoTimeout(0);
			} catch (Exception e) {
				// If the bind fails, is_running becomes false, so the next filterQuene tick builds
				// a new receiver.
				serverSocket = null;
				Log.e("Wemo SubscribeReceiver", "error: init");
				is_running = false;
			}

			if (serverSocket != null) {
				try {
					Log.e("Wemo SubscribeReceiver", "Ready at port: "+SUBSCRIBE_PORT);
					while (is_running) {
						Socket socket = serverSocket.accept();
						if (socket != null) {
							new SubscribeClient(socket);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


				try {
					serverSocket.close();
					serverSocket = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Log.e("Wemo SubscribeReceiver", "end");

		}

		public boolean isRunning() {
			return is_running;
		}

		public void end() {
			is_running = false;
			try {
				serverSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles one notification connection. It reads at most one chunk within about 2 s, splits
	 * headers from the body at the blank line, and parses the last part for state.
	 */
	class SubscribeClient extends Thread {
		private boolean is_running = false;
		private Socket socket;

		public SubscribeClient(Socket socket) {
			this.socket = socket;
			is_running = true;
			start();
		}

		public void run() {
			long start_time = System.currentTimeMillis();
			byte[] buffer = new byte[4096];
			try {
				InputStream socket_in = socket.getInputStream();
				if (socket_in != null) {
					// Short wait so the request data has likely arrived before available() is
					// checked.
					Thread.sleep(200);
					while (is_running) {
						if (socket_in.available() > 0) {
							int size = socket_in.read(buffer);
							if (size > 0) {
								final String message = new String(buffer, 0, size).trim();
								String[] messageArr = message.split("\\r\\n\\r\\n");
								// With no blank line there is no body; the request is still
								// answered with 200.
								if(messageArr.length>1){
									// The sender is identified only by its source ip, which must
									// match a scanned entry.
									JSONObject statusDevice = getDeviceByIp(socket.getInetAddress().getHostAddress());
									if(statusDevice!=null){
										JSONObject data = new JSONObject();
										data.put("address", statusDevice.getString("ip"));
										data.put("udn", statusDevice.getString("udn"));
										for(int a=0; a<messageArr.length; a++){
										}
										
										JSONArray statusArr = WemoAsyncTask.parseResponse(data, messageArr[messageArr.length-1]);
										for(int a=0 ;a<statusArr.length(); a++){
											JSONObject item = statusArr.getJSONObject(a);
											if(item!= null){
												if(item.getBoolean("result")){
													feedback(item.getString("address"), item.getString("state"));
													Thread.sleep(50 );
												}
											}
										}
									}
								}
								
								
								// An empty 200 reply is sent after the first chunk is read,
								// whether or not parsing succeeded, and the connection is then
								// closed.
								PrintWriter writer = new PrintWriter(
										socket.getOutputStream());
								writer.println("HTTP/1.1 200 OK");
								writer.println("Content-Type: text/html; charset=\"utf-8\"");
								writer.println("Content-Length: " + 0);
								writer.println();
								writer.flush();
								is_running = false;
								break;
							}
						} else {
							Thread.sleep(200);
						}
						// Deadline of 2 s from the start; a client that sends nothing is closed
						// without a reply.
						if ((System.currentTimeMillis() - start_time) > 2000) {
							is_running = false;
							break;
						}
					}
					socket_in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
