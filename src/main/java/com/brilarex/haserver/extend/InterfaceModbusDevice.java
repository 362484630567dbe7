/*
 * Talks Modbus/TCP to a device over the socket connection held by the parent TCP device class.
 * write turns a "function|address|data" command or a hex string into a Modbus frame, wraps it in a
 * 6-byte MBAP header and sends it. read gathers incoming bytes until a whole frame is buffered,
 * and readFromBuffer decodes it and reports "unit|function|address|value" to the listener. The
 * constructor reads the stored polling entries to find the shortest polling delay, which read uses
 * for its no-reply timeout. write_data_address is shared state: write records the requested
 * address and each decoded reply reports it back.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceModbusDevice extends InterfaceTcpDevice {
    private long successWriteTime = 0;      // 上一次往设备发送指令的时间
    private long successReadTime = 0;       // 上一次设备返回时间
    private long minPollingDelay = -1;      // 设备中轮询的最小时间

    /**
     * Copies the device's sub_address into the pending control command so onReady can address the
     * slave. It then gathers the polling entries of every device id stored under the same address
     * and keeps the smallest delay in milliseconds, so a delay of 0.5 gives 500. If no polling
     * entry exists, minPollingDelay stays -1.
     */
    public InterfaceModbusDevice(Context context, JSONObject deviceObj, JSONObject controlObj, Listener listener) {
        super(context, deviceObj, listener);

        this.controlObj = controlObj;
        try {
            if (this.controlObj != null) {
                if (deviceObj.has("sub_address")) {
                    this.controlObj.put("sub_address", deviceObj.getString("sub_address"));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        DatabaseManager database = new DatabaseManager(context);
        try {
            JSONArray ids = database.getDeviceIdWithAddress(deviceObj.getString("address"));
            JSONArray plList = null;
            JSONArray tempPl;
            for (int i = 0; i < ids.length(); i++) {
                tempPl = database.getPolling(ids.getInt(i));
                if(tempPl.length() > 0){
                    if(plList == null){
                        plList = tempPl;
                    }else{
                        for (int j = 0; j < tempPl.length(); j++) {
                            plList.put(tempPl.getJSONObject(j));
                        }
                    }
                }
            }

            // 统计最小轮询时间 (polling delay)
            if(plList != null) {
                for (int i = 0; i < plList.length(); i++) {
                    JSONObject tempObj = plList.getJSONObject(i);
                    // The stored delay is multiplied by 1000 and truncated to compare with
                    // currentTimeMillis values, so 1.25 becomes 1250.
                    long delay = (long) (tempObj.getDouble("delay") * 1000);
                    if (minPollingDelay == -1 || delay < minPollingDelay) {
                        minPollingDelay = delay;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached even when a query throws, because the exceptions above are caught.
        database.close();
    }

    @Override
    protected void onReady(){
        // Sends the held command once the connection is up. controlObj is cleared whether or not
        // the send worked or a sub_address existed, so the command is never retried.
        if (controlObj != null) {
            try {
                if (controlObj.has("sub_address")) {
                    write(controlObj.getString("sub_address"), controlObj.getString("code"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            controlObj = null;
        }
    }

    private int failWriteCount = 0;
    /**
     * Time the last chunk arrived; drives the 300 ms stale-fragment and 200 ms flush checks in
     * read.
     */
    private long readTime = 0;
    // 为了解决modbus在提交给TCP后,硬件返回一半的数据，等待下一次TCP返回数据时，再提交数据 的问题
    private ArrayList<Byte> mReadBuffer = new ArrayList<>();
    private byte[] mBuffer = new byte[1024*4];
    @Override
    protected void read() {
        int len = -1;
        try {
            // Reads from the socket stream only when br reports data ready; otherwise len stays -1
            // and only the flush and timeout checks run.
            if (br.ready()) {
                len = s.getInputStream().read(mBuffer);
                receiveTime = System.currentTimeMillis();
                failWriteCount = 0;
            } else {
                len = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read error closes the connection and leaves len at -1.
            end();
        }
        try {
            if (len != -1) {
                writeTime = 0;

                byte[] b = new byte[len];
                for (int i = 0; i < len; i++) {
                    b[i] = mBuffer[i];
                }

                try {
                    // 添加到写缓存区后回调
                    // 需要处理3种情况：
                    // 1. 回调过程中，收到新数据报， data_address是否变化
                    // 2. 收到的数据报过小,粘包
                    // 3. 收到的数据报过大，多个数据
                    if (System.currentTimeMillis() - readTime > 300 && mReadBuffer.size() > 0) {
                        mReadBuffer.clear();
                        write_data_address = 0;
                    }

                    // 数据报中包含每一个Byte，均添加到缓存区
                    for (int i = 0; i < b.length; i++) {
                        mReadBuffer.add(b[i]);
                    }

                    // 检查数据
                    if (mReadBuffer.size() > 1 && mReadBuffer.size() > 6) {
                        int msgLen = 0;
                        msgLen = (mReadBuffer.get(4) & 0xFF) << 8;
                        msgLen |= mReadBuffer.get(5) & 0xFF;
                        msgLen += 6; // 前面6个Modbus/TCP头
                        if (mReadBuffer.size() >= msgLen) {
                            // 反馈
                            readFromBuffer(msgLen);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                readTime = System.currentTimeMillis();
                successReadTime = System.currentTimeMillis();
            } else {
                // With no new data for over 200 ms, whatever is buffered is decoded as it is, so
                // short or header-less replies are still delivered.
                if (System.currentTimeMillis() - readTime > 200 && mReadBuffer.size() > 0) {
                    readFromBuffer(mReadBuffer.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 检查设备反馈，超时处理
        if (successReadTime < successWriteTime
                && System.currentTimeMillis() - successWriteTime > minPollingDelay + 10*1000) {
            Log.e("InterfaceModbusDevice", "Error: no feedback =====================================================================");
            end();
        } else {
            sendPolling();
        }
    }

    private int write_data_address = 0;     // 写入时的请求包的数据地址
    /**
     * Takes the first len bytes, clamped to the buffer size. It strips the 6-byte header only when
     * its length field matches the byte count exactly; otherwise it treats the bytes as a bare
     * unit id plus PDU. The whole buffer is cleared afterwards, including any bytes beyond len.
     */
    private synchronized byte[] readFromBuffer(int len) {
        int b_len;
        if (len > mReadBuffer.size()) {
            b_len = mReadBuffer.size();
        } else {
            b_len = len;
        }
        byte[] b = new byte[b_len];
        for (int i = 0; i < b.length; i++) {
            b[i] = mReadBuffer.get(i);
        }

        byte[] final_b = b;
        if (b.length > 6) {              // modbus 数据包括 6个字节的tcp标记 byte[6]
            int msgLen = 0;
            msgLen = (b[4] & 0xFF) << 8;
            msgLen |= b[5] & 0xFF;
            if (b.length == msgLen + 6) {
                final_b = new byte[msgLen];
                for (int i = 0; i < final_b.length; i++) {
                    final_b[i] = b[i + 6];
                }
            }
        }

        Log.e("InterfaceModbusDevice", "final_b -> " + Fun.bytesToHex(final_b));
        mReadBuffer.clear();

        // 反馈数据
        if (final_b.length >= 4) {
            if (listener != null) {
                int functionCode = final_b[1] & 0xFF;
                // 检查功能码
                boolean conv_condition = true;
                switch (functionCode) {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                    case 0x06:
                        conv_condition = true;
                        break;
                    default:
                        conv_condition = false;
                        break;
                }
                if (conv_condition) {
                    String data_str = "0";
                    // Byte 2 is the byte count, and counts of 1, 2 or 4 are decoded; any other
                    // count reports "0". For example, 01 03 02 00 0A yields 10, reported as
                    // "1|3|<address>|10".
                    if (functionCode >= 0x01 && functionCode <= 0x04) {          // 收到反馈的功能码0x01、0x02、0x03、0x04时处理
                        int data_len = final_b[2] & 0xFF;             // [2]: data byte_count，数据长度
                        if (data_len == 1) {
                            data_str = "" + (final_b[3] & 0xFF);
                        } else if (data_len == 2) {
                            if (functionCode == 0x03 || functionCode == 0x04) {
                                // Register reads 0x03 and 0x04 take the high byte first; the coil
                                // and discrete input reads take byte [3] as the low byte. 01 02
                                // gives 258 for a register and 513 otherwise.
                                data_str = "" + ((final_b[3] << 8 & 0xFF00) + (final_b[4] & 0xFF));     // [3][4]: device data, 数据
                            } else {
                                data_str = "" + ((final_b[3] & 0xFF) + (final_b[4] << 8 & 0xFF00));     // [3][4]: device data, 数据
                            }
                        } else if (data_len == 4) {              // 数据为32位时
                            if (functionCode == 0x03 || functionCode == 0x04) {
                                byte[] data_b = new byte[]{final_b[3], final_b[4], final_b[5], final_b[6]};     // [3][4][5][6]: device data, 数据
                                // Big-endian 32-bit value: 00 01 00 02 gives 65538.
                                data_str = "" + (data_b[0] << 24 & 0xFF000000 | data_b[1] << 16 & 0xFF0000 | data_b[2] << 8 & 0xFF00 | data_b[3] & 0xFF);
                            } else {
                                // For coil and discrete input reads each 16-bit word is
                                // byte-swapped before combining, keeping the word order.
                                byte[] data_b = new byte[]{final_b[4], final_b[3], final_b[6], final_b[5]};     // [3][4][5][6]: device data, 数据
                                data_str = "" + (data_b[0] << 24 & 0xFF000000 | data_b[1] << 16 & 0xFF0000 | data_b[2] << 8 & 0xFF00 | data_b[3] & 0xFF);
                            }
                        }
                    } else {                                                // 收到05/06反馈的功能码时处理 写单个数据
                        // Write replies echo the address and value, so bytes 4 and 5 are the value
                        // written, high byte first; a 06 write of 5 echoes 00 05 and reports "5".
                        data_str = "" + ((final_b[5] & 0xFF) + (final_b[4] << 8 & 0xFF00));
                    }
                    // The address is the one recorded by the last write, so a reply is tied to
                    // whichever request was sent most recently.
                    listener.onRead(deviceObj, (int) final_b[0] + "|" + functionCode + "|" + write_data_address + "|" + data_str);
                }
            }
        } else {
            listener.onRead(deviceObj, "hex|" + Fun.bytesToHex(final_b));      // 数据不足4字节时以 hex 格式提交
        }
        return final_b;
    }

    /**
     * A code such as "3|40010|2" with subAddress "1" becomes 01 03 00 09 00 02: function 3 with
     * address 40010 - 40001 = 9, and 2 as the data or quantity field. The data field defaults to 1
     * when absent or unparsable. A code without "|" is decoded from hex and sent as is. Unparsable
     * subAddress, function or address values throw NumberFormatException to the caller.
     */
    public boolean write(String subAddress, String code) {
        byte[] b;
        String[] codeArr = code.split("\\|");
        if (codeArr.length > 1) {
            Log.w("InterfaceModbusDevice", "write code: " + code);
            int id = Integer.parseInt(subAddress);
            int functionCode = Integer.parseInt(codeArr[0]);
            int address = Integer.parseInt(codeArr[1]);
            int data = 1;

            try {
                if (codeArr.length > 2) {
                    data = Integer.parseInt(codeArr[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 写数据时记录写入数据地址
            write_data_address = address;

            // Converts the 1-based reference numbers to zero-based protocol offsets: coils start
            // at 1, discrete inputs at 10001, input registers at 30001 and holding registers at
            // 40001. An unknown function code sends nothing and returns false.
            switch (functionCode) {
                case 0x01:
                    address = address - 1;
                    break;
                case 0x02:
                    address = address - 10001;
                    break;
                case 0x03:
                    address = address - 40001;
                    break;
                case 0x04:
                    address = address - 30001;
                    break;
                case 0x05:
                    address = address - 1;
                    break;
                case 0x06:
                    address = address - 40001;
                    break;
                default:
                    write_data_address = 0;
                    return false;
            }

            byte[] byteAddr = new byte[]{(byte) (address >> 8 & 0xFF), (byte) (address & 0xFF)};
            byte[] byteData = new byte[]{(byte) (data >> 8 & 0xFF), (byte) (data & 0xFF)};
            b = new byte[6];
            b[0] = (byte) (id & 0xFF);          // slave ID
            b[1] = (byte) (functionCode & 0xFF);// 功能码
            b[2] = byteAddr[0];                 // 寄存器地址高
            b[3] = byteAddr[1];                 // 寄存器地址低
            b[4] = byteData[0];                 // 数据高
            b[5] = byteData[1];                 // 数据低
        } else {
            b = Fun.hexToByte(code);      // 指令需要十六进制转字节
        }
        // An empty hex code sends nothing.
        if (b.length > 0) {
            if (super.write(packTcp(b))) {
                // 增加发送时间
                if (successReadTime >= successWriteTime) {
                    successWriteTime = System.currentTimeMillis();
                }
                return true;
            }
        }
        return false;
    }

    private JSONObject controlObj;      //控制命令，因为连接后才能发送，因此先暂存，在连接成功时处理
    private int packId = 1;
    /**
     * Builds the MBAP header: transaction id from packId, protocol id 0, then the length of src,
     * which covers unit id plus PDU. A 6-byte frame gets 00 01 00 00 00 06 in front, 12 bytes in
     * all. packId cycles through 1 to 255, so its high byte is always 0.
     */
    private byte[] packTcp(byte[] src) {
        byte[] dest = new byte[src.length + 6];
        dest[0] = (byte) (packId >> 8 & 0xFF);
        dest[1] = (byte) (packId & 0xFF);
        dest[2] = (byte) (0x0);
        dest[3] = (byte) (0x0);
        dest[4] = (byte) (src.length >> 8 & 0xFF);
        dest[5] = (byte) (src.length & 0xFF);
        for (int i = 0; i < src.length; i++) {
            dest[i + 6] = src[i];
        }
        packId += 1;
        if (packId >= 256) {
            packId = 1;
        }
        return dest;
    }

    /**
     * Modbus RTU CRC-16, starting from 0xFFFF with the reflected polynomial 0xA001. Returns a copy
     * of data with the CRC appended, low byte first.
     */
    private byte[] CRC(byte[] data) {
        int res = 0xffff;
        for (int i = 0; i < data.length; i++) {
            res = res ^ (int) data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((res & 0x0001) == 1) {
                    res = (res >> 1) & 0xFFFF;
                    res = res ^ 0xa001;
                } else {
                    res = (res >> 1) & 0xFFFF;
                }
            }
        }
        byte[] result = new byte[data.length + 2];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i];
        }
        result[data.length] = (byte) (res & 0xFF);
        result[data.length + 1] = (byte) ((res >> 8) & 0xFF);
        return result;
    }
}
