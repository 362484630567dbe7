package com.brilarex.haserver;
import android.app.Service;
import android.util.Log;
import com.brilarex.haserver.components.BleListener;
import com.brilarex.haserver.components.TcpListener;
import com.brilarex.haserver.components.UdpListener;
import com.brilarex.haserver.extend.ExtendInterface;
import com.brilarex.haserver.extend.InterfaceHttp;
import com.brilarex.haserver.extend.InterfaceHue;
import com.brilarex.haserver.extend.InterfaceModbus;
import com.brilarex.haserver.extend.InterfaceOnvif;
import com.brilarex.haserver.extend.InterfaceTelnet;
import com.brilarex.haserver.extend.InterfaceUHoo;
import com.brilarex.haserver.extend.InterfaceWemo;
import com.brilarex.haserver.extend.InterfaceZWaveDongle;
import com.brilarex.haserver.utils.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android service that keeps the device list, the per-protocol interface objects and the
 * TCP/UDP/BLE listeners in step with the device database.
 */
public class HAService extends Service {

    //region Global variables
    private JSONArray deviceArr;
    /**
     * Maps a protocol name ("wemo", "hue", "modbus", ...) to its interface object. One object per
     * protocol is shared by all devices of that protocol.
     */
    private JSONObject protocolObj = new JSONObject();
    /**
     * Keyed by the device id as a string, so lookups must use "" + id, not the int.
     */
    private JSONObject feedbackControlObj = new JSONObject();
    private JSONObject acFeedbackControlObj = new JSONObject();

    private TcpListener ls_tcp;
    private UdpListener ls_udp;
    private BleListener ls_ble;
    //endregion

    private void updateDevice(JSONObject jsonObject){
        Log.w("updateDevice", jsonObject.toString());
        // Any exception below, such as a bad port number or a missing field, is caught. The
        // remaining steps are then skipped, but the database is still closed.
        if (jsonObject.has("id")) {
            DatabaseManager db = new DatabaseManager(getApplicationContext());
            try{
                db.updateDevice(jsonObject);

                // This pass runs before the reload on purpose. The cached deviceArr still holds
                // the old protocol and address, so the old listener entry is removed even when the
                // edit changed them. After the reload, the old values are gone.
                for (int i = 0; i < deviceArr.length(); i++){
                    // Only the first row with a matching id is handled, because of the break at
                    // the end.
                    if (deviceArr.getJSONObject(i).getInt("id") == jsonObject.getInt("id")){
                        String protocol = deviceArr.getJSONObject(i).getString("protocol");
                        if (protocol.contentEquals("tcp") || protocol.contentEquals("global_cache")){
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            if (address.length == 2){
                                ls_tcp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("udp")){
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            if (address.length == 2){
                                ls_udp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("ble")){
                            // BLE addresses are not removed on update
                        } else if(protocol.contentEquals("wemo")){
                            if (protocolObj.has("wemo")){
                                InterfaceWemo devices = (InterfaceWemo)protocolObj.get("wemo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("onvif")){
                            if (protocolObj.has("onvif")){
                                InterfaceOnvif devices = (InterfaceOnvif)protocolObj.get("onvif");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("hue")){
                            if (protocolObj.has("hue")){
                                InterfaceHue devices = (InterfaceHue)protocolObj.get("hue");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("zwave")){
                            if (protocolObj.has("zwave")){
                                InterfaceZWaveDongle devices = (InterfaceZWaveDongle)protocolObj.get("zwave");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("uhoo")){
                            if (protocolObj.has("uhoo")){
                                InterfaceUHoo devices = (InterfaceUHoo)protocolObj.get("uhoo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if(protocol.contentEquals("telnet")){
                            if (protocolObj.has("telnet")){
                                InterfaceTelnet devices = (InterfaceTelnet)protocolObj.get("telnet");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("modbus")){
                            if (protocolObj.has("modbus")){
                                InterfaceModbus devices = (InterfaceModbus)protocolObj.get("modbus");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }else if (protocol.contentEquals("http")){
                            if (protocolObj.has("http")){
                                InterfaceHttp devices = (InterfaceHttp)protocolObj.get("http");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                        // Stops after the first match. Any later rows with the same id keep their
                        // old registration.
                        break;
                    }
                }

                // The cache is replaced with fresh database rows, and both feedback maps are
                // cleared. Every device is then registered again, not just the edited one, so the
                // add methods are called again for devices that are already present.
                deviceArr = db.getDevice(getApplicationContext());
                feedbackControlObj = new JSONObject();
                acFeedbackControlObj = new JSONObject();
                // Devices are walked from last to first. The order in which devices are added to
                // each listener follows from this.
                for (int i = deviceArr.length() - 1; i >= 0; i--){
                    String protocol = deviceArr.getJSONObject(i).getString("protocol");
                    if (protocol.contentEquals("tcp") || protocol.contentEquals("global_cache")){
                        String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                        if (address.length == 2){
                            ls_tcp.addAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        }
                    }else if (protocol.contentEquals("udp")){
                        String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                        if (address.length == 2){
                            ls_udp.addAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        }
                    }else if (protocol.contentEquals("ble")){
                        // BLE rows use the whole address string. No host/port split is done for
                        // them.
                        ls_ble.addAddress(deviceArr.getJSONObject(i).getString("address"), null);
                    }else if (protocol.contentEquals("wemo")){
                        // A new interface object is made when the protocol has none yet, or when
                        // the existing one reports it is no longer running. The stopped object is
                        // replaced in protocolObj, and only the new one receives devices.
                        if (!protocolObj.has("wemo") || !((ExtendInterface)protocolObj.get("wemo")).isRunning()){
                            InterfaceWemo devices = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("wemo", devices);
                        }

                        // The object is read back from the map so that this works both when one
                        // was just created and when an existing one is reused.
                        InterfaceWemo devices = (InterfaceWemo)protocolObj.get("wemo");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("onvif")){
                        if (!protocolObj.has("onvif") || !((ExtendInterface)protocolObj.get("onvif")).isRunning()){
                            InterfaceOnvif devices = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("onvif", devices);
                        }

                        InterfaceOnvif devices = (InterfaceOnvif)protocolObj.get("onvif");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("hue")){
                        if (!protocolObj.has("hue") || !((ExtendInterface)protocolObj.get("hue")).isRunning()){
                            InterfaceHue devices = new InterfaceHue(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("hue", devices);
                        }

                        InterfaceHue devices = (InterfaceHue)protocolObj.get("hue");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("zwave")){
                        if (!protocolObj.has("zwave") || !((ExtendInterface)protocolObj.get("zwave")).isRunning()){
                            InterfaceZWaveDongle devices = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("zwave", devices);
                        }

                        InterfaceZWaveDongle devices = (InterfaceZWaveDongle)protocolObj.get("zwave");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("uhoo")){
                        if (!protocolObj.has("uhoo") || !((ExtendInterface)protocolObj.get("uhoo")).isRunning()){
                            InterfaceUHoo devices = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("uhoo", devices);
                        }

                        InterfaceUHoo devices = (InterfaceUHoo)protocolObj.get("uhoo");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("telnet")){
                        if (!protocolObj.has("telnet") || !((ExtendInterface)protocolObj.get("telnet")).isRunning()){
                            InterfaceTelnet devices = new InterfaceTelnet(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("telnet", devices);
                        }

                        InterfaceTelnet devices = (InterfaceTelnet)protocolObj.get("telnet");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("modbus")){
                        if (!protocolObj.has("modbus") || !((ExtendInterface)protocolObj.get("modbus")).isRunning()){
                            InterfaceModbus devices = new InterfaceModbus(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("modbus", devices);
                        }

                        InterfaceModbus devices = (InterfaceModbus)protocolObj.get("modbus");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }else if (protocol.contentEquals("http")){
                        if (!protocolObj.has("http") || !((ExtendInterface)protocolObj.get("http")).isRunning()){
                            InterfaceHttp devices = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                            protocolObj.put("http", devices);
                        }

                        InterfaceHttp devices = (InterfaceHttp)protocolObj.get("http");
                        devices.addDevice(deviceArr.getJSONObject(i));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // This runs whether or not the try block failed, so the connection opened above is
            // always closed on normal exit.
            db.close();
        }
    }

    /**
     * Removes a device by its id in string form. A non-numeric id throws at parseInt, which is
     * caught, so nothing is changed in the listeners or the database.
     */
    private void deleteDevice(String deviceId){
        DatabaseManager db = new DatabaseManager(getApplicationContext());
        try {
            int id = Integer.parseInt(deviceId);

            JSONArray new_deviceArr = new JSONArray();
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getInt("id") == id) {
                    String protocol = deviceArr.getJSONObject(i).getString("protocol");
                    // Counts the database rows that share this address and protocol. The listener
                    // or interface entry is released only when this device is the last user, which
                    // is a count of 1 or less. Otherwise the other devices on that address keep
                    // receiving.
                    int countDevice = db.getSameDeviceCount(deviceArr.getJSONObject(i).getString("address"), protocol);

                    if (countDevice <= 1) {
                        // No check is made on the split length here. An address without ':' throws
                        // inside the try, and then the database row is not deleted.
                        if (protocol.contentEquals("tcp") || protocol.contentEquals("global_cache")) {
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            ls_tcp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("udp")) {
                            String[] address = deviceArr.getJSONObject(i).getString("address").split(":");
                            ls_udp.deleteAddress(address[0], Integer.parseInt(address[1]), deviceArr.getJSONObject(i).getInt("id"));
                        } else if (protocol.contentEquals("ble")) {
                            // BLE is released here by address. The update path leaves BLE entries
                            // in place.
                            ls_ble.deleteAddress(deviceArr.getJSONObject(i).getString("address"));
                        } else if (protocol.contentEquals("wemo")) {
                            if (protocolObj.has("wemo")) {
                                InterfaceWemo devices = (InterfaceWemo) protocolObj.get("wemo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("onvif")) {
                            if (protocolObj.has("onvif")) {
                                InterfaceOnvif devices = (InterfaceOnvif) protocolObj.get("onvif");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("hue")) {
                            if (protocolObj.has("hue")) {
                                InterfaceHue devices = (InterfaceHue) protocolObj.get("hue");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("zwave")) {
                            if (protocolObj.has("zwave")) {
                                InterfaceZWaveDongle devices = (InterfaceZWaveDongle) protocolObj.get("zwave");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("uhoo")) {
                            if (protocolObj.has("uhoo")) {
                                InterfaceUHoo devices = (InterfaceUHoo) protocolObj.get("uhoo");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("telnet")) {
                            if (protocolObj.has("telnet")) {
                                InterfaceTelnet devices = (InterfaceTelnet) protocolObj.get("telnet");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("modbus")){
                            if (protocolObj.has("modbus")){
                                InterfaceModbus devices = (InterfaceModbus)protocolObj.get("modbus");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        } else if (protocol.contentEquals("http")){
                            if (protocolObj.has("http")){
                                InterfaceHttp devices = (InterfaceHttp)protocolObj.get("http");
                                devices.deleteDevice(deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                    }
                } else {
                    new_deviceArr.put(deviceArr.getJSONObject(i));
                }
            }

            // The row is deleted from the database only after the listener cleanup. An exception
            // thrown during that cleanup skips this line and the cache reload.
            db.deleteDevice(id);

            // The cache is rebuilt from the database after the delete, so deviceArr no longer
            // contains the removed id.
            deviceArr = db.getDevice(getApplicationContext());

            // The feedback maps use string keys, so the int id is converted before the lookup.
            // Removing the entry here stops stale feedback state from remaining for the deleted
            // device.
            if (feedbackControlObj.has("" + id)) {
                feedbackControlObj.remove("" + id);
            }
            if (acFeedbackControlObj.has("" + id)) {
                acFeedbackControlObj.remove("" + id);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs after the catch, so the connection is closed even when the delete failed partway
        // through.
        db.close();
    }
}
