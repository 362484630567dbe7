/*
 * Keeps one outbound connection to a configured server alive. run loops every 3 seconds: when the
 * pool is empty it opens a socket and a GWTCPThread, and otherwise it prunes threads that have
 * stopped, reporting each state through updateHandler.onConnect. A connection thread that ends
 * removes itself through the handler passed to it, which empties the pool so the next pass
 * reconnects. sendCommand delivers to ready connections; if none took the command, it appends the
 * command with a timestamp to HAService.cacheStatusArr, where entries older than two days are
 * purged.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GWListener extends Thread{
    /**
     * Resolved on the first attempt and reused after that; the stored address is still read each
     * time but no longer changes the target.
     */
    private SocketAddress sAddr = null;
    private ArrayList<GWTCPThread> threadPool = new ArrayList<GWTCPThread>();
    private Socket socket = null;
    private boolean is_running = false;
    private Context c;
    private Device.UpdateHandler updateHandler;
    private HAService.MainListener mainListener;
    public interface UpdateHandler {
        void removeThread(GWTCPThread t);
    }
    public GWListener(Context c, Device.UpdateHandler updateHandler, HAService.MainListener mainListener){
        super("GWListener");
        this.c = c;
        this.updateHandler = updateHandler;
        this.mainListener = mainListener;
        threadPool= new ArrayList<GWTCPThread> ();
        try{
            is_running = true;
            start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private Socket createSocket(){
        String server_addr = Fun.server_addr;

        DatabaseManager db = new DatabaseManager(c);
        try {
            // A non-empty value from the database replaces the default taken from Fun.
            String sv = db.getServerAddress();
            if(!sv.contentEquals("")){
                server_addr=sv;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        db.close();

        Socket s = null;
        try {
            if(sAddr==null) {
                sAddr = new InetSocketAddress(InetAddress.getByName(server_addr), Fun.server_port);
            }
            s = new Socket();
            s.setKeepAlive(true);
            s.setSoTimeout(3000);
            s.setReuseAddress(true);
            // A failed connect is swallowed and the unconnected Socket is still returned; null
            // comes back only when resolving the address fails.
            s.connect(sAddr, 5000);
        }catch(Exception e){
        }
        return s;
    }

    public void run(){
        while(is_running){
            try {
                // An empty pool means no connection thread exists, so one socket and one thread
                // are created per pass at most.
                if (threadPool.size() == 0) {
                    updateHandler.onConnect("connecting");
                    socket = createSocket();
                    if (socket != null) {
                        GWTCPThread t = new GWTCPThread(c, socket, updateHandler, new UpdateHandler() {
                            @Override
                            public void removeThread(GWTCPThread t) {
                                updateHandler.onConnect("failed");
                                // Runs on the connection thread when it ends, so the next pass
                                // finds an empty pool and reconnects.
                                socket = null;
                                removeTCPThread(t);
                            }
                        }, mainListener);
                        threadPool.add(t);
                    }
                } else {
                    updateHandler.onConnect("connected");
                    // Walks from the end so removals do not shift entries not yet checked.
                    for (int i = threadPool.size() - 1; i >= 0; i--) {
                        if (threadPool.get(i) == null) {
                            threadPool.remove(i);
                        } else {
                            if (!threadPool.get(i).isRunning()) {
                                threadPool.remove(i);
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Any failure resets the pool, forcing a fresh connection on a later pass.
                socket = null;
                threadPool.clear();
            }
            try {
                // Pause between passes, so reconnect attempts come at most every 3 seconds plus
                // the connect time.
                Thread.sleep(3000);
            }catch(Exception e){

            }
        }
        mainListener.log("GW loop stopped");
    }
    public void closeAllSocket(){
        is_running = false;
        mainListener.log("GW CloseAllSocket: "+threadPool.size());
        int i;
        for(i=threadPool.size()-1;i>=0;i--){
            threadPool.get(i).closeSocket();
        }
        threadPool.clear();
    }
    /**
     * Matches by rid and closes that thread's socket before dropping it.
     */
    public void removeTCPThread(GWTCPThread t){
        mainListener.log("GW removeThread");
        int size = threadPool.size();
        for(int i=threadPool.size()-1;i>=0;i--){
            if (t.rid == threadPool.get(i).rid){
                t.closeSocket();
                threadPool.remove(i);
                mainListener.log("GW remove: " + (size - 1));
                break;
            }
        }
    }
    public boolean sendCommand(String cmd, String args[]){
        // Every ready, running connection gets the command; isSent ends up holding the result of
        // the last one visited, at the lowest index.
        int i = threadPool.size()-1;
        boolean isSent = false;
        while(i>=0){
            // Sends only to a gateway that has finished the NL handshake; getInstant() is null
            // just after a thread starts, and the command is then cached.
            if (threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().isReady() && threadPool.get(i).getInstant().isRunning()) {
                isSent = threadPool.get(i).getInstant().sendCommand(cmd, args);
            }
            i--;
        }
        if(!isSent){
            try{
                // The cached form joins args the same way GW.sendCommand does.
                String s = "";
                for(int j=0;j<args.length;j++){
                    if(j>0){
                        s+="|";
                    }
                    s+=args[j];
                }
                String fullCMD = cmd + s;
                ckCache(fullCMD);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return isSent;
    }
    // Cached entries older than two days are dropped.
    private synchronized void ckCache(String key){
        try {
            long currTime = System.currentTimeMillis() / 1000;
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("time", currTime);
            cacheObj.put("cmd", key);
            HAService.cacheStatusArr.put(cacheObj);
            // Only the oldest entry's time triggers the purge: with currTime 1000000, a first
            // entry before 827200 (172800 seconds earlier) starts a full scan.
            long time = HAService.cacheStatusArr.getJSONObject(0).getLong("time");
            if (time < currTime - 2 * 60 * 60 * 24) {
                removeOutdateCache(currTime);
            }
            Log.e("GWListener", "cacheStatusArr: " + HAService.cacheStatusArr.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Entries exactly at the two-day boundary are kept; the rest are left out of the new array.
     */
    private synchronized void removeOutdateCache( long currTime){
        try {
            JSONArray keptArr = new JSONArray();
            for (int i = 0; i < HAService.cacheStatusArr.length(); i++) {
                if (HAService.cacheStatusArr.getJSONObject(i).getLong("time")
                        >= currTime - 2 * 60 * 60 * 24) {
                    keptArr.put(HAService.cacheStatusArr.getJSONObject(i));
                }
            }
            // Replaces the shared static reference rather than editing the old array in place.
            HAService.cacheStatusArr = keptArr;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
