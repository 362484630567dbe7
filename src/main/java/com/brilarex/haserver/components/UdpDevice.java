/*
 * Drives one UDP address through a queue of outgoing commands plus repeating polling commands read
 * from the database. Four parallel lists hold each queued command's bytes, replied flag, delay and
 * sub-address; they are seeded from a saved state object and handed back by getCmdState(). The
 * owning thread calls startDataLoader() about every 20 ms, and every fifteenth call drops finished
 * commands and either sends the next due command or queues due polling entries. Each send opens a
 * fresh datagram socket, waits up to three seconds for one reply and passes it to the update
 * handler as hex; a failure stops the device.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UdpDevice {

	/**
	 * Callbacks to the owner; of these, only onReceive and onCloseSocket are called in this class.
	 */
	public interface UpdateHandler {
		public void onConnect(String deviceId);
		public int onReceive(String device_id, String sub_address, String hex);
		public int onCloseSocket(String deviceId);
		public void onReady(String deviceId);
		public JSONObject getData(int index, String param);
	}
	
	private String deviceName = ""; 

	private boolean is_run = false;
	private String deviceID = "";
	private long ckTime = 0;
	Address addr;
	private boolean isReady = false;
    
	/**
	 * The same index in cmdArr, cmdRepliedArr, cmdDelayArr and cmdSubAddrArr describes one
	 * command, so every add and remove must touch all four lists.
	 */
	private ArrayList<byte[]> cmdArr;
	private ArrayList<Boolean> cmdRepliedArr;
	private ArrayList<Integer> cmdDelayArr;
	private ArrayList<String> cmdSubAddrArr;
	
	private UpdateHandler updateHandler;
	/**
	 * Milliseconds between queue checks, counted in 20 ms steps by loadData.
	 */
	private int delay = 300;
	private Context c;
	private JSONArray pollingArr;
	private JSONArray pollingDeviceIdArr;
	private int pollingIndex = 0;
	private long pollingTime = 0;
    private HAService.MainListener mainListener;
    private int ckCount = 0;
    private long polling_delay = 60 * 1000;
	
	public UdpDevice(Context c, Address addr, UpdateHandler updateHandler, HAService.MainListener mainListener, JSONObject cmdObj) {
		this.c = c;
		this.mainListener = mainListener;
		this.addr = addr;
		DatabaseManager myDbManager = new DatabaseManager(c);
		try{
			// The saved state must hold ArrayLists under these keys, as written by getCmdState()
			// or the listener. A value of another type throws, which also skips the remaining keys
			// and the device-id lookup; lists left null are replaced with empty ones below.
			if(cmdObj.has("cmd")) cmdArr = (ArrayList<byte[]>) cmdObj.get("cmd");
			if(cmdObj.has("cmdReplied")) cmdRepliedArr = (ArrayList<Boolean>) cmdObj.get("cmdReplied");
			if(cmdObj.has("cmdDelay")) cmdDelayArr = (ArrayList<Integer>) cmdObj.get("cmdDelay");
			if(cmdObj.has("cmdSubAddr")) cmdSubAddrArr = ((ArrayList<String>) cmdObj.get("cmdSubAddr"));
			pollingDeviceIdArr = myDbManager.getDeviceIdWithAddress(addr.ip + ":" + addr.port);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		if(cmdArr == null)cmdArr = new ArrayList<byte[]>();
		if(cmdRepliedArr == null)cmdRepliedArr = new ArrayList<Boolean>();
		if(cmdDelayArr == null)cmdDelayArr = new ArrayList<Integer>();
		if(cmdSubAddrArr == null)cmdSubAddrArr = new ArrayList<String>();
		
		//get polling data array of this UdpDevice's multiple devices
		if(pollingDeviceIdArr != null){
			try{
				for(int i=0; i<pollingDeviceIdArr.length(); i++){
					JSONArray temp = myDbManager.getPolling(pollingDeviceIdArr.getInt(i));
					if(temp.length() > 0){
						// The first non-empty result becomes the array itself, and later results
						// are appended to it.
						if(pollingArr == null){
							pollingArr = temp;
						}else {
							for(int j=0; j<temp.length(); j++){
								pollingArr.put(temp.getJSONObject(j));
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		myDbManager.close();
		
		this.updateHandler = updateHandler;
		this.mainListener.log("New UdpDevice: " + this.addr.ip);
		setDeviceId(this.addr.ip + ":" + this.addr.port);
		isReady = true;
		is_run = true;
	}
	
	public boolean isReady(){
		return isReady;
	}
	
	/**
	 * Adds a device id's polling rows to this address unless the id is already listed; the id is
	 * appended only when its rows were read without an exception.
	 */
	public void addDevicePolling(int device_id){
		boolean inArr = false;
		try{
			for(int i=0; i<pollingDeviceIdArr.length(); i++){
				if(pollingDeviceIdArr.getInt(i) == device_id){
					inArr = true;
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		if(inArr == false){
			DatabaseManager myDbManager = new DatabaseManager(c);
			try{
				JSONArray temp = myDbManager.getPolling(device_id);
				if(temp.length() > 0){
					if(pollingArr == null){
						pollingArr = temp;
					}else {
						for(int j=0; j<temp.length(); j++){
							pollingArr.put(temp.getJSONObject(j));
						}
					}
				}
				pollingDeviceIdArr.put(device_id);
			}catch (Exception e) {
				e.printStackTrace();
			}
			myDbManager.close();
		}
	}

	public void startDataLoader() throws Exception {
		loadData();
	}
	
	protected void loadData(){
		if(isRunning()){
			ckCount++;
			// Example: with delay 300, the check runs when ckCount reaches 15, since 15 * 20 =
			// 300, and then the counter restarts at 0.
			if(ckCount*20 >= delay){
				ckCount = 0;	
				ckAndSendNextCommand();
			}
		}		
	}
	
	protected void ckAndSendNextCommand(){
		if(isReady()){  //driver script is ready to send the next command
			if(cmdArr.size() > 0){
				//loop all the command by remove the command that received reply
				for(int i=cmdArr.size()-1;i >= 0; i--){
					if(cmdRepliedArr.get(i)){
						cmdArr.remove(i);
						cmdRepliedArr.remove(i);
						cmdDelayArr.remove(i);
						cmdSubAddrArr.remove(i);
					}
				}
				
				//still have command to send
				if(cmdArr.size() > 0){
					if(!sendNext()){
						//do polling when not send next command
						sendPolling();
					}
				}
				
			}else {
				sendPolling();
			}
		}
		ckTime = System.currentTimeMillis();
	}
	
	/**
	 * Queues a command in all four lists. Only when the queue was empty before this call is the
	 * command sent at once; otherwise it waits for the next queue check.
	 */
	public boolean sendCommand(String subAddr, byte[] cmd, boolean waitReply, int delay){
		cmdArr.add(cmd);
		cmdRepliedArr.add(false);
		cmdDelayArr.add(delay);
		cmdSubAddrArr.add(subAddr);
		
		//first command in the queue, send immediately
		if(cmdArr.size() == 1 && isReady()){
			return sendNext();
		}else {
			return true;
		}
	}
	
	/**
	 * Tries only the first queued entry whose sub-address is free again, meaning the current time
	 * is past the time addSubAddress stored for it. After sending, it marks the entry replied and
	 * blocks that sub-address for the entry's delay, for example now + 300 ms. It returns false
	 * when no entry was due or an exception was thrown.
	 */
	private boolean sendNext(){
		long cTime = System.currentTimeMillis();
		try{
			for(int i=0;i<cmdArr.size();i++){
				if(cTime > addr.getSubAddressNextTime(cmdSubAddrArr.get(i))){
					byte[] bytes = cmdArr.get(i);
					//if hex string that can be 0 because of parse string to byte
					boolean sent = bytes.length == 0 ? true : writeLine(bytes);
					if(sent){
						cmdRepliedArr.set(i, true);
						addr.addSubAddress(cmdSubAddrArr.get(i), cTime + cmdDelayArr.get(i));
						return true;
					}else {
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	protected boolean writeLine(byte[] oriByte){
		Log.e("UdpDevice", "writeLine: " + new String(oriByte) + " / " + Fun.bytesToHex(oriByte));
		DatagramSocket sock = null;
		try{
			byte[] buf = new byte[1024];//receive buffer
			DatagramPacket dgp = new DatagramPacket(buf, buf.length);
			sock = new DatagramSocket();
			Log.e("UdpDevice", "writeLine addr: " + addr.ip + " : " + addr.port);
			sock.send(new DatagramPacket(oriByte, oriByte.length, InetAddress.getByName(addr.ip), addr.port));
			// The timeout is set after sending. A reply missing for 3 seconds throws, which stops
			// the device through closeSocket().
			sock.setSoTimeout(3000);//3 seconds
			sock.receive(dgp);
			Log.e("UdpDevice", "getLength: " + dgp.getLength());
			byte[] ret;
			if (dgp.getLength() > 0) {
				byte[] b = dgp.getData();
				ret = new byte[dgp.getLength()];
				// Copies only the received length, since getData() returns the whole 1024-byte
				// buffer.
				for (int i = 0; i < ret.length; i++){
					ret[i] = b[i];
				}
				Log.e("UdpDevice", "receive: " + Fun.bytesToHex(ret));
				// The device id and sub-address are passed empty; only the hex text of the reply
				// carries data.
				if(updateHandler != null)updateHandler.onReceive("", "", Fun.bytesToHex(ret));
			}
			sock.close();
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			closeSocket();
			if(sock != null)sock.close();
		}
		return false;
	}
	
	/**
	 * Marks the device stopped, which ends the owning thread's loop, and reports the device id to
	 * the handler.
	 */
	public void closeSocket(){
	    if(addr.ip != null)
		mainListener.log(addr.ip + ": exit");
	    else
	    mainListener.log("exit");
		try{
			is_run = false;
		}catch (Exception e) {
	    }
		if(updateHandler != null)updateHandler.onCloseSocket(deviceID);
	}
	
	/**
	 * Packs the four command lists under the keys the constructor reads, so a new device for the
	 * same address resumes the queue; returns null if packing fails.
	 */
	public JSONObject getCmdState(){
		try{
			JSONObject obj = new JSONObject();
			obj.put("cmd", cmdArr);
			obj.put("cmdReplied", cmdRepliedArr);
			obj.put("cmdDelay", cmdDelayArr);
			obj.put("cmdSubAddr", cmdSubAddrArr);
			return obj;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Queues each polling row whose delay, given in seconds, has passed since its polling_time.
	 * Example: a delay of 2.5 means 2500 ms, and a row without polling_time starts at 0, so it is
	 * due on the first call. Each row is queued with a 300 ms delay and its hex code parsed to
	 * bytes.
	 */
	public void sendPolling(){
		if(isReady()){ //driver device is ready to send next command (either polling or normal)
			long cDate = System.currentTimeMillis();

			if(pollingArr != null){
		    	for(int i=0; i<pollingArr.length(); i++){
		    		try{
		    			if(!pollingArr.getJSONObject(i).has("polling_time")){
		    				pollingArr.getJSONObject(i).put("polling_time", 0);
		    			}
		    			if(cDate - pollingArr.getJSONObject(i).getLong("polling_time") > (long) (pollingArr.getJSONObject(i).getDouble("delay") * 1000)){
	    					sendCommand(pollingArr.getJSONObject(i).getString("sub_address"), Fun.hexToByte(pollingArr.getJSONObject(i).getString("code_hex")), false, 300);
    						pollingArr.getJSONObject(i).put("polling_time", cDate);
		    			}
		    		}catch(Exception e){
		    			e.printStackTrace();
		    		}
		    	}
			}
			
		}				
	}
	
	public boolean isRunning(){
		return is_run;
	}
	
	public String getDeviceId(){
		return deviceID;
	}
	
	public void setDeviceId(String d){
		deviceID = d;
	}

	public void setPollingDelay(long delay){
		polling_delay = delay;
	}
	
}
