/*
 * Drives a TCP-connected sensor device: incoming bytes are hex-encoded and split into
 * line-terminated messages for the base proccessData, while a message starting with 5643 switches
 * the stream into voice mode. In voice mode the following bytes are turned into 16-bit
 * little-endian samples until a line break or a 5 s timeout ends the recording, and a background
 * thread uploads it as Base64 over HTTP. startDataLoader2 is the polling entry, using loadData2 in
 * voice mode and loadData otherwise. Unfinished lines are parked with saveReadBuffer and prepended
 * on the next loadData2 read. An IL000000 write makes isReady false until a reply starting with IL
 * arrives or a minute passes.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;
import com.iflytek.cloud.InitListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Processor for SensorMon WiFi Device
 */
public class SensorMonTcpDevice2 extends TcpDevice {

    // voice control
    private ArrayList<byte[]> audioDataList;
    private int ret;
    private boolean isRecording = false;
    private String recognizerResult = "";
    /**
     * Number of raw device bytes in the current recording; the joined sample buffer is twice this
     * size because each byte becomes a two-byte sample.
     */
    private int totalByte = 0;
    /**
     * Hex form of a marker that readData strips from every non-voice chunk; the constructor
     * replaces this initial value.
     */
    private String vcAlt = Fun.bytesToHex("TESOUND1\n".getBytes());
    /**
     * Epoch milliseconds of the last IL000000 write and of the last recording start, used for the
     * 60 s and 5 s timeouts in startDataLoader2.
     */
    private long sendILTime = 0, initVcTime = 0;
    private boolean isIL = false;
    private Context context;

    /**
     * init with params
     */
    public SensorMonTcpDevice2(Context context, Socket socket, Address addr, Device.UpdateHandler updateHandler, HAService.MainListener mainListener, JSONObject data) {
        super(context, socket, addr, updateHandler, mainListener, data);

        this.context = context;
        Log.e("SensorMonTcpDevice", "init: " + this.addr.getAddress());

        // The field initialiser is overridden here, so the marker removed in readData is the hex
        // of XYZ.
        vcAlt = Fun.bytesToHex("XYZ".getBytes());
    }

    @Override
    public void startDataLoader2() throws Exception {
        // In voice mode the socket is polled by loadData2; once 5 s have passed since the
        // recording started, hex 0A is fed to readData instead, which closes the recording if it
        // matches a line break marker.
        if (isVC) {
            if (System.currentTimeMillis() - initVcTime > 5 * 1000) {
                readData("0A");
            } else {
                loadData2();
            }
        } else {
            loadData();

            // stop waiting for the IL response after a minute
            synchronized (this) {
                // The IL reply gets 60 s; after that a synthetic IL000000 line goes through
                // proccessData, which clears isIL. This check and onWrite share this object's
                // lock.
                if (!isVC && isIL && System.currentTimeMillis() - sendILTime > 60 * 1000) {
                    proccessData(Fun.bytesToHex("IL000000".getBytes()));
                }
            }
        }
    }

    /**
     * Scratch buffer for one socket read; at most 4096 bytes are taken per poll and the rest stays
     * in the stream.
     */
    private byte[] bufferByte = new byte[4096];
    private int max = 0;

    @Override
    public void loadData2() {
        // if not running or not connected then return immediately
        if (isRunning() && socket != null) {
            // read stays -1 when no bytes are available, so the poll never blocks on the socket.
            int read = -1;
            try {
                InputStream buffer = socket.getInputStream();
                if (buffer.available() > 0) {
                    read = buffer.read(bufferByte);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any I/O failure closes the socket; read remains -1 and nothing is parsed.
                closeSocket();
            }

            if (read > 0) {
                try {
                    // Only the first read bytes are copied so leftovers from an earlier, longer
                    // read are not hex-encoded.
                    byte[] byte2 = new byte[read];
                    for (int i = 0; i < read; i++) {
                        byte2[i] = bufferByte[i];
                    }
                    Log.e("read", read + " : " + Fun.bytesToHex(byte2));
                    // The partial line saved by the previous call is prepended so a message split
                    // across reads is rejoined before parsing.
                    readData(getReadBuffer() + Fun.bytesToHex(byte2));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void readData(String hex) {
        // indexOf returns -1 when absent and -1 % 2 is -1 in Java, so the pos % 2 == 0 tests
        // accept only a break at an even hex offset, on a byte boundary; a match at offset 3 would
        // straddle two bytes and is rejected.
        int pos = hex.indexOf(hexLineBreak_windows);
        int linux_pos = hex.indexOf(hexLineBreak_linux);

        // if in voice mode
        if (isVC) {
            // A Windows break is tried first wherever it lies: audio before it is stored, the
            // recording is uploaded, and what follows is parsed as normal messages.
            if (pos % 2 == 0) {
                String swap = hex.substring(0, pos);
                if (!swap.contentEquals("")) {
                    readVoiceControl(swap);
                }
                endVoiceControl();

                hex = hex.substring(pos + hexLineBreak_windows.length());
                isVC = false;
            } else if (linux_pos % 2 == 0) {
                String swap = hex.substring(0, linux_pos);
                if (!swap.contentEquals("")) {
                    readVoiceControl(swap);
                }
                endVoiceControl();

                hex = hex.substring(linux_pos + hexLineBreak_linux.length());
                isVC = false;
            } else {
                // No aligned break yet, so the whole chunk is audio and the recording stays open.
                if (!hex.contentEquals("")) {
                    readVoiceControl(hex);
                }
                return;
            }
        }

        // Positions are recomputed because hex may have been cut when a recording just ended.
        pos = hex.indexOf(hexLineBreak_windows);
        linux_pos = hex.indexOf(hexLineBreak_linux);

        // check VC mode
        if (!isVC) {
            // remove the voice alert marker
            hex = hex.replace(vcAlt, "");

            // generate subhex list
            if (hex.trim().contentEquals("")) {
            } else {
                Log.e("SensorMonTcpDevice", "hex: " + hex);

                // if ck voice control code from PIC
                if (hex.startsWith("5643")) {
                    Log.e("SensorMonTcpDevice", "ck VC: T");
                    // A chunk starting with the two bytes 5643 opens a recording; the
                    // four-character prefix is dropped and the audio runs up to the first
                    // byte-aligned Linux break.
                    initVoiceControl();
                    String swap = hex.substring(4);
                    int end = swap.indexOf(hexLineBreak_linux);
                    while (end % 2 != 0 && end >= 0) end = swap.indexOf(hexLineBreak_linux, end + 1);
                    // rest is everything after that break, or empty when none was found, in which
                    // case the whole remainder is audio and the recording stays open.
                    String rest = end < 0 ? "" : swap.substring(end + hexLineBreak_linux.length());
                    // swap keeps the break itself, so its bytes become samples too; the recording
                    // is closed only when swap ends with a break.
                    swap = swap.substring(0, swap.length() - rest.length());
                    if (!swap.contentEquals("")) {
                        readVoiceControl(swap);
                        if (swap.endsWith(hexLineBreak_linux) || swap.endsWith(hexLineBreak_windows)) {
                            endVoiceControl();
                        }
                    }
                    // Messages after the break are parsed by a recursive call, which can also open
                    // another recording.
                    if (!rest.contentEquals("")) readData(rest);
                } else if (pos % 2 == 0) {
                    Log.e("SensorMonTcpDevice", "has windows linebreak");

                    // String.split drops trailing empty strings, so when hex ends with the break
                    // every element is a complete line; otherwise the last element is unfinished
                    // and is buffered for the next read.
                    String[] subHexList = hex.split(hexLineBreak_windows);

                    for (int i = 0; i < subHexList.length; i++) {
                        if (i == subHexList.length - 1 && !hex.endsWith(hexLineBreak_windows)) {
                            saveReadBuffer(subHexList[i]);
                        } else if (!subHexList[i].contentEquals("")) {
                            // Lines are passed on with their terminator restored.
                            proccessData(subHexList[i] + hexLineBreak_windows);
                        }
                    }

                } else if (linux_pos % 2 == 0) {
                    Log.e("SensorMonTcpDevice", "has linux linebreak");

                    // Lines are cut off the front of hex one at a time: a break ending at an even
                    // offset closes a line, which moves to subHexList while scanning restarts at
                    // 0; a break ending at an odd offset is skipped by searching on from there.
                    // With lines A and B and a tail C, the list gets A and B with their breaks and
                    // C is buffered.
                    int begin = 0;
                    ArrayList<String> subHexList = new ArrayList<String>();

                    while (begin >= 0) {
                        int index = hex.indexOf(hexLineBreak_linux, begin);

                        if (index == -1) {
                            // An unterminated tail is buffered unless it opens a recording, in
                            // which case it is handled now so the audio is not held back.
                            if (hex.startsWith("5643")) {
                                subHexList.add(hex);
                                hex = "";
                            } else {
                                saveReadBuffer(hex);
                            }
                            begin = -1;
                        } else {
                            if (index + hexLineBreak_linux.length() <= hex.length()) {
                                begin = index + hexLineBreak_linux.length();
                                // check lẻ
                                if (begin % 2 == 0) {
                                    String swap = hex.substring(0, begin);
                                    subHexList.add(swap);
                                    hex = hex.substring(begin);

                                    begin = 0;
                                }

                                // Scanning stops once the position reaches the end of hex, so an
                                // empty remainder is not buffered.
                                if (begin >= hex.length()) {
                                    begin = -1;
                                }
                            } else {
                                begin = -1;
                            }
                        }
                    }

                    int len = subHexList.size();
                    Log.e("SensorMonTcpDevice", "subHexList len: " + len);

                    for (int i = 0; i < len; i++) {
                        if (!subHexList.get(i).contentEquals("")) {
                            Log.e("SensorMonTcpDevice", "subHex: " + subHexList.get(i));

                            if (subHexList.get(i).startsWith("5643")) {
                                Log.e("SensorMonTcpDevice", "ck subHex VC: T");

                                initVoiceControl();

                                String swap = subHexList.get(i).substring(4);
                                if (!swap.contentEquals("")) {
                                    readVoiceControl(swap);
                                }

                                // The only list item without a trailing break is the unterminated
                                // 5643 tail, which is last; every other recording is closed at
                                // once, while that one stays open for the next read.
                                if (i < len - 1 || subHexList.get(i).endsWith(hexLineBreak_linux)) {
                                    endVoiceControl();
                                }
                            } else {
                                // Other lines are passed on with their Linux break still attached.
                                proccessData(subHexList.get(i));
                            }
                        }
                    }
                } else {
                    // Without an aligned break the whole chunk waits in the read buffer.
                    saveReadBuffer(hex.trim());
                }
            }
        }
    }

    @Override
    protected void proccessData(String hex) {
        // Any line starting with the hex of IL counts as the reply to IL000000 and makes the
        // device ready again.
        if (hex.startsWith(Fun.bytesToHex("IL".getBytes()))) {
            isIL = false;
        }
        super.proccessData(hex);
    }

    /**
     * start collecting voice data
     */
    private void initVoiceControl() {
        Log.e("SensorMonTcpDevice", "initVoiceControl");

        // Resets the count and timestamps the start for the 5 s timeout; the list is replaced,
        // discarding audio not yet uploaded.
        totalByte = 0;
        initVcTime = System.currentTimeMillis();

        try {
            audioDataList = new ArrayList<byte[]>();
            isVC = true;
        } catch (Exception e) {
            e.printStackTrace();

            audioDataList = null;
            isVC = false;
        }
    }

    /**
     * convert voice data from PIC to 16-bit samples and add them to the audio list
     *
     * @param hex
     */
    private void readVoiceControl(String hex) {
        if (audioDataList != null) {
            try {
                // For an even-length string hex.length() is exactly two output bytes per input
                // pair.
                byte[] byte2 = new byte[hex.length()];
                int len = hex.length();
                int i = 0, j = 0;
                // Each hex pair is an unsigned byte 0..255, centred on 0x60 and scaled by 16 into
                // a signed sample stored low byte first; e.g. 70 gives (112-96)*16 = 256, bytes 00
                // 01, and 00 gives -1536, bytes 00 FA.
                while (i + 1 < len) {
                    String swap = hex.substring(i, i + 2);
                    Long l = Long.parseLong(swap, 16);
                    short s = (short) ((l.intValue() - 0x60) * 16);
                    byte2[j] = (byte) (s & 0xFF);
                    byte2[j + 1] = (byte) ((s >> 8) & 0xFF);

                    i += 2;
                    j += 2;
                }

                audioDataList.add(byte2);
                // totalByte counts input bytes, not output bytes; a parse failure skips both the
                // add and the count.
                totalByte += hex.length() / 2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * join the collected voice data and upload it
     */
    private void endVoiceControl() {
        Log.e("SensorMonTcpDevice", "endVoiceControl: totalByte: " + totalByte + " ( " + (totalByte / 1000f) + " )");
        mainListener.showToast("Uploading... " + (totalByte / 1000f) + " kB");

        isVC = false;
        isRecording = false;

        // With no audio nothing is uploaded; otherwise chunks are joined in arrival order into one
        // buffer of totalByte*2 bytes.
        if (totalByte > 0) {
            byte[] byte2 = new byte[totalByte * 2];
            int k = 0;
            for (int i = 0; i < audioDataList.size(); i++) {
                byte[] byte3 = audioDataList.get(i);
                for (int j = 0; j < byte3.length; j++) {
                    byte2[k++] = byte3[j];
                }
            }

            // The upload runs on its own thread so the HTTP request does not stall socket polling.
            recordingThread = new RecordingThread(byte2);
            recordingThread.start();
        }
    }

    private void showToast(final String text) {
        mainListener.showToast(text);
    }

    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // Reports the speech recognizer initialisation result; any code other than 0 is shown
            // to the user as a failure.
            Log.e("SensorMonTcpDevice", "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                showToast("Fail to initialize Voice Control: " + code);
            }
        }
    };
    /**
     * True while incoming bytes are treated as audio; set by initVoiceControl and cleared when a
     * recording ends.
     */
    private boolean isVC = false;

    /**
     * check if module ready to read/write data to display or not
     *
     * @return true/false
     */
    @Override
    public boolean isReady() {
        // Not ready while an IL000000 write awaits its reply, until proccessData or the 60 s
        // timeout clears isIL.
        return isReady && !isIL;
    }

    /**
     * Latest upload thread; a new recording replaces the reference without waiting for the
     * previous upload.
     */
    private RecordingThread recordingThread = null;

    @Override
    public boolean sendCommand(String command, byte[] data, boolean flush, int delay) {
        // Spaces are removed and text upper-cased with an English locale so casing does not depend
        // on the device locale; the bytes use the platform default charset.
        return super.sendCommand(command, new String(data).replace(" ", "").toUpperCase(Locale.ENGLISH).getBytes(), flush, delay);
    }

    @Override
    protected void onWrite(byte[] data) {
        // Every write is inspected; only one starting with IL000000 starts the wait, timestamped
        // for the 60 s timeout.
        String cmd = new String(data);
        if (cmd.startsWith("IL000000")) {
            synchronized (this) {
                sendILTime = System.currentTimeMillis();
                isIL = true;
            }
        }
    }

    private void postAudioDataBrilaRex(byte[] byte2) {
        String ssid = "";

        DatabaseManager dbManager = new DatabaseManager(context);
        try {
            ssid = dbManager.getSsid(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The manager is closed whether or not the SSID lookup failed.
        dbManager.close();

        // Nothing is sent when no SSID was read, since it identifies the gateway in the request.
        if (ssid.contentEquals("")) {
        } else {
            try {
                // The samples are Base64-encoded without line breaks and then URL-encoded because
                // they travel as a form field.
                String word = android.util.Base64.encodeToString(byte2, android.util.Base64.NO_WRAP);

                String url = "http://" + Fun.server_addr + ":82/speech.php";
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

                //add request header
                con.setConnectTimeout(1000);
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                String urlParameters = "action=voice_control_gw&gateway_id=" + ssid + "&data=" + URLEncoder.encode(word, "UTF-8");

                // Send post request
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                // getResponseCode sends the request and waits for the status; the body is then
                // read fully into one string.
                con.getResponseCode();

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer data = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    data.append(inputLine);
                }
                in.close();

                //print result
                mainListener.log("postAudioDataBrilaRex result: " + data.toString());

                // The reply must be a JSON object whose data field is shown to the user; a
                // non-JSON body or a network error is only printed, so the user sees no message
                // for it.
                JSONObject obj = new JSONObject(data.toString());
                if (obj.has("data")) {
                    mainListener.showToast(obj.getString("data"));
                } else {
                    mainListener.showToast("No result");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * uploads the recorded voice data in the background
     */
    class RecordingThread extends Thread {

        /**
         * Joined sample buffer from endVoiceControl, which keeps no other reference to it.
         */
        byte[] byte2;

        public RecordingThread(byte[] byte2) {
            this.byte2 = byte2;
        }

        @Override
        public void run() {
            postAudioDataBrilaRex(byte2);
        }
    }
}
