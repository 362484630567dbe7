/*
 * Turns command objects into UHooAsyncTask requests and turns their results into listener
 * messages. write throttles each address and starts a GET_STATE request when the code is
 * "polling", or a NONE request for any other code. It marks the address replied from a short-lived
 * thread without waiting for the request to finish. control starts a device list search from
 * "search|user|pass". One shared listener receives every task's result: failures are reported as
 * "unauthorized" or "error", device lists go out in batches as "search2|" messages, and state data
 * is reported field by field under the device's address. onPolling feeds polling objects back
 * through addCommandToQueue.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.UHooAsyncTask;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceUHoo extends ExtendInterface {
      private Context c;
      private boolean is_readyToWrite = true;
      /**
       * Random number set at construction and used only as a suffix in log tags.
       */
      private int rid = 0;
      private long pollingTime = 0;
      private int pollingIndex = 0;
      /**
       * Maps each address to the earliest time, in epoch milliseconds, for its next request; a new
       * address gets 0, which lets its first command through immediately.
       */
      private JSONObject  deviceWriteTime = new JSONObject() ;

      public InterfaceUHoo(Context context, Listener listener) {
            super(context, listener);
            c = context;
            rid = new Random().nextInt();
      }

      @Override
      protected boolean write(JSONObject commandInfo) {
            try {
                  if(is_readyToWrite) {
                        final String addr = commandInfo.getString("address");
                        if(!deviceWriteTime.has(addr))
                              deviceWriteTime.put(addr, 0);

                        if(System.currentTimeMillis() > deviceWriteTime.getLong(addr)) {
                              double _delay = 0;
                              try {
                                    String delay = commandInfo.getString("delay");
                                    if(!delay.contentEquals(""))
                                          _delay = Double.parseDouble(delay)*1000;
                              } catch (Exception e) {
                                    e.printStackTrace();
                              }

                              JSONObject object = new JSONObject();
                              UHooAsyncTask.Action action = UHooAsyncTask.Action.NONE;

                              // Only the exact code "polling" selects GET_STATE; any other code
                              // runs the task with Action.NONE.
                              if(commandInfo.getString("code").contentEquals("polling")) {
                                    action = UHooAsyncTask.Action.GET_STATE;
                                    Log.e("uhoo / "+rid,"GET_STATE: "+addr);
                              }
                              // The request object carries only the address; no credentials are
                              // added here.
                              object.put("address",addr);

                              new UHooAsyncTask(c, action, object, listener).execute();

                              // The address is marked replied 100 ms after the request starts,
                              // whether or not the request succeeds; its results arrive separately
                              // through listener.
                              new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                          try {
                                                Thread.sleep(100);
                                          } catch (Exception e) {
                                          }
                                          setDeviceReplied(addr,true);
                                    }
                              }).start();

                              // The window starts when the request is launched, so with delay "2"
                              // the next command for this address waits until 2000 ms after this
                              // call.
                              deviceWriteTime.put(addr, System.currentTimeMillis()+((long) _delay));
                              return true;
                        }
                  }
            } catch (Exception e) {
                  e.printStackTrace();
                  return true;
            }
            return false;
      }

      /**
       * Shared by every UHooAsyncTask this class starts; it tells the results apart by their
       * "result", "msg" and "action" entries.
       */
      private UHooAsyncTask.Listener listener = new UHooAsyncTask.Listener() {
            @Override
            public void onComplete(JSONObject obj) {
                  try {
                        if(!obj.getBoolean("result")) {
                              // An "unauthorized" failure wipes the stored account by saving an
                              // empty username and password before reporting it. Every other
                              // failure is reported as "error".
                              if( obj.getString("msg").contentEquals("unauthorized") ) {
                                    DatabaseManager db = new DatabaseManager(c);
                                    db.setUHooAccount("","");
                                    db.close();
                                    getListener().onReceive("UHoo","","unauthorized");
                              } else {
                                    getListener().onReceive("UHoo","","error");
                              }
                        } else {
                              // Compared with == against the enum constant, so the "action" entry
                              // must hold the constant itself rather than its name.
                              if(obj.get("action") == UHooAsyncTask.Action.GET_DEVICE_LIST) {
                                    if(obj.has("data")) {
                                          JSONArray data = obj.getJSONArray("data");
                                          String devices = "";
                                          for(int i=0;i<data.length();i++) {
                                                if(!devices.contentEquals(""))
                                                      devices += ",";
                                                // Each device becomes "value:hexlabel", where
                                                // hexlabel is the label's bytes in the platform
                                                // default charset written as hex; devices are
                                                // separated by commas.
                                                devices += data.getJSONObject(i).getString("value").trim()+":"+Fun.bytesToHex(data.getJSONObject(i).getString("label").trim().getBytes());

                                                // A batch is sent whenever i is a multiple of 7, so
                                                // the first message holds only device 0 and later
                                                // ones hold seven each. With 10 devices, the
                                                // messages carry devices 0, then 1 to 7, then 8 and
                                                // 9. Each batch sent here is followed by a 1 second
                                                // pause on this thread.
                                                if(i%7 == 0) {
                                                      getListener().onReceive("UHoo","","search2|"+devices);
                                                      try {Thread.sleep(1000);} catch (Exception e) {}
                                                      devices = "";
                                                }
                                          }
                                          // Sends whatever remains after the last multiple of 7.
                                          if(!devices.contentEquals(""))
                                                getListener().onReceive("UHoo","","search2|"+devices);
                                    }
                              } else if(obj.get("action") == UHooAsyncTask.Action.GET_STATE) {
                                    if(obj.has("data")) {
                                          JSONObject data = obj.getJSONObject("data");
                                          Log.e("test",obj.toString());
                                          // names() returns null for an empty object, which skips
                                          // reporting altogether.
                                          JSONArray fields = data.names();
                                          if(fields != null) {
                                                boolean isReported = false;
                                                // Known fields are renamed for the message: humidity
                                                // becomes humi, dust becomes pm25, voc becomes tvoc
                                                // and pressure becomes pa, while temp, co2, co,
                                                // ethanol, no2 and ozone keep their names. Each is
                                                // sent as "name|value" for the device address, and
                                                // unknown fields are ignored. Each known field must
                                                // be an object with a "value" entry, or the
                                                // exception ends reporting for the remaining fields.
                                                for(int i=0;i<fields.length();i++) {
                                                      if(fields.getString(i).contentEquals("temp")) {
                                                            getListener().onReceive(obj.getString("address"),"","temp|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("humidity")) {
                                                            getListener().onReceive(obj.getString("address"),"","humi|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("dust")) {
                                                            getListener().onReceive(obj.getString("address"),"","pm25|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("voc")) {
                                                            getListener().onReceive(obj.getString("address"),"","tvoc|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("co2")) {
                                                            getListener().onReceive(obj.getString("address"),"","co2|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("co")) {
                                                            getListener().onReceive(obj.getString("address"),"","co|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("pressure")) {
                                                            getListener().onReceive(obj.getString("address"),"","pa|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("ethanol")) {
                                                            getListener().onReceive(obj.getString("address"),"","ethanol|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("no2")) {
                                                            getListener().onReceive(obj.getString("address"),"","no2|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      } else if(fields.getString(i).contentEquals("ozone")) {
                                                            getListener().onReceive(obj.getString("address"),"","ozone|"+data.getJSONObject(fields.getString(i)).getString("value").trim());
                                                            isReported = true;
                                                      }
                                                      // isReported is never reset, so once any field has
                                                      // been sent, every later iteration pauses 20 ms,
                                                      // whether its field matched or not.
                                                      if(isReported)
                                                            Thread.sleep(20);
                                                }
                                          }
                                    }
                              }
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }
            }
      };

      /**
       * Only "search" is acted on; its optional second and third pieces are the username and
       * password, each defaulting to empty. Any other command is ignored.
       */
      public void control(String code) {
            Log.d("uhoo / "+rid,"control: "+code.split("\\|")[0]);
            String[] command = code.split("\\|");
            if(command[0].contentEquals("search")) {
                  String username = "";
                  String password = "";
                  if(command.length > 1)
                        username = command[1];
                  if(command.length > 2)
                        password = command[2];

                  JSONObject obj = new JSONObject();
                  try {
                        obj.put("address", "");
                        obj.put("username", username);
                        obj.put("password", password);
                  } catch (Exception e) {
                        e.printStackTrace();
                  }

                  // The result comes back through listener, where a GET_DEVICE_LIST result becomes
                  // "search2|" messages.
                  new UHooAsyncTask(c, UHooAsyncTask.Action.GET_DEVICE_LIST, obj, listener).execute();
            }
      }

      @Override
      protected void onPolling(JSONObject obj) {
            try {
                  addCommandToQueue(obj);
            } catch (Exception e) {
                  e.printStackTrace();
            }
      }
}
