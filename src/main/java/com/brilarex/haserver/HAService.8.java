package com.brilarex.haserver;
import android.app.Service;
import android.util.Log;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.utils.CompressHandler;
import com.brilarex.haserver.utils.Fun;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAService extends Service {

    private GWListener ls_gw;
    private JSONArray deviceArr;

    public void updateDeviceStatus(String dev, String sub_addr, String cmd)
    {
        Log.d("updateDeviceStatus", dev + " : " + sub_addr + " : " + cmd);
        try
        {
            // Messages from these integration sources go straight to the gateway and skip the
            // per-device matching. Any exception here falls through to the matching loop instead
            // of returning.
            if(dev.contentEquals("ZWaveDongle") || dev.contentEquals("Wemo") || dev.contentEquals("Onvif") || dev.contentEquals("UHoo"))
            {
                ls_gw.sendCommand("IF", new String[]{dev, cmd});
                return;
            }
        }
        catch(Exception e) {e.printStackTrace();}

        // Each device entry is handled in its own try block. A malformed entry, such as one
        // missing a key, is skipped without stopping the rest.
        for(int a=0;a<deviceArr.length();a++)
            try
            {
                JSONObject devObj = deviceArr.getJSONObject(a);
                String addr = devObj.getString("address"), sub = devObj.getString("sub_address"), format = devObj.getString("format");

                if(addr.contentEquals(dev))
                {
                    // The incoming command is hex text. It is treated as a sensor message when it
                    // begins with the hex of "IL", which is "494C".
                    if(cmd.startsWith(Fun.bytesToHex("IL".getBytes())))
                    {
                        try
                        {
                            cmd = new String(Fun.hexToByte(cmd));
                            // The decoded message reduced to exactly "IL000000" is reported as a
                            // timeout for this device. Any other message longer than eight
                            // characters is forwarded as IR data.
                            if(cmd.trim().contentEquals("IL000000")) //time out error
                            {
                                ls_gw.sendCommand("IF", new String[]{"SensorMon", "IL", devObj.getString("id"), "TIMEOUT"});
                            }
                            else if(cmd.length()>8) //direct ir forward
                            {
                                // Normalise the line ending before forwarding. A lone '\n' becomes
                                // "\r\n", and text with no line break gets '\n'. A trailing '\r'
                                // is left unchanged, since it passes neither of the later tests.
                                if (cmd.endsWith("\n")) {
                                    if (!cmd.endsWith("\r\n"))
                                        cmd = cmd.substring(0, cmd.length() - 1) + "\r\n";
                                } else if (!cmd.endsWith("\r")) {
                                    cmd += "\n";
                                } else if (!cmd.endsWith("\r\n")) {
                                    cmd += "\r\n";
                                }
                                // Replace the leading "IL" with "IR", keeping the rest of the
                                // message and its line ending.
                                String irCmd = "IR" + cmd.substring(2);
                                ls_gw.sendCommand("IF",  new String[]{"SensorMon", "IL", devObj.getString("id"), CompressHandler.compress(irCmd)});
                            }
                        }
                        catch(Exception e) {e.printStackTrace();}
                        // Sensor messages never reach the control matching below, whether or not
                        // they were forwarded.
                        continue;
                    }

                    String protocol = devObj.getString("protocol");
                    boolean bMatch = false;
                    if(protocol.contentEquals("wemo") || protocol.contentEquals("onvif") || protocol.contentEquals("zwave") || protocol.contentEquals("uhoo") || protocol.contentEquals("telnet") || protocol.contentEquals("hue"))
                        bMatch = true;
                    else if(protocol.contentEquals("modbus"))
                    {
                        // A modbus device matches when it has no sub address, or when the command
                        // starts with "sub_address|".
                        if(devObj.getString("sub_address").contentEquals("") || cmd.startsWith(devObj.getString("sub_address") + "|"))
                            bMatch = true;
                        // Strip the "sub_address|" prefix. With an empty sub address this removes
                        // only a leading character, where that character is expected to be the '|'
                        // separator.
                        if(bMatch) cmd = cmd.substring((devObj.getString("sub_address") + "|").length());
                    }
                    else if(protocol.contentEquals("http"))
                    {
                        // For http, the stored sub address is hex and is decoded before comparing
                        // with the caller's sub_addr. An empty stored value matches any caller.
                        String s = new String(Fun.hexToByte(sub));
                        if(s.contentEquals("") || s.contentEquals(sub_addr))
                            bMatch = true;
                    }
                    else
                    {
                        if(devObj.getString("sub_address").contentEquals(""))
                            bMatch = true;
                        else
                        {
                            String temp = cmd, search = "";
                            // Hex devices are searched by their ascii form of the sub address, and
                            // others by the raw value.
                            if(format.contentEquals("hex"))
                                search = devObj.getString("sub_address_ascii");
                            else
                                search = devObj.getString("sub_address");
                            // Step past odd-position hits so a match must start on an even index,
                            // i.e. on a byte boundary of the hex text. The loop only advances when
                            // the hit is not at index 0.
                            while(temp.indexOf(search)!=-1 && temp.indexOf(search)%2!=0)
                                temp = temp.substring(temp.indexOf(search)); //if search match occurs at odd number character in the string then it cuts the string and repeats
                            if(temp.indexOf(search)!=-1)
                                bMatch = true;
                        }
                    }
                    if(bMatch)
                    {
                        boolean hex = false;
                        JSONArray contArr = devObj.getJSONArray("control");
                        if(protocol.contentEquals("soap"))
                            soapFeedback(devObj.getInt("id"), contArr, cmd);
                        else
                        {
                            // Only protocols and formats outside this list read the "_hex"
                            // variants of the feedback and code fields.
                            if(!protocol.contentEquals("wemo") && !protocol.contentEquals("onvif") && !protocol.contentEquals("hue") && !protocol.contentEquals("zwave") && !protocol.contentEquals("uhoo") && !protocol.contentEquals("telnet") && !protocol.contentEquals("modbus") && !protocol.contentEquals("http") && !protocol.contentEquals("ble") && !format.contentEquals("hex") && !format.contentEquals("hex_no_line_break"))
                                hex = true;
                            // Yeelight BLE commands are simplified before comparison. The stored
                            // feedback and code are simplified the same way, so both sides stay
                            // comparable.
                            if(protocol.contentEquals("ble") && devObj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
                                cmd = simplifyYeeLightCmd(cmd);
                            for (int b = 0; b < contArr.length(); b++)
                            {
                                JSONArray fbArr = new JSONArray();
                                String tempFb = contArr.getJSONObject(b).getString("feedback" + (hex ? "_hex" : ""));
                                if(!tempFb.contentEquals(""))
                                    if(tempFb.indexOf("7C")%2==0)
                                    {
                                        int tempPos = 0;
                                        while (tempPos < tempFb.length())
                                        {
                                            int search = tempFb.indexOf("7C", tempPos);
                                            // Stop at a split that is not byte-aligned. With no
                                            // further "7C", search is -1, which is odd, so the
                                            // loop also ends here and the check below keeps the
                                            // tail.
                                            if(search%2!=0)
                                                break;
                                            if (search != -1)
                                                fbArr.put(tempFb.substring(tempPos, search));
                                            // Step over the two hex characters of the separator.
                                            // For "4F4E7C4F4646", the entries are "4F4E" and then
                                            // "4F4646", added after the loop.
                                            tempPos = search + 2;
                                        }
                                        if(tempPos<tempFb.length())
                                            fbArr.put(tempFb.substring(tempPos));
                                    }
                                    else
                                    {
                                        if(protocol.contentEquals("ble") && devObj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
                                            tempFb = simplifyYeeLightCmd(contArr.getJSONObject(b).getString("feedback"));
                                        fbArr.put(tempFb);
                                    }
                                String tempCode = contArr.getJSONObject(b).getString("code" + (hex ? "_hex" : ""));
                                if(protocol.contentEquals("ble") && devObj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
                                    tempCode = simplifyYeeLightCmd(contArr.getJSONObject(b).getString("code"));
                                // The control's own code also counts as a feedback pattern, so
                                // echoes of a sent command match too.
                                if(!tempCode.contentEquals(""))
                                    fbArr.put(tempCode);

                                // The defaults mean a plain value read at bit position "0" when
                                // the parameter string gives nothing else.
                                String modbusValue = "", modbusBitPos = "0", parameter = "";
                                if(protocol.contentEquals("modbus"))
                                {
                                    parameter = contArr.getJSONObject(b).getString("parameter");
                                    if(!parameter.contentEquals(""))
                                    {
                                        // Parameters are comma-separated "key=value" pairs. Only a
                                        // pair that splits into exactly two parts is used, so
                                        // "value=" or "a=b=c" is ignored.
                                        String[] parArr = parameter.split("\\,");
                                        for(int c=0;c<parArr.length;c++)
                                            if(parArr[c].startsWith("value="))
                                            {
                                                String[] temp = parArr[c].split("\\=");
                                                if(temp.length==2)
                                                    modbusValue = temp[1];
                                            }
                                            else if(parArr[c].startsWith("bit_pos="))
                                            {
                                                String[] temp = parArr[c].split("\\=");
                                                if(temp.length==2)
                                                    modbusBitPos = temp[1];
                                            }
                                    }
                                }

                                for (int c = 0; c < fbArr.length(); c++)
                                {
                                    String t = contArr.getJSONObject(b).getString("type");
                                    if(t.contentEquals("gssw") || t.contentEquals("sld") || t.contentEquals("sld_hue") || t.contentEquals("sld_tem"))
                                    {
                                        // Float.MIN_VALUE serves as a sentinel for "no value". A
                                        // real reading equal to it would not be reported.
                                        float val = Float.MIN_VALUE;
                                        String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                        boolean bLike = false;
                                        // A '%' in the pattern, found in its decoded text for hex
                                        // controls, marks a wildcard pattern that is parsed
                                        // through isFeedbackStatusLike.
                                        if(hex)
                                            if(new String(Fun.hexToByte(fbArr.getString(c))).contains("%"))
                                                bLike = true;
                                        if(!hex)
                                            if(fbArr.getString(c).contains("%"))
                                                bLike = true;
                                        if(bLike)
                                        {
                                            String str = isFeedbackStatusLike(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                            try
                                            {
                                                // A result that does not parse as a number leaves
                                                // the sentinel in place, so nothing is sent.
                                                val = (float)Double.parseDouble(str);
                                            }
                                            catch(Exception e) {}
                                        }
                                        else
                                            val = getFeedbackValue(hex, devObj, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                        if(val!=Float.MIN_VALUE)
                                            ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "" + val});
                                    }
                                    else if(t.contentEquals("hsv"))
                                    {
                                        String color = getColorValue(hex, devObj, contArr.getJSONObject(b), fbArr.getString(c), cmd);
                                        if(!color.contentEquals(""))
                                            ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "" + color});
                                    }
                                    else if(t.contentEquals("st") || t.contentEquals("alert") || t.contentEquals("stb"))
                                    {
                                        // For st and alert controls, an exact match of the raw
                                        // command reports "-1". This path is skipped when modbus
                                        // "value=bit" is set, so bit-level commands are compared
                                        // only after modbusMsg.
                                        if(!modbusValue.contentEquals("bit") && (t.contentEquals("st") || t.contentEquals("alert")) && cmd.contentEquals(fbArr.getString(c)))
                                        {
                                            ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                        else if(t.contentEquals("st"))
                                        {
                                            String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                            boolean bMatch2 = isMatchPercent(hex, tempCmd, fbArr.getString(c));
                                            if(!bMatch2)
                                            {
                                                // compare without a trailing line break
                                                String msg = tempCmd;
                                                // Trim one trailing CR LF, CR or LF in hex form. For
                                                // example, "4F4E0D0A" becomes "4F4E". The length
                                                // checks keep at least one character before the
                                                // suffix.
                                                if(msg.length()>4 && msg.endsWith("0D0A"))
                                                    msg = msg.substring(0, msg.length()-4);
                                                else if(msg.length()>2 && (msg.endsWith("0D") || msg.endsWith("0A")))
                                                    msg = msg.substring(0, msg.length()-2);
                                                bMatch2 = msg.contentEquals(fbArr.getString(c));
                                                if(!bMatch2)
                                                {
                                                    // Also compare the trimmed message with the decoded
                                                    // text of the pattern, in case one side is hex and
                                                    // the other plain.
                                                    String temp = new String(Fun.hexToByte(fbArr.getString(c)));
                                                    if(msg.contentEquals(temp))
                                                        bMatch2 = true;
                                                }
                                                if(!isFeedbackStatus(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd).contentEquals("") || isFunMatch(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd))
                                                    bMatch2 = true;
                                            }
                                            if(bMatch2)
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                        else if(t.contentEquals("stb"))
                                        {
                                            String state;
                                            String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                            boolean bLike = false;
                                            if(hex)
                                                if(new String(Fun.hexToByte(fbArr.getString(c))).contains("%"))
                                                    bLike = true;
                                            if(!hex)
                                                if(fbArr.getString(c).contains("%"))
                                                    bLike = true;
                                            if(bLike)
                                                state = isFeedbackStatusLike(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                            else
                                                state = isFeedbackStatus(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd);
                                            if(!state.contentEquals(""))
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "" + state});
                                        }
                                    }
                                    else
                                    {
                                        if(!protocol.contentEquals("zwave"))
                                        {
                                            String tempCmd = modbusMsg(modbusValue, modbusBitPos, cmd);
                                            boolean bMatch2 = isMatchPercent(hex, tempCmd, fbArr.getString(c));
                                            if(!bMatch2 && (tempCmd.contentEquals(fbArr.getString(c)) || isFunMatch(hex, contArr.getJSONObject(b), fbArr.getString(c), tempCmd)))
                                                bMatch2 = true;
                                            if(bMatch2)
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                        else
                                        {
                                            // Z-Wave commands of the form "on|x" or "off|x" match
                                            // on their first two fields only, so any later fields
                                            // are ignored.
                                            String[] cmdArr = cmd.split("\\|");
                                            if(cmdArr.length>1 && (cmdArr[0].contentEquals("on") || cmdArr[0].contentEquals("off")))
                                            {
                                                String[] fbParts = fbArr.getString(c).split("\\|");
                                                if(fbParts.length>1 && fbParts[0].contentEquals(cmdArr[0]) && fbParts[1].contentEquals(cmdArr[1]))
                                                    ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                            }
                                            else if(cmd.contentEquals(fbArr.getString(c)))
                                                ls_gw.sendCommand("FB", new String[]{"device", devObj.getString("id"), contArr.getJSONObject(b).getJSONObject("param_pairs").getString("gp"), contArr.getJSONObject(b).getString("id"), "-1"});
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {e.printStackTrace();}
    }
}
