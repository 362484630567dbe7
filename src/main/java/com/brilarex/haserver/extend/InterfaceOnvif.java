/*
 * Bridges ONVIF cameras into the extension framework. A background pass, started from filterQuene
 * at most once a minute, discovers WS devices and caches each device-service URL by IP in
 * entryObj, adding a credential taken from the stored device's http control code. The same pass
 * renews port forwards whose expiry in portExpireTimeObj is near. control runs search, stream and
 * ext_port requests on a new thread and answers through the listener with pipe-separated strings.
 * write only acknowledges addresses already in entryObj, so devices must be cached before writes
 * or stream requests succeed, and these maps are read and replaced from several threads.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.HttpWithAuthHandler;
import com.brilarex.haserver.utils.OnvifAsyncTask;
import com.brilarex.haserver.utils.PortForwardHandler;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceOnvif extends ExtendInterface{

    private static String TAG = "onvif";
    /**
     * Address to the time in ms of its last accepted write; a second write for the same address
     * within the same millisecond is refused.
     */
    private JSONObject deviceWriteTime = new JSONObject();
    /**
     * Random tag for log lines; while it is 0, write returns false and filterQuene starts no
     * refresh, and Random.nextInt can itself return 0.
     */
    private int rid = 0;

    public InterfaceOnvif(Context c, Listener l){
        super(c, l);
        this.c = c;

        rid = new Random().nextInt();
        Log.e(TAG+" / "+rid, "init");
    }
    private Context c;

    /**
     * Device address to its own HttpWithAuthHandler; deleteDevice uses these keys to decide which
     * IPs keep an expiry entry.
     */
    private JSONObject httpHandlerObj = new JSONObject();
    /**
     * IP to the cached device-service URL, possibly carrying user:password@ before the IP; filled
     * by discovery and by stream requests, read by write, search, port renewal and getPresetPort.
     */
    private JSONObject entryObj = new JSONObject();

    /**
     * IP to the last stream string produced by a stream request.
     */
    private JSONObject streamUriObj = new JSONObject();

    private PortForwardHandler portForwardHandler = new PortForwardHandler();

    @Override
    public synchronized void addDevice(JSONObject data){
        /** requirements for entry
         * http://192.168.0.20/onvif/device_service
         */

        super.addDevice(data);
        try {
            // The address is the full device-service URL, so the handler key is the URL while the
            // expiry key below is only its IP.
            String uri = data.getString("address");

            httpHandlerObj.put(uri, new HttpWithAuthHandler());

            String ip = OnvifAsyncTask.getIpFromUrl(uri);
            // Expiry 0 makes the next refresh pass see less than 130 s left and add the port
            // forward at once.
            portExpireTimeObj.put(ip, 0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void deleteDevice(int id){

        // Runs before super.deleteDevice, so getDeviceArr still contains the device being removed.
        try {
            String delAddress = "";
            JSONArray devArr = getDeviceArr();
            for(int x=0; x<devArr.length(); x++){
                if ( devArr.getJSONObject(x).getInt("id") == id) {
                    delAddress = devArr.getJSONObject(x).getString("address");
                    break;
                }
            }

            if(!delAddress.contentEquals("")) {
                int countRelatedDevice = 0;

                for (int x = 0; x < devArr.length(); x++) {
                    if (devArr.getJSONObject(x).getString("address").contentEquals(delAddress)) {
                        // find related device
                        countRelatedDevice ++;
                    }
                }

                // The count includes the device itself, so 1 means no other device shares the
                // address; e.g. two devices on one camera address leave both maps untouched when
                // one of them is deleted.
                if(countRelatedDevice <=1){
                    JSONObject newHandlerObj = new JSONObject();
                    JSONObject newPortExpireTimeObj = new JSONObject();
                    JSONArray keyArr = httpHandlerObj.names();
                    if(keyArr!=null){
                        for(int x=0; x<keyArr.length(); x++){
                            String key = keyArr.getString(x);
                            // Both maps are rebuilt from the handler keys, so an expiry entry
                            // survives only for IPs whose address still has a handler.
                            if(!key.contentEquals(delAddress)){
                                newHandlerObj.put(key, httpHandlerObj.get(key));

                                String ip = OnvifAsyncTask.getIpFromUrl(key);
                                newPortExpireTimeObj.put(ip, portExpireTimeObj.get(ip));
                            }
                        }

                        httpHandlerObj = newHandlerObj;
                        portExpireTimeObj = newPortExpireTimeObj;
                        Log.e(TAG+" / "+rid, "deleteDevice portExpireTimeObj: "+portExpireTimeObj.toString());
                    }

                }


            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs even when the lookup above throws, since the exception is caught inside the try.
        super.deleteDevice(id);
    }

    @Override
    protected boolean write(JSONObject data){

        if(rid!=0) {
            Log.e(TAG+" / "+rid, "write: "+data);
            try {
                // handle wait time
                final String addr = data.getString("address");
                // Only addresses already cached by discovery or a stream request are accepted; all
                // others fall through to false.
                if (entryObj.has(addr)) {
                    if (!deviceWriteTime.has(addr)) {
                        deviceWriteTime.put(addr, 0);
                    }

                    // The stored value is the last accept time, so this holds unless another write
                    // for the address arrives in the same millisecond.
                    if (System.currentTimeMillis() > deviceWriteTime.getLong(addr)) {
                        deviceWriteTime.put(addr, System.currentTimeMillis());

                        // The reply is set from a separate thread after 200 ms, so write returns
                        // true before the device is marked replied.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try{
                                    Thread.sleep(200);  // give internal time to wait for each write
                                }catch (Exception e){}

                                setDeviceReplied(addr, true);

                            }
                        }).start();

                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void end(){
        Log.d(TAG+" / "+rid, "end");
        super.end();
    }

    private long refreshPortExpireTime = 0;
    @Override
    protected ArrayList<JSONObject> filterQuene(ArrayList<JSONObject> quene){

        if(rid!=0) {
            // check port expire time
            long nowTime = System.currentTimeMillis();
            // At most one refresh thread starts per 60 s and the queue is always returned
            // unchanged; setting refreshPortExpireTime to 0, as search does when nothing is
            // cached, forces the next call to start one.
            if (nowTime - refreshPortExpireTime > 1000 * 60 * 1) {
                Log.d(TAG+" / "+rid, "refresh");
                refreshPortExpireTime = nowTime;

                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        // check cache if we have the key before
                        JSONObject discoveredEntries = OnvifAsyncTask.discoverWsDevices();
                        // Discovery maps each found key, used as the IP, to its device-service
                        // URL; names() is null when nothing answered, which skips the whole cache
                        // update.
                        JSONArray discoveredKeyArr = discoveredEntries.names();
                        if (discoveredKeyArr != null) {

                            DatabaseManager db = new DatabaseManager(c);
                            try {

                                for (int n = 0; n < discoveredKeyArr.length(); n++) {
                                    String discoveredKey = discoveredKeyArr.getString(n);

                                    boolean needGetEntry = true;
                                    if (entryObj.has(discoveredKey)) {
                                        // Finds where the IP starts in the cached URL, so the
                                        // scheme and any credential before it are left out of the
                                        // comparison.
                                        int i = entryObj.getString(discoveredKey).indexOf(discoveredKey);

                                        if(i > 0) {
                                            if (discoveredEntries.getString(discoveredKey).endsWith(entryObj.getString(discoveredKey).substring(i))) {
                                                needGetEntry = false;    // not change external entry, no need to re - obtain capabilities
                                            }
                                        }
                                    }

                                    if (needGetEntry) {
                                        String discoveredEntry = discoveredEntries.getString(discoveredKey);

                                        // take the credential from the stored device control code, if any
                                        JSONObject deviceObj = db.getDeviceByIp(discoveredKey);
                                        if(deviceObj!=null && deviceObj.has("control")){
                                            JSONArray controlArr = deviceObj.getJSONArray("control");
                                            for(int x=0; x<controlArr.length(); x++){
                                                if(controlArr.getJSONObject(x).getString("code").startsWith("http://")) {
                                                    String code = controlArr.getJSONObject(x).getString("code");

                                                    if(code.indexOf("@")>0) {

                                                        int i = code.indexOf("://");
                                                        if(i>0){
                                                            String credentialStr = code.substring(i + 3);
                                                            i = credentialStr.indexOf("@");
                                                            if(i>0){
                                                                credentialStr = credentialStr.substring(0, i);

                                                                discoveredEntry = discoveredEntry.replace(discoveredKey, credentialStr + "@" + discoveredKey);
                                                            }
                                                        }

                                                        break;
                                                    }
                                                }

                                            }
                                        }

                                        // Overwrites the cache, so a credential stored earlier by
                                        // a stream request is replaced by the database one, or
                                        // dropped when none is found.
                                        entryObj.put(discoveredKey, discoveredEntry);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.e(TAG+" / "+rid, "entryObj: "+entryObj.names());

                            db.close();
                        }

                        try {
                            // loop through expire device and add port again
                            JSONArray expireDeviceKeyArr = portExpireTimeObj.names();
                            Log.e(TAG+" / "+rid, "filterQuene portExpireTimeObj: "+portExpireTimeObj.toString());
                            if (expireDeviceKeyArr != null) {
                                // has port
                                long now = System.currentTimeMillis();
                                // Preset ports are read once per pass from the database and shared
                                // by every renewal below.
                                JSONArray presetPort = getPresetPort();
                                for (int x = 0; x < expireDeviceKeyArr.length(); x++) {
                                    String key = expireDeviceKeyArr.getString(x);

                                    // The credentials are in the cached entry of this ip.
                                    String[] credentialArr = OnvifAsyncTask.getCredentialFromUrl(entryObj.optString(OnvifAsyncTask.getIpFromUrl(key)));
                                    String ip = OnvifAsyncTask.getIpFromUrl(key);

                                    // check if device still exist
                                    boolean found = false;
                                    // An IP with an expiry but no cached entry, such as a camera
                                    // not yet discovered, is left for a later pass.
                                    if(entryObj.has(ip)){
                                        found = true;
                                    }


                                    if(found) {

                                        long expire = portExpireTimeObj.getLong(ip);

                                        Log.e(TAG+" / "+rid, "Port expire: " + ip + " -> " + (expire - now)/1000 + " s");
                                        // Renews when under 130 s remain, more than two 60 s
                                        // refresh periods; an expiry set 10 minutes ahead is
                                        // renewed after about 470 s, and the initial 0 renews at
                                        // once.
                                        if (expire - now < 130000) {

                                            int externalPort = portForwardHandler.addPortFor(ip, presetPort, 0);
                                            // Read again after addPortFor so the 10-minute window
                                            // starts when the mapping call returns.
                                            now = System.currentTimeMillis();
                                            Log.e(TAG+" / "+rid, "refresh port: " + externalPort + " -> "+(now + 1000 * 60 * 10));
                                            // A result of 0 means no port was assigned; the expiry
                                            // stays as it was and the IP is retried on the next
                                            // pass.
                                            if (externalPort != 0) {
                                                portExpireTimeObj.put(ip, now + 1000 * 60 * 10);

                                                // getCredentialFromUrl yields user and password only
                                                // when the cached URL carries them; otherwise empty
                                                // credentials are sent.
                                                if (credentialArr.length > 1) {
                                                    OnvifAsyncTask.setNetworkProtocol(entryObj.getString(ip),
                                                            credentialArr[0], credentialArr[1], externalPort);
                                                } else {
                                                    OnvifAsyncTask.setNetworkProtocol(entryObj.getString(ip),
                                                            "", "", externalPort);
                                                }

                                            }
                                        }
                                    }
                                }
                            }


                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }).start();

            }
        }

        return quene;
    }

    /**
     * IP to the time in ms at which its port forward counts as expired; 0 means not yet forwarded.
     */
    private JSONObject portExpireTimeObj = new JSONObject();
    private int getStreamPort(String address){

        // Stays 80 unless a stream string is cached for the address.
        int port = 80;
        String stream = "";
        try {
            if (streamUriObj.has(address)) {
                stream = streamUriObj.getString(address);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!stream.contentEquals(""))
        {
            String[] streamArr = stream.split("|");
            if(streamArr.length > 0) {
                port = OnvifAsyncTask.getPortFromUrl(streamArr[0]);
            }
        }



        return port;
    }

    /**
     * Accepts search, stream|<entry> and ext_port|<entry>; each runs on a new thread and replies
     * through the listener with the source "Onvif", so the caller returns before any network work.
     */
    public void control(final String id){

        Log.d(TAG+" / "+rid, "control: "+id);

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {


                    if (id.contentEquals("search")) {

                        HttpWithAuthHandler httpHandler = new HttpWithAuthHandler();
                        String output = "";
                        JSONArray keyArr = entryObj.names();
                        if (keyArr != null) {

                            try {
                                // Each cached IP is queried for a hostname in turn, so one slow
                                // camera delays the whole reply.
                                for (int x = 0; x < keyArr.length(); x++) {
                                    // request for name
                                    Log.e(TAG+" / "+rid, "search: " + x + " : " + keyArr.getString(x));
                                    String name = OnvifAsyncTask.getHostname(
                                            entryObj.getString(keyArr.getString(x)));

                                    if(!output.contentEquals("")){
                                        output += ",";
                                    }

                                    // An empty or unauthorized name lists the bare IP; otherwise
                                    // IP:name with commas stripped so they cannot split the list,
                                    // e.g. "K1,K2:Front".
                                    if(name.contentEquals("") || name.contentEquals("unauthorized")){
                                        output += keyArr.getString(x);
                                    }
                                    else {

                                        output += keyArr.getString(x)+":"+name.replace(",", "");
                                    }

                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            refreshPortExpireTime = 0;  // force refresh

                        }

                        // Sent even when nothing is cached or a lookup throws; then the list holds
                        // only the IPs done so far.
                        getListener().onReceive("Onvif", "", "search|" + output);




                    } else if (id.startsWith("stream|")) {

                        if(portForwardHandler == null){
                            return;
                        }

                        // A missing gateway is reported, but the request still goes on.
                        if (!portForwardHandler.hasUPnpGateway()) {
                            getListener().onReceive("Onvif", "", "error|nogw");
                        }


                        Log.e(TAG, "control: stream ===================================================================");


                        // The pipe is escaped because split takes a regular expression; the entry
                        // may carry user:password@ before the IP.
                        String[] idArr = id.split("\\|");
                        if(idArr.length > 1){

                            String entry = idArr[1];

                           String[] CredentialArr =
                                   OnvifAsyncTask.getCredentialFromUrl(entry);

                           String ip = OnvifAsyncTask.getIpFromUrl(entry);
                            // Only IPs already cached can be streamed; others are dropped without
                            // a reply.
                            if(entryObj.has(ip) == false){
                                return;
                            }

                            {
                                // add port again, in case

                                int externalPort = portForwardHandler.addPortFor(ip, getPresetPort(), 0);
                                // The port forward is added again before each stream; a 0 result
                                // ends the request without a reply.
                                if(externalPort != 0){

                                    try{
                                        String mediaEntry = entryObj.getString(ip);

                                        // entry could be with or without credential.

                                        if(entry.contains("@")){
                                            // i marks where the part after any credential starts:
                                            // right after :// when the cached URL has none, after
                                            // @ when it has one, so an old credential is replaced
                                            // rather than kept.
                                            int i = mediaEntry.indexOf("://") + 3;
                                            if ( mediaEntry.contains("@")){
                                                i = mediaEntry.indexOf("@") + 1;
                                            }

                                            mediaEntry = mediaEntry.substring(0, mediaEntry.indexOf("://") + 3) +
                                                    entry.substring(0, entry.indexOf("@") + 1) +
                                                    mediaEntry.substring(i);


                                        }


                                        String username = "";
                                        String password = "";
                                        if(CredentialArr.length > 1){
                                            username = CredentialArr[0];
                                            password = CredentialArr[1];
                                        }

                                        // The capability reply supplies the media service URL;
                                        // without a media key the device-service URL itself is
                                        // used.
                                        JSONObject capObj = OnvifAsyncTask.getCapability(
                                                mediaEntry, username, password);
                                        String mediaService = mediaEntry;
                                        if(capObj !=null && capObj.has("media")){
                                            mediaService = capObj.getString("media");

                                        }

                                        Log.d(TAG+" / "+rid, "mediaEntry: "+mediaService);


                                        OnvifAsyncTask.setNetworkProtocol(mediaService,
                                                username, password, externalPort);


                                        // Caching the spliced URL lets later renewal passes reuse
                                        // this credential until discovery sees a changed URL.
                                        entryObj.put(ip, mediaEntry);  // cache entry with credential
                                        // Matches the renewal pass, which extends this expiry once
                                        // under 130 s remain.
                                        portExpireTimeObj.put(ip, System.currentTimeMillis() + 1000 * 60 * 10); // 10 minute from now

                                        // reply with the ip including credential when the cached entry has one
                                        if(!entry.contains("@") &&
                                                mediaEntry.contains("@")){
                                            // Lets the reply carry the cached credential when the
                                            // request came without one.
                                            entry = OnvifAsyncTask.getIpWithCredentialFromUrl(mediaEntry);
                                        }


                                        // The port actually assigned for the IP is handed to
                                        // getStream along with both URLs.
                                        int port = portForwardHandler.getAssignedPortForIp(ip);
                                        String stream = OnvifAsyncTask.getStream(entry, username, password, mediaEntry, mediaService, port);

                                        // store to cache
                                        streamUriObj.put(ip, stream);

                                        // feedback stream
                                        getListener().onReceive("Onvif", "", "stream|"+entry+"|"+stream);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }



                                }
                            }
                        }

                    } else if (id.startsWith("ext_port|")) {

                        if(portForwardHandler == null){
                            return;
                        }

                        String[] idArr = id.split("\\|");
                        if(idArr.length > 1){

                            String entry = idArr[1];

                            String ip = OnvifAsyncTask.getIpFromUrl(entry);
                            int externalPort = portForwardHandler.getAssignedPortForIp(ip);
                            // Replies with whatever port is assigned for the IP, without adding a
                            // forward.
                            getListener().onReceive("Onvif", "", "ext_port|"+entry+"|"+externalPort);
                        }
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Collects port forwards declared in the stored control codes of every cached IP, as objects
     * with local_ip, ext_port and local_port, for addPortFor.
     */
    private JSONArray getPresetPort(){
        JSONArray devicePortArr = new JSONArray();

        JSONArray entryKeyArr = entryObj.names();

        if(entryKeyArr !=null){
            JSONArray deviceArr = new JSONArray();
            DatabaseManager db = new DatabaseManager(c);
            try {

                for(int x=0; x<entryKeyArr.length(); x++){
                    JSONObject tmpObj = db.getDeviceByIp(entryKeyArr.getString(x));
                    if(tmpObj !=null){
                        // we have the device JSON
                        deviceArr.put(tmpObj);
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }
            db.close();

            try{
                for(int x=0; x<deviceArr.length(); x++) {
                    JSONObject deviceObj = deviceArr.getJSONObject(x);
                    if(deviceObj.has("control")){
                        JSONArray controlArr = deviceObj.getJSONArray("control");
                        for(int y=0; y<controlArr.length(); y++) {
                            String code = controlArr.getJSONObject(y).getString("code");
                            if( code.startsWith("http://") || code.startsWith("rtsp://") ){

                                int localPort = OnvifAsyncTask.getPortFromUrl(code);
                                code = code.replace("[ip]", OnvifAsyncTask.getIpFromUrl(deviceObj.getString("address")));

                                int externalPort = OnvifAsyncTask.getPortFromUrl(code);
                                // Only ports 8100 to 9999 count as preset external ports; e.g. a
                                // code port of 8554 qualifies while 554 does not.
                                if(externalPort>= 8100 && externalPort < 10000 ){
                                    JSONObject dataObj = new JSONObject();
                                    dataObj.put("local_ip", OnvifAsyncTask.getIpFromUrl(code));
                                    dataObj.put("ext_port", externalPort);
                                    dataObj.put("local_port", localPort);

                                    devicePortArr.put(dataObj);
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        return devicePortArr;
    }

    /**
     * Turns results of ONVIF tasks into replies; a successful result that carries a udn marks that
     * device replied.
     */
    private OnvifAsyncTask.Listener onvifListener = new OnvifAsyncTask.Listener(){
        @Override
        public void onComplete(JSONObject data) {
            try {
                if(data.has("udn")){
                    if(data.getBoolean("result")) {
                        setDeviceReplied(data.getString("udn"), true);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFeedback(String callbackAddress, String callbackData, OnvifAsyncTask.Action action, String result) {

            // An unauthorized result is passed on as is, whatever the action.
            if(result.contentEquals("unauthorized")){
                getListener().onReceive(callbackAddress, "", "unauthorized");
                return;
            }

            String name = "";

            // Only GET_STREAM results are forwarded, as stream or stream|<result>; other actions
            // produce no reply.
            if(action == OnvifAsyncTask.Action.GET_STREAM){
                name = "stream";


            }


            if(!name.contentEquals("")){

                if(!result.contentEquals("")){
                    name = name + "|" + result;
                }

                getListener().onReceive(callbackAddress, "", name);
            }
        }
    };
}
