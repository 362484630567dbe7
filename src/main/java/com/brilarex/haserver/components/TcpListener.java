/*
 * Keeps a TCP connection open for each registered address. A background thread, started by the
 * constructor, wakes every 10 s, finds addresses with no connection thread, connects to them and
 * wraps each socket in a TcpThread. Per-address command state sits in deviceCmdStatObj, keyed by
 * the address string: addAddress and sendCommand seed it, each new connection is handed its entry,
 * and the removal callback stores a closing connection's state back so a reconnect picks up its
 * queue. addAddress and sendCommand route work to a live connection when one matches, and
 * otherwise record the address for the loop to connect.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.abstracts.Device;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TcpListener extends Thread {
    /**
     * Live connection threads; the run loop adds entries and removeTCPThread takes them out, while
     * other callers read the list concurrently.
     */
    private CopyOnWriteArrayList<TcpThread> threadPool = new CopyOnWriteArrayList<TcpThread>();
    private boolean is_running = false;

    private Context context;
    private Device.UpdateHandler updateHandler;
    private HAService.MainListener mainListener;

    /**
     * Maps an address string to an object holding the four parallel command lists (and, from
     * addAddress, device_id), in the form TcpDevice's constructor and getCmdState use.
     */
    private JSONObject deviceCmdStatObj;

    /**
     * Callback given to each TcpThread; removeThread carries that connection's command state back.
     */
    public interface UpdateHandler {
        void removeThread(TcpThread t, String addr, JSONObject deviceCmdStat);

        void onError(String msg);
    }

    /**
     * Every address that should be connected: added by addAddress and sendCommand, removed by
     * deleteAddress.
     */
    private CopyOnWriteArrayList<Address> addrArr;

    public TcpListener(Context context, Device.UpdateHandler update, HAService.MainListener _listener) {
        super("TcpListener");
        this.context = context;
        this.updateHandler = update;
        this.mainListener = _listener;
        this.addrArr = new CopyOnWriteArrayList<>();
        this.deviceCmdStatObj = new JSONObject();
        this.threadPool = new CopyOnWriteArrayList<TcpThread>();
        try {
            // is_running is set before start so the loop does not exit on its first check.
            is_running = true;
            this.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void add(Address addr) {
        addrArr.add(addr);
    }

   /**
    * Returns a connected socket, or null after logging and a 2 s pause when connecting fails; the
    * connect waits up to 7 s and later reads time out after 3 s.
    */
   private  Socket createSocket(Address addr){
       Socket skt = null;
       try {
           Socket tmp = new Socket();
           tmp.setSoTimeout(3 * 1000);
           tmp.setTcpNoDelay(true);
           tmp.setKeepAlive(true);
           tmp.setReuseAddress(true);

           tmp.connect(new InetSocketAddress(InetAddress.getByName(addr.ip), addr.port), 7000);
           skt = tmp;
       } catch (Exception err) {
           Log.e("TcpListener", "Fail to connect: " + addr.ip + ":" + addr.port);
           try {
               Thread.sleep(2000);
           } catch (Exception ex) {
           }

       } catch (Error err) {
           err.printStackTrace();
       }
       return  skt;
   }


    public void run() {
        while (is_running) {
            // Only scans when there are fewer threads than addresses, so the steady state costs
            // just a count comparison.
            if(threadPool.size() < addrArr.size()) {
                ArrayList<Address> newAddrArr = ckThreadAddr();
                // Addresses are connected in the reverse of the order ckThreadAddr found them;
                // each failing one costs up to 7 s of connect plus 2 s of sleep.
                for (int i = newAddrArr.size() - 1; i >= 0; i--) {
                    Address newAddr = newAddrArr.get(i);
                    try {
                        Socket skt = createSocket(newAddr);
                        if (skt != null) {
                            String subAddr = newAddr.getAddress();
                            // The lock is this listener, the same one held by addAddress and
                            // sendCommand, so their writes to deviceCmdStatObj do not interleave
                            // with this one.
                            synchronized (this) {
                                if (!deviceCmdStatObj.has(subAddr)) {
                                    deviceCmdStatObj.put(subAddr, new JSONObject());
                                }
                            }

                            // The thread receives the stored state object for this address, so
                            // commands queued in it before connecting are handed over.
                            TcpThread t = new TcpThread(this.context, skt, newAddr, this.updateHandler, new UpdateHandler() {
                                @Override
                                public void removeThread(TcpThread t, String addr, JSONObject deviceCmdStat) {
                                    // keep the pending command state so a new connection can resume it
                                    try {
                                        synchronized (TcpListener.this) {
                                            // The closing connection's state replaces the entry
                                            // for its address, ready for the next TcpThread built
                                            // for it.
                                            deviceCmdStatObj.put(addr, deviceCmdStat);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    removeTCPThread(t);
                                }

                                @Override
                                public void onError(String msg) {

                                }
                            }, this.mainListener, deviceCmdStatObj.getJSONObject(subAddr));

                            threadPool.add(t);
                            mainListener.log("ThreadPool add: " + newAddr.ip + ":" + newAddr.port + ", size: " + threadPool.size());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error ex) {
                        ex.printStackTrace();
                    }
                }
            }

            try {
                // Reconnect attempts happen at most every 10 s, plus the time spent connecting.
                Thread.sleep(10000);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Lists addresses that have no live thread, each only once even if addrArr repeats it;
     * equality is decided by equalsAddress.
     */
    private ArrayList<Address> ckThreadAddr() {
        ArrayList<Address> tmpArr = new ArrayList<>();
        try {
            for (int i = 0; i < addrArr.size(); i++) {
                boolean check = false;
                for (int ii = 0; ii < tmpArr.size() && !check; ii++) {
                    if (tmpArr.get(ii).equalsAddress(addrArr.get(i))) {
                        check = true;
                    }
                }
                if(!check) {
                    for (int ii = 0; ii < threadPool.size() && !check; ii++) {
                        if (threadPool.get(ii).addr.equalsAddress(addrArr.get(i))) {
                            check = true;
                        }
                    }
                    if(!check) {
                        Log.e("ckThreadAddr", "not match: " + addrArr.get(i).getAddress());
                        tmpArr.add(addrArr.get(i));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tmpArr;
    }

    /*
     * Stops the listener and closes all socket connections.
     */
    public void closeAllSocket() {
        try {
            // Clearing the flag ends the run loop after its current sleep; the threads are closed
            // but not removed from threadPool here.
            is_running = false;
            this.mainListener.log("TcpListener CloseAllSocket: " + threadPool.size());
            TcpThread tmpThread = null;

            for (int i = threadPool.size() - 1; i >= 0; i--) {
                tmpThread = threadPool.get(i);
                tmpThread.closeSocket();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches by rid, closes that thread's socket and removes only the first match; the logged
     * count is the size before removal minus one.
     */
    public void removeTCPThread(TcpThread t) {
        try {
            this.mainListener.log("TcpListener removeThread");
            int total = threadPool.size();

            TcpThread tmpThread = null;

            for (int i = threadPool.size() - 1; i >= 0; i--) {
                tmpThread = threadPool.get(i);
                if (t.rid == tmpThread.rid) {
                    t.closeSocket();
                    threadPool.remove(i);
                    this.mainListener.log("TcpListener ThreadPool: " + --total);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized on this listener, like sendCommand and the state writes in run.
     */
    public synchronized void addAddress(String host, int port, int deviceId) {
        Address addr = null;
        try {
            addr = new Address(host, port, "");

            for (int i = threadPool.size() - 1; i >= 0; i--) {
                // A live connection to the same host and port just gains this device's polling
                // entries; nothing else changes.
                if (threadPool.get(i).getInstant() != null && threadPool.get(i).getInstant().addr.equalsAddress(addr)) {
                    threadPool.get(i).getInstant().addDevicePolling(deviceId);
                    return;
                }
            }
            // An address already waiting to be connected is left as it is.
            for (int i = addrArr.size() - 1; i >= 0; i--) {
                if (addrArr.get(i).equalsAddress(addr))
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (addr != null) {
                String subAddr = addr.getAddress();
                // Any earlier state for this address is replaced with empty queues plus device_id
                // before the address is added for the run loop.
                deviceCmdStatObj.put(subAddr, new JSONObject());
                ArrayList<byte[]> cmdArr = new ArrayList<>();
                ArrayList<Boolean> cmdRepliedArr = new ArrayList<>();
                ArrayList<Integer> cmdDelayArr = new ArrayList<>();
                ArrayList<String> cmdSubAddrArr = new ArrayList<>();
                deviceCmdStatObj.getJSONObject(subAddr).put("cmd", cmdArr);
                deviceCmdStatObj.getJSONObject(subAddr).put("cmdReplied", cmdRepliedArr);
                deviceCmdStatObj.getJSONObject(subAddr).put("cmdDelay", cmdDelayArr);
                deviceCmdStatObj.getJSONObject(subAddr).put("cmdSubAddr", cmdSubAddrArr);
                deviceCmdStatObj.getJSONObject(subAddr).put("device_id", deviceId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (addr != null)
            add(addr);
    }

    public void deleteAddress(String host, int port, int deviceId) {
        try {
            Address addr = new Address(host, port, "");

            // Every matching address is removed, so the run loop stops reconnecting it; its entry
            // in deviceCmdStatObj is left in place.
            for (int i = addrArr.size() - 1; i >= 0; i--) {
                if (addrArr.get(i).equalsAddress(addr)) {
                    addrArr.remove(i);
                }
            }

            // Matching connections are closed and dropped from threadPool directly, without going
            // through the removeThread callback.
            for (int i = threadPool.size() - 1; i >= 0; i--) {
                if (threadPool.get(i).addr.equalsAddress(addr)) {
                    removeTCPThread(threadPool.get(i));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes one command: to a live connection when one matches, otherwise into a fresh saved
     * queue for an address the run loop will connect.
     */
    public synchronized void sendCommand(String host, int port, String subAddr, byte[] msg, int _delay) {
        Log.e("TcpListener", "sendCommand: "+host+":"+port+", "+subAddr+" -> "+new String(msg));
        Address addr = null;
        try {
            addr = new Address(host, port, subAddr);

            for (int i = threadPool.size() - 1; i >= 0; i--) {
                if (threadPool.get(i).getInstant()!=null && threadPool.get(i).getInstant().addr.equalsAddress(addr)) {
                    final TcpDevice device = threadPool.get(i).getInstant();
                    // The send runs on its own thread, on the device found here.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                device.sendCommand(subAddr, msg, true, _delay);
                            }catch (Exception ex){}
                        }
                    }).start();
                    // The lookup happens under the listener lock, but the queue insert runs on the
                    // new thread, possibly after the lock is released.
                    return;
                }
            }
            // If the address is already waiting to connect, the call returns here and its saved
            // state is left unchanged.
            for (int i = addrArr.size() - 1; i >= 0; i--) {
                if (addrArr.get(i).equalsAddress(addr))
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (addr != null) {
                String subAddr1 = addr.getAddress();
                // Replaces any saved state for the address with a one-command queue marked not
                // done, so the device built on connect sends it; the address is then added for the
                // run loop.
                deviceCmdStatObj.put(subAddr1, new JSONObject());
                ArrayList<byte[]> cmdArr = new ArrayList<>();
                cmdArr.add(msg);
                ArrayList<Boolean> cmdRepliedArr = new ArrayList<>();
                cmdRepliedArr.add(false);
                ArrayList<Integer> cmdDelayArr = new ArrayList<>();
                cmdDelayArr.add(_delay);
                ArrayList<String> cmdSubAddrArr = new ArrayList<>();
                cmdSubAddrArr.add(subAddr);
                deviceCmdStatObj.getJSONObject(subAddr1).put("cmd", cmdArr);
                deviceCmdStatObj.getJSONObject(subAddr1).put("cmdReplied", cmdRepliedArr);
                deviceCmdStatObj.getJSONObject(subAddr1).put("cmdDelay", cmdDelayArr);
                deviceCmdStatObj.getJSONObject(subAddr1).put("cmdSubAddr", cmdSubAddrArr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (addr != null)
            add(addr);
    }

    /**
     * Forwards to each live device; threads with no device yet are skipped.
     */
    public void setPollingDelay(long delay){
        for (int i = threadPool.size() - 1; i >= 0; i--) {
           try {
               if(threadPool.get(i).getInstant() != null)
                   threadPool.get(i).getInstant().setPollingDelay(delay);
           }catch (Exception ex){
               ex.printStackTrace();
           }
        }
    }
}
