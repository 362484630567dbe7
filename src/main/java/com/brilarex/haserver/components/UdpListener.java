/*
 * Keeps one UdpThread per UDP address, along with the saved command queue of each address.
 * addAddress() and sendCommand() register addresses in addrArr and seed deviceCmdStatObj, which is
 * keyed by the address string. Every 50 ms, the run() loop starts a thread for each registered
 * address that has none and drops addresses whose thread could not be built. When a thread ends,
 * its callback stores the thread's command state back under the address and removes the thread
 * from threadPool, so a later thread for that address starts from the unsent commands. Both lists
 * are copy-on-write, because run() reads them while other threads change them.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class UdpListener extends Thread {
	private HAService.MainListener _mainListener;
    /**
     * Running threads; an entry leaves when its thread calls back through removeThread or is
     * removed by removeTCPThread.
     */
    private CopyOnWriteArrayList<UdpThread> threadPool = new CopyOnWriteArrayList<UdpThread>();

	private boolean is_running = false;
	
	private Context c;

	private CopyOnWriteArrayList<Address> addrArr;

	private UdpDevice.UpdateHandler updateHandler;
	
	/**
	 * Maps each address string to the state object a UdpThread reads and later returns, with
	 * ArrayLists under cmd, cmdReplied, cmdDelay and cmdSubAddr.
	 */
	private JSONObject deviceCmdStatObj;
	
	public UdpListener(Context con, UdpDevice.UpdateHandler threadHandler, HAService.MainListener main_handler) {
		super("UdpListener");
		c = con;
		updateHandler = threadHandler;
	    _mainListener = main_handler;
		
		addrArr = new CopyOnWriteArrayList<Address>();
        
        deviceCmdStatObj = new JSONObject();
		
        try{
        	// is_running is set before start() so the loop does not exit on its first check.
        	is_running = true;
    		start();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	private void add(Address addr) {
		addrArr.add(addr);
	}

	public void run(){
		while(is_running){
			//add a Udp to threadPool when current pool is smaller than addrArr
			if(threadPool.size() < addrArr.size()){
				
				ArrayList<Address> all = ckThreadAddr();
				boolean[] isStarted = new boolean[all.size()];
				
				// isStarted[i] matches all.get(i), so addresses whose thread could not be built
				// are dropped below.
				for(int i = all.size()-1 ; i >= 0;i--){
					Address addr = all.get(i);
					
					try {
						Log.e("UdpListener", i + " > " + addr.ip + ":" + addr.port);
						String addrKey = addr.getAddress();
						// A missing key gets an empty object, so the device starts with empty
						// queues.
						if(!deviceCmdStatObj.has(addrKey)){
							deviceCmdStatObj.put(addrKey, new JSONObject());
						}
						// The UdpThread constructor starts the thread, so it runs as soon as it is
						// built.
						UdpThread t = new UdpThread(c, addr, updateHandler, new UdpListener.UpdateHandler() {

							// Runs on the ending UdpThread; the state is saved before the thread
							// leaves the pool, so a restart for the address sees it.
							@Override
							public void removeThread(UdpThread thread, String addrKey, JSONObject cmdStatObj) {
								try{
									deviceCmdStatObj.put(addrKey, cmdStatObj);
								}catch(Exception e){
									e.printStackTrace();
								}
								removeTCPThread(thread);
							}

							@Override
							public void onError(String result) {
							}
							
						}, _mainListener, deviceCmdStatObj.getJSONObject(addrKey));

						threadPool.add(t);
						_mainListener.log("ThreadPool add: " + addr.ip + ":" + addr.port + ", size: " + threadPool.size());
						isStarted[i] = true;
					}catch (Exception e) {
						e.printStackTrace();
						isStarted[i] = false;
					}catch (Error e) {
						e.printStackTrace();
						isStarted[i] = false;
					}
				}
				for(int i = isStarted.length-1 ; i >= 0;i--){
					if(!isStarted[i]){
						for(int j=addrArr.size()-1; j >= 0; j--){
							if(all.get(i).equalsAddress(addrArr.get(j))){
								Log.e("remove addr", addrArr.get(j).ip + ":" + addrArr.get(j).port);
								addrArr.remove(j);
							}
						}
					}
				}
				
			}

			try{
				// Pool check interval; threadPool and addrArr are also changed by other threads.
				Thread.sleep(50);
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * Returns each address in addrArr that has no thread in threadPool, listing it at most once
	 * even when addrArr holds it twice. Example: addrArr [A, B, A] with a running thread for B
	 * gives [A].
	 */
	private ArrayList<Address> ckThreadAddr(){
		ArrayList<Address> all = new ArrayList<Address>();
		//loop all addr, put the addr to final ArrayList that not in ThreadPool
		for(int i=0; i < addrArr.size(); i++){
			boolean found = false;
			for(int j=0; j < all.size() && found == false; j++){
				if(all.get(j).equalsAddress(addrArr.get(i))){
					found = true;
				}
			}
			
			//current addrArr not in all array
			if(found == false){
				//check by existing thread in threadPool
				for(int j=0; j < threadPool.size() && found == false; j++){
					if(threadPool.get(j).addr.equalsAddress(addrArr.get(i))){ //it is the same address, no need create new connection
						found = true;
					}
				}
				
				//current addrArr not in all array and also not exist in threadPool
				if(found == false){
					Log.e("ckThreadAddr", "not match: " + addrArr.get(i).getAddress());
					all.add(addrArr.get(i));
				}
			}
		}
		
		return all;
	}
	
	/**
	 * Clears is_running so run() stops after its current pass, then closes each thread's device.
	 * Each thread whose device was running then leaves its loop and calls back removeThread.
	 */
	public void closeAllSocket(){
		is_running = false;
		_mainListener.log("UdpListener CloseAllSocket: " + threadPool.size());
		for (int i=threadPool.size()-1; i >= 0; i--){
			threadPool.get(i).closeSocket();
		}
	}
	
	/**
	 * Finds the thread by rid, closes its device and removes it from the pool. results_size is
	 * read once, and the break right after the remove keeps the loop from reading past the shrunk
	 * list.
	 */
	public void removeTCPThread(UdpThread thr){
		_mainListener.log("UdpListener removeThread");
		for(int i=0, results_size=threadPool.size(); i<results_size; i++){
			if(thr.rid == threadPool.get(i).rid){
				thr.closeSocket();
				threadPool.remove(i);
				_mainListener.log("UdpListener ThreadPool: " + threadPool.size());
				break;
			}
		}
	}
	
    /**
     * Registers an address for a device id, with an empty sub-address. If a running device already
     * serves ip:port, the id's polling rows are added to it. If the address is already waiting for
     * a thread, nothing changes. Otherwise the address gets empty queues and the device id, and
     * run() starts its thread.
     */
    public void addAddress(String ip, int port, int deviceId){
    	int p_size = threadPool.size();
    	Address addr = new Address(ip, port, "");
		for(int i=p_size-1; i >= 0; i--){
			if(threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().addr.equalsAddress(addr)){
				threadPool.get(i).getInstant().addDevicePolling(deviceId);
				return;
			}
		}
		
		for(int i=addrArr.size()-1; i >= 0; i--){
			if(addrArr.get(i).equalsAddress(addr)){
				return;
			}
		}
		
		try{
			String addrKey = addr.getAddress();
			deviceCmdStatObj.put(addrKey, new JSONObject());
			ArrayList<byte[]> cmd = new ArrayList<byte[]>();
			ArrayList<Boolean> cmdReplied = new ArrayList<Boolean>();
			ArrayList<Integer> cmdDelay = new ArrayList<Integer>();
			ArrayList<String> cmdSubAddr = new ArrayList<String>();
			deviceCmdStatObj.getJSONObject(addrKey).put("cmd", cmd);
			deviceCmdStatObj.getJSONObject(addrKey).put("cmdReplied", cmdReplied);
			deviceCmdStatObj.getJSONObject(addrKey).put("cmdDelay", cmdDelay);
			deviceCmdStatObj.getJSONObject(addrKey).put("cmdSubAddr", cmdSubAddr);
			deviceCmdStatObj.getJSONObject(addrKey).put("device_id", deviceId);
		}catch (Exception e) {
			e.printStackTrace();
		}
		add(addr);
    }
    
    /**
     * Drops every pending entry equal to the address and removes every thread that matches it.
     */
    public void deleteAddress(String ip, int port, int deviceId){
    	int p_size = threadPool.size();
    	Address addr = new Address(ip, port, "");
    	try{
    		for(int i=addrArr.size()-1; i >= 0; i--){
    			if(addrArr.get(i).equalsAddress(addr)){
    				addrArr.remove(i);
    			}
    		}

    		for(int i=p_size-1; i >= 0; i--){
    			if(threadPool.get(i).addr.equalsAddress(addr)){
    				removeTCPThread(threadPool.get(i));
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Queues a command for ip:port in one of three ways: directly on a running device; into the
     * saved state if the address is waiting for a thread; or into new state with the command as
     * its only entry, after which run() starts a thread that sends it.
     */
    public void sendCommand(String ip, int port, String sub_address, byte[] cmd, int delay){
    	int p_size = threadPool.size();
    	Address addr = new Address(ip, port, sub_address);
		for(int i=p_size-1; i >= 0; i--){
			if(threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().addr.equalsAddress(addr)){
				threadPool.get(i).getInstant().sendCommand(sub_address, cmd, true, delay);
				return;
			}
		}
		
		for(int i=addrArr.size()-1; i >= 0; i--){
			if(addrArr.get(i).equalsAddress(addr)){
				// Not running yet: the command joins the queue its thread starts from.
				try{
					JSONObject cmdStat = deviceCmdStatObj.getJSONObject(addr.getAddress());
					((ArrayList<byte[]>) cmdStat.get("cmd")).add(cmd);
					((ArrayList<Boolean>) cmdStat.get("cmdReplied")).add(false);
					((ArrayList<Integer>) cmdStat.get("cmdDelay")).add(delay);
					((ArrayList<String>) cmdStat.get("cmdSubAddr")).add(sub_address);
				}catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
		
		try{
			String addrKey = addr.getAddress();
			deviceCmdStatObj.put(addrKey, new JSONObject());
			ArrayList<byte[]> cmdObj = new ArrayList<byte[]>();
			cmdObj.add(cmd);
			ArrayList<Boolean> cmdReplied = new ArrayList<Boolean>();
			cmdReplied.add(false);
			ArrayList<Integer> cmdDelay = new ArrayList<Integer>();
			cmdDelay.add(delay);
			ArrayList<String> cmdSubAddr = new ArrayList<String>();
			cmdSubAddr.add(sub_address);
			deviceCmdStatObj.getJSONObject(addrKey).put("cmd", cmdObj);
			deviceCmdStatObj.getJSONObject(addrKey).put("cmdReplied", cmdReplied);
			deviceCmdStatObj.getJSONObject(addrKey).put("cmdDelay", cmdDelay);
			deviceCmdStatObj.getJSONObject(addrKey).put("cmdSubAddr", cmdSubAddr);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		add(addr);
    }
    
    /**
     * Passes the delay to each running device; addresses still waiting for a thread do not get it.
     */
    public void setPollingDelay(long pollingDelay){
    	int p_size = threadPool.size();
		for(int i=p_size-1; i >= 0; i--){
			try{
				if(threadPool.get(i).getInstant() != null){
					threadPool.get(i).getInstant().setPollingDelay(pollingDelay);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Callback from a UdpThread to its owner; removeThread carries the address key and the
	 * thread's final command state.
	 */
	public interface UpdateHandler {   
		public void removeThread(UdpThread thr, String addr, JSONObject cmdStatObj);
		public void onError(String result);
	   }

}
