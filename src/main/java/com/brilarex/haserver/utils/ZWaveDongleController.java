/*
 * Bridges a Z-Wave USB dongle, driven through the inherited controller methods, to the rest of the
 * app. Outgoing commands come in through sendCommand as a JSON object plus an Action. Each is
 * mapped to one controller call, and the outcome is reported through Listener.onFeedback and then
 * onComplete. Incoming gateway messages reach listener_msg, which decodes them on a fresh thread
 * per message into init, detach, inclusion and sensor callbacks. The is_inclusion and is_exclusion
 * flags are shared by both paths and keep at most one pairing mode running. is_initialized is set
 * only when the dongle reports the outcome of initDevice, and end() clears it so that
 * initIfNotInitialized can open the device again.
 */
package com.brilarex.haserver.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.tronico.kuju.Controller;
import com.tronico.kuju.SendMessageToGatewayListener;

import org.json.JSONObject;

public class ZWaveDongleController extends Controller {
    private static String TAG = "DongleController";
    public static final String ACTION_USB_PERMISSION = "com.zj.usbconn.USB";

    /**
     * Holds both the commands accepted by sendCommand and the kinds of events reported through
     * onFeedback. DEVICE_INCLUDED and DEVICE_EXCLUDED are only ever reported. NONE, SET_OPEN,
     * SET_CLOSE and the two DEVICE_ values have no branch in sendCommand, so passing them there
     * ends with state 5.
     */
    public enum Action {
        NONE,
        SET_ON,
        SET_OFF,
        SET_MULTI_SW_ON,
        SET_MULTI_SW_OFF,
        SET_PERCENT,
        GET_PERCENT,
        STOP,
        START_INCLUDSION,
        START_EXCLUDSION,
        STOP_INCLUDSION,
        STOP_EXCLUDSION,
        SET_OPEN,
        SET_CLOSE,
        DEVICE_INCLUDED,
        DEVICE_EXCLUDED,
        RESET

    }


    /**
     * Mirror whether the dongle was told to start inclusion or exclusion. Every branch that flips
     * one of them also makes the matching start or stop call. Each start first stops the other
     * mode, so both are never true together.
     */
    public boolean is_inclusion = false;
    public boolean is_exclusion = false;
    /**
     * Becomes true only when gateway message 0 (INITIALIZE_SUCCESS) arrives. It becomes false on
     * message 1 and in end(). initIfNotInitialized reads it to decide whether to open the device
     * again.
     */
    public boolean is_initialized = false;

    /**
     * May be null; every callback site checks it before calling. The callbacks run on worker
     * threads created here, not on the caller's thread.
     */
    private Listener listener;

    /**
     * In onFeedback the id is the node id as decimal text. It is "0" for include and exclude
     * events and "" for failed pairing. The value is the request's value, a data type number, an
     * endpoint, a position or a scene number, depending on the event.
     */
    public interface Listener {
        void onInitSuccess();
        void onInitFail();
        void onDongleDetached();
        void onComplete(JSONObject type);
        void showDebugInfo(String msg);
        void onFeedback(String id, Action action, String value);

    }

    /**
     * Parallel arrays: debug_count[i] counts DATA_UPDATED messages whose NodeID, written as
     * decimal text, equals debug_id[i]. For example, NodeID 85 increments debug_count[2].
     */
    private int[] debug_count = {0, 0, 0, 0};
    private String[] debug_id = {"63", "86", "85", "82"};

    /**
     * The superclass constructor gets null as its second argument. Field initializers run after
     * super(...) returns, so listener_msg already exists when it is registered here. It is
     * registered before initDevice so that the init success or failure message has a receiver.
     * Exceptions are only printed, so construction itself never fails.
     */
    public ZWaveDongleController(Context context, Listener listener) {
        super(context, null);
        this.listener = listener;

        Log.e(TAG, "init");

        try {
            this.setOnMessageSendListener(this.listener_msg);
            this.initDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * is_initialized only turns true when the success message arrives on another thread. A second
     * call made before that message arrives therefore runs initDevice again.
     */
    public void initIfNotInitialized() {
        try {
            if (!this.is_initialized) {
                this.setOnMessageSendListener(this.listener_msg);
                this.initDevice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs "address" as a decimal string for every action, including the pairing actions. Flow:
     * stop any pairing mode, parse the id, dispatch to one controller call, log a failure code or
     * send feedback, then mark the object and hand it to onComplete.
     */
    public void sendCommand(final Action action, final JSONObject obj) {

        Log.d("sendCommand", obj.toString());

        // The result code of the controller call. 0 means success, and 2, 3 and 4 are logged as
        // CAN, NAK and no-response errors. Actions whose call result is ignored (GET_PERCENT,
        // STOP, the pairing actions, RESET) keep 0.
        int state = 0;
        try {
            // Any ordinary command ends a running inclusion or exclusion first. The two start
            // actions are skipped here because their own branches stop the opposite mode.
            if (action != Action.START_INCLUDSION && action != Action.START_EXCLUDSION) {
                if (this.is_inclusion) {
                    this.is_inclusion = false;
                    this.stopInclusion();
                }

                if (this.is_exclusion) {
                    this.is_exclusion = false;
                    this.stopExclusion();
                }
            }

            // A missing key makes getString throw, and non-numeric text makes parseInt throw.
            // Either way control jumps to the final catch, so neither feedback nor onComplete
            // happens.
            int id = Integer.parseInt(obj.getString("address"));
            Log.d("sendCommand", "id: " + id);

            if (action == Action.SET_ON) {
                Log.d("sendCommand", "SET_ON");
                if (obj.has("value"))
                    Log.d("sendCommand", "value: " + obj.getString("value"));
                // A present, non-empty value is passed as the level, so SET_ON with value "0"
                // sends 0. An absent or empty value falls back to 1 here and to 0 in SET_OFF.
                if (obj.has("value") && !obj.getString("value").contentEquals(""))
                    state = this.setOnOff(id, Integer.parseInt(obj.getString("value")));
                else
                    state = this.setOnOff(id, 1);

            } else if (action == Action.SET_OFF) {
                Log.d("sendCommand", "SET_OFF");
                if (obj.has("value"))
                    Log.d("sendCommand", "value: " + obj.getString("value"));
                if (obj.has("value") && !obj.getString("value").contentEquals(""))
                    state = this.setOnOff(id, Integer.parseInt(obj.getString("value")));
                else
                    state = this.setOnOff(id, 0);

            } else if (action == Action.SET_MULTI_SW_ON) {
                Log.d("sendCommand", "SET_MULTI_SW_ON");
                // The value is split on a literal "|" (escaped because split takes a regex). "2|1"
                // passes 2 and 1; "2" alone passes 2 and the default 1. A missing value throws and
                // goes to the final catch.
                String ary[] = obj.getString("value").split("\\|");

                if (ary.length > 1) {
                    state = this.SetMutilSwitchOnOff(id, Integer.parseInt(ary[0]), Integer.parseInt(ary[1]));
                } else {
                    state = this.SetMutilSwitchOnOff(id, Integer.parseInt(ary[0]), 1);
                }
            } else if (action == Action.SET_MULTI_SW_OFF) {
                Log.d("sendCommand", "SET_MULTI_SW_OFF");
                // Same parsing as SET_MULTI_SW_ON, with default 0. An explicit second field still
                // wins, so "2|1" under SET_MULTI_SW_OFF passes 1.
                String ary[] = obj.getString("value").split("\\|");

                if (ary.length > 1) {
                    state = this.SetMutilSwitchOnOff(id, Integer.parseInt(ary[0]), Integer.parseInt(ary[1]));
                } else {
                    state = this.SetMutilSwitchOnOff(id, Integer.parseInt(ary[0]), 0);
                }

            } else if (action == Action.SET_PERCENT) {
                Log.d("sendCommand", "SET_PERCENT");
                // Required: a missing or non-numeric value throws before any controller call. The
                // controller's return becomes state.
                int p = Integer.parseInt(obj.getString("value"));
                Log.d("sendCommand", "p: " + p);

                state = this.CtrlDevByPercentage(id, p);
                Log.d("sendCommand", "state: " + state);
            } else if (action == Action.GET_PERCENT) {
                Log.d("sendCommand", "GET_PERCENT");
                // The call's return is ignored, so state stays 0. A position reported later as
                // DataType 10 is forwarded as GET_PERCENT feedback.
                this.GetDevPercentage(id);
            } else if (action == Action.STOP) {
                this.StopDevChanging(id);
            } else if (action == Action.START_INCLUDSION) {
                // Starting twice is ignored. As in inclusion(), a running exclusion is stopped
                // first.
                if (this.is_exclusion) {
                    this.is_exclusion = false;
                    this.stopExclusion();
                }
                if (!this.is_inclusion) {
                    this.is_inclusion = true;
                    this.startInclusion();
                }
            } else if (action == Action.START_EXCLUDSION) {
                // Mirror of the inclusion branch: any running inclusion is stopped, and a second
                // start while exclusion is on does nothing.
                if (this.is_inclusion) {
                    this.is_inclusion = false;
                    this.stopInclusion();
                }
                if (!this.is_exclusion) {
                    this.is_exclusion = true;
                    this.startExclusion();
                }
            } else if (action == Action.STOP_INCLUDSION) {
                // The block before the id parse has already stopped a running inclusion and
                // cleared the flag, so this test is normally false here. The net effect is still a
                // single stopInclusion call. The same holds for STOP_EXCLUDSION below.
                if (this.is_inclusion) {
                    this.is_inclusion = false;
                    this.stopInclusion();
                }
            } else if (action == Action.STOP_EXCLUDSION) {
                if (this.is_exclusion) {
                    this.is_exclusion = false;
                    this.stopExclusion();
                }
            } else if (action == Action.RESET) {
                // Its return is ignored, so state stays 0 and RESET feedback follows with the
                // request's value.
                this.zWaveSetDefault();
            } else {
                // Reached by NONE, SET_OPEN, SET_CLOSE and the DEVICE_ actions. Code 5 falls to
                // the UNKNOWN_ERROR log below.
                state = 5;
            }

            // A failure is only logged: no feedback is sent. onComplete still runs afterwards,
            // with result set to true.
            if (state != 0) {
                if (state == 3) {
                    Log.e("Error", "NAK_ERROR");
                } else if (state == 2) {
                    Log.e("Error", "CAN_ERROR");
                } else if (state == 4) {
                    Log.e("Error", "NONE_RESPONSE");
                } else{
                    Log.e("Error", "UNKNOWN_ERROR");
                }
            } else {
                if (this.listener != null) {
                    // Only the setting actions (and STOP and RESET) echo feedback. It carries the
                    // request's value, or "" when the key is absent. GET_PERCENT and the pairing
                    // actions send none from here.
                    if (action == Action.SET_ON || action == Action.SET_OFF || action == Action.STOP || action == Action.RESET) {
                        this.listener.onFeedback("" + id, action, "" + (obj.has("value") ? obj.getString("value") : ""));
                    } else if (action == Action.SET_MULTI_SW_ON || action == Action.SET_MULTI_SW_OFF) {
                        this.listener.onFeedback("" + id, action, "" + (obj.has("value") ? obj.getString("value") : ""));
                    } else if (action == Action.SET_PERCENT) {
                        if (this.listener != null) {
                            this.listener.onFeedback("" + id, action, "" + (obj.has("value") ? obj.getString("value") : ""));

                        }
                    }
                }
            }

            //回复完成状态
            obj.put("result", true);
            // onComplete is called on a new thread after a 100 ms pause.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt only cuts the 100 ms pause short; the exception is ignored.
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }

                    // Receives the caller's own JSONObject. The put of result happened before
                    // start(), so this thread sees it.
                    if (ZWaveDongleController.this.listener != null)
                        ZWaveDongleController.this.listener.onComplete(obj);
                }
            }).start();

        } catch (Exception e) {
            // Exceptions from missing keys, bad numbers or the controller land here. The
            // completion thread is started as the last statement of the try, so onComplete is
            // skipped on this path.
            e.printStackTrace();
        }

    }


    /**
     * Receives every asynchronous message from the dongle. Each message is handled on its own new
     * thread, so the handling order of closely spaced messages is not fixed.
     */
    private SendMessageToGatewayListener listener_msg = new SendMessageToGatewayListener() {

        @Override
        public void sendMessageToGateway(Message msg) {


            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Codes are named by their log lines. Codes without a case, such as 7 and
                        // 12, are dropped without a log.
                        switch (msg.what) {
                            case 0:
                                Log.e(TAG, "INITIALIZE_SUCCESS");

                                ZWaveDongleController.this.is_initialized = true;

                                if (ZWaveDongleController.this.listener != null) {
                                    ZWaveDongleController.this.listener.onInitSuccess();
                                }

                                break;
                            case 1:
                                Log.e(TAG, "INITIALIZE_FAIL");
                                ZWaveDongleController.this.is_initialized = false;

                                if (ZWaveDongleController.this.listener != null) {
                                    ZWaveDongleController.this.listener.onInitFail();
                                }
                                break;
                            case 2:
                                Log.e(TAG, "USB_DONGLE_ATTACHED");
                                break;
                            case 3:
                                Log.e(TAG, "USB_DONGLE_DETACHED");
                                if (ZWaveDongleController.this.listener != null) {
                                    ZWaveDongleController.this.listener.onDongleDetached();
                                }
                                break;
                            case 4:
                                Log.e(TAG, "INCLUSION_STARTED");
                                break;
                            case 5:
                                // The node id is only logged. The feedback carries id "0" and an
                                // empty value, so the listener learns only that some device
                                // joined.
                                Log.e(TAG, "DEVICE_INCLUDED: " + msg.getData().getInt("NodeID"));
                                if (ZWaveDongleController.this.listener != null) {
                                    ZWaveDongleController.this.listener.onFeedback("" + 0, Action.DEVICE_INCLUDED, "");

                                }
                                break;
                            case 14:
                                Log.e(TAG, "DEVICE_ONLINE: " + msg.getData().getInt("NodeID"));
                                break;
                            case 13:
                                Log.e(TAG, "DEVICE_NOTONLINE: " + msg.getData().getInt("NodeID"));
                                break;
                            case 6:
                                Log.e(TAG, "INCLUSION_STOPPED");
                                //关闭 inclusion
                                ZWaveDongleController.this.stopInclusionExclusion();
                                break;
                            case 16:
                                Log.e(TAG, "ADD_NODE_STATUS_FAILED");
                                //关闭 inclusion
                                ZWaveDongleController.this.stopInclusionExclusion();

                                 if (ZWaveDongleController.this.listener != null) {
                                     // Reports the failed inclusion with an empty id. The flags
                                     // were already cleared just above.
                                     ZWaveDongleController.this.listener.onFeedback("", Action.STOP_INCLUDSION, "");

                                }

                                break;
                            case 8:
                                Log.e(TAG, "EXCLUSION_STARTED");
                                break;
                            case 9:
                                Log.e(TAG, "EXCLUSION_STOPPED");
                                //关闭 exclusion
                                ZWaveDongleController.this.stopInclusionExclusion();
                                break;
                            case 10:
                                Log.e(TAG, "DEVICE_EXCLUDED: " + msg.getData().getInt("NodeID"));

                                if (ZWaveDongleController.this.listener != null) {
                                    ZWaveDongleController.this.listener.onFeedback("" + 0, Action.DEVICE_EXCLUDED, "");

                                }

                                break;
                            case 15:
                                Log.e(TAG, "REMOVE_NODE_STATUS_FAILED");
                                //关闭 exclusion
                                ZWaveDongleController.this.stopInclusionExclusion();

                                if (ZWaveDongleController.this.listener != null) {
                                    ZWaveDongleController.this.listener.onFeedback("", Action.STOP_EXCLUDSION, "");
                                }

                                break;
                            case 11:
                                // Bundle.getInt returns 0 for an absent key, so a missing DataType
                                // matches no branch below.
                                Bundle data = msg.getData();
                                int data_type = data.getInt("DataType");
                                int endpoint = data.getInt("Endpoint");
                                int id = data.getInt("NodeID");
                                Log.e(TAG, "DATA_UPDATED: ID -> " + id + " , DataType -> " + data_type + " , Endpoint -> " + endpoint);
                                String log_debug = "";
                                // Builds a summary such as "63 -> 1, 86 -> 0, ..." from the
                                // running counts.
                                for (int i = 0; i < ZWaveDongleController.this.debug_id.length; i++) {
                                    if (ZWaveDongleController.this.debug_id[i].contentEquals("" + id)) {
                                        ZWaveDongleController.this.debug_count[i] += 1;
                                    }
                                    if (i > 0) {
                                        log_debug += ", ";
                                    }
                                    log_debug += ZWaveDongleController.this.debug_id[i] + " -> " + ZWaveDongleController.this.debug_count[i];
                                }

                                // Power reading: the raw bytes become hex, are parsed base 16 and
                                // are divided by 10. For example, 0x01 0xF4 gives "01F4" = 500,
                                // which logs 50.0 W. An empty array gives "", and more than eight
                                // hex digits or a high top bit overflows int; both throw and end
                                // at the catch below.
                                if (data_type == 1) {
                                    int source_data_len = data.getInt("source_data_len");
                                    byte[] source_data = data.getByteArray("source_data");
                                    float value = 0;
                                    String tmp = "";
                                    tmp = ZWaveDongleController.this.byte2HexStrNonSpace(source_data, source_data_len);

                                    // Storing into a float makes the next division floating point,
                                    // so 505 gives 50.5 rather than 50.
                                    value = Integer.parseInt(tmp, 16);
                                    value = value / 10;
                                    Log.e(TAG, "Instant power: " + value + " W");
                                } else if (data_type == 2) {
                                    int node_id = data.getInt("NodeID");
                                    int source_data_len = data.getInt("source_data_len");
                                    byte[] source_data = data.getByteArray("source_data");
                                    float value = 0;
                                    String tmp = "";
                                    tmp = ZWaveDongleController.this.byte2HexStrNonSpace(source_data, source_data_len);
                                    value = Integer.parseInt(tmp, 16);
                                    // Same decoding with a divisor of 10000. For example, 0x00
                                    // 0x01 0x86 0xA0 gives 100000, which logs 10.0 kWh.
                                    value = value / 10000;
                                    Log.e(TAG, "Power per hour: " + value + " kwh");
                                } else if (data_type == 3) {
                                    int temperature = data.getInt("Temperature");
                                    Log.e(TAG, "Temperature: " + temperature + " degree");
                                } else if (data_type == 4) {
                                    int motion = data.getInt("Motion");
                                    // Only 0 and 255 produce feedback, as SET_OFF or SET_ON with
                                    // "4" as the value. Other motion values are ignored.
                                    if (motion == 0) {
                                        Log.e(TAG, "Motion: F");
                                        if (ZWaveDongleController.this.listener != null) {
                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_OFF, "" + data_type);
                                        }
                                    } else if (motion == 255) {
                                        Log.e(TAG, "Motion: T");
                                        if (ZWaveDongleController.this.listener != null) {
                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_ON, "" + data_type);
                                        }
                                    }
                                } else if (data_type == 5) {
                                    int luminance = data.getInt("Luminance");
                                    Log.e(TAG, "Luminance: " + luminance + " lx");
                                } else if (data_type == 6) {
                                    int node_id = data.getInt("NodeID");
                                    int scene_type = data.getInt("scene_type");
                                    int scene_number = data.getInt("scene_number");
                                    if (scene_type == 0) {
                                        Log.e(TAG, "Scene: " + scene_number + " (click once)");

                                    } else if (scene_type == 1) {
                                        Log.e(TAG, "Scene: " + scene_number + " (release)");

                                    } else if (scene_type == 2) {
                                        Log.e(TAG, "Scene: " + scene_number + " (press)");

                                    } else if (scene_type == 3) {
                                        Log.e(TAG, "Scene: " + scene_number + " (double click)");
                                    }
                                } else if (data_type == 7) {
                                    // Any nonzero value counts as on.
                                    int value = data.getInt("Value");

                                    if (value == 0) {
                                        if (ZWaveDongleController.this.listener != null) {
                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_OFF, "" + data_type);
                                        }
                                    } else {
                                        if (ZWaveDongleController.this.listener != null) {
                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_ON, "" + data_type);
                                        }
                                    }

                                } else if (data_type == 8) {
                                    int switch_value = data.getInt("Value");
                                    // 0 reports off. Any value whose low byte is 0xFF (such as 255
                                    // or -1) reports on. Other values are only logged, for example
                                    // 0x63 logs "Switch: 0x63".
                                    if (switch_value == 0) {//0000 0000
                                        if (ZWaveDongleController.this.listener != null) {

                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_OFF, "" + data_type);

                                        }
                                    } else if ((switch_value & 0xff) == 255) {
                                        if (ZWaveDongleController.this.listener != null) {

                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_ON, "" + data_type);

                                        }
                                    } else {
                                        int switch_state = switch_value & 0xff;
                                        Log.e(TAG, "Switch: 0x" + Integer.toHexString(switch_state));
                                    }
                                } else if (data_type == 9) {
                                    // The action carries on or off (any nonzero value is on), and
                                    // the feedback value is the Endpoint key rather than the data
                                    // type.
                                    int switch_value = data.getInt("Value");
                                    int switch_endpoint = data.getInt("Endpoint");
                                    if (switch_value == 0) {

                                        if (ZWaveDongleController.this.listener != null) {

                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_MULTI_SW_OFF, "" + switch_endpoint);

                                        }
                                    } else {

                                        if (ZWaveDongleController.this.listener != null) {
                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_MULTI_SW_ON, "" + switch_endpoint);
                                        }
                                    }
                                } else if (data_type == 10) {
                                    // The position is forwarded unchanged as GET_PERCENT feedback,
                                    // which completes a GET_PERCENT request sent earlier.
                                    int position = data.getInt("Position");

                                    Log.e(TAG, "Location: " + position + " %");

                                    if (ZWaveDongleController.this.listener != null) {
                                        ZWaveDongleController.this.listener.onFeedback("" + id, Action.GET_PERCENT, "" + position);

                                    }
                                } else if (data_type == 11) {
                                    int alert_type = data.getInt("AlertType");
                                    int state = data.getInt("State");
                                    // Only AlertType 1 is handled. A low byte of 255 reports on, a
                                    // state of exactly 0 reports off, and every other state is
                                    // ignored.
                                    if (alert_type == 0x01 && (state & 0xff) == 255) {
                                        if (ZWaveDongleController.this.listener != null) {

                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_ON, "" + data_type);

                                        }
                                    } else if (alert_type == 0x01 && state == 0) {

                                        if (ZWaveDongleController.this.listener != null) {

                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_OFF, "" + data_type);

                                        }
                                    }

                                } else if (data_type == 12) {
                                    int state = data.getInt("State");

                                    // Masking to the low byte makes -1 and 255 both count as on.
                                    state = state & 0xff;
                                    if (state == 0) {
                                        Log.e(TAG, "爱悠 Switch: F");

                                        if (ZWaveDongleController.this.listener != null) {
                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_OFF, "" + data_type);
                                        }
                                    } else if (state == 255) {
                                        Log.e(TAG, "爱悠 Switch: T");

                                        if (ZWaveDongleController.this.listener != null) {
                                            ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_ON, "" + data_type);
                                        }
                                    }

                                } else if (data_type == 13) {
                                    int battry_value = data.getInt("Value");
                                    // A low byte of 0xFF is logged as low battery. Any other value
                                    // is logged as it is.
                                    if ((battry_value & 0xFF) == 255) {
                                        Log.e(TAG, "Battry: Low");
                                    } else {
                                        Log.e(TAG, "Battry: " + battry_value);
                                    }
                                } else if (data_type == 14) {
                                    int source_data_len = data.getInt("source_data_len");
                                    byte[] source_data = data.getByteArray("source_data");
                                    byte[] tmp = new byte[2];
                                    float value = 0;
                                    // Decoded only when the first byte is 10. Bytes 1 and 2 then
                                    // form an unsigned big-endian value divided by 100, so 0x0F
                                    // 0xA0 gives 4000, which logs 40.0. source_data_len is not
                                    // checked: an array shorter than three bytes throws and ends
                                    // at the catch below.
                                    if (source_data[0] == 10) {
                                        tmp[0] = source_data[1];
                                        tmp[1] = source_data[2];
                                        value = Integer.parseInt(ZWaveDongleController.this.byte2HexStrNonSpace(tmp, 2), 16);
                                        value = value / 100;
                                        Log.e(TAG, "Humidity: " + value);
                                    }
                                } else if (data_type == 15) {
                                    int source_data_len = data.getInt("source_data_len");
                                    byte[] source_data = data.getByteArray("source_data");

                                    byte[] tmp = new byte[2];
                                    float value = 0;
                                    // Same two-byte decoding as DataType 14, also gated on a first
                                    // byte of 10.
                                    if (source_data[0] == 10) {
                                        tmp[0] = source_data[1];
                                        tmp[1] = source_data[2];
                                        value = Integer.parseInt(ZWaveDongleController.this.byte2HexStrNonSpace(tmp, 2), 16);
                                        value = value / 100;
                                        Log.e(TAG, "Airflow: " + value);
                                    }
                                } else if (data_type == 16) {
                                    int source_data_len = data.getInt("source_data_len");
                                    byte[] source_data = data.getByteArray("source_data");

                                    byte[] tmp = new byte[2];
                                    float value = 0;
                                    // Same two-byte decoding, but gated on a first byte of 2, as
                                    // are types 17 and 18.
                                    if (source_data[0] == 2) {
                                        tmp[0] = source_data[1];
                                        tmp[1] = source_data[2];
                                        value = Integer.parseInt(ZWaveDongleController.this.byte2HexStrNonSpace(tmp, 2), 16);
                                        value = value / 100;
                                        Log.e(TAG, "Rain: " + value);
                                    }
                                } else if (data_type == 17) {
                                    int source_data_len = data.getInt("source_data_len");
                                    byte[] source_data = data.getByteArray("source_data");

                                    byte[] tmp = new byte[2];
                                    float value = 0;
                                    if (source_data[0] == 2) {
                                        tmp[0] = source_data[1];
                                        tmp[1] = source_data[2];
                                        value = Integer.parseInt(ZWaveDongleController.this.byte2HexStrNonSpace(tmp, 2), 16);
                                        value = value / 100;
                                        Log.e(TAG, "UV: " + value);
                                    }
                                } else if (data_type == 18) {
                                    int source_data_len = data.getInt("source_data_len");
                                    byte[] source_data = data.getByteArray("source_data");
                                    byte[] tmp = new byte[2];
                                    float value = 0;
                                    if (source_data[0] == 2) {
                                        tmp[0] = source_data[1];
                                        tmp[1] = source_data[2];
                                        value = Integer.parseInt(ZWaveDongleController.this.byte2HexStrNonSpace(tmp, 2), 16);
                                        value = value / 100;
                                        Log.e(TAG, "Luminance2: " + value);
                                    }
                                } else if (data_type == 20) {

                                    // The scene number is sent as the value of a SET_ON event.
                                    // DataType 19 and higher, other than 20, fall through without
                                    // any effect.
                                    int scene_number = data.getInt("scene_number");
                                    if (ZWaveDongleController.this.listener != null) {
                                        ZWaveDongleController.this.listener.onFeedback("" + id, Action.SET_ON, "" + scene_number);
                                    }
                                }

                                break;
                        }

                    } catch (Exception e) {
                        // Catches decoding errors such as a missing byte array or a bad hex parse.
                        // The message is then dropped after its log lines.
                        e.printStackTrace();
                    }
                }
            }).start();


        }
    };

    /**
     * Stops exclusion before inclusion, and only for modes whose flag is set. Calling it again
     * with both flags false sends nothing.
     */
    public void stopInclusionExclusion() {

        if (this.is_exclusion) {
            this.is_exclusion = false;
            this.stopExclusion();
        }

        if (this.is_inclusion) {
            this.is_inclusion = false;
            this.stopInclusion();
        }
    }

    /**
     * Unlike sendCommand, this checks the start result. state starts at 5, so a call while
     * inclusion is already on makes no dongle call and logs UNKNOWN_ERROR.
     */
    public void inclusion() {
        try {
            int state = 5;

            if (this.is_exclusion) {
                this.is_exclusion = false;
                this.stopExclusion();
            }

            if (!this.is_inclusion) {
                this.is_inclusion = true;
                state = this.startInclusion();
            }

            if (state != 0) {
                if (state == 3) {
                    Log.e("Error", "NAK_ERROR");
                } else if (state == 2) {
                    Log.e("Error", "CAN_ERROR");
                } else if (state == 4) {
                    Log.e("Error", "NONE_RESPONSE");
                } else {
                    Log.e("Error", "UNKNOWN_ERROR");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of inclusion(): stops a running inclusion, starts exclusion only once, and logs
     * UNKNOWN_ERROR when exclusion was already on.
     */
    public void exclusion() {
        try {
            int state = 5;

            if (this.is_inclusion) {
                this.is_inclusion = false;
                this.stopInclusion();
            }

            if (!this.is_exclusion) {
                this.is_exclusion = true;
                state = this.startExclusion();
            }

            if (state != 0) {
                if (state == 3) {
                    Log.e("Error", "NAK_ERROR");
                } else if (state == 2) {
                    Log.e("Error", "CAN_ERROR");
                } else if (state == 4) {
                    Log.e("Error", "NONE_RESPONSE");
                } else {
                    Log.e("Error", "UNKNOWN_ERROR");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the first len bytes as two uppercase hex digits each, with no separators. For
     * example, {0x0A, 0xFF} with len 2 gives "0AFF". The & 0xFF keeps negative bytes to two
     * digits. A null array or a len beyond its length throws inside the loop, and then the result
     * is "". Callers' parseInt rejects that.
     */
    @Override
    public String byte2HexStrNonSpace(byte[] b, int len) {

        String tmp;
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        try {
            for (int n = 0; n < len; n++) {
                tmp = Integer.toHexString(b[n] & 0xFF);

                sb.append((tmp.length() == 1) ? ("0" + tmp) : tmp);
            }

            stmp = sb.toString();

            stmp = stmp.toUpperCase().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stmp;
    }

    /**
     * Closes the device and clears is_initialized so initIfNotInitialized will open it again. The
     * flag stays set if closeDev throws. The pairing flags are left as they are.
     */
    public void end() {
        try {
            this.closeDev(true);

            this.is_initialized = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
