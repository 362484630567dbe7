package com.brilarex.haserver;
import android.app.Service;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.components.BleListener;
import com.brilarex.haserver.components.ClientListener;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.components.TcpListener;
import com.brilarex.haserver.components.UdpDevice;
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
import com.brilarex.haserver.utils.DevicePingHandler;
import com.brilarex.haserver.utils.FileHandler;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.HttpPostAsyncTask;
import com.brilarex.haserver.utils.OnvifAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAService extends Service {

    private JSONArray deviceArr;
    private ClientListener ls_c;
    private UdpListener ls_udp;
    private TcpListener ls_tcp;
    private BleListener ls_ble;

    private GWListener ls_gw;
    public int state = 0;
    public int gwFailCount = 0;
    private JSONObject protocolObj = new JSONObject();
    private Main.UiListener uiListener = null;

    private long prev_ck_trigger_time = 0;

    private boolean isStarted = false;

    private void init(boolean isRestart) {
        gwFailCount = 0;
        isStarted = true;

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction("com.zj.usbconn.USB");
            registerReceiver(usbReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //TURN ON LISTENERS
            Device.UpdateHandler tcpInitHandler = new Device.UpdateHandler() {
                @Override
                public void onConnect(String cid) {

                }

                @Override
                public int onReceive(String cid, String command, String value) {
                    updateDeviceStatus(cid, "", value);
                    return 0;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                @Override
                public void onReady(String id) {
                    try {
                        String[] hpArr;
                        //add devices address to listener
                        for (int i = 0; i < deviceArr.length(); i++) {
                            if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("tcp") ||
                                    deviceArr.getJSONObject(i).getString("protocol").contentEquals("global_cache")) {
                                hpArr = deviceArr.getJSONObject(i).getString("address").split(":");
                                if (hpArr.length == 2)
                                    ls_tcp.addAddress(hpArr[0], Integer.parseInt(hpArr[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }
            };

            ls_tcp = new TcpListener(getApplicationContext(), tcpInitHandler, mainListener);

            //UDP LISTENER AND FEEDBACK
            UdpDevice.UpdateHandler udpInitHandler = new UdpDevice.UpdateHandler() {
                @Override
                public void onConnect(String cid) {

                }

                @Override
                public int onReceive(String cid, String command, String value) {
                    return 0;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                @Override
                public void onReady(String id) {
                    try {
                        String[] hpArr;
                        for (int i = 0; i < deviceArr.length(); i++) {
                            if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("udp")) {
                                hpArr = deviceArr.getJSONObject(i).getString("address").split(":");
                                ls_udp.addAddress(hpArr[0], Integer.parseInt(hpArr[1]), deviceArr.getJSONObject(i).getInt("id"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }
            };

            //INIT UDP LISTENER AND FEEDBACK
            ls_udp = new UdpListener(getApplicationContext(), udpInitHandler, mainListener);

            //SEND FEEDBACK INFO TO GATEWAY

            ls_gw = new GWListener(getApplicationContext(), new Device.UpdateHandler() {
                @Override
                public void onConnect(String cid) {
                    if (cid.contentEquals("connecting")) {
                        state = 2;
                    } else if (cid.contentEquals("connected")) {
                        state = 5;
                        gwFailCount = 0;
                    } else if (cid.contentEquals("failed")) {
                        state = 3;
                        gwFailCount++;
                        if (gwFailCount > 5) {
                            state = 0;
                            end();
                            restart();
                        }
                    }
                }

                @Override
                public int onReceive(String command, String cid, String value) {
                    Log.e("onReceive", command + " : " + value);
                    if (command.contentEquals("FC")) {
                        //FC|deviceID|ControlID|OnOff|Dim|Red|Green|Blue
                        try {
                            String[] vs = value.split("\\|");
                            if (vs.length == 7)
                                feedbackControl(vs[1], vs[2], vs[3], vs[4], vs[5], vs[6]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (command.contentEquals("UD")) {
                        //UD|device|deviceID|FeedBackCode(Command)
                        try {
                            JSONObject sObj = new JSONObject();
                            String[] vs = value.split("\\|");
                            if (vs[0].contentEquals("device")) {
                                sObj.put("action", "ck_" + vs[0]);
                                sObj.put("gateway_id", cid);
                                sObj.put("device_id", vs[1]);
                                String s = Fun.post(Fun.server_api, sObj).replace("\\x", "\\\\x").trim();
                                JSONObject jo = new JSONObject(s);
                                if (jo.getString("result").contentEquals("1")) {
                                    updateDevice(jo.getJSONObject("data"));
                                }

                            } else if (vs[0].contentEquals("gw")) {
                                //UD|gw|gwid
                                updateVSInfo(cid);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (command.contentEquals("DL")) {
                        //DL|device|deviceID
                        String[] vs = value.split("\\|");
                        if (vs.length == 2) {
                            if (vs[0].contentEquals("device")) {
                                deleteDevice(vs[1]);
                            }
                        }

                    } else if (command.contentEquals("QR")) {
                        if (uiListener != null) {
                            uiListener.onUpdate(1, value);
                        }

                    } else if (command.contentEquals("CT")) {
                        //CT|device|deviceID|controlID|0|64h9n905
                        String[] vs = value.split("\\|");
                        if (vs.length == 6) {
                            if (vs[0].contentEquals("device")) {
                                initControlDevice(vs[1], vs[2], vs[3], vs[4], vs[5]);
                            }
                        }
                    } else if (command.contentEquals("PN")) {
                        String[] vs = value.split("\\|");

                        if (vs.length == 2 || vs.length == 3) {
                            try {
                                JSONObject sObj = new JSONObject();
                                if (vs.length == 2) {
                                    //PN|[IP]|[port]
                                    sObj.put("address", vs[0]);
                                    sObj.put("port", Integer.parseInt(vs[1]));
                                } else { //vs.length==3
                                    //PN|[IP]|[port]|[writeDataInHex]
                                    sObj.put("address", vs[0]);
                                    sObj.put("port", Integer.parseInt(vs[1]));
                                    sObj.put("write_data", new String(Fun.hexToByte(vs[2])));
                                }
                                new DevicePingHandler(getApplicationContext(), sObj, new DevicePingHandler.Listener() {

                                    int state = 0;

                                    @Override
                                    public void onFound(JSONObject jo) {
                                        state = 1;
                                        try {
                                            ls_gw.sendCommand("PN", new String[]{"1"});
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(int type) {

                                    }

                                    @Override
                                    public void onComplete() {
                                        if (state == 0) {
                                            //notFound
                                            try {
                                                ls_gw.sendCommand("PN", new String[]{"0"});
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        state = 2;
                                    }
                                }).execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (command.contentEquals("SY")) {
                        // restart the program & set guid
                        String[] vs = value.split("\\|");
                        if (vs.length == 1) {
                            //only restart device.
                            if (vs[0].contentEquals("restart")) {
                                end(true);
                                restart();
                            }
                        } else if (vs.length == 2) {
                            if (vs[0].contentEquals("gwid")) {
                                if (!vs[1].contentEquals("")) {
                                    DatabaseManager control = new DatabaseManager(getApplicationContext());
                                    try {
                                        control.setSsid(vs[1]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    control.close();
                                    FileHandler.deleteInternalFile(getApplicationContext(), "qrcode.png");
                                }
                                end(true);
                                restart();
                            }
                        }
                    } else if (command.contentEquals("IF")) {
                        //IF|Wemo|deviceID|0 or 1
                        try {
                            String[] vs = value.split("\\|");
                            if (vs[0].contentEquals("ZWaveDongle")) {
                                //IF|ZwaveDongle|1|CFD1
                                boolean isNew = false;
                                if (!protocolObj.has("zwave")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("zwave")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceZWaveDongle obj = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("zwave", obj);
                                }

                                ((InterfaceZWaveDongle) protocolObj.get("zwave")).control(vs[1]);
                            } else if (vs[0].contentEquals("Tcp")) {
                                //IF|Tcp|ip:port|cmd|isBinary
                                String[] hpArr = vs[1].split("\\:");
                                if (hpArr.length != 2)
                                    return 0;
                                try {
                                    int portNumber = Integer.parseInt(hpArr[1]);
                                    newTcpCommand(hpArr[0], portNumber, vs[2], vs[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (vs[0].contentEquals("SensorMon")) {
                                //IF|SensorMon|IL|deviceID
                                Log.e("SensorMon", vs[1] + "|" + vs[2]);
                                if (vs[1].contentEquals("IL")) {
                                    JSONObject controlObj = null;
                                    DatabaseManager control = new DatabaseManager(getApplicationContext());

                                    try {
                                        controlObj = control.getDeviceById(Integer.parseInt(vs[2]));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        control.close();
                                        String[] addressPortArr = controlObj.getString("address").split(":");
                                        int port = addressPortArr.length == 2 ? Integer.parseInt(addressPortArr[1]) : 80;
                                        ls_tcp.sendCommand(addressPortArr[0], port, controlObj.getString("sub_address"), "IL000000\n".getBytes(), 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (vs[0].contentEquals("Wemo")) {
                                //IF|Wemo|devicID|0 or 1
                                boolean isNew = false;
                                if (!protocolObj.has("wemo")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("wemo")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceWemo obj = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("wemo", obj);
                                }

                                ((InterfaceWemo) protocolObj.get("wemo")).control(vs[1]);
                            } else if (vs[0].contentEquals("Onvif")) {
                                //IF|Onvif|ControlID|deviceID|0 or 1
                                boolean isNew = false;
                                if (!protocolObj.has("onvif")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("onvif")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceOnvif obj = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("onvif", obj);
                                }

                                final String control_id = value.substring(value.indexOf("|") + 1);
                                if (isNew) {
                                    // a new interface needs discovery to finish before it can control
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(OnvifAsyncTask.WS_DISCOVERY_TIMEOUT + 2000);
                                                ((InterfaceOnvif) protocolObj.get("onvif")).control(control_id);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    thread.start();
                                } else ((InterfaceOnvif) protocolObj.get("onvif")).control(control_id);
                            } else if (vs[0].contentEquals("UHoo")) {
                                //IF|UHoo|ControlID|deviceID
                                boolean isNew = false;
                                if (!protocolObj.has("uhoo")) {
                                    isNew = true;
                                } else if (!((ExtendInterface) protocolObj.get("uhoo")).isRunning()) {
                                    isNew = true;
                                }
                                if (isNew) {
                                    InterfaceUHoo obj = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                                    protocolObj.put("uhoo", obj);
                                }

                                int spi = value.indexOf("|");
                                String control_id = value.substring(spi + 1);
                                ((InterfaceUHoo) protocolObj.get("uhoo")).control(control_id);
                            } else if (vs[0].contentEquals("TimeTable")) {
                                //Update cmd for TimeTable
                                Log.e("HAService", "IFTimeTable");
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|TimeTable|update|TIME_TABLE_ID
                                        //IF|TimeTable|update|TIME_TABLE_ID|SECTION_ID
                                        JSONObject sObj = new JSONObject();
                                        sObj.put("id", vs[2]);
                                        int api = 0;
                                        if (vs.length == 3) {
                                            api = HttpPostAsyncTask.UPDATE_TIME_TABLE;
                                        } else if (vs.length == 4) {
                                            api = HttpPostAsyncTask.UPDATE_LIGHTING_PLAN;
                                            sObj.put("section_id", vs[3]);
                                        }

                                        new HttpPostAsyncTask(getApplicationContext(), api, sObj, new HttpPostAsyncTask.Listener() {
                                            @Override
                                            public void onSuccess(JSONObject jObj) {

                                            }

                                            @Override
                                            public void onError(JSONObject jObj) {
                                            }
                                        }).execute();

                                        //Update ACPlan Trigger Time Table
                                        if (vs.length == 4) {
                                            JSONObject sObj2 = new JSONObject(sObj.toString());
                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_AC_PLAN, sObj2, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("LightingPlan")) {
                                //Update or reset cmd for LightingPlan
                                Log.e("HAService", "IFLightingPlan");
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|LightingPlan|update|LIGHTING_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_LIGHTING_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    } else if (vs[1].contentEquals("reset")) {
                                        if (prev_ck_trigger_time == 0) {
                                            prev_ck_trigger_time = 120000;
                                        } else {
                                            prev_ck_trigger_time = 0;
                                        }
                                    }
                                }

                            } else if (vs[0].contentEquals("AcPlan")) {
                                //Update or reset cmd for AcPlan
                                Log.e("HAService", "IFAcPlan");
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|AcPlan|update|AC_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_AC_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    } else if (vs[1].contentEquals("reset")) {
                                        if (prev_ck_trigger_time == 0) {
                                            prev_ck_trigger_time = 120000;
                                        } else {
                                            prev_ck_trigger_time = 0;
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("SensorPlan")) {
                                //Update cmd for SensorPlan
                                Log.e("HAService", "IFSensorPlan");
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|SensorPlan|update|SENSOR_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_SENSOR_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("AcSensorPlan")) {
                                //Update cmd for AcSensorPlan
                                Log.e("HAService", "IFAcSensorPlan");
                                if (vs.length > 1) {
                                    if (vs[1].contentEquals("update")) {
                                        //IF|AcSensorPlan|update|SENSOR_PLAN_ID|SECTION_ID
                                        if (vs.length == 4) {
                                            JSONObject sObj = new JSONObject();
                                            sObj.put("id", vs[2]);
                                            sObj.put("section_id", vs[3]);

                                            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.UPDATE_AC_SENSOR_PLAN, sObj, new HttpPostAsyncTask.Listener() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {

                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                }
                                            }).execute();
                                        }
                                    }
                                }
                            } else if (vs[0].contentEquals("Layer")) {
                                //IF|Layer|1|on|1
                                Log.e("HAService", "IFLayer");
                                if (vs.length > 3) {
                                    String layer_area_id = vs[1];
                                    String onoff = vs[2];
                                    String colorState = vs[3];

                                    //setControl to each devices
                                    if (layer_area_id.contentEquals("")) return 0;
                                    for (int i = 0; i < deviceArr.length(); i++) {
                                        if (deviceArr.getJSONObject(i).getString("area_id").contentEquals(layer_area_id)) {
                                            JSONArray ja = deviceArr.getJSONObject(i).getJSONArray("control");
                                            try {
                                                String gp = "";
                                                String dsp = "";
                                                String delay = "0";
                                                if (onoff.contentEquals("on")) {
                                                    if (ja.length() > 0) {
                                                        dsp = ja.getJSONObject(0).getString("id");
                                                        gp = ja.getJSONObject(0).getJSONObject("param_pairs").getString("gp");
                                                        delay = ja.getJSONObject(0).getString("delay");
                                                    }

                                                } else if (onoff.contentEquals("off")) {
                                                    if (ja.length() > 1) {
                                                        dsp = ja.getJSONObject(1).getString("id");
                                                        gp = ja.getJSONObject(1).getJSONObject("param_pairs").getString("gp");
                                                        delay = ja.getJSONObject(1).getString("delay");
                                                    }
                                                }
                                                if (!dsp.contentEquals("")) {
                                                    initControlDevice(deviceArr.getJSONObject(i).getString("id"),
                                                            gp,
                                                            dsp,
                                                            colorState, delay);

                                                    if (ls_gw != null) {
                                                        //FeedBack Control Action to Gateway
                                                        ls_gw.sendCommand("FB", new String[]{"device", deviceArr.getJSONObject(i).getString("id"), gp, dsp, colorState});
                                                    }
                                                    Thread.sleep((long) Math.floor(Double.parseDouble(delay) * 1000)); //delay seconds.
                                                }

                                                if (onoff.contentEquals("dim")) {
                                                    for (int j = 0; j < ja.length(); j++) {
                                                        if (ja.getJSONObject(j).getString("type").contentEquals("sld")) {
                                                            dsp = ja.getJSONObject(j).getString("id");
                                                            gp = ja.getJSONObject(j).getJSONObject("param_pairs").getString("gp");
                                                            delay = ja.getJSONObject(j).getString("delay");
                                                            break;
                                                        }
                                                    }
                                                    initControlDevice(deviceArr.getJSONObject(i).getString("id"),
                                                            gp,
                                                            dsp,
                                                            colorState, delay);

                                                    if (ls_gw != null) {
                                                        //FeedBack Control Action to Gateway
                                                        ls_gw.sendCommand("FB", new String[]{"device", deviceArr.getJSONObject(i).getString("id"), gp, dsp, colorState});
                                                    }
                                                    Thread.sleep((long) Math.floor(Double.parseDouble(delay) * 1000)); //delay seconds.
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return 0;
                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                @Override
                public void onReady(String id) {
                    Log.e("HAService", "onReady: sys_mode: ");
                    updateVSInfo(id);
                }
            }, mainListener);

            //CLIENT LISTENER
            ls_c = new ClientListener(getApplicationContext(), new Device.UpdateHandler() {
                @Override
                public void onConnect(String cid) {

                }

                @Override
                public int onReceive(String command, String cid, String value) {
                    if (command.contentEquals("HI")) {
                        //HI|FeedBackInfo(gwid|gatewayName)
                        DatabaseManager control = new DatabaseManager(getApplicationContext());
                        String gatewayName = "";
                        try {
                            gatewayName = control.getName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        control.close();
                        try {
                            if (ls_c != null)
                                ls_c.sendCommand(cid, "HI" + Fun.getSsid(getApplicationContext()) + "|" + gatewayName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return 0;
                }

                @Override
                public int onCloseSocket(String cid) {
                    return 0;
                }

                @Override
                public void onReady(String id) {

                }

                @Override
                public JSONObject getData(int id, String type) {
                    return null;
                }
            }, mainListener, Fun.c_port);

            //BLE LISTENER
            ls_ble = new BleListener(getApplicationContext(), new BleListener.Listener() {
                @Override
                public void onReady() {
                    String mac;
                    //add devices address to listener
                    try {
                        for (int i = 0; i < deviceArr.length(); i++) {
                            if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("ble")) {
                                mac = deviceArr.getJSONObject(i).getString("address");
                                if (mac.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
                                    ls_ble.addAddress(mac, null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String mac, String value) {
                    try {
                        updateDeviceStatus(mac, "", value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, mainListener);

            DatabaseManager control = new DatabaseManager(this);
            protocolObj = new JSONObject();
            for (int i = 0; i < deviceArr.length(); i++) {
                if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("wemo")) {
                    boolean isNew = false;
                    if (!protocolObj.has("wemo")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("wemo")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceWemo obj = new InterfaceWemo(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("wemo"));
                        protocolObj.put("wemo", obj);
                    }

                    ((InterfaceWemo) protocolObj.get("wemo")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("onvif")) {
                    boolean isNew = false;
                    if (!protocolObj.has("onvif")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("onvif")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceOnvif obj = new InterfaceOnvif(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("onvif"));
                        protocolObj.put("onvif", obj);
                    }
                    ((InterfaceOnvif) protocolObj.get("onvif")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("hue")) {
                    boolean isNew = false;
                    if (!protocolObj.has("hue")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("hue")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceHue obj = new InterfaceHue(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("hue"));
                        protocolObj.put("hue", obj);
                    }
                    ((InterfaceHue) protocolObj.get("hue")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("zwave")) {
                    boolean isNew = false;
                    if (!protocolObj.has("zwave")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("zwave")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceZWaveDongle obj = new InterfaceZWaveDongle(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("zwave"));
                        protocolObj.put("zwave", obj);
                    }
                    ((InterfaceZWaveDongle) protocolObj.get("zwave")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("uhoo")) {
                    boolean isNew = false;
                    if (!protocolObj.has("uhoo")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("uhoo")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceUHoo obj = new InterfaceUHoo(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("uhoo"));
                        protocolObj.put("uhoo", obj);
                    }
                    ((InterfaceUHoo) protocolObj.get("uhoo")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("telnet")) {
                    boolean isNew = false;
                    if (!protocolObj.has("telnet")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("telnet")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceTelnet obj = new InterfaceTelnet(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("telnet"));
                        protocolObj.put("telnet", obj);
                    }
                    ((InterfaceTelnet) protocolObj.get("telnet")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("modbus")) {
                    boolean isNew = false;
                    if (!protocolObj.has("modbus")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("modbus")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceModbus obj = new InterfaceModbus(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("modbus"));
                        protocolObj.put("modbus", obj);
                    }
                    ((InterfaceModbus) protocolObj.get("modbus")).addDevice(deviceArr.getJSONObject(i));
                } else if (deviceArr.getJSONObject(i).getString("protocol").contentEquals("http")) {
                    boolean isNew = false;
                    if (!protocolObj.has("http")) {
                        isNew = true;
                    } else if (!((ExtendInterface) protocolObj.get("http")).isRunning()) {
                        isNew = true;
                    }
                    if (isNew) {
                        InterfaceHttp obj = new InterfaceHttp(getApplicationContext(), listener_extendInterface);
                        obj.setPollingDelay(control.getPollingDelay("http"));
                        protocolObj.put("http", obj);
                    }
                    ((InterfaceHttp) protocolObj.get("http")).addDevice(deviceArr.getJSONObject(i));
                }
            }
            control.close();

            //Check Lighting Plan, then Sensor Plan
            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_LIGHTING_PLAN, null, new HttpPostAsyncTask.Listener() {
                @Override
                public void onSuccess(JSONObject jObj) {
                    try {
                        new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_SENSOR_PLAN, null, new HttpPostAsyncTask.Listener() {
                            @Override
                            public void onSuccess(JSONObject jObj) {

                            }

                            @Override
                            public void onError(JSONObject jObj) {

                            }
                        }).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(JSONObject jObj) {

                }
            }).execute();

            //Check AC Plan
            new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_AC_PLAN, null, new HttpPostAsyncTask.Listener() {
                @Override
                public void onSuccess(JSONObject jObj) {
                    try {
                        new HttpPostAsyncTask(getApplicationContext(), HttpPostAsyncTask.CHECK_AC_SENSOR_PLAN, null, new HttpPostAsyncTask.Listener() {
                            @Override
                            public void onSuccess(JSONObject jObj) {

                            }

                            @Override
                            public void onError(JSONObject jObj) {

                            }
                        }).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(JSONObject jObj) {

                }
            }).execute();

        } catch (Exception e) {
            e.printStackTrace();
            state = 3;
        }
    }

}
