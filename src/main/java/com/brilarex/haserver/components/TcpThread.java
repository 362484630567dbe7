/*
 * Runs one socket connection on its own thread. The constructor stores the handlers and the saved
 * command state, draws a random rid and starts itself. run() reads per-address settings from the
 * database, builds either a sensor-monitor device or a plain TcpDevice, and drives it in a loop
 * until the device stops or closeSocket() clears is_run. On leaving the loop it hands its command
 * state back through threadHandler.removeThread so the owner can keep it.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.DatabaseManager;

import java.net.Socket;
import java.util.Random;

import org.json.JSONObject;

public class TcpThread extends Thread {
	
	private TcpDevice device;
	public Address addr;
	private boolean is_run = true;
	private Socket socket = null;
	private Context c;
	private HAService.MainListener mainListener;
	private TcpListener.UpdateHandler threadHandler;
	private Device.UpdateHandler updateHandler;
	private TcpThread self;
	/**
	 * Random tag set in the constructor that tells threads apart in the owner's pool.
	 */
	public int rid = 0;
	private JSONObject cmdStatObj;
	
	public TcpThread(Context c, Socket socket, Address addr, Device.UpdateHandler updateHandler, TcpListener.UpdateHandler thread_handler, HAService.MainListener main_handler, JSONObject cmdObj) throws Exception {
		super("TcpThread");
		this.c = c;
		self = this;
		this.socket = socket;
		this.addr = addr;
		this.updateHandler = updateHandler;
		this.threadHandler = thread_handler;
		this.mainListener = main_handler;
		this.cmdStatObj = cmdObj;
		Random r = new Random();
		rid = r.nextInt();
		// start() is called from the constructor, so run() may begin before the caller has stored
		// the returned object.
		setPriority(Thread.MAX_PRIORITY); 
		start();
	}
	
	@Override
	public void run(){
		DatabaseManager myDbManager = new DatabaseManager(c);
		boolean useHex = false;
		boolean isSensorMon = false;
		long pollingDelay = 0;
		// A failed lookup leaves the defaults: plain format, not sensor-monitor, and a polling
		// delay of 0.
		try{
			isSensorMon = myDbManager.isSensorMonDevice(addr.getAddress());
			useHex = myDbManager.isDeviceFormatHex(addr.getAddress());
			pollingDelay = myDbManager.getPollingDelay("tcp");
		}catch(Exception e){
			e.printStackTrace();
		}
		myDbManager.close();
		
		try{
			if(isSensorMon){
				device = new SensorMonTcpDevice2(c, socket, addr, updateHandler, mainListener, cmdStatObj);
				// The sensor-monitor device is driven every 10 ms and gets neither the polling
				// delay nor the hex setting.
				while(is_run && device.isRunning()){
					device.startDataLoader2();
					Thread.sleep(10);
				}
			}else {
				device = new TcpDevice(c, socket, addr, updateHandler, mainListener, cmdStatObj);
				device.setPollingDelay(pollingDelay);
				if(useHex){
					device.setReadHex();
				}
				while(is_run && device.isRunning()){
					// An error from one loadData pass is only logged, so the loop keeps going
					// while the device runs.
					try{
						device.loadData();
					}catch(Exception e){
						e.printStackTrace();
					}					
					Thread.sleep(20);
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
			mainListener.log("TcpThread error: " + e.getMessage());		
		}
		
		// Reached on normal exit and on error; if the device constructor threw, device is still
		// null here and the state handed in is kept.
		threadHandler.removeThread(self, addr.getAddress(), device != null ? device.getCmdState() : cmdStatObj);
	}
	
	public boolean isRunning(){
		if(device != null){
			return device.isRunning();
		}
		return false;
	}
	
	/**
	 * Closes the device's socket if it is still running and clears is_run, which ends the run()
	 * loop at its next check; exceptions from closing are ignored.
	 */
	public void closeSocket(){
		try{
			if(device != null){
				if(device.isRunning()){
					device.closeSocket();		
				}
			}
		}catch (Exception e) {
		}
		is_run = false;		
	}
	
	public TcpDevice getInstant(){
		return device;
	}
}
