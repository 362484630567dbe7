package com.brilarex.haserver;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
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
import com.brilarex.haserver.utils.Fun;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONObject;

/**
 * Android service that routes device commands to the TCP, UDP or BLE listeners, or to per-protocol
 * interfaces kept in protocolObj under the protocol name ("wemo", "hue", "http" and so on).
 */
public class HAService extends Service {
    private UdpListener ls_udp;
    private TcpListener ls_tcp;
    private BleListener ls_ble;
    /**
     * Maps a protocol name to its interface object. Entries are replaced when the stored interface
     * is no longer running, so a lookup may return a different instance than an earlier call did.
     */
    private JSONObject protocolObj = new JSONObject();

    /**
     * Runs in two phases: first it loads the device or control row from the database, then, after
     * the database is closed, it dispatches it. A control ID that is empty or "0" means a delay
     * step for the whole device; any other ID sends that control with the given value. An empty
     * deviceID or delay does nothing. Any parse or JSON error is only printed, so a bad argument
     * results in no command.
     */
    private void controlDevice(String deviceID, String gpNum, String controlID, String value, String delay) {
        Log.e("controlDevice", deviceID + " : " + gpNum + " : " + controlID + " : " + value + " : " + delay);
        DatabaseManager db = new DatabaseManager(getApplicationContext());
        JSONObject obj = null;
        try {
            // Get device or control
            if (!deviceID.contentEquals("") && !delay.contentEquals("")) {
                int deviceIDInt = Integer.parseInt(deviceID);
                int controlIDInt = controlID.contentEquals("") ? 0 : Integer.parseInt(controlID);
                // The delay arrives in seconds and is stored in milliseconds. For example, "1.5"
                // becomes 1500.0, and a negative value is clamped to 0.
                double delayDouble = delay.contentEquals("") ? 0.0 : (Double.parseDouble(delay) * 1000.0);
                if (delayDouble < 0.0) {
                    delayDouble = 0.0;
                }

                if (controlIDInt == 0) {
                    obj = db.getDeviceById(deviceIDInt);
                    if (obj != null) {
                        obj.put("type", "delay");
                        // For a delay step the millisecond value travels inside the device object,
                        // so the protocol interfaces read it from "delay" rather than from a
                        // separate argument.
                        obj.put("delay", (double) delayDouble);
                    }
                } else {
                    obj = db.getDeviceControl(deviceIDInt, controlIDInt, value);
                    if (obj != null) {
                        obj.put("type", "control");
                    }
                }
            } else {
                obj = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The database is closed before any sending, including when the lookup threw. After a
        // failure obj is still null, and the second phase does nothing.
        db.close();

        try {
            // The IDs and delay are parsed again with the same rules as above. Both phases must
            // stay in sync, or a delay row could be sent as a control.
            if (!deviceID.contentEquals("") && !delay.contentEquals("")) {
                int deviceIDInt = Integer.parseInt(deviceID);
                int controlIDInt = controlID.contentEquals("") ? 0 : Integer.parseInt(controlID);
                double delayDouble = delay.contentEquals("") ? 0.0 : (Double.parseDouble(delay) * 1000.0);
                if (delayDouble < 0.0) {
                    delayDouble = 0.0;
                }
                if (controlIDInt == 0) {
                    // Send delay
                    if (obj != null) {
                        if (obj.getString("protocol").contentEquals("tcp") || obj.getString("protocol").contentEquals("global_cache")) {
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            // An empty payload with a delay makes the TCP listener wait without
                            // sending bytes.
                            ls_tcp.sendCommand(addrArr[0], addrPort, obj.getString("sub_address"), new byte[0], (int) delayDouble);
                        } else if (obj.getString("protocol").contentEquals("wemo")) {
                            if (protocolObj.has("wemo")) {
                                ((InterfaceWemo) protocolObj.get("wemo")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("onvif")) {
                            if (protocolObj.has("onvif")) {
                                ((InterfaceOnvif) protocolObj.get("onvif")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("hue")) {
                            if (protocolObj.has("hue")) {
                                ((InterfaceHue) protocolObj.get("hue")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("zwave")) {
                            if (protocolObj.has("zwave")) {
                                ((InterfaceZWaveDongle) protocolObj.get("zwave")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("uhoo")) {
                            if (protocolObj.has("uhoo")) {
                                ((InterfaceUHoo) protocolObj.get("uhoo")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("telnet")) {
                            if (protocolObj.has("telnet")) {
                                ((InterfaceTelnet) protocolObj.get("telnet")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("modbus")) {
                            if (protocolObj.has("modbus")) {
                                ((InterfaceModbus) protocolObj.get("modbus")).addCommandToQueue(obj);
                            }
                        } else if (obj.getString("protocol").contentEquals("http")) {
                            if (protocolObj.has("http")) {
                                ((InterfaceHttp) protocolObj.get("http")).addCommandToQueue(obj);
                            }
                        }
                    }
                } else {
                    // Send control
                    if (obj != null) {
                        // A plain or button widget whose param_pairs action is "vs_app" launches
                        // the app named by "code" instead of sending anything. If that app is not
                        // installed, its store page opens instead. The method returns here, so the
                        // protocol is ignored.
                        if (((obj.has("widget")) && (obj.getString("widget").contentEquals("") || obj.getString("widget").contentEquals("btn")))) {
                            // This throws if param_pairs is absent, so such a row is dropped by
                            // the catch and never sent.
                            JSONObject paramObj = obj.getJSONObject("param_pairs");
                            if (paramObj.has("action")) {
                                if (paramObj.getString("action").contentEquals("vs_app")) {
                                    Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(obj.getString("code"));
                                    if (intent == null) {
                                        intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=" + obj.getString("code")));
                                    }
                                    // NEW_TASK is required because the activity is started from a
                                    // Service context, not from an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                    return;
                                }
                            }
                        }

                        if (obj.getString("protocol").contentEquals("tcp") || obj.getString("protocol").contentEquals("global_cache")) {
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            ls_tcp.sendCommand(addrArr[0], addrPort, obj.getString("sub_address"), Fun.hexToByte(obj.getString("code_hex")), (int) delayDouble);
                        } else if (obj.getString("protocol").contentEquals("udp")) {
                            Log.e("control obj", obj.toString());
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            Log.e("control addrArr", addrArr[0] + " : " + addrPort);
                            ls_udp.sendCommand(addrArr[0], addrPort, obj.getString("sub_address"), Fun.hexToByte(obj.getString("code_hex")), (int) delayDouble);
                        } else if (obj.getString("protocol").contentEquals("soap")) {
                            String[] addrArr = obj.getString("address").split(":");
                            int addrPort = 80;
                            if (addrArr.length == 2) {
                                addrPort = Integer.parseInt(addrArr[1]);
                            }
                            JSONObject httpObj = null;
                            if (obj.has("http")) {
                                httpObj = obj.getJSONObject("http");
                            }
                            if (httpObj != null) {
                                // Fill the placeholders in the request content
                                String[] valueArr = value.split("&#124;");
                                String content = httpObj.getString("content");
                                // This split is computed but never used.
                                String[] contentArr = content.split("\\|");
                                if (content.contains("[time]")) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    long val = 0;
                                    // A value of "-1" or "" means time zero. Otherwise seconds are
                                    // formatted as a UTC clock time, so 3725 becomes "01:02:05".
                                    // Times of 24 hours or more wrap around.
                                    if (!value.contentEquals("-1") && !value.contentEquals("")) {
                                        val = Long.parseLong(valueArr[0]);
                                    }
                                    // Only one placeholder kind is filled. If [time] is present,
                                    // [value] is left as is. If the value has fewer than two
                                    // fields, [value] stays literal.
                                    content = httpObj.getString("content").replace("[time]", sdf.format(new Date(val * 1000)));
                                } else if (content.contains("[value]")) {
                                    if (valueArr.length > 1) {
                                        content = httpObj.getString("content").replace("[value]", valueArr[1]);
                                    }
                                }
                                // This writes into the object queued below, so the interface
                                // receives the filled content.
                                httpObj.put("content", content);
                            }
                            // A running interface is reused. Otherwise a fresh one is created that
                            // inherits the device list of the stopped one, so known devices
                            // survive a restart. The same pattern repeats for every extend
                            // protocol below.
                            if (protocolObj.has("http") && ((ExtendInterface) protocolObj.get("http")).isRunning()) {

                            } else {
                                InterfaceHttp interHttp = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("http")) {
                                    interHttp.setDeviceArr(((ExtendInterface) protocolObj.get("http")).getDeviceArr());
                                }
                                protocolObj.put("http", interHttp);
                            }
                            ((InterfaceHttp) protocolObj.get("http")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("ble")) {
                            JSONObject bleObj = new JSONObject();
                            bleObj.put("device_id", deviceIDInt);
                            bleObj.put("control_id", controlIDInt);
                            bleObj.put("gp", gpNum);
                            bleObj.put("value", value);
                            // The code is "service|characteristic|command". With fewer than two
                            // parts, codeArr[1] throws and the command is dropped. With exactly
                            // two parts, nothing is sent.
                            String[] codeArr = obj.getString("code").split("\\|");
                            bleObj.put("service_uuid", codeArr[0]);
                            bleObj.put("char_uuid", codeArr[1]);
                            // A length of 17 matches the "AA:BB:CC:DD:EE:FF" MAC format. Other
                            // addresses are skipped without a log.
                            if (obj.getString("address").length() == 17 && codeArr.length >= 3) {
                                // bleObj carries the original IDs, group and value along with the
                                // command, for use by the BLE listener.
                                ls_ble.sendCommand(obj.getString("address"), codeArr[0], codeArr[1], Fun.controlCodeToHex(codeArr[2]), (double) delayDouble, bleObj);
                            }
                        } else if (obj.getString("protocol").contentEquals("wemo")) {
                            if (protocolObj.has("wemo") && ((ExtendInterface) protocolObj.get("wemo")).isRunning()) {

                            } else {
                                InterfaceWemo interWemo = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("wemo")) {
                                    interWemo.setDeviceArr(((ExtendInterface) protocolObj.get("wemo")).getDeviceArr());
                                }
                                protocolObj.put("wemo", interWemo);
                            }
                            ((InterfaceWemo) protocolObj.get("wemo")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("onvif")) {
                            if (protocolObj.has("onvif") && ((ExtendInterface) protocolObj.get("onvif")).isRunning()) {

                            } else {
                                InterfaceOnvif interOnvif = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("onvif")) {
                                    interOnvif.setDeviceArr(((ExtendInterface) protocolObj.get("onvif")).getDeviceArr());
                                }
                                protocolObj.put("onvif", interOnvif);
                            }
                            ((InterfaceOnvif) protocolObj.get("onvif")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("hue")) {
                            if (protocolObj.has("hue") && ((ExtendInterface) protocolObj.get("hue")).isRunning()) {

                            } else {
                                InterfaceHue interHue = new InterfaceHue(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("hue")) {
                                    interHue.setDeviceArr(((ExtendInterface) protocolObj.get("hue")).getDeviceArr());
                                }
                                protocolObj.put("hue", interHue);
                            }
                            ((InterfaceHue) protocolObj.get("hue")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("zwave")) {
                            if (protocolObj.has("zwave") && ((ExtendInterface) protocolObj.get("zwave")).isRunning()) {

                            } else {
                                InterfaceZWaveDongle interZWave = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("zwave")) {
                                    interZWave.setDeviceArr(((ExtendInterface) protocolObj.get("zwave")).getDeviceArr());
                                }
                                protocolObj.put("zwave", interZWave);
                            }
                            ((InterfaceZWaveDongle) protocolObj.get("zwave")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("uhoo")) {
                            if (protocolObj.has("uhoo") && ((ExtendInterface) protocolObj.get("uhoo")).isRunning()) {

                            } else {
                                InterfaceUHoo interUHoo = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("uhoo")) {
                                    interUHoo.setDeviceArr(((ExtendInterface) protocolObj.get("uhoo")).getDeviceArr());
                                }
                                protocolObj.put("uhoo", interUHoo);
                            }
                            ((InterfaceUHoo) protocolObj.get("uhoo")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("telnet")) {
                            if (protocolObj.has("telnet") && ((ExtendInterface) protocolObj.get("telnet")).isRunning()) {

                            } else {
                                InterfaceTelnet interTelnet = new InterfaceTelnet(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("telnet")) {
                                    interTelnet.setDeviceArr(((ExtendInterface) protocolObj.get("telnet")).getDeviceArr());
                                }
                                protocolObj.put("telnet", interTelnet);
                            }
                            ((InterfaceTelnet) protocolObj.get("telnet")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("modbus")) {
                            if (protocolObj.has("modbus") && ((ExtendInterface) protocolObj.get("modbus")).isRunning()) {

                            } else {
                                InterfaceModbus interModbus = new InterfaceModbus(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("modbus")) {
                                    interModbus.setDeviceArr(((ExtendInterface) protocolObj.get("modbus")).getDeviceArr());
                                }
                                protocolObj.put("modbus", interModbus);
                            }
                            ((InterfaceModbus) protocolObj.get("modbus")).addCommandToQueue(obj);
                        } else if (obj.getString("protocol").contentEquals("http")) {
                            if (protocolObj.has("http") && ((ExtendInterface) protocolObj.get("http")).isRunning()) {

                            } else {
                                InterfaceHttp interHttp = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                                if (protocolObj.has("http")) {
                                    interHttp.setDeviceArr(((ExtendInterface) protocolObj.get("http")).getDeviceArr());
                                }
                                protocolObj.put("http", interHttp);
                            }
                            ((InterfaceHttp) protocolObj.get("http")).addCommandToQueue(obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
