/*
 * Keeps a TCP sensor link that carries two kinds of traffic: line-broken datagrams, which are
 * passed on to the base device, and voice clips, which begin with a "VC" prefix. Incoming bytes
 * are turned into hex text, joined to any partial line left from the last read, and split by
 * readData. Clip text is written to a file between initVoiceControl and endVoiceControl. testFile
 * then sends that file to an iFlytek recognizer, whose listener hands the joined words to the main
 * listener. The isIL flag is set in onWrite when an "IL000000" command goes out and cleared by a
 * reply starting with "IL"; isReady returns false while it is set.
 */
package com.brilarex.haserver.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Address;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.Fun;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorMonTcpDevice extends TcpDevice {
    private SpeechRecognizer mIat = null;
    private int ret;
    private boolean isRecording = false;
    private String recognizerResult = "";
    private int totalByte = 0;
    private BufferedWriter vc_bw = null;
    private File vc_file = null;
    /**
     * Voice clips are stored here as hex text, two characters per byte, not as binary; each new
     * clip deletes and replaces the file.
     */
    private String vcFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VCDataFile.txt";
    /**
     * Time at which the last "IL000000" write was seen; startDataLoader2 compares it against a
     * 60-second limit.
     */
    private long sendILTime = 0;
    /**
     * True from an "IL000000" write until a datagram starting with "IL" is processed; guarded by
     * this object's lock where it is set and tested.
     */
    private boolean isIL = false;
    /**
     * While true, readData treats incoming hex as clip data until a line break lands on an even
     * (byte-aligned) offset.
     */
    private boolean isVC = false;
    private byte[] bufferByte = new byte[4096];
    private int max = 0;
    private Thread recordingThread = null;
    private Context context;

    /**
     * Builds the recognizer for cloud dictation of Cantonese with JSON results and several
     * candidates. Any exception is only printed, so mIat can stay null and testFile would then
     * fail on it.
     */
    public SensorMonTcpDevice(Context context, Socket socket, Address address, Device.UpdateHandler updateHandler, HAService.MainListener mainListener, JSONObject info)
    {
        super(context,socket,address,updateHandler,mainListener,info);

        this.context = context;
        Log.e("SensorMonTcpDevice", "init: "+this.addr.getAddress());

        try {
            SpeechUtility.createUtility(this.context, "appid=YOUR_APP_ID");
            this.mIat = SpeechRecognizer.createRecognizer(this.context, this.mInitListener); //初始化识别无UI识别对象，使用SpeechRecognizer对象，可根据回调消息自定义界面；
            this.mIat.setParameter("text_encoding", "utf-8");
            this.mIat.setParameter("engine_type", "cloud");
            // 领域，除语音输入和语音听写外，其它参数不作用
            this.mIat.setParameter("subject", "iat");

            // 返回结果格式，支持：xml,json
            this.mIat.setParameter("result_type","json");
            // 语言
            this.mIat.setParameter("language", "zh_cn");
            // 方言accent
            this.mIat.setParameter("accent", "cantonese");
            this.mIat.setParameter("mixed_timeout", "5000");

            // 多候选二个返回更多候选,默认3个。>=2 和==0才生效
            this.mIat.setParameter("asr_wbest", "5");
            this.mIat.setParameter("asr_ptt", "0");
            this.mIat.setParameter("asr_nbest", "5");

            // Audio is not taken from a microphone; testFile supplies samples through writeAudio,
            // and this sample rate must match what that thread produces.
            this.mIat.setParameter("audio_source", "-1");
            this.mIat.setParameter("sample_rate", "16000");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses how the next chunk is read: raw socket reads in loadData2 while a clip is open, or
     * the base loader otherwise. If an IL write has gone unanswered for more than 60 s, it
     * processes a made-up "IL000000" datagram. That clears isIL in proccessData, so the device
     * stops waiting.
     */
    public void startDataLoader2() throws Exception
    {
        if (this.isVC)
        {
            this.loadData2();
        }
        else
        {
            this.loadData();

            synchronized (this)
            {
                if (!this.isVC && this.isIL && (System.currentTimeMillis()-this.sendILTime>60*1000))
                {
                    String hex = Fun.bytesToHex("IL000000".getBytes());
                    proccessData(hex);
                }
            }
        }
    }

    /**
     * Reads up to 4096 bytes at a time. A failed read closes the socket and leaves read at -1; a
     * result of 0 or -1 (end of stream) does nothing.
     */
    public void loadData2()
    {
        if (!this.isRunning() || this.socket==null) return;

        int read = -1;

        try
        {
            read = this.socket.getInputStream().read(this.bufferByte, 0, bufferByte.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.closeSocket();
        }

        if (read > 0)
        {
            try
            {
                // Copies only the bytes that were read, so stale bytes from the shared 4096-byte
                // buffer never reach the hex text.
                byte[] orgBuffer = new byte[read];

                for (int i=0; i<read; i++)
                {
                    orgBuffer[i] = bufferByte[i];
                }

                Log.e("read", read+" : "+Fun.bytesToHex(orgBuffer));
                // The saved partial line goes in front so that a datagram split across two reads
                // is put back together before it is split on breaks.
                readData(this.getReadBuffer() + Fun.bytesToHex(orgBuffer));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits hex text into clip data and datagrams. A break only counts at an even index, because
     * an odd index means the break's hex digits straddle two bytes. indexOf gives -1 when there is
     * no break, and -1 % 2 is -1 in Java, so a missing break never passes these tests.
     */
    protected void readData(String data)
    {
        int index = data.indexOf(this.hexLineBreak_windows);
        int index_l = data.indexOf(this.hexLineBreak_linux);

        // An open clip first takes everything up to the first aligned break, is closed, and the
        // remainder is handled as ordinary data below. With no aligned break, the whole chunk is
        // clip data and the clip stays open.
        if (this.isVC)
        {
            if (index % 2 == 0)
            {
                String vcString = data.substring(0, index);

                if (!vcString.contentEquals(""))
                {
                    readVoiceControl(vcString);
                }

                endVoiceControl();

                data = data.substring(index + this.hexLineBreak_windows.length());
                this.isVC = false;
            }
            else if (index_l % 2 == 0)
            {
                String vcString = data.substring(0, index_l);

                if (!vcString.contentEquals(""))
                {
                    readVoiceControl(vcString);
                }

                endVoiceControl();

                data = data.substring(index_l + this.hexLineBreak_linux.length());
                this.isVC = false;
            }
            else
            {
                if (!data.contentEquals(""))
                {
                    readVoiceControl(data);
                }
            }
        }

        // Indices are found again because data may have been cut down to the text after the clip's
        // break.
        index = data.indexOf(this.hexLineBreak_windows);
        index_l = data.indexOf(this.hexLineBreak_linux);

        if (!this.isVC)
        {
            if (data.trim().contentEquals("")) return;

            // "5643" is the hex of the ASCII "VC" prefix that starts a voice clip. Everything
            // after it up to its line break is raw audio hex and goes to the file rather than to
            // proccessData; what follows the break is read as datagrams.
            if (data.startsWith("5643"))
            {
                // initVoiceControl sets isVC, so if no break follows in this chunk, the next read
                // continues the clip through the isVC branch at the top.
                initVoiceControl();
                String vcString = data.substring(4);
                int end = vcString.indexOf(this.hexLineBreak_linux);
                while (end % 2 != 0 && end >= 0) end = vcString.indexOf(this.hexLineBreak_linux, end + 1);
                String rest = end < 0 ? "" : vcString.substring(end + this.hexLineBreak_linux.length());
                // vcString keeps the break itself: it is the text minus rest, so it ends with the
                // break whenever one was found, and that is what the endsWith check below relies
                // on.
                vcString = vcString.substring(0, vcString.length() - rest.length());

                if (!vcString.contentEquals(""))
                {
                    readVoiceControl(vcString);

                    if (vcString.endsWith(this.hexLineBreak_linux) || vcString.endsWith(this.hexLineBreak_windows))
                    {
                        endVoiceControl();
                    }
                }

                // Whatever follows the clip goes back through readData, so datagrams and further
                // clips that share the same read are handled in turn.
                if (!rest.contentEquals("")) readData(rest);
            }
            else if (index % 2 == 0)
            {
                // String.split drops trailing empty strings. When data ends with a break, the last
                // element is therefore a complete datagram; otherwise it is a partial that is
                // saved for the next read. For example, with break B, "AABB" + B + "CC" sends
                // "AABB" + B to proccessData and saves "CC".
                String[] datagramStrs = data.split(this.hexLineBreak_windows);

                for (int i=0; i<datagramStrs.length; i++)
                {
                    if (i == datagramStrs.length - 1 && !data.endsWith(this.hexLineBreak_windows))
                    {
                        this.saveReadBuffer(datagramStrs[i]);
                    }
                    else if (!datagramStrs[i].contentEquals(""))
                    {
                        // The break is added back because split removed it and the base processing
                        // receives whole lines, break included.
                        this.proccessData(datagramStrs[i]+this.hexLineBreak_windows);
                    }
                }
            }
            else if (index_l % 2 == 0)
            {
                String[] datagramStrs = data.split(this.hexLineBreak_linux);

                for (int i=0; i<datagramStrs.length; i++)
                {
                    if (!datagramStrs[i].contentEquals(""))
                    {
                        if (datagramStrs[i].startsWith("5643"))
                        {
                            initVoiceControl();
                            // Removes the four hex digits of the "VC" prefix, leaving only audio
                            // hex.
                            datagramStrs[i] = datagramStrs[i].substring(4);
                            if (!datagramStrs[i].contentEquals(""))
                            {
                                readVoiceControl(datagramStrs[i]);
                            }

                            // A clip is closed here when a line break follows it. A clip in the
                            // last piece without one stays open so that the next read can append
                            // to it.
                            if (i < datagramStrs.length - 1 || data.endsWith(this.hexLineBreak_linux))
                            {
                                endVoiceControl();
                            }
                        }
                        else if (i == datagramStrs.length - 1 && !data.endsWith(this.hexLineBreak_linux))
                        {
                            this.saveReadBuffer(datagramStrs[i]);
                        }
                        else
                        {
                            this.proccessData(datagramStrs[i]+this.hexLineBreak_linux);
                        }
                    }
                }
            }
            else
            {
                // No aligned break, so the whole chunk is kept as a partial line and joined to the
                // next read in loadData2.
                this.saveReadBuffer(data.trim());
            }
        }
    }

    /**
     * Any datagram starting with the hex of "IL" clears the pending IL state before the base class
     * handles it. This includes the one made up in startDataLoader2.
     */
    protected void proccessData(String hex)
    {
        try
        {
            if (hex.startsWith(Fun.bytesToHex("IL".getBytes())))
            {
                this.isIL = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.proccessData(hex);
    }

    /**
     * Starts a clip with an empty file and a zero byte count. isVC becomes true only if the file
     * and writer were both created, so a failure leaves readData treating later data as datagrams.
     */
    private void initVoiceControl()
    {
        Log.e("SensorMonTcpDevice", "initVoiceControl");

        this.totalByte = 0;

        try
        {
            this.vc_file = new File(this.vcFilePath);//创建文件对象
            if (this.vc_file.exists())
            {
                this.vc_file.delete();
            }

            this.vc_file.createNewFile();
            this.vc_bw = new BufferedWriter(new FileWriter(this.vc_file,false));
            this.isVC = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.vc_file = null;
            this.vc_bw = null;
            this.isVC = false;
        }
    }

    /**
     * Appends hex text as it arrives. totalByte counts decoded bytes: 10 hex characters add 5.
     * Writes are skipped when the file or writer is missing.
     */
    private void readVoiceControl(String data)
    {
        if (this.vc_file!=null && this.vc_file.exists() && this.vc_bw!=null)
        {
            try
            {
                this.vc_bw.write(data, 0, data.length());
                this.totalByte += data.length()/2;
                Log.e("SensorMonTcpDevice","Received bytes: "+this.totalByte);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Closes the writer so the reader thread sees all the data. If no writer exists, close throws,
     * the exception is printed, and the state is still reset. Recognition runs only when at least
     * one byte was written.
     */
    private void endVoiceControl()
    {
        Log.e("SensorMonTcpDevice", "endVoiceControl");

        try
        {
            this.vc_bw.close();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        this.vc_bw = null;
        this.vc_file = null;

        if (this.totalByte > 0)
        {
            this.testFile();
        }

        this.isVC = false;
    }


    private void showToast(final String text) {
        this.mainListener.showToast(text);
    }


    /**
     * Called when the recognizer is created; a non-zero code means setup failed and is shown as a
     * toast.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.e("SensorMonTcpDevice", "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                showToast("Fail to initialize Voice Control: " + code);
            }
        }
    };

    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            Log.e("SensorMonTcpDevice","onBeginOfSpeech");
        }

        @Override
        public void onError(SpeechError error) {
            Log.e("SensorMonTcpDevice", error.getPlainDescription(true));
            // Clearing isRecording stops the feeding loop in testFile on its next check.
            isRecording = false;
        }

        @Override
        public void onEndOfSpeech() {
            Log.e("SensorMonTcpDevice","onEndOfSpeech");
        }

        // Results can come in several calls. Every non-empty "w" word from each "ws"/"cw" entry is
        // added to recognizerResult with a comma, and the joined text is passed on only when
        // isLast is true.
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.e("SensorMonTcpDevice","onResult: "+(isLast?"T":"F"));

            try
            {
                JSONObject oJSONData = new JSONObject(results.getResultString());
                JSONArray jsonArray = oJSONData.getJSONArray("ws");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    JSONArray jsonSubArray = item.getJSONArray("cw");
                    for (int j = 0; j < jsonSubArray.length(); j++)
                    {
                        JSONObject subItem = jsonSubArray.getJSONObject(j);
                        if (!subItem.getString("w").contentEquals(""))
                        {
                            if (!recognizerResult.contentEquals(""))
                            {
                                recognizerResult += ",";
                            }
                            recognizerResult += subItem.getString("w");
                        }
                    }
                }

                if (isLast)
                {
                    isRecording = false;
                    Log.e("SensorMonTcpDevice","result: "+recognizerResult);
                    showToast("result: "+recognizerResult);
                    mainListener.onVC(recognizerResult);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Resets the result text, starts a listening session, and on success starts a thread that
     * decodes the clip file and feeds it to the recognizer until the file ends or recognition
     * stops.
     */
    private void testFile()
    {
        Log.e("SensorMonTcpDevice", "testFile");

        max = 0;
        recognizerResult = "";
        this.isRecording = true;
        ret = mIat.startListening(mRecognizerListener);
        if (ret != 0) {
            Log.e("SensorMonTcpDevice", "fail to startListening");
            showToast("Fail to recognise");
        } else
        {
            // Feeds the recorded hex file to the recognizer as 16-bit PCM samples
            this.recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int len = 1024;
                    byte[] buffer = new byte[len];
                    File file = null;
                    FileInputStream input = null;
                    try {
                        file = new File(vcFilePath);
                        input = new FileInputStream(file);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        input = null;
                    }

                    if (input==null)
                    {
                        Log.e("recordingThread","input == null");
                        return;
                    }

                    // Each pass waits 5 ms and then feeds up to 1024 hex characters. The loop ends
                    // when a short read marks the end of the file, when an error or final result
                    // clears isRecording, or when the recognizer stops listening.
                    while (isRecording && mIat.isListening())
                    {
                        try
                        {
                            Thread.sleep(5);
                        } catch (InterruptedException e)
                        {
                            break;
                        }
                        try
                        {
                            buffer = new byte[len];
                            int readSize = input.read(buffer);

                            int i = 0;

                            if (readSize > 0) {
                                String log = "";

                                // Each pair of ASCII hex characters becomes one 16-bit
                                // little-endian sample, written back over those same two bytes.
                                // This is safe because each pair is read before it is overwritten,
                                // and it keeps the output length equal to i.
                                while(i+1<readSize){
                                    byte[] oneHex = {buffer[i],buffer[i+1]};
                                    log += (new String(oneHex)) + " ";

                                    // The byte value is centred on 0x60 and scaled by 64. For
                                    // example, "80" is 128, (128-96)*64 = 2048, giving bytes 0x00
                                    // then 0x08; "60" gives 0 and "00" gives -6144. A pair that is
                                    // not hex throws and is caught below, so that chunk is not
                                    // sent.
                                    short sh = (short)(((int)Long.parseLong(new String(oneHex),16)-0x60)*0x40);

                                    if (java.lang.Math.abs(sh) > max)
                                    {
                                        max = sh;
                                    }

                                    buffer[i] = (byte) (sh & 0xFF);
                                    buffer[i+1] = (byte) ((sh >> 8) & 0xFF);
                                    i += 2;
                                }
                            }

                            if (i>0)
                            {
                                mIat.writeAudio(buffer, 0, i);
                            }

                            // A read shorter than the buffer is taken as the end of the file,
                            // including -1 at end of stream.
                            if(readSize < len)
                            { //已到PCM文件末尾
                                isRecording = false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    isRecording = false;


                    // Stopping tells the recognizer that the audio is complete, which leads to the
                    // final onResult call.
                    mIat.stopListening();
                    Log.e("SensorMonTcpDevice", "Uploading audio data...");
                }
            }, "TestFile Thread");

            this.recordingThread.start();
        }
    }

    /**
     * The device does not count as ready while an IL command is waiting for its reply.
     */
    public boolean isReady()
    {
        return this.isReady && !this.isIL;
    }

    public boolean sendCommand(String command, byte[] param, boolean delay, int reSendCount)
    {
        // The parameter is sent as text with its spaces removed and in upper case, so "0a 1f"
        // becomes "0A1F"; Locale.ENGLISH keeps the case change the same in every locale.
        String paramStr = new String(param).replace(" ","");
        paramStr = paramStr.toUpperCase(Locale.ENGLISH);

        return super.sendCommand(command,paramStr.getBytes(),delay,reSendCount);
    }

    /**
     * Watches outgoing data for the IL command and records when it was sent. The lock matches the
     * synchronized check in startDataLoader2, so the time and the flag are always seen together.
     */
    @Override
    protected void onWrite(byte[] buffer)
    {
        String buffer_str = new String(buffer);

        if (buffer_str.startsWith("IL000000"))
        {
            synchronized (this)
            {
                this.sendILTime = System.currentTimeMillis();
                this.isIL = true;
            }
        }
    }
}
