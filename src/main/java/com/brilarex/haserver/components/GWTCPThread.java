/*
 * Runs one outbound connection. It wraps the socket in a GW, reports connected once it runs, then
 * calls the data loader every 50 ms until the GW stops, closing it if the GW is not ready 10
 * seconds after construction. On exit, normal or by exception, it passes itself to the listener's
 * handler, which reports failure and removes it so GWListener reconnects.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Device;

import java.net.Socket;
import java.util.Random;

public class GWTCPThread extends Thread{
    private GW gw;
    private Socket socket =  null;
    public int rid = 0;
    private Context c;
    private GWTCPThread self;
    private Device.UpdateHandler updateHandler;
    private GWListener.UpdateHandler threadHandler;
    private HAService.MainListener mainListener;

    public GWTCPThread(Context c, Socket s, Device.UpdateHandler updateHandler, GWListener.UpdateHandler threadHandler, HAService.MainListener mainListener){
        super("GWTCPThread");
        this.c = c;
        this.self = this;
        this.socket = s;
        this.updateHandler = updateHandler;
        this.threadHandler = threadHandler;
        this.mainListener = mainListener;
        Random r = new Random();
        // Identity that GWListener.removeTCPThread compares to find this thread.
        rid = r.nextInt();
        start();
    }
    public void run(){
        try {
            gw = new GW(c, socket, updateHandler, mainListener);
            if(gw.isRunning()){
                updateHandler.onConnect("connected");
            }

            while(gw.isRunning()) {
                gw.startDataLoader();
                // Drop the connection if the gateway is not ready within 10 seconds
                if(!gw.isReady() && System.currentTimeMillis() - gw.getInitTime() > 10000) {
                    // closeSocket acts only while the GW is running, so repeating it on later
                    // passes does nothing.
                    closeSocket();
                }
                Thread.sleep(50);
            }
        }catch(Exception e){
            e.printStackTrace();
            // Closes the GW, when one was built, before the thread reports its removal.
            closeSocket();
            mainListener.log("GW error: "+e.getMessage());
        }
        // Uses the stored self reference; reached after both normal and exceptional exits.
        threadHandler.removeThread(self);
    }
    public boolean isRunning(){
        if(gw!=null){
            return gw.isRunning();
        }
        else return false;
    }
    public void closeSocket(){
        try{
            if(gw!=null && gw.isRunning()){
                gw.closeSocket();
            }
        }catch(Exception e){

        }
    }
    public GW getInstant(){
        return gw;
    }
}
