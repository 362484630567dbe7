/*
 * Stand-in for the gateway's cloud: the HTTP API (api.php and speech.php, port 82) answered from
 * a JSON data file, and the uplink's TCP port (9000), which does the KE/GR/NL handshake with
 * utils.AES's scheme, prints every line a gateway sends and sends every line typed on its
 * standard input. Each request is printed. It always refuses the gateway's licence (ck_gw).
 *
 * Data file keys: gateway_name, state, latest_version, expire_url, devices (Device rows),
 * time_table, lighting_plan, sensor_plan, ac_plan, ac_sensor_plan (rows with id and
 * last_update_date); any other key names an action, and its object is that action's answer.
 *
 * Run: java -cp <test classpath> cloud.CloudStub stubs/cloud/example.json
 */
package cloud;

import com.brilarex.haserver.utils.AES;
import com.brilarex.haserver.utils.Fun;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStub {
    public final JSONObject data;
    /** Lines the gateways sent on the uplink, decrypted, and the posted requests, in order. */
    public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private ServerSocket uplink;

    public CloudStub(JSONObject data) {
        this.data = data;
    }

    public void start(String host, int httpPort, int uplinkPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        uplink = new ServerSocket();
        uplink.setReuseAddress(true);
        uplink.bind(new InetSocketAddress(host, uplinkPort));
        Thread t = new Thread(() -> {
            while (!uplink.isClosed()) {
                try {
                    new Session(uplink.accept()).start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "CloudStub-uplink");
        t.setDaemon(true);
        t.start();
        System.out.println("cloud: http " + host + ":" + httpPort + ", uplink " + host + ":" + uplinkPort);
    }

    public void stop() {
        http.stop(0);
        try {
            uplink.close();
        } catch (Exception e) {
        }
        for (Session s : sessions) s.close();
    }

    /** Sends one line to every connected gateway. */
    public void send(String line) {
        for (Session s : sessions) s.write(line);
    }

    private void handle(HttpExchange ex) {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> req = new HashMap<>();
            for (String pair : body.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    req.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
            if (ex.getRequestURI().getPath().endsWith("speech.php")) req.put("path", "speech");
            System.out.println("cloud: " + ex.getRequestURI().getPath() + " " + req);
            requests.add(req);
            byte[] out = answer(req).toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    JSONObject answer(Map<String, String> req) throws Exception {
        String action = req.containsKey("path") ? "speech" : req.getOrDefault("action", "");
        JSONObject res = new JSONObject();
        if (action.equals("ck_gw")) {
            return res.put("result", "0").put("msg", "license_expired");
        } else if (action.equals("ck_device_list")) {
            String latest = data.optString("latest_version", "");
            if (!latest.isEmpty() && compareVersion(latest, req.getOrDefault("app_version", "")) > 0) {
                return res.put("result", "0").put("msg", "not_latest_version").put("expire_url", data.optString("expire_url"));
            }
            return res.put("result", "1").put("state", data.optString("state", "1"))
                    .put("gateway_name", data.optString("gateway_name"))
                    .put("data", changedRows("devices", req.get("device_id_list"), req.get("device_update_date_list")));
        } else if (action.equals("ck_device")) {
            JSONObject row = row("devices", req.get("device_id"));
            return row == null ? res.put("result", "0").put("msg", "not_found") : res.put("result", "1").put("data", row);
        } else if (action.startsWith("ck_") && data.has(action.substring(3)) && req.containsKey("id_list")) {
            return res.put("result", "1").put("data", changedRows(action.substring(3), req.get("id_list"), req.get("last_update_date_list")));
        } else if (action.startsWith("ck_") && data.has(action.substring(3)) && req.containsKey("id")) {
            return planUpdate(action.substring(3), req.get("id"), req.get("section_id"));
        } else if (data.has(action)) {
            JSONObject obj = new JSONObject(data.getJSONObject(action).toString());
            return obj.has("result") ? obj : obj.put("result", "1");
        }
        return res.put("result", "0").put("msg", "unknown_action");
    }

    /**
     * One time table by id, or the plan of a time table's section, in the form the gateway reads
     * for that table.
     */
    private JSONObject planUpdate(String table, String id, String section) throws Exception {
        if (table.equals("time_table")) {
            JSONObject r = row(table, id);
            return r == null ? new JSONObject().put("result", "0").put("msg", "not_found") : new JSONObject(r.toString()).put("result", "1");
        }
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String s = r.has("section_id") ? r.getString("section_id") : r.optString("time_table_section_id");
            if (r.getString("time_table_id").equals(id) && s.equals(section)) {
                return new JSONObject().put("result", "1").put(table.equals("sensor_plan") ? "sensor_plan" : "data", r);
            }
        }
        return new JSONObject().put("result", "0").put("msg", "not_found");
    }

    private JSONObject row(String table, String id) throws Exception {
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i);
        }
        return null;
    }

    /** Rows new or changed against the gateway's ids and dates, and "-1" for rows it should drop. */
    private JSONArray changedRows(String table, String idList, String dateList) throws Exception {
        List<String> ids = Arrays.asList((idList == null ? "" : idList).split(","));
        List<String> dates = Arrays.asList((dateList == null ? "" : dateList).split(","));
        JSONArray out = new JSONArray();
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            int k = ids.indexOf(r.getString("id"));
            if (k < 0 || k >= dates.size() || !dates.get(k).equals(r.getString("last_update_date"))) out.put(r);
        }
        for (String id : ids) {
            if (!id.isEmpty() && row(table, id) == null) out.put(new JSONObject().put("id", id).put("last_update_date", "-1"));
        }
        return out;
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return p - q;
        }
        return 0;
    }

    /** One gateway on the uplink: KE with a fresh key, then every line AES-encrypted. */
    private class Session extends Thread {
        private final Socket socket;
        private PrintWriter out;
        private String key = "";

        Session(Socket socket) {
            super("CloudStub-session");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String k = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                out.println("KE" + k);
                key = k;
                sessions.add(this);
                System.out.println("cloud: gateway connected from " + socket.getInetAddress());
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) continue;
                    line = AES.decrypt(line.trim(), key);
                    System.out.println("cloud < " + line);
                    lines.add(line);
                    if (line.startsWith("GR")) {
                        String[] p = line.substring(2).split("\\|");
                        System.out.println("cloud: gateway id " + new String(Fun.hexToByte(p[0]))
                                + (p.length > 1 ? ", ip " + new String(Fun.hexToByte(p[1])) : ""));
                        write("NL");
                    } else if (line.matches("\\d+")) {
                        write("HB");
                    }
                }
            } catch (Exception e) {
                System.out.println("cloud: uplink closed: " + e.getMessage());
            }
            close();
        }

        synchronized void write(String line) {
            try {
                System.out.println("cloud > " + line);
                out.println(AES.encrypt(line, key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        CloudStub stub = new CloudStub(new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
        stub.start(args.length > 1 ? args[1] : "127.0.0.1", 82, 9000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) stub.send(line.trim());
        }
        Thread.currentThread().join();
    }
}
