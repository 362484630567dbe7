/*
 * Runs one UdpDevice on its own thread. The constructor stores the handlers and the saved command
 * state, draws a random rid and starts itself. run() reads the UDP polling delay from the
 * database, builds the device and calls startDataLoader() every 20 ms until the device stops. It
 * then returns its command state through threadHandler.removeThread.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.utils.DatabaseManager;

import java.util.Random;

import org.json.JSONObject;

public class UdpThread extends Thread {
	
	private UdpDevice device;
	public Address addr;
	private Context c;
	private HAService.MainListener mainListener;
	private UdpListener.UpdateHandler threadHandler;
	private UdpDevice.UpdateHandler updateHandler;
	private UdpThread self;
	/**
	 * Random tag that the listener compares in removeTCPThread to find this thread in its pool.
	 */
	public int rid = 0;
	private JSONObject cmdStatObj;
	
	public UdpThread(Context c, Address addr, UdpDevice.UpdateHandler updateHandler, UdpListener.UpdateHandler thread_handler, HAService.MainListener main_handler, JSONObject cmdObj) throws Exception {
		super("UdpThread");
		this.c = c;
		self = this;
		this.addr = addr;
		this.updateHandler = updateHandler;
		this.threadHandler = thread_handler;
		this.mainListener = main_handler;
		this.cmdStatObj = cmdObj;
		Random r = new Random();
		rid = r.nextInt();
		setPriority(Thread.MAX_PRIORITY); 
		start();
	}
	
	@Override
	public void run(){
		DatabaseManager myDbManager = new DatabaseManager(c);
		long pollingDelay = 0;
		try{
			// On a failed lookup the delay stays 0.
			pollingDelay = myDbManager.getPollingDelay("udp");
		}catch(Exception e){
			e.printStackTrace();
		}
		myDbManager.close();
		
		
		try{
			device = new UdpDevice(c, addr, updateHandler, mainListener, cmdStatObj);
			device.setPollingDelay(pollingDelay);
			while(device.isRunning()){
				device.startDataLoader();					
				// This 20 ms sleep is the step UdpDevice.loadData counts when spacing its queue
				// checks.
				Thread.sleep(20);
			}			
		}catch(Exception e){
			e.printStackTrace();
			mainListener.log("UdpThread error: " + e.getMessage());		
		}
		
		// Reached after an error too; device is null if the device constructor threw, and the state
		// handed in is kept.
		threadHandler.removeThread(self, addr.getAddress(), device != null ? device.getCmdState() : cmdStatObj);
	}
	
	public boolean isRunning(){
		if(device != null){
			return device.isRunning();
		}
		return false;
	}
	
	/**
	 * Closes the device only while it is running; the loop in run() ends once the device reports
	 * it is no longer running.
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
	}
	
	public UdpDevice getInstant(){
		return device;
	}
}
