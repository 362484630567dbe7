/*
 * Sends text commands to one or more hosts over telnet, driven by command objects that carry an
 * address, a code and an optional delay. write throttles each address, marks it busy and passes
 * the code to multiTelnet. multiTelnet starts a background thread that splits the code into
 * host/command pairs and calls telnet for each pair in turn. telnet opens a socket, answers login
 * and password prompts through a small state machine, and sends the command once a shell prompt
 * appears. The maps deviceWriteTime and deviceWriting are shared by write, isWritable and the
 * worker thread; after end(), write only releases commands whose address has had no activity for a
 * minute.
 */
package com.brilarex.haserver.extend;

import android.content.Context;
import android.util.Log;

import com.brilarex.haserver.utils.Fun;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class InterfaceTelnet extends ExtendInterface {
      private Context c;
      /**
       * Random number set at construction and used only as a log tag suffix, so output from
       * separate instances can be told apart.
       */
      private int rid = 0;
      /**
       * Cleared by end(); while false, write never opens a connection and only decides whether to
       * drop a stale command.
       */
      private boolean is_readyToWrite = true;
      /**
       * Maps each address to the earliest time, in epoch milliseconds, at which its next command
       * may be written; a newly seen address gets 0, so its first command goes out at once.
       */
      private JSONObject  deviceWriteTime = new JSONObject() ;
      /**
       * Maps each address to true while a worker thread is telnetting it; isWritable reads this
       * flag and the worker sets it back to false when it finishes.
       */
      private JSONObject deviceWriting = new JSONObject() ;

      public InterfaceTelnet(Context context, Listener listener) {
            super(context, listener);
            c = context;
            rid = new Random().nextInt();
      }

      /**
       * Returns true when the command was started or should be discarded. Returns false when it
       * was held back, either because the address's delay window is still open or, after end(),
       * because the address was active within the last 60 seconds.
       */
      protected boolean write(final JSONObject commandInfo) {
            Log.e("telnet / "+rid,"write: "+commandInfo.optString("address")+", OK? "+ (is_readyToWrite?"T":"F"));
            if(is_readyToWrite) {
                  try {
                        String addr = commandInfo.getString("address");
                        if(!deviceWriteTime.has(addr))
                              deviceWriteTime.put(addr, 0);

                        // The comparison is strictly greater, so a command arriving in the same
                        // millisecond the window closes still waits for a later call.
                        if(System.currentTimeMillis() > deviceWriteTime.getLong(addr)) {
                              double _delay = 0;
                              try {
                                    String delay = commandInfo.getString("delay");
                                    // The delay is given in seconds and may be fractional; for
                                    // example "1.5" becomes 1500 ms. An empty delay leaves 0, and
                                    // a missing "delay" key only logs a stack trace.
                                    if(!delay.contentEquals(""))
                                          _delay = Double.parseDouble(delay)*1000;
                              } catch (Exception e) {
                                    e.printStackTrace();
                              }
                              // The address is marked busy before the thread starts, so isWritable
                              // reports false for it from this point on.
                              deviceWriting.put(addr,true);
                              multiTelnet(addr, commandInfo.getString("code"));
                              // The window is measured from when the worker was started, not from
                              // when its session ends; with delay "2" the next command may go 2000
                              // ms after this call.
                              deviceWriteTime.put(addr, System.currentTimeMillis()+((long) _delay));
                              return true;
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                        return true;//true來清除command queue
                  }
            } else{
                  try {
                        String addr = commandInfo.getString("address");
                        // An address with no recorded time is never released here; one whose
                        // stored time is more than 60000 ms in the past is returned as done.
                        if(deviceWriteTime.has(addr) && System.currentTimeMillis()-deviceWriteTime.getLong(addr) > 60000) {
                              return true;
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }
            }
            return false;
      }

      /**
       * Connects with a 5 second limit and returns null on any failure, including an Error, after
       * logging the target.
       */
      private Socket createSocket(String ip, int port) {
            Socket mSocket = null;
            try {
                  Socket socket = new Socket();
                  // 0 means reads have no timeout; telnet only reads after available() reports
                  // data, so it does not sit blocked in read.
                  socket.setSoTimeout(0);
                  socket.setKeepAlive(true);
                  socket.setReuseAddress(true);
                  socket.connect(new InetSocketAddress(InetAddress.getByName(ip),port), 5000);
                  mSocket = socket;
            } catch (Exception e) {
                  e.printStackTrace();
                  Log.e("InterfaceTcpDevice", "Fail to create socket: "+ip+":"+port);
            } catch (Error e) {
                  e.printStackTrace();
                  Log.e("InterfaceTcpDevice", "Fail to create socket: "+ip+":"+port);
            }
            return mSocket;
      }

      /**
       * All pairs are processed one after another on a single new thread, so hosts named in the
       * same code are contacted in sequence rather than in parallel.
       */
      private void multiTelnet(final String addr, final String code) {
            Log.e("telnet / "+rid,"multiTelnet");
            new Thread(new Runnable() {
                  @Override
                  public void run() {
                        String s[] = code.split("\\|");
                        // The code must alternate host and command, for example
                        // "host1|cmdA|host2|cmdB". An odd number of pieces sends nothing, but the
                        // address is still reported as replied and unmarked below.
                        if(s.length > 0 && s.length%2==0) {
                              for(int i=0;i<s.length;i+=2) {
                                    String ip =  s[i];
                                    String command = s[i+1];
                                    int atIndex = ip.indexOf("@");
                                    String username = "";
                                    String password = "";
                                    // A host written as "user:pass@host" or "user@host" supplies
                                    // credentials. An "@" at index 0 is not treated as a
                                    // separator, and more than one colon leaves both username and
                                    // password empty.
                                    if(atIndex>0){
                                          String parts[] = ip.split("\\@");
                                          String credentials[] = parts[0].split("\\:");
                                          if(credentials.length == 1) {
                                                username = credentials[0];
                                          } else if(credentials.length == 2) {
                                                username = credentials[0];
                                                password = credentials[1];
                                          }
                                          ip = parts[1];
                                    }
                                    // Shorthand commands expand into multi-line sequences joined
                                    // by carriage returns; for example "sw_vlan 5 20" becomes
                                    // "config t\rint gi 1/5\rsw hy al vl 10,20\rend\r". A
                                    // shorthand with the wrong number of space-separated arguments
                                    // is sent unchanged.
                                    if(command.startsWith("sw_vlan ")) {
                                          String args[] = command.split("\\ ");
                                          if(args.length == 3)
                                                command = "config t\rint gi 1/"+args[1]+"\rsw hy al vl 10,"+args[2]+"\rend\r";
                                    } else if(command.startsWith("sw_poe_on ")) {
                                          String args[] = command.split("\\ ");
                                          if(args.length == 2)
                                                command = "config t\rint gi 1/"+args[1]+"\rpoe mode plus\rend\r";
                                    } else if(command.startsWith("sw_poe_off ")) {
                                          String args[] = command.split("\\ ");
                                          if(args.length == 2)
                                                command = "config t\rint gi 1/"+args[1]+"\rno poe mode\rend\r";
                                    }
                                    Log.e("telnet / "+rid,i+": "+ip+" , "+command);
                                    // Port 23 is fixed, and each pair opens and closes its own
                                    // connection.
                                    telnet(ip, 23, username, password, command);
                              }
                        }
                        // Runs after every pair has been tried, whether or not any connection
                        // succeeded.
                        setDeviceReplied(addr,true);
                        try {
                              deviceWriting.put(addr,false);
                        } catch (Exception e) {
                              e.printStackTrace();
                        }
                  }
            }).start();
      }

      /**
       * Handles prompts with a state number: 0 waits for a login prompt, 1 for a password prompt,
       * 2 for a shell prompt, and 3 stops. The loop also gives up after 3 seconds without
       * progress.
       */
      private void telnet(String ip, int port, String username, String password, String code) {
            Log.e("telnet / "+rid,"telnet()");
            Socket mSocket = createSocket(ip,port);
            if(mSocket != null) {
                  try {
                        InputStream input = mSocket.getInputStream();
                        byte[] buffer = new byte[1024];
                        int state = 0;
                        // The start state skips steps that have nothing to send: with no
                        // credentials it starts at 2, and with only a password it starts at 1.
                        if(username.contentEquals("") &&
                                password.contentEquals(""))
                              state = 2;
                        else if(username.contentEquals(""))
                              state = 1;
                        long time = System.currentTimeMillis();

                        // time is reset after each credential is sent, so each stage gets its own
                        // 3 second window rather than one shared limit.
                        while(state < 3 && System.currentTimeMillis() - time < 3000) {
                              // Checking available() and sleeping 100 ms between checks keeps the
                              // loop from blocking in read. A blocked read would ignore the time
                              // limit, because the socket has no read timeout.
                              if(input.available() > 0) {
                                    int n = input.read(buffer);
                                    if(n > 0) {
                                          byte[] data = new byte[n];
                                          for(int i=0;i<data.length;i++)
                                                data[i] = buffer[i];
                                          // Each chunk is split on CRLF, and each line is trimmed
                                          // and lowercased so prompts match regardless of case. A
                                          // prompt split across two reads is seen as two separate
                                          // lines.
                                          String lines[] = new String(data,"UTF-8").split("\\r\\n");

                                          for(int t=0;t<lines.length;t++) {
                                                lines[t] = lines[t].trim().toLowerCase(Locale.ENGLISH);
                                                Log.e("telnet / "+rid,"read: "+lines[t]);
                                                if(lines[t].length() > 0) {
                                                      // A line ending in "#" or "$" is taken as a shell
                                                      // prompt from any state, so a host that skips the
                                                      // login or password prompt goes straight to
                                                      // receiving the command.
                                                      if(lines[t].endsWith("#") ||
                                                              lines[t].endsWith("$")) {
                                                            state = 2;
                                                      }

                                                      // In state 0, a line such as "Username:" or "login:"
                                                      // triggers sending the username; with no password,
                                                      // the next state is 2.
                                                      if (state == 0) {
                                                            if(lines[t].endsWith(":") && (lines[t].contains("username") || lines[t].contains("login"))) {
                                                                  mSocket.getOutputStream().write((username+"\r\n").getBytes());
                                                                  mSocket.getOutputStream().flush();
                                                                  if(password.contentEquals(""))
                                                                        state = 2;
                                                                  else
                                                                        state = 1;
                                                                  time = System.currentTimeMillis();
                                                            }
                                                      } else if(state == 1) {
                                                            if(lines[t].endsWith(":") && lines[t].contains("password")) {
                                                                  mSocket.getOutputStream().write((password+"\r\n").getBytes());
                                                                  mSocket.getOutputStream().flush();
                                                                  time = System.currentTimeMillis();
                                                                  state = 2;
                                                            }
                                                      } else if(state == 2) {
                                                            // The command is passed through Fun.controlCodeToHex
                                                            // and then Fun.hexToByte before it is written. After
                                                            // a 50 ms pause, any immediate reply is read once
                                                            // and logged.
                                                            if(lines[t].endsWith("#")||lines[t].endsWith("$")) {
                                                                  Log.e("telnet / "+rid,"write: "+code);
                                                                  code = Fun.controlCodeToHex(code);
                                                                  mSocket.getOutputStream().write(Fun.hexToByte(code));
                                                                  mSocket.getOutputStream().flush();
                                                                  Thread.sleep(50);
                                                                  if(input.available()>0) {
                                                                        int len = input.read(buffer);
                                                                        if(len > 0) {
                                                                              Log.e("telnet / "+rid,"end read: "+new String(buffer,"UTF-8").trim());
                                                                        }
                                                                  }
                                                                  state = 3;
                                                                  // The break leaves the line loop, and state 3 ends
                                                                  // the while loop, so the command is sent at most
                                                                  // once per connection.
                                                                  break;
                                                            }
                                                      }
                                                }
                                          }
                                    }
                              }
                              Thread.sleep(100);
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }
            }
            Log.e("telnet / "+rid,"end");
            try {
                  mSocket.close();
            } catch (Exception e) {
                  e.printStackTrace();
            }
      }

      /**
       * Returns false only while a worker thread for the address is marked as running; an unknown
       * address or a malformed command reports writable.
       */
      protected boolean isWritable(JSONObject commandInfo) {
            try {
                  String addr = commandInfo.getString("address");
                  if(deviceWriting.has(addr))
                        return !deviceWriting.getBoolean(addr);
            } catch (Exception e) {
                  e.printStackTrace();
            }
            return true;
      }

      /**
       * Only stops new connections; a worker thread that is already running goes on to finish its
       * pairs.
       */
      public void end(){
            Log.d("telnet / "+rid,"end");
            super.end();
            try {
                  is_readyToWrite = false;
            } catch (Exception e) {
                  e.printStackTrace();
            }
      }
}
