/*
 * Stand-in for the USB Z-Wave dongle driver (com.tronico.kuju), which is not served by any package
 * registry: a dongle that is always present. Inclusion adds the next node id, exclusion removes
 * the newest node, and switch and level calls store the node's value and report it back as a
 * data update (message 11), as the real dongle does. No radio is driven.
 */
package com.tronico.kuju;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

/**
 * Hands each event to the listener given by setOnMessageSendListener as a Message whose Bundle
 * holds NodeID, DataType, Endpoint and at most one value; with no listener, as before setting it
 * or after closeDev, events are dropped. Calls on a node id not in the list return 4.
 */
public class Controller {
    private SendMessageToGatewayListener listener;
    private ArrayList<DeviceInfo> nodes = new ArrayList<>();
    private int nextNodeId = 2;
    private int[] levels = new int[256];

    public Controller(Context context, UsbDevice device) {
    }

    public void setOnMessageSendListener(SendMessageToGatewayListener listener) {
        this.listener = listener;
    }

    private void send(int what, int nodeId, int dataType, String key, int value, int endpoint) {
        Message msg = Message.obtain();
        msg.what = what;
        Bundle data = new Bundle();
        data.putInt("NodeID", nodeId);
        data.putInt("DataType", dataType);
        data.putInt("Endpoint", endpoint);
        if (key != null) data.putInt(key, value);
        msg.setData(data);
        if (listener != null) listener.sendMessageToGateway(msg);
    }

    public int initDevice() {
        send(0, 0, 0, null, 0, 0);
        return 0;
    }

    public ArrayList<DeviceInfo> getNodeList() {
        return new ArrayList<>(nodes);
    }

    public int startInclusion() {
        send(4, 0, 0, null, 0, 0);
        DeviceInfo d = new DeviceInfo();
        d.nodeId = (byte) nextNodeId++;
        nodes.add(d);
        send(5, d.nodeId, 0, null, 0, 0);
        send(6, 0, 0, null, 0, 0);
        return 0;
    }

    public int stopInclusion() {
        return 0;
    }

    public int startExclusion() {
        send(8, 0, 0, null, 0, 0);
        if (nodes.size() > 0) {
            DeviceInfo d = nodes.remove(nodes.size() - 1);
            send(10, d.nodeId, 0, null, 0, 0);
        }
        send(9, 0, 0, null, 0, 0);
        return 0;
    }

    public int stopExclusion() {
        return 0;
    }

    private boolean has(int id) {
        for (DeviceInfo d : nodes) {
            if ((d.nodeId & 0xff) == id) return true;
        }
        return false;
    }

    public int setOnOff(int id, int value) {
        if (!has(id)) return 4;
        levels[id] = value == 0 ? 0 : 99;
        send(11, id, 8, "Value", value == 0 ? 0 : 255, 0);
        return 0;
    }

    public int SetMutilSwitchOnOff(int id, int endpoint, int value) {
        if (!has(id)) return 4;
        send(11, id, 9, "Value", value, endpoint);
        return 0;
    }

    public int CtrlDevByPercentage(int id, int percent) {
        if (!has(id)) return 4;
        levels[id] = percent;
        send(11, id, 10, "Position", percent, 0);
        return 0;
    }

    public int GetDevPercentage(int id) {
        if (!has(id)) return 4;
        send(11, id, 10, "Position", levels[id], 0);
        return 0;
    }

    public int StopDevChanging(int id) {
        return has(id) ? 0 : 4;
    }

    public int zWaveSetDefault() {
        nodes.clear();
        nextNodeId = 2;
        return 0;
    }

    public String byte2HexStrNonSpace(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < len; n++) {
            sb.append(String.format("%02X", b[n] & 0xff));
        }
        return sb.toString();
    }

    public void closeDev(boolean force) {
        listener = null;
    }
}
