/*
 * Manages one TCP connection to a device. It queues outgoing commands and sends them one at a
 * time, with spacing per sub-address. It also enqueues periodic polling commands loaded from the
 * database and turns incoming bytes into hex messages for the update handler. The Device base
 * class drives loadData, which reads waiting bytes, splits them into lines in readData, and every
 * few calls runs ckAndSendNextCommand to purge finished commands and then either send the next due
 * one or schedule polling. The pending queue lives in four parallel lists that the constructor
 * restores from, and getCmdState exports to, the same four keys, so queued commands carry over to
 * a new connection.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcpDevice extends Device {
    private String deviceName = "";
    private UpdateHandler updateHandler;
    protected HAService.MainListener mainListener;
    Address addr;
    private Context context;
    private long ckTime = 0;
    /**
     * Gates ckAndSendNextCommand, the immediate send in sendCommand, and sendPolling.
     */
    protected boolean isReady = false;
    /**
     * Spacing of command checks, compared in loadData against ckCount * 20.
     */
    protected int delay = 300;

    /**
     * The four cmd lists are parallel: index i in each describes the same queued command (bytes,
     * done flag, gap after sending in ms, sub-address), so every add and remove must touch all
     * four at the same index.
     */
    private ArrayList<byte[]> cmdArr;
    private ArrayList<Boolean> cmdRepliedArr;   // true once the command is done and can be removed
    private ArrayList<Integer> cmdDelayArr;
    private ArrayList<String> cmdSubAddrArr;

    /**
     * Polling entries merged from every device id at this address. Each carries delay in seconds,
     * sub_address, code_hex and, once sent, polling_time in ms.
     */
    private JSONArray pollingArr;
    private JSONArray pollingDeviceIdArr;
    private int pollingIndex = 0;
    private long pollingTime = 0;
    /**
     * When set, each read chunk goes straight to proccessData as hex, skipping line splitting and
     * the carry-over buffer.
     */
    private boolean isReadHex = false;

    /**
     * Holds the time of the first write not yet followed by a read, while successReadTime holds
     * the last read; loadData compares them to spot a silent device.
     */
    private long successWriteTime = 0;
    private long successReadTime = 0;
    /**
     * Smallest polling delay in ms across pollingArr, or -1 when there is no polling; example:
     * delays 0.5 s and 2 s give 500.
     */
    private long minPollingDelay = -1;


    public TcpDevice(Context _context, Socket _socket, Address _address, UpdateHandler _update, HAService.MainListener _listener, JSONObject deviceCmdStat) {
        super(_socket, _update, "TcpDevice", _listener);
        this.context = _context;
        this.mainListener = _listener;
        this.addr = _address;

        DatabaseManager db = new DatabaseManager(context);
        try {


            // The saved state holds ArrayList objects under these keys, not JSON arrays, which is
            // why they are cast straight back; getCmdState writes the same keys.
            if (deviceCmdStat.has("cmd"))
                this.cmdArr = (ArrayList<byte[]>) deviceCmdStat.get("cmd");
            if (deviceCmdStat.has("cmdReplied"))
                this.cmdRepliedArr = (ArrayList<Boolean>) deviceCmdStat.get("cmdReplied");
            if (deviceCmdStat.has("cmdDelay"))
                this.cmdDelayArr = (ArrayList<Integer>) deviceCmdStat.get("cmdDelay");
            if (deviceCmdStat.has("cmdSubAddr"))
                this.cmdSubAddrArr = (ArrayList<String>) deviceCmdStat.get("cmdSubAddr");

            // Device rows are looked up by the ip:port string, the same form later passed to
            // setDeviceId.
            this.pollingDeviceIdArr = db.getDeviceIdWithAddress(this.addr.ip + ":" + this.addr.port);
            hasLineBreak = db.isDeviceHasLineBreak(this.addr.ip + ":" + this.addr.port);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any list the saved state lacked, or that was not reached because an earlier load threw,
        // starts empty, so the lists are never null after construction.
        if (cmdArr == null)
            cmdArr = new ArrayList<>();
        if (cmdRepliedArr == null)
            cmdRepliedArr = new ArrayList<>();
        if (cmdDelayArr == null)
            cmdDelayArr = new ArrayList<>();
        if (cmdSubAddrArr == null)
            cmdSubAddrArr = new ArrayList<>();

        if (pollingDeviceIdArr != null) {
            try {
                for (int i = 0; i < pollingDeviceIdArr.length(); i++) {
                    JSONArray tmpPollingArr = db.getPolling(pollingDeviceIdArr.getInt(i));
                    // Devices without polling rows add nothing; the first non-empty result becomes
                    // pollingArr itself and later ones are appended to it.
                    if (tmpPollingArr.length() > 0) {
                        if (pollingArr == null) {
                            pollingArr = tmpPollingArr;
                        } else {
                            for (int ii = 0; ii < tmpPollingArr.length(); ii++) {
                                pollingArr.put(tmpPollingArr.getJSONObject(ii));
                            }
                        }
                    }
                }
                minPollingDelay = -1;
                if (pollingArr != null) {
                    for (int i = 0; i < pollingArr.length(); i++) {
                        // delay is stored in seconds; example: 1.5 becomes 1500 ms.
                        long tmp_polling_delay = (long) (pollingArr.getJSONObject(i).getDouble("delay") * 1000.0);
                        if (minPollingDelay == -1 || tmp_polling_delay < minPollingDelay)
                            minPollingDelay = tmp_polling_delay;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached even after a failed load, since both try blocks catch their errors.
        db.close();

        // updateHandler and the device id are set only on a valid socket; with an invalid one the
        // device stays not ready.
        if (isSocketValid()) {
            this.updateHandler = _update;
            this.mainListener.log("New TcpDevice: " + this.getInetAddress());
            setDeviceId(addr.ip + ":" + addr.port);
            isReady = true;
        } else {
            this.mainListener.log("Error: TcpDevice init fail");
        }
    }

    public void setReadHex() {
        this.isReadHex = true;
    }

    public boolean isReady() {
        return isReady;
    }

    public void addDevicePolling(int deviceId) {
        try {
            // An id already polled here is ignored, so calling twice for one device does not
            // duplicate its polling entries.
            for (int i = 0; i < pollingDeviceIdArr.length(); i++) {
                if (pollingDeviceIdArr.getInt(i) == deviceId) {
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DatabaseManager db = new DatabaseManager(context);
        try {
            JSONArray tmpPollingArr = db.getPolling(deviceId);
            if (tmpPollingArr.length() > 0) {
                if (pollingArr == null) {
                    pollingArr = tmpPollingArr;
                } else {
                    for (int i = 0; i < tmpPollingArr.length(); i++) {
                        pollingArr.put(tmpPollingArr.getJSONObject(i));
                    }
                }
            }
            // The minimum is recomputed over all entries, with a zero delay counted as one minute;
            // example: delays 0 and 5 s give 60000 and 5000, so 5000.
            minPollingDelay = -1;
            for (int i = 0; i < pollingArr.length(); i++) {
                long tmp_polling_delay = (long) (pollingArr.getJSONObject(i).getDouble("delay") * 1000.0);
                if (tmp_polling_delay == 0)
                    tmp_polling_delay = 1000 * 60;

                if (minPollingDelay == -1 || tmp_polling_delay < minPollingDelay)
                    minPollingDelay = tmp_polling_delay;
            }

            // Only reached when no step above threw.
            pollingDeviceIdArr.put(deviceId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        db.close();
    }

    private long tcpTestTime = 0;

    @Override
    protected void loadData() {
        // Without a running device or socket nothing is read and the command counter does not
        // advance.
        if (!isRunning() || socket == null) {
            return;
        }
        int bytesRead = -1;
        try {
            // available() keeps the read from blocking: with no bytes waiting, bytesRead stays -1
            // and only the timeout and command checks run.
            if (socket.getInputStream().available() > 0) {
                bytesRead = socket.getInputStream().read(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read error closes the socket; the rest of this call still runs with bytesRead -1.
            closeSocket();
        }
        if (bytesRead > 0) {
            try {
                // Only the bytes read this time are copied, since buffer still holds older data
                // past bytesRead.
                byte[] tmp = new byte[bytesRead];
                for (int i = 0; i < bytesRead; i++) {
                    tmp[i] = buffer[i];
                }
                if (isReadHex) {
                    proccessData(Fun.bytesToHex(tmp));
                } else {
                    // getReadBuffer returns and clears the partial line left by the previous read,
                    // so a line split across two reads is joined before splitting.
                    readData(getReadBuffer() + Fun.bytesToHex(tmp));
                }
                successReadTime = System.currentTimeMillis();
            } catch (Exception ex) {
                ex.printStackTrace();
            }catch (Error err){
                Log.e("TcpDevice", "Error ============================================================================");
                err.printStackTrace();
            }
        }

        // close the connection when a polled device stops answering
        if (pollingArr != null && pollingArr.length() > 0 && minPollingDelay != -1) {
            // Applies only while the last write is newer than the last read; example:
            // minPollingDelay 5000 closes the socket 15 s after an unanswered write.
            if(successReadTime <successWriteTime) {
                if (System.currentTimeMillis() - successWriteTime > minPollingDelay + 10 * 1000) {
                    Log.e("TcpDevice", "Error: no feedback =====================================================================");
                    closeSocket();
                }
            }
        }

        ckCount++;
        // With delay 300, ckCount must reach 15 before the queue is checked.
        if (ckCount * 20 >= delay) {
            ckCount = 0;
            ckAndSendNextCommand();
        }
    }

    /**
     * Both buffer accessors are synchronized on this device, so taking and clearing the leftover
     * cannot interleave with a save.
     */
    protected synchronized String getReadBuffer() {
        String tmp = this.hexBuffer;
        this.hexBuffer = "";
        return tmp;
    }

    protected synchronized void saveReadBuffer(String str) {
        this.hexBuffer = str;
        // Past 512 hex characters (256 bytes) without a line end, the leftover is dropped rather
        // than grown further.
        if (this.hexBuffer.length() > 512) {
            this.hexBuffer = "";
        }
    }

    protected int ckCount = 0;
    protected byte[] buffer = new byte[1024 * 4];
    protected String hexLineBreak_windows = "0D0A";
    protected String hexLineBreak_linux = "0A";
    protected String hexLineBreak_0D = "0D";
    protected String hexBuffer = "";
    boolean hasLineBreak = true;

    protected void readData(String inStr) {
        // hasLineBreak comes from the database for this address; without it every chunk is passed
        // on as one message.
        if (hasLineBreak) {
            // indexOf gives -1 when the marker is absent and -1 % 2 is -1, so this needs a first
            // match at an even offset, on a byte boundary. CR LF is tried before LF and CR alone
            // so a 0D0A line is not cut at its 0A. Example: 41420D0A4344 matches at 4, passes
            // 41420D0A on and keeps 4344.
            if (inStr.indexOf(hexLineBreak_windows) % 2 == 0) {
                // split drops trailing empty pieces, and each piece is passed on with its marker
                // added back; a last piece without its marker is kept for the next read.
                String[] tmp = inStr.split(hexLineBreak_windows);
                for (int i = 0; i < tmp.length; i++) {
                    if (i == tmp.length - 1 && !inStr.endsWith(hexLineBreak_windows)) {
                        this.saveReadBuffer(tmp[i]);
                    } else {
                        proccessData(tmp[i] + hexLineBreak_windows);
                    }
                }
            } else if (inStr.indexOf(hexLineBreak_linux) % 2 == 0) {
                String[] tmp = inStr.split(hexLineBreak_linux);
                for (int i = 0; i < tmp.length; i++) {
                    if (i == tmp.length - 1 && !inStr.endsWith(hexLineBreak_linux)) {
                        this.saveReadBuffer(tmp[i]);
                    } else {
                        proccessData(tmp[i] + hexLineBreak_linux);
                    }
                }
            } else if (inStr.indexOf(hexLineBreak_0D) % 2 == 0) {
                String[] tmp = inStr.split(hexLineBreak_0D);
                for (int i = 0; i < tmp.length; i++) {
                    if (i == tmp.length - 1 && !inStr.endsWith(hexLineBreak_0D)) {
                        this.saveReadBuffer(tmp[i]);
                    } else {
                        proccessData(tmp[i] + hexLineBreak_0D);
                    }
                }
            } else {
                // No byte-aligned line end yet, so the whole text waits for the next read, subject
                // to the 512-character cap.
                this.saveReadBuffer(inStr.trim());
            }
        } else {
            proccessData(inStr);
        }
    }

    @Override
    protected void proccessData(final String msg) {
        // Each message is delivered on its own new thread, so a slow handler does not stall
        // reading, but the order in which messages arrive at the handler is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The decoded text is only logged; a decoding failure is caught so onReceive
                    // still runs.
                    Log.w("TcpDevice - " + addr.ip, "read bytes -> " + msg + " : " + new String(Fun.hexToByte(msg)).trim());
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // The second argument is always empty from this class.
                updateHandler.onReceive(getDeviceId(), "", msg);
            }
        }).start();
    }

    /**
     * Called after every successful write; empty here, and protected so a subclass can react to
     * sent bytes.
     */
    protected void onWrite(byte[] cmd) {

    }

    @Override
    protected void ckAndSendNextCommand() {
        if (isReady()) {
            // if some commands have not been sent, send next one
            if (cmdArr.size() > 0) {
                // Walking backwards lets removals happen inside the loop without skipping the
                // entry that shifts into a removed index.
                for (int i = cmdArr.size() - 1; i >= 0; i--) {
                    // check if the curr command has been sent
                    if (cmdRepliedArr.get(i)) {
                        // pop out
                        cmdArr.remove(i);
                        cmdRepliedArr.remove(i);
                        cmdDelayArr.remove(i);
                        cmdSubAddrArr.remove(i);
                    }
                }
                // sendNext returns false only when no queued command's sub-address is free yet;
                // that call is then used for polling instead.
                if (cmdArr.size() > 0 && !sendNext()) {
                    sendPolling();
                }
            } else {
                sendPolling();
            }
        }
        ckTime = System.currentTimeMillis();
    }

    public boolean sendCommand(String subAddr, byte[] msg, boolean isPopOut, int _delay) {
        try {
            cmdArr.add(msg);
            // isPopOut true queues the command as not done, so it stays until sendNext writes it;
            // false marks it done at once, so ckAndSendNextCommand removes it on its next pass.
            cmdRepliedArr.add(!isPopOut);
            cmdDelayArr.add(_delay);
            cmdSubAddrArr.add(subAddr);

            // Only a command added to an empty queue on a ready device is sent right away; others
            // wait for ckAndSendNextCommand.
            if (cmdArr.size() == 1 && isReady())
                return sendNext();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Sends at most one command: the first, in queue order, whose sub-address time from
     * addr.getSubAddressNextTime has passed. Returns true once such an entry is handled, even if
     * its write failed, and false if every sub-address is still busy.
     */
    private boolean sendNext() {
        long curr_time = System.currentTimeMillis();
        for (int i = 0; i < cmdArr.size(); i++) {
            if (curr_time > addr.getSubAddressNextTime(cmdSubAddrArr.get(i))) {
                byte[] cmd = cmdArr.get(i);
                // An empty command writes nothing and acts as a pause: it is marked done and its
                // sub-address is held for its delay, or released at once when the delay is not
                // positive.
                if (cmd.length == 0) {
                    if (cmdDelayArr.get(i) > 0) {
                        cmdRepliedArr.set(i, true);
                        addr.addSubAddress(cmdSubAddrArr.get(i), curr_time + cmdDelayArr.get(i));
                    } else {
                        cmdRepliedArr.set(i, true);
                        addr.addSubAddress(cmdSubAddrArr.get(i), curr_time);
                    }

                } else {
                    boolean check = writeLine(cmd);
                    // On a failed write the entry stays not done; writeLine has already closed the
                    // socket.
                    if (check) {
                        cmdRepliedArr.set(i, true);
                        // Example: delay 300 keeps this sub-address from another send for 300 ms.
                        addr.addSubAddress(cmdSubAddrArr.get(i), curr_time + cmdDelayArr.get(i));
                    }
                }

                return true;
            }
        }
        return false;
    }

    protected boolean writeLine(byte[] buffer) {
        try {
            socket.getOutputStream().write(buffer);
            Log.d("TcpDevice - " + addr.ip, "write bytes -> " + Fun.bytesToHex(buffer) + " : " + new String(buffer).trim());
            socket.getOutputStream().flush();
            // Only the first write after a reply sets the time, so the no-reply timeout counts
            // from the oldest unanswered write; example: writes at 0 s and 5 s with no reply leave
            // it at 0 s.
            if (successReadTime >= successWriteTime)
                successWriteTime = System.currentTimeMillis();
            onWrite(buffer);
            return true;
        } catch (Exception e) {
            Log.e("TcpDevice - " + addr.ip, "write error");
            e.printStackTrace();
            // A failed write closes the socket and reports false, which leaves the command queued.
            closeSocket();
            return false;
        }
    }


    /**
     * Returns the four queue lists under the keys the constructor reads back, so they can be
     * handed to a new connection; null if building the object fails.
     */
    public JSONObject getCmdState() {
        try {
            JSONObject myObj = new JSONObject();
            myObj.put("cmd", cmdArr);
            myObj.put("cmdReplied", cmdRepliedArr);
            myObj.put("cmdDelay", cmdDelayArr);
            myObj.put("cmdSubAddr", cmdSubAddrArr);
            return myObj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private long polling_delay = 1000 * 60;

    /**
     * Queues each polling entry whose delay has passed since it last fired; the bytes reach the
     * socket only later, through sendNext.
     */
    public void sendPolling() {
        if (!(isReady() && isRunning())) {
            return;
        }
        long curr_time = System.currentTimeMillis();
        if (pollingArr != null) {
            for (int i = 0; i < pollingArr.length(); i++) {
                try {
                    // An entry never sent gets polling_time 0, so it fires on the first pass.
                    if (!pollingArr.getJSONObject(i).has("polling_time"))
                        pollingArr.getJSONObject(i).put("polling_time", 0);
                    long tmpTime = pollingArr.getJSONObject(i).getLong("polling_time");
                    long tmpDelay = (long) (pollingArr.getJSONObject(i).getDouble("delay") * 1000.0);
                    // delay is in seconds; example: 2.5 fires once more than 2500 ms have passed
                    // since polling_time.
                    if (curr_time - tmpTime > tmpDelay) {
                        // Polling commands are queued as not done with a 300 ms gap for their
                        // sub-address, like any other command.
                        sendCommand(pollingArr.getJSONObject(i).getString("sub_address"), Fun.hexToByte(pollingArr.getJSONObject(i).getString("code_hex")), true, 300);
                        pollingArr.getJSONObject(i).put("polling_time", curr_time);
                    }
                } catch (Exception ex) {
                    // A malformed entry is skipped without stopping the others.
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setPollingDelay(long delay) {
        this.polling_delay = delay;
    }
}
