/*
 * Accepts inbound TCP connections on a given port and hands each one to its own ClientTCPThread,
 * keeping the live workers in a copy-on-write list. The accept thread, the workers' removal
 * callbacks and outside callers all use that list at the same time. The constructor starts the
 * thread itself, so run binds the server socket and loops on accept until is_running is cleared.
 * closeAllSocket clears the flag, asks every worker to close and closes the server socket, which
 * makes the blocked accept throw and ends run. Commands reach connected devices through each
 * worker's Client, sent to all of them or by device id.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Device;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientListener extends Thread {

    /**
     * volatile because closeAllSocket reads it from another thread while run assigns it.
     */
    private volatile ServerSocket serv;
    private int port = 1;
    private CopyOnWriteArrayList<ClientTCPThread> threadPool = new CopyOnWriteArrayList<>();
    /**
     * Cleared by closeAllSocket or by a bind failure; the accept loop reads it on each pass.
     */
    private volatile boolean is_running = true;
    private Context c;
    private Device.UpdateHandler updateHandler;
    private HAService.MainListener mainListener;
    /**
     * Callback a worker uses to take itself out of threadPool when its connection ends.
     */
    public interface UpdateHandler {
        void removeThread(ClientTCPThread t);
    }
    public ClientListener(Context c, Device.UpdateHandler updateHandler, HAService.MainListener mainListener, int port){
        super("ClientListener");
        this.c = c;
        this.updateHandler = updateHandler;
        this.mainListener = mainListener;
        this.port = port;
        start();
    }
    public void run() {
        try {
            serv = new ServerSocket(port);
            serv.setReuseAddress(true);
            // A timeout of zero makes accept block with no limit; only closing serv ends the wait.
            serv.setSoTimeout(0);
            // closeAllSocket may have run before serv was bound; the port is released here then.
            if (!is_running) serv.close();
        } catch (Exception e) {
            mainListener.log("Init Client ServerSocker Error");
            // Keeps the loop below from running, though the ready message is still logged.
            is_running = false;
        }
        try {
            mainListener.log("Client Server Ready at port: "+port);
            while (is_running) {
                // Blocks until a peer connects and throws once serv is closed, which leads to the
                // catch below.
                Socket s = serv.accept();
                if(s!=null) {
                    // Reads on each accepted socket time out after 3 seconds instead of blocking
                    // forever.
                    s.setSoTimeout(3000);
                    s.setKeepAlive(true);
                    // The worker starts itself in its constructor, and the anonymous handler
                    // routes its exit back to removeTCPThread.
                    ClientTCPThread t = new ClientTCPThread(c, s, updateHandler, new UpdateHandler() {
                        @Override
                        public void removeThread(ClientTCPThread t) {
                            removeTCPThread(t);
                        }
                    }, mainListener);
                    threadPool.add(t);
                    mainListener.log("Client ThreadPool add: "+threadPool.size());
                }
            }
        } catch (Exception e) {
            mainListener.log("Client Server stopped");
        }
    }

    public boolean isRunning(){
        return is_running;
    }

    public void closeAllSocket(){
        is_running = false;
        int i;
        mainListener.log("Client CloseAllSocket: "+threadPool.size());
        // Because the list is copy-on-write, workers can remove themselves while this loop runs
        // without a concurrent modification error.
        for(i=0;i<threadPool.size();i++){
            threadPool.get(i).closeSocket();
        }
        try{
            if(serv!=null){
                serv.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void closeSocketById(String id){
        int i;
        for(i=0;i<threadPool.size();i++){
            // getInstant() is null until the worker thread has built its Client.
            if(threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().getDeviceId().contentEquals(id)){
                threadPool.get(i).closeSocket();
            }
        }
    }

    /**
     * Matches by rid rather than by reference and removes only the first match found from the end.
     * The logged count is the size before removal minus one, so 3 workers log 2.
     */
    public void removeTCPThread(ClientTCPThread t){
        try {
            int size = threadPool.size();
            for(int i=threadPool.size()-1;i>=0;i--){
                if (t.rid == threadPool.get(i).rid){
                    threadPool.remove(i);
                    break;
                }
            }
            mainListener.log("Client ThreadPool: " + (size - 1));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts cmd to every worker whose Client exists, walking from the last entry back to the
     * first.
     */
    public void sendCommand(String cmd) {
        int i = threadPool.size()-1;
        while(i>=0){
            if(threadPool.get(i).getInstant() != null)
                threadPool.get(i).getInstant().sendCommand(cmd);
            i--;
        }
    }

    /**
     * Every worker whose Client reports a matching device id receives cmd, not just the first one.
     */
    public void sendCommand(String id,String cmd) {
        int i = threadPool.size()-1;
        while(i>=0){
            if(threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().getDeviceId().contentEquals(id)) {
                threadPool.get(i).getInstant().sendCommand(cmd);
            }
            i--;
        }
    }
}
