/*
 * Handles one connection as a Device subclass. proccessData dispatches incoming lines by their
 * two-letter prefix, and replies are queued rather than written directly, to be drained later by
 * ckAndSendNextCommand. A KE line sets the key and device id and answers with GR plus the
 * hex-encoded id and local IP. An NL line marks the connection ready and notifies the update
 * handler on a new thread. Most other prefixes are acknowledged with the prefix plus OK and
 * forwarded to updateHandler.onReceive through a short-lived ReceiveHandler thread, so the reading
 * thread never waits on the handler.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.Fun;

import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GW extends Device{

    /**
     * Maps the first three FU fields joined together to the array of distinct values seen after
     * them.
     */
    private JSONObject feedbackObj = new JSONObject();
    /**
     * Outgoing lines waiting for writeLine; sendCommand fills it and ckAndSendNextCommand drains
     * it on each call.
     */
    private ArrayList<String> cmdList = new ArrayList<String>();
    private String deviceName = "";
    public int testCount = 0;
    private boolean isReady = false;
    private long initTime = 0;
    private Context c;
    private UpdateHandler updateHandler;
    private HAService.MainListener mainListener;

    public GW(Context c, Socket s, UpdateHandler updateHandler, HAService.MainListener mainListener){
        super(s, updateHandler, "GW", mainListener);
        this.c = c;
        // Taken first so the readiness timeout in GWTCPThread counts from construction.
        initTime = System.currentTimeMillis();
        try {
            setCkConnection(true);
            this.updateHandler = updateHandler;
            this.mainListener = mainListener;
            setIsSendLowDelay(true);
            // An invalid socket is closed at once and only the failure is logged.
            if(isSocketValid()) {
                this.mainListener.log("New GW: "+getInetAddress());
            }else{
                this.mainListener.log( "Server error: GW init fail" );
                closeSocket();
            }
        }catch(Exception e){

        }
    }
    protected void proccessData(String line) {
        try {
            if(line.startsWith("KE")){
                setKey(line.substring(2));
                // The device id comes from Fun.getSsid on the context, not from the line.
                setDeviceId(Fun.getSsid(c));
                try {
                    String ip_addr = mainListener.getLocalIp();
                    // Both values are sent as hex of their default-charset bytes, then joined by
                    // "|" in sendCommand.
                    String deviceId = Fun.bytesToHex(getDeviceId().getBytes());
                    ip_addr = Fun.bytesToHex(ip_addr.getBytes());
                    sendCommand("GR",new String[]{deviceId, ip_addr});
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if (!line.startsWith("GR")) {
                if(line.endsWith("OK")){

                }
                else if(line.startsWith("FU")){
                    // Example: "FUa|b|c|x|y" gives key "abc" and adds x and y to its array once
                    // each; a line with fewer than four fields is ignored.
                    String ss[] = line.substring(2).split("\\|");
                    if (ss.length >= 4) {
                        String key = ss[0] + ss[1] + ss[2];
                        if (!feedbackObj.has(key)) {
                            feedbackObj.put(key, new JSONArray());
                        }
                        for (int i = 3; i < ss.length; i++) {
                            boolean found = false;
                            for (int j = 0; j < feedbackObj.getJSONArray(key).length(); j++) {
                                if (feedbackObj.getJSONArray(key).getString(j).contentEquals(ss[i])) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                feedbackObj.getJSONArray(key).put(ss[i]);
                            }
                        }
                    }
                }
                else if(line.startsWith("NL")) {
                    sendCommand("NL");
                    // Set after NL is queued; GWListener.sendCommand only sends to a GW once this
                    // is true.
                    isReady = true;
                    // onReady runs on its own thread so the handler cannot block the read loop.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateHandler.onReady(getDeviceId());
                        }
                    }).start();
                }
                else if(line.startsWith("UD")){
                    sendCommand("UDOK");
                    // UD passes the device id as param; the other forwarded prefixes pass an empty
                    // string.
                    ReceiveHandler receiveHandler = new ReceiveHandler( "UD", getDeviceId(), line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("DL")){
                    sendCommand("DLOK");
                    ReceiveHandler receiveHandler = new ReceiveHandler( "DL", "", line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("CT")){
                    sendCommand("CTOK");
                    ReceiveHandler receiveHandler = new ReceiveHandler( "CT", "", line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("QR")){
                    sendCommand("QROK");
                    ReceiveHandler receiveHandler = new ReceiveHandler( "QR", "", line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("PN")){
                    sendCommand("PNOK");
                    ReceiveHandler receiveHandler = new ReceiveHandler( "PN", "", line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("SY")){
                    sendCommand("SYOK");
                    ReceiveHandler receiveHandler = new ReceiveHandler( "SY", "", line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("IF")){
                    sendCommand("IFOK");
                    ReceiveHandler receiveHandler = new ReceiveHandler( "IF", "", line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("FC")){
                    sendCommand("FCOK");
                    ReceiveHandler receiveHandler = new ReceiveHandler( "FC", "", line.substring(2));
                    receiveHandler.start();
                }
                else if(line.startsWith("ER")){

                }
                else if(line.startsWith("HB")){
                    // HBOK itself already matched the OK branch above; any other heartbeat line is
                    // answered with HBOK.
                    if(!line.contentEquals("HBOK")) {
                        sendCommand("HBOK");
                    }
                }
                else if(line.startsWith("SC")){
                    // Only SCend lines are echoed back unchanged; other SC lines get no reply.
                    if(line.startsWith("SCend")){
                        sendCommand(line);
                    }
                }
                else {
                    // Any other prefix is acknowledged as its first two characters plus OK, so
                    // "ZZ12" gets "ZZOK". A line shorter than two characters throws here and is
                    // only printed.
                    sendCommand(line.substring(0,2)+"OK");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean sendCommand( String cmd ){
        return sendCommand(cmd, new String[]{});
    }

    /**
     * Joins args with "|" and appends them to cmd with no separator, so ("GR", {"ab","cd"})
     * becomes "GRab|cd". The line is only queued, so true means queued, not written.
     */
    public boolean sendCommand( String cmd, String args[]){
        try {
            String s = "";
            for(int i=0;i<args.length;i++){
                if(i>0){
                    s+="|";
                }
                s+=args[i];
            }
            String fullCMD = cmd + s;
            addCmdToQueue(fullCMD);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    private void addCmdToQueue(String cmd){
        try {
            cmdList.add(cmd);
        }catch(Exception e){

        }
    }

    // Over 100 queued: drop the oldest; over 50: flush the excess at once; otherwise send one.
    protected void ckAndSendNextCommand() {
        try{
            if(cmdList.size()>0){
                if(cmdList.size() > 100 ){
                    // Example: with 130 queued, the 30 oldest are dropped and nothing is sent on
                    // this call.
                    int count = cmdList.size()-100;
                    for(int i=0;i<count;i++){
                        if(i < cmdList.size()) {
                            cmdList.remove(0);
                        }
                    }
                }else if(cmdList.size() > 50 ){
                    // Example: with 70 queued, the 20 oldest are written now, leaving 50.
                    int count = cmdList.size()-50;
                    for(int i=0;i<count;i++){
                        String cmd = cmdList.get(0);
                        cmdList.remove(0);
                        writeLine(cmd);
                    }
                }else{
                    // Otherwise one line per call is sent, oldest first.
                    String cmd = cmdList.get(0);
                    cmdList.remove(0);
                    writeLine(cmd);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public long getInitTime(){
        return initTime;
    }

    public boolean isReady(){
        return isReady;
    }

    /**
     * Delivers one received message to updateHandler.onReceive away from the reading thread; id is
     * the prefix, param the device id or empty, and msg the rest of the line.
     */
    class ReceiveHandler extends Thread{
        String id = "";
        String param = "";
        String msg = "";
        public ReceiveHandler(String id, String param, String msg){
            this.id = id;
            this.param = param;
            this.msg = msg;
        }

        @Override
        public void run() {
            updateHandler.onReceive(id, param, msg);
        }
    }
}
