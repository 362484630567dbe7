/*
 * Runs one accepted client connection on its own thread: it wraps the socket in a Client, calls
 * its data loader every 50 ms while the Client keeps running, then hands itself to the listener
 * for removal. device stays null until the Client is built, so callers null-check getInstant().
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Device;

import java.net.Socket;
import java.util.Random;

public class ClientTCPThread  extends Thread {

    private Socket socket =  null;
    String type = "Client";
    public int rid = 0;
    private Context c;
    Device.UpdateHandler updateHandler;
    ClientListener.UpdateHandler threadHandler;
    HAService.MainListener mainListener;
    Client device;
    public ClientTCPThread(Context c, Socket socket, Device.UpdateHandler updateHandler, ClientListener.UpdateHandler threadHandler, HAService.MainListener mainListener){
        super("ClientTCPThread");
        this.c = c;
        this.socket = socket;
        this.updateHandler = updateHandler;
        this.threadHandler = threadHandler;
        this.mainListener = mainListener;
        Random r = new Random();
        // Identity that ClientListener.removeTCPThread compares to find this thread in its list.
        rid = r.nextInt();
        start();
    }
    public void run(){

        try {
            device = new Client(c, socket, updateHandler, mainListener);
            while (device.isRunning()) {
                device.startDataLoader();
                Thread.sleep(50);
            }
        }catch (Exception e){
            e.printStackTrace();
            mainListener.log(type + " error: " + e.getMessage());
        }
        // Reached after a normal exit and after an exception alike, so the listener is told in
        // both cases.
        threadHandler.removeThread(this);
    }
    public boolean isRunning(){
        if(device!=null)
            return device.isRunning();
        else
            return false;
    }
    /**
     * Does nothing before the Client exists or after it stops, and any exception is swallowed.
     */
    public void closeSocket(){
        try{
            if(device!=null && device.isRunning()){
                device.closeSocket();
            }
        }catch(Exception e){}
    }

    public Client getInstant(){
        return device;
    }
}
