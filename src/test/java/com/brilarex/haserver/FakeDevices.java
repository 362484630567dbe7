/*
 * Helpers for the tests. They build device and control JSON in the form the cloud serves, and they
 * start a CloudStub and fake TCP and UDP devices on 127.0.0.1. Each started object is added to
 * open, so a single close shuts them down in the order they were made. cloud() also binds a Tcp
 * with no replier on Fun.server_port, so the gateway's uplink connects and gets no answer. Tcp
 * accepts connections in its own thread and reads each one on another thread. send(String) writes
 * to the most recently accepted socket.
 */
package com.brilarex.haserver;

import cloud.CloudStub;

import com.brilarex.haserver.utils.Fun;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Devices on 127.0.0.1 for the tests, the cloud stand-in, and an uplink port that takes the
 * gateway's connection but never answers, so the jobs run behind the licence check.
 */
public class FakeDevices {
    private final List<AutoCloseable> open = new ArrayList<>();

    /**
     * The ids are written as strings, the control list is stored as a JSON string rather than an
     * array, and sub_address and last_update_date are fixed.
     */
    public static JSONObject device(int id, int area, String address, String protocol, String model, String format, JSONArray controls) throws Exception {
        return new JSONObject().put("id", "" + id).put("area_id", "" + area).put("address", address).put("sub_address", "")
                .put("protocol", protocol).put("model", model).put("format", format).put("last_update_date", "1700000000")
                .put("control", controls.toString());
    }

    /**
     * The name is the type followed by the id, and delay defaults to 0. Callers can put another
     * delay afterwards, as the polling control does.
     */
    public static JSONObject control(int id, String type, String code, String feedback, String parameter) throws Exception {
        return new JSONObject().put("id", id).put("name", type + id).put("type", type).put("code", code).put("feedback", feedback)
                .put("parameter", parameter).put("delay", "0");
    }

    /** Answers an HTTP request of a fake device. */
    public static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        // The Content-Length is taken from the UTF-8 byte count, not the character count, so text
        // outside ASCII is sized correctly.
        byte[] out = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    public CloudStub cloud(JSONObject data) throws Exception {
        // This adds gateway_name to the caller's own JSONObject, and the stub is started with port
        // 82 and 0.
        final CloudStub cloud = new CloudStub(data.put("gateway_name", "Test gateway"));
        cloud.start("127.0.0.1", 82, 0);
        open.add(cloud::stop);
        // The silent listener on the uplink port is registered in open as well, so close releases
        // it with the stub.
        tcp(Fun.server_port, null);
        return cloud;
    }

    /** A TCP device: what it reads goes into received; replier, if any, answers each read. */
    public Tcp tcp(int port, Function<String, String> replier) throws Exception {
        Tcp t = new Tcp(port, replier);
        open.add(t);
        return t;
    }

    public Udp udp(int port) throws Exception {
        Udp u = new Udp(port);
        open.add(u);
        return u;
    }

    public void close() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    public static class Tcp extends Thread implements AutoCloseable {
        /**
         * StringBuffer is synchronized, because the reader threads append to it while await and
         * count read it from the test thread.
         */
        public final StringBuffer received = new StringBuffer();
        private final ServerSocket server;
        private final Function<String, String> replier;
        public volatile Socket socket;

        Tcp(int port, Function<String, String> replier) throws Exception {
            this.replier = replier;
            server = new ServerSocket();
            // Address reuse is set before bind, so a port freed by the previous test can be bound
            // again at once.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final Socket s = server.accept();
                    // Only the latest connection is kept here, and it is the one that send(String)
                    // and close use.
                    socket = s;
                    new Thread(() -> {
                        try {
                            InputStream in = s.getInputStream();
                            byte[] buf = new byte[4096];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                // ISO-8859-1 maps each byte to one character, so binary data
                                // survives both ways. The replier sees one read at a time, not one
                                // line, so a line split across reads reaches it in pieces.
                                String text = new String(buf, 0, n, "ISO-8859-1");
                                received.append(text);
                                String reply = replier == null ? null : replier.apply(text);
                                if (reply != null) send(s, reply);
                            }
                        } catch (Exception e) {
                        }
                    }).start();
                }
            } catch (Exception e) {
            }
        }

        public void send(String text) throws Exception {
            send(socket, text);
        }

        /**
         * static synchronized takes the class lock, so writes from reader threads and from the
         * test thread never interleave, even across Tcp instances.
         */
        private static synchronized void send(Socket s, String text) throws Exception {
            s.getOutputStream().write(text.getBytes("ISO-8859-1"));
            s.getOutputStream().flush();
        }

        /**
         * Checks every 50 ms and returns false once the deadline has passed without text
         * appearing.
         */
        public boolean await(String text, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (received.indexOf(text) < 0) {
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(50);
            }
            return true;
        }

        public int count(String text) {
            int n = 0;
            // Each search starts one past the previous hit, so overlapping occurrences are counted
            // too.
            for (int i = received.indexOf(text); i >= 0; i = received.indexOf(text, i + 1)) n++;
            return n;
        }

        @Override
        public void close() throws Exception {
            server.close();
            if (socket != null) socket.close();
        }
    }

    /** A UDP device that answers every datagram with its own bytes; received holds their hex. */
    public static class Udp extends Thread implements AutoCloseable {
        public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        private final DatagramSocket socket;

        Udp(int port) throws Exception {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    // The buffer is reused for every packet, so only this packet's bytes are
                    // copied before they are recorded and echoed.
                    byte[] data = java.util.Arrays.copyOf(p.getData(), p.getLength());
                    received.add(Fun.bytesToHex(data));
                    // The echo goes back to the sender's own address and port.
                    socket.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
