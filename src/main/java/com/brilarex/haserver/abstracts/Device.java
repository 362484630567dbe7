/*
 * Wraps one TCP socket to a device, reading newline-separated lines from it and writing
 * newline-terminated commands back, with AES applied per line once a key is set. Reading is
 * polled: a caller invokes startDataLoader or startDataLoader2 repeatedly, and each call reads
 * only what is already available, carries a partial last line over in readBuffer, decrypts
 * complete lines and passes those of two or more characters to proccessData. The same poll counter
 * ckCount schedules ckAndSendNextCommand and random-number heartbeats, while ckConnCount closes
 * the socket after too many empty polls when connection checking is on. closeSocket ends the
 * session and reports it through UpdateHandler.onCloseSocket.
 */
package com.brilarex.haserver.abstracts;

import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.utils.AES;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Device {
    public static int GETDATA_ZIGBEE_LIST = 1;
    public static final String SP = "|";
    private static final String CRLF = "\n";
    /**
     * Set only after the constructor finishes setting up the socket, and cleared by closeSocket;
     * both loaders do nothing while it is false.
     */
    private boolean is_run = false;
    protected Socket socket = null;
    String deviceType = "Device";
    private String deviceID = "";
    private String key = "";
    /**
     * When true, a run of empty polls (over 200 in loadData, over 1200 in loadData2) closes the
     * socket.
     */
    private boolean isCkConnection = false;
    private boolean isSendLowDelay = false;
    /**
     * ckCount counts polls for the send and heartbeat schedule; ckConnCount counts consecutive
     * polls that found no data.
     */
    private int ckCount = 0;
    private int ckConnCount = 0;
    /**
     * Read target shared by both loaders, so one poll takes at most 4096 bytes.
     */
    private byte[] buffer = new byte[4096];
    private byte[] bufferByte = new byte[4096];
    /**
     * Holds the unterminated tail of the previous read, which is prefixed to the next read.
     */
    private String readBuffer = "";
    protected UpdateHandler updateHandler;

    public interface UpdateHandler {
        int onCloseSocket(String deviceId);

        void onConnect(String deviceId);

        int onReceive(String deviceId, String cmd, String data);

        JSONObject getData(int type, String data);

        void onReady(String deviceId);
    }

    HAService.MainListener mainListener;
    private Random r;

    /**
     * If any setup step throws, closeSocket runs at once, so the handler receives onCloseSocket
     * with an empty id and the device never counts as running.
     */
    public Device(Socket sc, UpdateHandler updateHandler, String deviceType, HAService.MainListener mainListener) {
        this.updateHandler = updateHandler;
        this.mainListener = mainListener;
        this.deviceType = deviceType;
        r = new Random();
        ckCount = 0;
        try {
            socket = sc;
            socket.setReceiveBufferSize(8192);
            socket.setSendBufferSize(8192);
            w = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            is_run = true;
            ip = socket.getInetAddress();
        } catch (Exception e) {
            closeSocket();
        }
    }

    InetAddress ip;

    public void startDataLoader() throws Exception {
        loadData();
    }

    public void startDataLoader2() throws Exception {
        loadData2();
    }

    protected void loadData() {
        if (is_run && socket != null) {
            byte[] bBuff = null;
            int nRead = -1;
            try {
                InputStream s = socket.getInputStream();
                // Checking available() first keeps each poll from blocking on read when the device
                // has sent nothing.
                if (s.available() > 0) {
                    nRead = socket.getInputStream().read(buffer);
                    ckConnCount = 0;
                } else {
                    if (isCkConnection && ++ckConnCount > 200) {
                        Log.e("timeout", "closeSocket");
                        closeSocket();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeSocket();
                Log.e("Read Exception", "closeSocket");
            } catch (Error e) {
                Log.e("Error", "============================================================================");
                e.printStackTrace();
            }
            if (nRead != -1) {
                // Set to 19 so the increment below makes it 20, which triggers
                // ckAndSendNextCommand straight after any data and restarts the heartbeat
                // countdown.
                ckCount = 19;
                try {
                    bBuff = new byte[nRead];
                    for (int i = 0; i < nRead; i++) {
                        bBuff[i] = buffer[i];
                    }

                    String msg = readBuffer + new String(bBuff);
                    // Pattern.split drops trailing empty strings, so input of only newlines gives
                    // an empty array, which the next line handles.
                    String msgs[] = Pattern.compile(CRLF).split(msg);
                    // The last piece of a read that does not end its line waits for the rest.
                    readBuffer = msg.endsWith(CRLF) || msgs.length == 0 ? "" : msgs[msgs.length - 1];
                    // Example: readBuffer empty and a read of "a\nb" splits into "a" and "b"; "b"
                    // is kept and blanked here, so only "a" is handled, and a later read of "c\n"
                    // yields the line "bc".
                    if (!readBuffer.contentEquals("")) msgs[msgs.length - 1] = "";
                    for (int i = 0; i < msgs.length; i++) {
                        if (!msgs[i].contentEquals("")) {
                            msgs[i] = msgs[i].trim();
                            if (!key.contentEquals("")) {
                                msgs[i] = AES.decrypt(msgs[i], key);
                            }
                            msgs[i] = msgs[i].trim();
                            if (deviceType.contentEquals("")) {
                                Log.d(deviceType + " - " + ip, "read -> " + msgs[i]);
                            }
                            // Lines shorter than two characters after trimming and decryption are
                            // dropped.
                            if (msgs[i].length() >= 2) {
                                final String final_res = msgs[i];
                                // Each line is handed off on its own thread, so lines from one
                                // read may be processed out of order.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        proccessData(final_res);
                                    }
                                }).start();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With low delay on, ckAndSendNextCommand runs on every poll; otherwise every 20th
            // poll.
            ckCount++;
            if (isSendLowDelay) {
                ckAndSendNextCommand();
            } else if (ckCount % 20 == 0) {
                ckAndSendNextCommand();
            }
            // Traced from a read (ckCount 20): with no further data a heartbeat goes out at 100,
            // another with the warning log at 160, the count resets at 300, and the next cycle
            // sends again at 100 and 160.
            if (ckCount % 160 == 0) {
                Log.e("Device", "HB without response ----------------------------------------------------");
                sendCommand("" + r.nextInt(999999));
            } else if (ckCount < 160 && ckCount % 100 == 0) {
                sendCommand("" + r.nextInt(999999));
            }
            if (ckCount >= 300) {
                ckCount = 0;
            }
        }
    }

    protected void loadData2() {
        if (is_run && socket != null) {
            byte[] bBuff = null;
            int nRead = -1;
            String msg = "";
            try {
                InputStream s = socket.getInputStream();
                if (s.available() > 0) {
                    nRead = socket.getInputStream().read(buffer);
                    ckConnCount = 0;
                } else {
                    if (isCkConnection && ++ckConnCount > 1200) {
                        Log.e("timeout", "closeSocket");
                        closeSocket();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeSocket();
                Log.e("Read Exception", "closeSocket");
            } catch (Error e) {
                Log.e("Error", "============================================================================");
                e.printStackTrace();
            }

            if (nRead != -1) {
                try {
                    // Decodes only the nRead bytes actually read instead of copying them into a
                    // new array first.
                    msg = readBuffer + new String(buffer, 0, nRead);

                    ckCount = 19;
                    String msgs[] = Pattern.compile(CRLF).split(msg);
                    // The last piece of a read that does not end its line waits for the rest.
                    readBuffer = msg.endsWith(CRLF) || msgs.length == 0 ? "" : msgs[msgs.length - 1];
                    if (!readBuffer.contentEquals("")) msgs[msgs.length - 1] = "";
                    for (int i = 0; i < msgs.length; i++) {
                        if (!msgs[i].contentEquals("")) {
                            msgs[i] = msgs[i].trim();
                            if (!key.contentEquals("")) {
                                msgs[i] = AES.decrypt(msgs[i], key);
                            }
                            msgs[i] = msgs[i].trim();
                            if (deviceType.contentEquals("")) {
                                if (!msgs[i].startsWith("")) {
                                    Log.d(deviceType + " - " + ip, "read -> " + msgs[i]);
                                }
                            }
                            if (msgs[i].length() >= 2) {
                                // Called on the polling thread here, although proccessData in this
                                // class starts its own thread anyway.
                                proccessData(msgs[i]);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ckCount++;
            if (isSendLowDelay) {
                ckAndSendNextCommand();
            } else if (ckCount % 20 == 0) {
                ckAndSendNextCommand();
            }
            // Traced from a read (ckCount 20): heartbeats at 400 and at 800, the latter with the
            // warning log, then reset at 900.
            if (ckCount % 400 == 0) {
                if (ckCount >= 800)
                    Log.e("Device", "HB without response ----------------------------------------------------");
                sendCommand("" + r.nextInt(999999));
            }
            if (ckCount >= 900) {
                ckCount = 0;
            }
        }
    }

    /**
     * Called on the loaders' schedule; empty here, so it only takes effect in an overriding class.
     */
    protected void ckAndSendNextCommand() {
    }

    int tCount = 0;

    /**
     * Counts each message, reports the running count through mainListener.test, and forwards the
     * message to onReceive with empty device id and command.
     */
    protected void proccessData(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                tCount++;
                mainListener.test("" + tCount);
                if (updateHandler != null) {
                    updateHandler.onReceive("", "", msg);
                }
            }
        }).start();
    }

    public boolean sendCommand(String cmd) {
        // Short-circuits, so nothing is written once the socket is null, unconnected or closed.
        return (socket != null && socket.isConnected() && !socket.isClosed() && writeLine(cmd));
    }

    /**
     * Synchronized because lines are written from several threads and must not interleave in the
     * shared writer; an empty line is sent unencrypted as just a newline.
     */
    protected synchronized boolean writeLine(String s) {
        try {
            String news = s;
            if (!s.contentEquals("") && !key.contentEquals("")) {
                news = AES.encrypt(s, key);
            }
            w.write((news + "\n"), 0, (news + "\n").length());
            if (!news.contentEquals("")) {
                if (!s.startsWith("")) {
                    Log.d(deviceType + "(" + deviceID + ")" + " - " + ip, "Write -> " + s);
                }
            }
            // Flushing each line makes the command leave immediately instead of waiting in the
            // BufferedWriter.
            w.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeSocket();
            return false;
        } catch (Error e) {
            e.printStackTrace();
            return false;
        }
    }

    private BufferedWriter w;

    /**
     * Can run more than once, from a read failure, a timeout or a write failure; each call logs,
     * ignores close errors, and notifies the handler again.
     */
    public void closeSocket() {
        if (ip != null) {
            mainListener.log(ip + ": exit");
        } else {
            mainListener.log("exit");
        }
        try {
            if (socket != null && socket.getOutputStream() != null) {
                socket.getOutputStream().close();
                socket.getInputStream().close();
                socket.close();
            }
        } catch (Exception e) {
        }
        is_run = false;
        socket = null;
        if (updateHandler != null)
            updateHandler.onCloseSocket(deviceID);
    }

    public boolean isRunning() {
        return is_run && socket != null;
    }

    public String getDeviceId() {
        return deviceID;
    }

    public void setDeviceId(String s) {
        deviceID = s;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isSocketValid() {
        return socket != null && isRunning();
    }

    public InetAddress getInetAddress() {
        return ip;
    }

    /**
     * Once set, every non-empty line read is decrypted and every non-empty line written is
     * encrypted with this key.
     */
    protected void setKey(String k) {
        key = k;
    }

    public String getKey() {
        return key;
    }

    public void setCkConnection(boolean b) {
        isCkConnection = b;
    }

    public void setIsSendLowDelay(boolean b) {
        isSendLowDelay = b;
    }
}
