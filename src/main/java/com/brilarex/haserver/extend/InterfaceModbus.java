/*
 * Keeps one InterfaceModbusDevice connection per address and feeds queued commands to it.
 * addDevice opens a connection for a new address, or adds the device id to the polling of the
 * existing one. deviceByAddrObj is the map that isWritable, write, addDelay, filterQuene,
 * deleteDevice and end all look up. Text replies arrive through listener_device and go on to the
 * outer listener. A dropped connection for a device that is still listed is reopened after ten
 * seconds. write sends a command only when the connection is ready and writable and its
 * sub-address's write time has passed, then holds that sub-address for 200 ms.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceModbus extends ExtendInterface {
    public static final String TAG = "modbus";
    /**
     * Maps each address to its InterfaceModbusDevice, one connection per address, shared by every
     * device id on that address.
     */
    private JSONObject deviceByAddrObj = new JSONObject();
    private JSONObject connectorObj = new JSONObject();
    private JSONObject delayObj = new JSONObject();
    private Context c;

    /**
     * Addresses with a reconnect thread pending; stops a second thread from being started for the
     * same address, and the sleeping thread reconnects only if its key is still present when it
     * wakes.
     */
    private JSONObject reconnectObj = new JSONObject();

    public InterfaceModbus(Context c, Listener l) {
        super(c, l);

        this.c = c;

        // -- set wait time
        this.setWaitTime(200);
    }

    private InterfaceTcpDevice.Listener listener_device = new InterfaceTcpDevice.Listener() {
        @Override
        public void onRead(JSONObject device, final String msg) {
            // onReceive
            try {
                Log.e("modbus", "onRead: " + device.getString("address") + " : " + msg);

                final String addr = device.getString("address");

                // Any reply, hex or not, marks the address as replied.
                setDeviceReplied(addr, true);

                // Replies prefixed hex| stay here; other text goes to the outer listener on a new
                // thread, so onRead returns without waiting for it.
                if(!msg.startsWith("hex|")) {
                    // string result
                    // return to outside
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getListener().onReceive(addr, "", msg);
                        }
                    }).start();
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

        @Override
        public void onEnd(final JSONObject device_final) {
            try {
                final String address_final = device_final.getString("address");
                Log.e("modbus", "onEnd: " + address_final);

                // reconnect
                JSONArray deviceArr = getDeviceArr();
                if(deviceArr != null) {
                    for(int i=deviceArr.length() - 1; i>=0; i--) {
                        // Reconnects only if this device id is still in the device list, so a
                        // device no longer listed stays closed.
                        if(deviceArr.getJSONObject(i).getInt("id") == device_final.getInt("id")) {
                            // find

                            if(!reconnectObj.has(address_final)) {
                                // make connector here
                                reconnectObj.put(address_final, 1);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // Waits 10000 ms; connectDevice then replaces the old
                                            // map entry with a fresh connection that has no
                                            // connector.
                                            Thread.sleep(10000);

                                            Log.e("modbus", "onReconnect: " + address_final);

                                            if(reconnectObj.has(address_final)) {
                                                reconnectObj.remove(address_final);

                                                connectDevice(address_final, device_final, null);
                                            }
                                        } catch (Exception er) {
                                            er.printStackTrace();
                                        }
                                    }
                                }).start();
                            }

                            break;
                        }
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    };

    @Override
    public synchronized void addDevice(JSONObject device) {
        super.addDevice(device);

        try {
            String address = device.getString("address");

            // check if device exists
            if(!deviceByAddrObj.has(address)) {
                // new connection
                Log.e("modbus addDevice", address);
                connectDevice(address, device, null);
                delayObj.put(address, 0);
            } else {
                InterfaceModbusDevice tmp_device = (InterfaceModbusDevice)deviceByAddrObj.get(device.getString("address"));
                tmp_device.addDevicePolling(device.getInt("id"));
            }
        } catch (Exception er) {
            er.printStackTrace();
        }

    }

    @Override
    public void addDelay(JSONObject device, long delay_time) {
        try {
            Log.e("modbus", "addDelay: " + device.getString("address") + " : " + delay_time);
            // If the address has no connection, get throws and the delay is dropped by the catch.
            InterfaceModbusDevice tmp_device = (InterfaceModbusDevice)deviceByAddrObj.get(device.getString("address"));
            tmp_device.addWriteTime(device.getString("sub_address"), delay_time);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    @Override
    public synchronized void deleteDevice(int id) {
        JSONArray deviceArr = getDeviceArr();
        if(deviceArr != null) {
            try {
                // Scans from the end and handles only the first match found.
                for (int i=deviceArr.length()-1; i>=0; i--) {
                    if (deviceArr.getJSONObject(i).getInt("id") == id) {
                        String address = deviceArr.getJSONObject(i).getString("address");

                        // check if modbus device in sys; ended without the reconnect that end()
                        // would start while the device is still listed
                        if (deviceByAddrObj.has(address)) {
                            InterfaceModbusDevice t = (InterfaceModbusDevice) deviceByAddrObj.get(address);
                            t.forceEnd();

                            deviceByAddrObj.remove(address);
                        }
                        break;
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

        // The base removal runs after the connection has been closed and unmapped.
        super.deleteDevice(id);
    }

    // -- socket connect & send & receive
    public void connectDevice(String address, JSONObject device, JSONObject connector) {
        try {
            // Overwrites any entry already mapped to this address.
            InterfaceModbusDevice d = new InterfaceModbusDevice(c, device, connector, listener_device);

            deviceByAddrObj.put(address, d);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    @Override
    protected boolean isWritable(JSONObject cmd) {
        try {
            String address = cmd.getString("address");

            // check if device is connected
            if(deviceByAddrObj.has(address)) {
                InterfaceModbusDevice d = (InterfaceModbusDevice) deviceByAddrObj.get(address);

                // No connection yet, or an error, counts as writable, so the command is not held
                // back here; write then returns false until a connection exists.
                return d.isWritable();
            } else {
                // wait for connect
                Log.e("modbus", "isWritable: T by no device");
            }
        } catch (Exception er) {
            er.printStackTrace();
        }

        return true;
    }

    @Override
    protected boolean write(JSONObject cmd) {
        try {
            // check if ready to write

            String address = cmd.getString("address");
            // A missing delay field throws here, and write returns false.
            double delay = cmd.getDouble("delay");

            // check if device is connected
            if(deviceByAddrObj.has(address)) {
                final InterfaceModbusDevice d = (InterfaceModbusDevice) deviceByAddrObj.get(address);

                String sub_address = "";
                if (cmd.has("sub_address")) {
                    sub_address = cmd.getString("sub_address");
                }

                long current_time = System.currentTimeMillis();

                Log.e("InterfaceTCP", "ready: " + ((d.isReady()) ? "T" : "F") + " : " + ((!d.isWritable()) ? "F" : "T"));

                final JSONObject device_final = d.deviceObj;

                // device is ready and writable
                if (d.isReady() && d.isWritable()) {
                    // Example: a successful write at 1000 ms sets this sub-address's next time to
                    // 1200, so the next command for it waits until 1200 or later.
                    if (current_time >= d.getWriteTime(sub_address)) {
                        // process command

                        String code = cmd.getString("code");

                        // send to device
                        Log.e("modbus", address + " -> code: " + code);

                        // -- write process
                        boolean write_result = d.write(sub_address, code);
                        // A failed write returns false, which keeps the command queued, and marks
                        // the address as replied.
                        if(write_result) {
                            d.setWriteTime(sub_address, current_time + 200);

                            // write successfully
                            return true;
                        } else {
                            // write failed
                            // don't remove from quene

                            setDeviceReplied(address, true);
                        }
                    }
                }
            }

        } catch (Exception er) {
            er.printStackTrace();
        }

        return false;
    }

    @Override
    public void end() {
        super.end();

        Log.e("modbus", "end");

        // close all devices
        try {
            // With no connections, names() returns null and the resulting exception is caught.
            JSONArray arrAddr = deviceByAddrObj.names();
            for(int j=0; j<arrAddr.length(); j++) {
                InterfaceModbusDevice d = (InterfaceModbusDevice)deviceByAddrObj.get(arrAddr.getString(j));
                d.forceEnd();
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    @Override
    protected ArrayList<JSONObject> filterQuene(ArrayList<JSONObject> quene) {
        /*
            filter before any quene
            check gp
         */
        // check timed
        ArrayList<String> quene_addr = new ArrayList<>();
        JSONObject quene_gp_address = new JSONObject();
        long current_time = System.currentTimeMillis();

        // -- get address from written devices first
        try {
            // Walks from the end, so the first index stored for each group is its highest one. An
            // address is accepted the first time it is seen if its connection's getEndTime is more
            // than 30000 ms before now.
            for(int i=quene.size()-1; i>=0; i--) {
                JSONObject quene_item = quene.get(i);
                String addr = quene_item.getString("address");
                if(deviceByAddrObj.has(addr)) {
                    if(!quene_addr.contains(addr)) {
                        // check elapsed
                        InterfaceModbusDevice d = (InterfaceModbusDevice)deviceByAddrObj.get(addr);
                        /*
                            30s if device not response
                         */
                        if (current_time - d.getEndTime() > 30000) {
                            quene_addr.add(addr);

                            quene_gp_address.put(addr, new JSONObject());
                        }
                    }

                    // check gp
                    String gp = quene_item.getString("gp");
                    if(!gp.contentEquals("")) {
                        if (quene_gp_address.has(addr)) {
                            if (!quene_gp_address.getJSONObject(addr).has(gp)) {
                                quene_gp_address.getJSONObject(addr).put(gp, i);
                            }
                        }
                    }
                }
            }
        } catch (Exception er) {
            er.printStackTrace();
            // On any error the queue is returned unchanged.
            return quene;
        }

        // -- fix quene here
        try {
            ArrayList<JSONObject> return_quene = new ArrayList<>();
            // Rebuilds the queue in its original order from items whose address was accepted;
            // items for unmapped addresses, or for connections that ended within the last 30 s,
            // are left out.
            for (int i = 0; i < quene.size(); i++) {
                JSONObject quene_item = quene.get(i);
                String addr = quene_item.getString("address");
                if(quene_addr.contains(addr)) {
                    // check gp
                    String gp = quene_item.getString("gp");
                    if(!gp.contentEquals("") && quene_gp_address.getJSONObject(addr).getInt(gp) == i) {
                        // add to quene
                        return_quene.add(quene.get(i));
                    } else {
                        // add to quene
                        return_quene.add(quene.get(i));
                    }
                }
            }

            return return_quene;
        } catch (Exception er) {
            er.printStackTrace();
            return quene;
        }
    }

    @Override
    protected synchronized void onPolling(JSONObject cmd) {
        try {
            // Synchronized like addDevice and deleteDevice; polling commands are queued like any
            // others, so they pass through filterQuene and write.
            addCommandToQueue(cmd);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }
}
