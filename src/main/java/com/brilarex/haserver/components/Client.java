/*
 * Serves one socket peer, handling each incoming message by its two-letter prefix, replying with
 * an acknowledgement and passing some payloads to the UpdateHandler. The peer first gets a random
 * ID, which a CR message can replace; once a message empties the ID, only HI, KE and CR are
 * handled. A ZL message marks the client ready.
 */
package com.brilarex.haserver.components;

import android.content.Context;

import com.brilarex.haserver.HAService;
import com.brilarex.haserver.abstracts.Device;
import com.brilarex.haserver.utils.Fun;

import java.net.Socket;
import java.util.Random;

public class Client extends Device {
    private UpdateHandler updateHandler;
    private Context c;
    private HAService.MainListener mainListener;
    private boolean isReady = false;

    public Client(Context c, Socket socket, UpdateHandler updateHandler, HAService.MainListener mainListener) {
        super(socket, updateHandler, "C", mainListener);
        this.c = c;

        setCkConnection(false);

        this.mainListener = mainListener;

        // nextInt(999999) gives 0 to 999998, stored as a string until the peer sends CR.
        setDeviceId(new Random().nextInt(999999) + "");

        if (isSocketValid()) {
            this.updateHandler = updateHandler;
            mainListener.log("New Client: " + getInetAddress());
        } else {
            mainListener.log("Server error: Client init fail");
            closeSocket();
        }
    }

    @Override
    protected void proccessData(String data) {
        try {
            if (data.startsWith("HI")) {
                updateHandler.onReceive("HI", getDeviceId(), "");
            } else if (data.startsWith("KE")) {
                // replace removes every "KE", not only the prefix; the rest is split on a literal
                // pipe, since split takes a regex.
                String get_data = data.replace("KE", "");
                String[] data_arr = get_data.split("\\|");

                // Accepted only with exactly three fields, the second equal to the current SSID
                // and the third equal to the fixed literal; then the first field becomes the key.
                if (data_arr.length == 3 && Fun.getSsid(c).contentEquals(data_arr[1])
                        && data_arr[2].contentEquals("123456"))
                {
                    setKey(data_arr[0]);
                    sendCommand("KEOK");
                } else {
                    sendCommand("KEER");
                }
            } else if (data.startsWith("CR")) {
                // An empty CR payload sets the ID to "", which turns off every branch below.
                setDeviceId(data.replace("CR", ""));
                sendCommand("CROK");
            } else if (!getDeviceId().contentEquals("")){
                if(data.startsWith("ZL")){
                    // Replies with a fixed status string and marks the client ready.
                    sendCommand("ZLLT01|ON|IR04||SW02|OFF");
                    isReady = true;
                } else if (data.startsWith("ZB")) {
                    sendCommand("ZBOK");
                    // ZB and HP payloads are forwarded with the prefix removed and no device ID;
                    // unknown prefixes get no reply.
                    updateHandler.onReceive("ZB", "", data.substring(2));
                } else if (data.startsWith("TP")) {
                    sendCommand("TPOK");
                } else if (data.startsWith("UP")) {
                    sendCommand("UPOK");
                } else if (data.startsWith("HP")) {
                    sendCommand("HPOK");
                    updateHandler.onReceive("HP", "", data.substring(2));
                }else if(data.startsWith("HS")){
                    sendCommand("HSOK");
                } else if (data.startsWith("ER")){

                } else if (data.startsWith("HB")){

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Becomes true on the first ZL message and is never reset.
     */
    public boolean isReady(){
        return isReady;
    }
}
