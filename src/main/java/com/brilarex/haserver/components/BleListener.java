/*
 * Runs a background thread that tracks BLE peripherals by address, scans for them, opens GATT
 * connections and writes hex payloads to their characteristics, reporting each successful write to
 * the Listener. A caller's sendCommand either queues a write at once or parks it on the device;
 * scan results then lead to GattConnector, and onServicesDiscovered replays the parked command.
 * Queued writes sit in cmdList, spaced per device by each command's delay. Every 50 ms the run
 * loop prunes that list and hands its head to CommandSender. The AsyncTasks set the static flags
 * isGattConnecting and isCommandSending, and the GATT callbacks clear them, so connects and writes
 * run one at a time.
 */
package com.brilarex.haserver.components;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.utils.Fun;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleListener extends Thread {
    /**
     * Holds one entry per address, because addAddress ignores addresses already present; all
     * lookups go through getBleDeviceByAddress.
     */
    private ArrayList<BleDevice> bleDeviceList;
    /**
     * Pending writes in send order; copy-on-write so the GATT write callback can walk the list
     * while the loop thread removes entries.
     */
    private CopyOnWriteArrayList<Command> cmdList;
    private BluetoothAdapter BTAdapter;
    private Context c;
    private Listener listener;
    private HAService.MainListener mainListener;
    /**
     * Static, so these flags are shared by every instance; end() clears is_running, which stops
     * the run loop.
     */
    private static boolean is_running = false;
    private static boolean scanning = false;
    /**
     * Counts 50 ms loop passes since the last scan started; the rescan fires once it passes 600.
     */
    private int count = 0;
    private static boolean isCommandSending = false;
    private static boolean isGattConnecting = false;
    /**
     * Start time of the write in flight; the loop overrides a stuck isCommandSending flag 2000 ms
     * after this.
     */
    private static long commandSendTime = 0;

    /**
     * Name and address of each named device seen in the current scan, one entry per address;
     * startScan replaces it.
     */
    private JSONArray scanBleArr;

    /**
     * The thread starts at once; if setup throws, the error is shown as a toast and the thread is
     * never started.
     */
    public BleListener(Context c, Listener listener, HAService.MainListener mainListener) {
        super("BleListener");
        this.c = c;
        this.listener = listener;
        this.mainListener = mainListener;

        try {
            bleDeviceList = new ArrayList<BleDevice>();
            cmdList = new CopyOnWriteArrayList<Command>();
            resetAdapter();

            is_running = true;
            start();
        } catch (Exception e) {
            e.printStackTrace();
            debug("Bluetooth error: " + e.getMessage());
        }
    }


    /**
     * If no default adapter exists, the BTAdapter field keeps its previous value; enable() only
     * requests power-on and returns before the adapter is up.
     */
    private void resetAdapter() {
        BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (BTAdapter == null) {
            debug("Bluetooth not available");
            return;
        }else{
            if(!BTAdapter.isEnabled()){
                BTAdapter.enable();
            }
        }

        this.BTAdapter = BTAdapter;
    }

    /**
     * A second call for a known address returns early and drops its cmdObj; a new address starts a
     * scan task unless one is running, and resets the rescan counter.
     */
    public void addAddress(String bleAddress, JSONObject cmdObj){
        for(int i = 0; i < bleDeviceList.size(); i++){
            if(bleDeviceList.get(i).getAddress().contentEquals(bleAddress))
                return;
        }
        resetAdapter();

        BleDevice bd = new BleDevice(bleAddress);
        bd.setCmd(cmdObj);
        bleDeviceList.add(bd);

        if(!scanning){
            new BleScanner().execute();
            count = 0;
        }
    }

    public void deleteAddress(String bleAddress){
        try{
            // Walks backwards so remove(i) does not shift an unvisited entry into slot i.
            for(int i = bleDeviceList.size() - 1; i >= 0; i--){
                if(bleDeviceList.get(i).getAddress().contentEquals(bleAddress)){
                    if(bleDeviceList.get(i).gatt != null) {
                        bleDeviceList.get(i).gatt.disconnect();
                        bleDeviceList.get(i).gatt.close();
                        bleDeviceList.get(i).gatt = null;
                    }
                    bleDeviceList.remove(i);
                }
            }

            // Stops the running scan once every remaining device is found or was marked within 30
            // s; with an empty list 0 >= 0 holds, so the scan stops.
            if(scanning) {
                int connected_n = 0;
                for (int i = 0; i < bleDeviceList.size(); i++) {
                    if (bleDeviceList.get(i).isScanned() || !bleDeviceList.get(i).isScanAgain()) {
                        connected_n++;
                    }
                }

                if (connected_n >= bleDeviceList.size()) {
                    stopScan();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface Listener{
        public void onSuccess(String bleAddress, String data);
        public void onReady();
    }

    /**
     * Per-address state: the BluetoothDevice from the scan, its open GATT and a command parked
     * until the device is ready.
     */
    class BleDevice{
        private String address = "";
        private BluetoothDevice device;
        private long scanTime = 0;
        private JSONObject cmdObj = null;
        private boolean isScanned = false;
        private BluetoothGatt gatt;

        public BleDevice(String bleAddress) {
            this.address = bleAddress;
        }

        public void setCmd(JSONObject cmdObj){
            this.cmdObj = cmdObj;
        }

        public JSONObject getCmd(){
            return cmdObj;
        }

        public String getAddress() {
            return address;
        }

        public BluetoothDevice getDevice(){
            return device;
        }

        public BluetoothGatt getGatt(){
            return gatt;
        }

        public boolean isScanned(){
            return isScanned;
        }

        public void setDevice(BluetoothDevice device){
            isScanned = true;
            this.device = device;
        }

        /**
         * Called on disconnect; expects a non-null gatt and clears isScanned, so the device must
         * be found by a scan again before it can take writes.
         */
        public void resetDevice(){
            gatt.close();
            gatt = null;

            isScanned = false;
            device = null;
        }

        /**
         * autoConnect false asks for a direct connection; every device reports to the one shared
         * GattCallback.
         */
        public void connectGatt(){
            gatt = device.connectGatt(c, false, GattCallback);
        }

        /**
         * Used as the 'ready to write' test: true only after service discovery has filled the
         * service list.
         */
        public boolean isServiceDiscovered(){
            return gatt != null && gatt.getServices().size() > 0;
        }

        public void setScanTime(){
            scanTime = System.currentTimeMillis();
        }

        /**
         * True when more than 30 000 ms have passed since setScanTime; while scanTime is still 0
         * this is always true.
         */
        public boolean isScanAgain(){
            return System.currentTimeMillis() - scanTime > 30 * 1000;
        }
    }

    @Override
    public void run() {
        scanning = false;
        count = 0;

        while(is_running) {
            try {
                // While a connect is in flight, both sending and rescanning are skipped; only the
                // counter below keeps advancing.
                if(!isGattConnecting) {
                    // Send Command
                    if((!isCommandSending || System.currentTimeMillis() - commandSendTime >= 2*1000 ) && cmdList.size() > 0) {
                        // Removes commands whose gatt is gone or whose device is unknown, unfound
                        // or without services, and removes finished ones.
                        for (int i = 0; i < cmdList.size(); i++) {
                            if(cmdList.get(i).gatt == null){
                                cmdList.remove(i);
                                continue;
                            }

                            BleDevice bd = getBleDeviceByGatt(cmdList.get(i).gatt);
                            if(bd == null || !bd.isScanned() || !bd.isServiceDiscovered()){
                                cmdList.remove(i);
                                continue;
                            }

                            // State 0 means pending, 1 means the write succeeded, and each failed
                            // write subtracts one, so -3 (below -2) drops the command after its
                            // third failure.
                            if (cmdList.get(i).getState() == 1 || cmdList.get(i).getState() < -2) {
                                if (cmdList.get(i).getState() == 1){
                                    // The service and characteristic UUIDs are read from the
                                    // request object the command was queued with, so that object
                                    // must carry these keys; the value is the bytes last set on
                                    // the characteristic.
                                    String ret = cmdList.get(i).getData().getString("service_uuid") + "|" + cmdList.get(i).getData().getString("char_uuid") + "|" + new String(cmdList.get(i).bleCharacter.getValue());
                                    listener.onSuccess(getBleDeviceByGatt(cmdList.get(i).gatt).address, ret);
                                }
                                cmdList.remove(i);
                            }
                        }

                        if (cmdList.size() > 0) {
                            // Only the queue head is sent, once its scheduled time is reached and
                            // it is not in flight; a failed write clears isSending, so the head is
                            // tried again on a later pass.
                            if (cmdList.get(0).isSendTimeReach() && !cmdList.get(0).isSending()) {
                                if(cmdList.get(0).gatt != null) {
                                    BleDevice bd = getBleDeviceByGatt(cmdList.get(0).gatt);
                                    if(bd.isScanned() && bd.isServiceDiscovered())
                                        new CommandSender(cmdList.get(0)).execute();
                                }
                            }
                        }
                    }

                    // Re-Scan
                    if(count > 600){
                        // At 50 ms per pass, 600 passes is about 30 s plus loop work; BleScanner
                        // then decides whether scanning is still needed.
                        new BleScanner().execute();
                        count = 0;
                    }
                }
                Thread.sleep(50);
                count++;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e){
                // Errors are caught as well as exceptions, so one bad pass does not end the loop.
                e.printStackTrace();
            }
        }
        // Reached only after is_running is cleared; stops scanning and closes every GATT.
        end();
    }


    /**
     * Decides on a background thread: it starts a scan if any device is neither found nor marked
     * within 30 s, and otherwise stops scanning. For example, with 3 devices of which 2 are found,
     * 2 < 3 starts a scan.
     */
    class BleScanner extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {}

        @Override
        protected Void doInBackground(Void... params) {
            int connected_n = 0;
            for (int i = 0; i < bleDeviceList.size(); i++){
                if (bleDeviceList.get(i).isScanned() || !bleDeviceList.get(i).isScanAgain()) {
                    connected_n++;
                }
            }

            if(connected_n < bleDeviceList.size()){
                startScan();
            }else{
                stopScan();
            }
            return null;
        }
    }

    /**
     * Calls stopScan first, which also clears scanning, then starts both LE scanning and classic
     * discovery unless discovery is already running; scanning is set to true even in that case.
     */
    private synchronized void startScan() {
        Log.e("ble", "startScan");
        scanBleArr = new JSONArray();
        try{
            stopScan();
            if(!BTAdapter.isDiscovering()){
                BTAdapter.startLeScan(DeviceLeScanCallback);
                BTAdapter.startDiscovery();
                mainListener.showToast("BLE scanning...");
            }
            scanning = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears scanning even if the stop calls throw, so later callbacks see the scan as over.
     */
    private synchronized void stopScan(){
        try{
            if(BTAdapter != null) {
                BTAdapter.stopLeScan(DeviceLeScanCallback);
                BTAdapter.cancelDiscovery();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        scanning = false;
    }

    /**
     * Ignores devices with no name. Each named one is recorded once in scanBleArr, and a
     * registered device starts a connect.
     */
    public BluetoothAdapter.LeScanCallback DeviceLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] adv_data) {
            try{
                if(device.getName() != null) {
                    Log.e("ble", "onLeScan: " + device.getName() + " , " + device.getAddress());
                    boolean isInJson = false;
                    for(int i = 0; i < scanBleArr.length(); i++){
                        if(scanBleArr.getJSONObject(i).getString("address").contentEquals(device.getAddress())){
                            isInJson = true;
                            break;
                        }
                    }

                    if(!isInJson){
                        JSONObject scanBle = new JSONObject();
                        scanBle.put("name", device.getName());
                        scanBle.put("address", device.getAddress());
                        scanBleArr.put(scanBle);
                    }

                    BleDevice bd = getBleDeviceByDevice(device);
                    // Only one connect at a time; a registered device seen while another connects
                    // is left unmarked and is picked up by a later scan.
                    if (bd != null && !isGattConnecting){
                        bd.setDevice(device);

                        int stop_connected = 0;
                        for(int i = 0; i < bleDeviceList.size(); i++){
                            if (bleDeviceList.get(i).isScanned() || !bleDeviceList.get(i).isScanAgain()){
                                stop_connected++;
                            }
                        }

                        Log.e("ble", "BleScanner: " + stop_connected + " / " + bleDeviceList.size());
                        // Stops scanning once every registered device is found or recent, e.g. 3
                        // of 3; the connect below is started either way.
                        if(stop_connected >= bleDeviceList.size()){
                            stopScan();
                        }

                        new GattConnector(bd).execute();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Callbacks that still arrive after scanning was cleared stop the scan again.
            if(!scanning){
                stopScan();
            }
        }
    };

    /**
     * Shared by all devices; each callback finds its BleDevice by the gatt's device address.
     */
    public BluetoothGattCallback GattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A fresh connection starts service discovery and keeps isGattConnecting set
                    // until onServicesDiscovered; a connection that already has services ends the
                    // connecting phase here.
                    if(gatt.getServices().size() == 0) {
                        gatt.discoverServices();
                    }else{
                        isGattConnecting = false;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Clears both gates and resets the device, so the loop then prunes its
                    // commands because the device is no longer scanned.
                    isGattConnecting = false;
                    isCommandSending = false;
                    getBleDeviceByGatt(gatt).resetDevice();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The result goes to the first command with the same device address, service UUID and
            // characteristic UUID.
            for(int i = 0; i < cmdList.size(); i++){
                if(cmdList.get(i).isEquals(gatt, characteristic)){
                    if(status == BluetoothGatt.GATT_SUCCESS){
                        Log.e("ble", "onCharacteristicWrite: GATT_SUCCESS");
                        cmdList.get(i).setState(1);
                    }else{
                        Log.e("ble", "onCharacteristicWrite: GATT_FAIL");
                        cmdList.get(i).setState(cmdList.get(i).getState() - 1);
                        cmdList.get(i).setSending(false);
                    }
                    break;
                }
            }

            // Cleared whether or not any command matched, so the loop may send the next head at
            // once.
            isCommandSending = false;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainListener.showToast("BLE ready: " + gatt.getDevice().getName());
            // Cleared before the replay, because sendCommand would otherwise start another
            // GattConnector for a device that is not yet ready.
            isGattConnecting = false;
            BleDevice bd = getBleDeviceByGatt(gatt);
            JSONObject cmd = bd.getCmd();
            if(cmd != null){
                try {
                    sendCommand(bd.getAddress(), cmd.getString("service_uuid"), cmd.getString("char_uuid"), cmd.getString("hex"), cmd.getDouble("delay"), cmd.getJSONObject("requestObj"));
                    // The parked command is cleared only if the replay did not throw, so a command
                    // missing a key stays parked.
                    bd.setCmd(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isCommandSending = false;
        }
    };

    /**
     * One queued characteristic write: sendTime is the earliest send time in ms, and delay is the
     * gap before the next command to the same device.
     */
    class Command{
        private int state = 0;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic bleCharacter;
        private long sendTime = 0;
        private JSONObject dataObj = null;
        private boolean isSending = false;
        private long delay = 0;

        public Command(BluetoothGatt gatt, BluetoothGattCharacteristic bleCharacter, long sendTime, long delay, JSONObject dataObj){
            this.gatt = gatt;
            this.bleCharacter = bleCharacter;
            this.sendTime = sendTime;
            this.delay = delay;

            this.dataObj = dataObj;
        }

        public int getState(){
            return state;
        }

        public JSONObject getData(){
            return dataObj;
        }

        public boolean isSending(){
            return isSending;
        }

        public boolean isSendTimeReach(){
            return System.currentTimeMillis() >= sendTime;
        }

        public void write(){
            // Marked as sending before the write is issued so the loop does not launch it twice;
            // the outcome arrives in onCharacteristicWrite.
            setSending(true);
            gatt.writeCharacteristic(bleCharacter);
        }

        public void setState(int state){
            this.state = state;
        }

        public void setSending(boolean isSending){
            this.isSending = isSending;
        }

        public boolean isEquals(BluetoothGatt gatt, BluetoothGattCharacteristic bleCharacter){
            // compareTo == 0 on UUIDs means equality; the device match is by address string.
            return this.gatt.getDevice().getAddress().contentEquals(gatt.getDevice().getAddress()) && this.bleCharacter.getService().getUuid().compareTo(bleCharacter.getService().getUuid()) == 0 && this.bleCharacter.getUuid().compareTo(bleCharacter.getUuid()) == 0;
        }
    }

    class CommandSender extends AsyncTask<Void, Void, Void> {
        private Command cmd;

        /**
         * Runs on the loop thread, so the gate and timestamp are set before the task runs and the
         * next loop pass already sees them.
         */
        public CommandSender(Command cmd) {
            this.cmd = cmd;
            isCommandSending = true;
            commandSendTime = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }

        @Override
        protected Void doInBackground(Void... params) {
            cmd.write();
            return null;
        }
    }

    class GattConnector extends AsyncTask<Void, Void, Void> {
        private BleDevice bd;
        /**
         * Sets the connecting gate at once, on the caller's thread; the background step connects
         * only if services are not discovered yet.
         */
        public GattConnector(BleDevice bd){
            this.bd = bd;
            isGattConnecting = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!bd.isServiceDiscovered()){
                bd.connectGatt();
            }
            return null;
        }
    }

    /**
     * Returns false when the command is parked (device unknown, not found or not ready). It
     * returns true otherwise, including when no service or characteristic matches or the payload
     * is empty and nothing is queued.
     */
    public boolean sendCommand(String bleAddress, String service_uuid, String char_uuid, String hex, double delay, JSONObject requestObj){
        BleDevice bd = getBleDeviceByAddress(bleAddress);
        JSONObject cmdObj = null;
        try {
            cmdObj = new JSONObject();
            cmdObj.put("service_uuid", service_uuid);
            cmdObj.put("char_uuid", char_uuid);
            cmdObj.put("hex", hex);
            cmdObj.put("delay", delay);
            cmdObj.put("requestObj", requestObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(bd == null){
            // An unknown device is registered with the command parked on it, and addAddress starts
            // a scan.
            addAddress(bleAddress, cmdObj);
            return false;
        }

        if(!bd.isScanned()){
            bd.setCmd(cmdObj);
            return false;
        }

        // Parking replaces any command already parked, so only the latest survives; a connect
        // starts unless another is in flight.
        if(!bd.isServiceDiscovered()){
            bd.setCmd(cmdObj);
            if(!isGattConnecting)
                new GattConnector(bd).execute();
            return false;
        }

        BluetoothGatt gatt = bd.getGatt();
        List<BluetoothGattService> service_list = gatt.getServices();
        try {
            for(int i = 0; i < service_list.size(); i++) {
                // Matches by prefix of the lowercase UUID string, so callers may pass a short
                // leading part of the UUID but must pass it in lowercase; only the first matching
                // service is searched.
                if(service_list.get(i).getUuid().toString().toLowerCase(Locale.ENGLISH).startsWith(service_uuid)) {
                    List<BluetoothGattCharacteristic> char_list = service_list.get(i).getCharacteristics();
                    for(int j = 0; j < char_list.size(); j++) {
                        if(char_list.get(j).getUuid().toString().toLowerCase(Locale.ENGLISH).startsWith(char_uuid)) {
                            BluetoothGattCharacteristic bleCharacter = char_list.get(j);
                            byte[] value = Fun.hexToByte(hex);
                            Log.e("ble", "value: " + new String(value));
                            // An empty decoded payload queues nothing.
                            if(value.length > 0) {
                                boolean isFoundEmptyCmd = false;
                                // replace empty command
                                for(int m = 0; m < cmdList.size(); m++){
                                    // A pending command for the same characteristic that has not
                                    // been tried or failed takes the new bytes instead; it keeps
                                    // its own schedule and request object, and the new delay and
                                    // requestObj are dropped.
                                    if(cmdList.get(m).isEquals(gatt, char_list.get(j)) && cmdList.get(m).getState() == 0 && !cmdList.get(m).isSending()){
                                        cmdList.get(m).bleCharacter.setValue(value);
                                        cmdList.get(m).getData().put("value", new String(value));
                                        isFoundEmptyCmd = true;
                                        break;
                                    }
                                }

                                if(!isFoundEmptyCmd){
                                    bleCharacter.setValue(value);
                                    long t = System.currentTimeMillis();
                                    if(cmdList.size() > 0){
                                        // queue after the last pending command for the same device
                                        for(int m = cmdList.size() - 1; m >= 0; m--){
                                            if(cmdList.get(m).gatt.getDevice().getAddress().contentEquals(gatt.getDevice().getAddress())){
                                                // The new command is scheduled at the last
                                                // same-device command's sendTime plus its delay,
                                                // e.g. 5000 + 300 = 5300; a time already past sends
                                                // as soon as the head reaches it.
                                                t = cmdList.get(m).sendTime + cmdList.get(m).delay;
                                                break;
                                            }
                                        }
                                    }

                                    // The delay is truncated to whole ms (250.9 gives 250);
                                    // requestObj becomes the data that onSuccess later reads the
                                    // UUIDs from.
                                    cmdList.add(new Command(gatt, bleCharacter, t, ((long) delay), requestObj));
                                }
                            }
                            return true;
                        }
                    }
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }

    public void clearDevice(){
        // Each device is closed in its own try, so one without a GATT does not stop the rest.
        for(int i = 0; i < bleDeviceList.size(); i++){
            try{
                bleDeviceList.get(i).getGatt().disconnect();
                bleDeviceList.get(i).getGatt().close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // After the list is replaced, the loop's pruning finds no device for old commands and
        // removes them.
        bleDeviceList = new ArrayList<BleDevice>();
    }

    private void debug(String msg) {
        mainListener.showToast(msg);
    }

    public void end() {
        is_running = false;

        stopScan();
        clearDevice();
    }

    /**
     * Linear search returning the first address match; the device and gatt variants below reduce
     * to this.
     */
    private BleDevice getBleDeviceByAddress(String bleAddress){
        try {
            for (int i = 0; i < bleDeviceList.size(); i++) {
                if (bleDeviceList.get(i).getAddress().contentEquals(bleAddress))
                    return bleDeviceList.get(i);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    private BleDevice getBleDeviceByDevice(BluetoothDevice device){
        return getBleDeviceByAddress(device.getAddress());
    }

    private BleDevice getBleDeviceByGatt(BluetoothGatt gatt){
        return getBleDeviceByDevice(gatt.getDevice());
    }
}
