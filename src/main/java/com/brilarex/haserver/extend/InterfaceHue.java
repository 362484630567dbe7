/*
 * Sends light commands to Hue bridges and turns their replies into messages for the listener.
 * write parses each queued command's code of the form id:action into a HueAsynTask action plus
 * parameters, then starts the task. deviceWriteTime spaces out writes to each address. Each task
 * reports back through the one shared listener. onComplete marks the address as replied and clears
 * the stored username on an unauthorized reply, while onFeedback maps the action back to its text
 * code. After end, write no longer starts tasks and only reports a command as done when its
 * address has been idle for more than a minute.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.HueAsynTask;

import java.util.Random;

import org.json.JSONObject;

public class InterfaceHue extends ExtendInterface{

    /**
     * Cleared by end; while false, write never starts a task and only decides whether to report a
     * command as done.
     */
    private boolean is_readyToWrite = true;
    /**
     * Per address, the earliest time in milliseconds at which the next write may be sent; an
     * address seen for the first time gets 0, so its first write goes through at once.
     */
    private JSONObject deviceWriteTime = new JSONObject();
    private Context c;
    private int rid = 0;
    public InterfaceHue(Context c, Listener l) {
        super(c, l);
        this.c = c;

        Random rn = new Random();
        // Random number used only to tell instances apart in the log tags.
        rid = rn.nextInt();
    }

    private HueAsynTask.Listener listener = new HueAsynTask.Listener() {
        @Override
        public void onComplete(JSONObject result) {
            try {
                // Only a failed result whose message is unauthorized triggers extra work; every
                // result, failed or not, ends by marking its address as replied.
                if(!result.getBoolean("result")) {
                    if(result.getString("msg").contentEquals("unauthorized")) {
                        // update db
                        DatabaseManager dm = new DatabaseManager(c);
                        // Stores an empty username for this bridge address, then tells the
                        // listener with a message of the form id:unauthorized.
                        dm.setHueUsername(result.getString("address"), "");
                        dm.close();

                        getListener().onReceive(result.getString("address"), "", result.getString("id") + ":unauthorized");
                    }

                    setDeviceReplied(result.getString("address"), true);
                } else {
                    setDeviceReplied(result.getString("address"), true);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

        @Override
        public void onFeedback(String id, String ip, HueAsynTask.Action action, String result) {
            // feedback from hue
            String code = "";

            // Translates the task's action back into the same words write accepts in a code, so
            // feedback can be matched against sent commands.
            if(action == HueAsynTask.Action.SET_LIGHT_ON) {
                code = "on";
            } else if(action == HueAsynTask.Action.SET_LIGHT_OFF) {
                code = "off";
            } else if(action == HueAsynTask.Action.SET_LIGHT_BRI) {
                code = "bri";
            } else if(action == HueAsynTask.Action.SET_LIGHT_HUE) {
                code = "hue";
            } else if(action == HueAsynTask.Action.SET_LIGHT_SAT) {
                code = "sat";
            } else if(action == HueAsynTask.Action.SET_LIGHT_CT) {
                code = "ct";
            } else if(action == HueAsynTask.Action.SET_LIGHT_TRANSITION_TIME) {
                code = "transitiontime";
            }  else if(action == HueAsynTask.Action.SET_LIGHT_COLOR_LOOP_ON) {
                code = "effectloop";
            }
            else if(action == HueAsynTask.Action.SET_LIGHT_COLOR_LOOP_OFF) {
                code = "effectnone";
            }

            // GET_STATE and NONE leave code empty, so nothing is passed on. Example: SET_LIGHT_BRI
            // with result "128" sends ip + ":bri|128"; with an empty result it sends ip + ":bri".
            if(!code.contentEquals("")) {
                // msg
                String msg = code;
                if(!result.contentEquals("")) {
                    msg = code + "|" + result;
                }
                getListener().onReceive(id, "", ip + ":" + msg);
            }
        }
    };

    @Override
    protected boolean write(JSONObject target_cmd) {
        Log.e("hue / " + rid, "write: " + target_cmd + ", OK? " + ((is_readyToWrite) ? "T" : "F"));

        if(is_readyToWrite) {
            try {
                // check if busy
                String address = target_cmd.getString("address");
                if(!deviceWriteTime.has(address)) {
                    deviceWriteTime.put(address, 0);
                }
                // Sends only once the address's delay window has passed; otherwise control falls
                // through to return false.
                if(System.currentTimeMillis() > deviceWriteTime.getLong(address)) {
                    // delay
                    long delay = 0;
                    // A missing or unparsable delay leaves 0; the value is in seconds and becomes
                    // milliseconds, so "1.5" gives 1500.
                    try {
                        String delay_str = target_cmd.getString("delay");
                        if (!delay_str.contentEquals("")) {
                            double d = Double.parseDouble(delay_str);
                            delay = (long) (d * 1000);
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }

                    JSONObject params = new JSONObject();
                    // analyze code
                    // get field
                    HueAsynTask.Action action = HueAsynTask.Action.NONE;
                    // Example: "3:bri|128" splits into id "3" and "bri|128", giving SET_LIGHT_BRI
                    // with bri 128. A code without exactly one colon starts no task and write
                    // returns false.
                    String[] codeArr = target_cmd.getString("code").split("\\:");
                    if(codeArr.length == 2) {
                        if(codeArr[1].contentEquals("on")) {
                            action = HueAsynTask.Action.SET_LIGHT_ON;
                        } else if(codeArr[1].contentEquals("off")) {
                            action = HueAsynTask.Action.SET_LIGHT_OFF;
                        } else if(codeArr[1].startsWith("bri|")) {
                            String[] valueArr = codeArr[1].split("\\|");
                            action = HueAsynTask.Action.SET_LIGHT_BRI;
                            // A non-numeric value throws NumberFormatException, which the outer
                            // catch turns into a true result without sending anything.
                            params.put("bri", Integer.parseInt(valueArr[1]));
                        } else if(codeArr[1].startsWith("hue|")) {
                            String[] valueArr = codeArr[1].split("\\|");
                            action = HueAsynTask.Action.SET_LIGHT_HUE;
                            params.put("hue", Integer.parseInt(valueArr[1]));
                        } else if(codeArr[1].startsWith("sat|")) {
                            String[] valueArr = codeArr[1].split("\\|");
                            action = HueAsynTask.Action.SET_LIGHT_SAT;
                            params.put("sat", Integer.parseInt(valueArr[1]));
                        } else if(codeArr[1].startsWith("ct|")) {
                            String[] valueArr = codeArr[1].split("\\|");
                            action = HueAsynTask.Action.SET_LIGHT_CT;
                            params.put("ct", Integer.parseInt(valueArr[1]));
                        } else if(codeArr[1].startsWith("transitiontime|")) {
                            String[] valueArr = codeArr[1].split("\\|");
                            action = HueAsynTask.Action.SET_LIGHT_TRANSITION_TIME;
                            params.put("transitiontime", Integer.parseInt(valueArr[1]));
                        } else if(codeArr[1].startsWith("effectloop")) {
                            action = HueAsynTask.Action.SET_LIGHT_COLOR_LOOP_ON;
                        } else if(codeArr[1].startsWith("effectnone")) {
                            action = HueAsynTask.Action.SET_LIGHT_COLOR_LOOP_OFF;
                        } else if(codeArr[1].startsWith("polling")) {
                            action = HueAsynTask.Action.GET_STATE;
                        }

                        params.put("address", address);
                        params.put("id", codeArr[0]);

                        HueAsynTask task = new HueAsynTask(c, action, params, listener);
                        task.execute();

                        // The next write to this address must wait at least this command's delay;
                        // with delay 0 it may follow at once.
                        deviceWriteTime.put(address, System.currentTimeMillis() + delay);

                        return true;
                    }
                }
            } catch (Exception er) {
                // Any failure here, such as a missing address or code, also returns true, as if
                // the command had been sent.
                er.printStackTrace();

                return true;
            }
        } else {
            // skip for 1 min
            try {
                // After end, a command counts as done only when its address's stored write time is
                // more than 60000 ms in the past; unknown or recent addresses return false.
                String address = target_cmd.getString("address");
                if (deviceWriteTime.has(address)) {
                    if (System.currentTimeMillis() - deviceWriteTime.getLong(address) > 60000) {
                        // skip

                        return true;
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void end() {
        Log.d("hue / " + rid, "end");

        super.end();

        try {
            // Cleared after super.end(), so from here on write starts no new tasks.
            is_readyToWrite = false;
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    @Override
    protected void onPolling(JSONObject cmd) {
        try {
            // Polling commands join the same queue and so reach write, where a code beginning with
            // polling becomes GET_STATE.
            addCommandToQueue(cmd);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }
}
