/*
 * Drives HTTP and SOAP devices through the uplink and checks both the requests they receive and
 * the feedback their answers cause. Two local HTTP servers, on 7001 and 7003, share one handler.
 * The handler records each request as a single line in a queue and gives a fixed answer. The tests
 * send CT commands, then take recorded lines with request(prefix) and the resulting FB lines with
 * awaitSent.
 */
package com.brilarex.haserver;

import static com.brilarex.haserver.FakeDevices.control;
import static com.brilarex.haserver.FakeDevices.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brilarex.haserver.abstracts.Device;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HTTP devices and a Sonos player on 127.0.0.1, controlled from the uplink and answering into
 * feedback (InterfaceHttp, SonosSoapHandler).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpSoapTest {
    private final FakeDevices fakes = new FakeDevices();
    /**
     * The server threads add to this queue and the test thread polls it, so a blocking queue
     * carries the lines between them.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server, server2;
    private AppHost host;
    private Device.UpdateHandler uplink;

    @Before
    public void setUp() throws Exception {
        // Each recorded line is method, URI, body, X-Key and SOAPAction, plus the Authorization
        // header only when one is present. An absent header shows as null.
        com.sun.net.httpserver.HttpHandler handler = ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body
                    + " key=" + ex.getRequestHeaders().getFirst("X-Key") + " action=" + soapAction
                    + (ex.getRequestHeaders().containsKey("Authorization") ? " auth=" + ex.getRequestHeaders().getFirst("Authorization") : ""));
            // Path /ch answers "ch1-ok" and any other path answers "ok-" plus the lowercased
            // method. So a GET answers ok-get and a PUT answers ok-put, which are exactly the
            // patterns of controls 1 and 4.
            String reply = ex.getRequestURI().getPath().equals("/ch") ? "ch1-ok" : "ok-" + ex.getRequestMethod().toLowerCase();
            // The SOAPAction value arrives in quotes, so the check ends with the closing quote.
            // The position answer gives track 3, elapsed 0:03:25 and duration 0:05:00.
            if (soapAction != null && soapAction.endsWith("#GetPositionInfo\"")) {
                reply = "<s:Envelope><s:Body><u:GetPositionInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                        + "<Track>3</Track><RelTime>0:03:25</RelTime><TrackDuration>0:05:00</TrackDuration>"
                        + "</u:GetPositionInfoResponse></s:Body></s:Envelope>";
            }
            FakeDevices.reply(ex, 200, reply);
        };
        // Port 7001 serves both the plug and the Sonos device, so the Sonos requests land in the
        // same queue.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7001), 0);
        server.createContext("/", handler);
        server.start();
        server2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 7003), 0);
        server2.createContext("/", handler);
        server2.start();
        // Control strings hold a path, optionally followed by a body (with &quot; entities) or
        // form pairs after "|". Options can set the method or add a header, and a full URL can
        // carry user credentials.
        JSONArray devices = new JSONArray()
                .put(device(1, 1, "127.0.0.1:7001", "http", "plug", "", new JSONArray()
                        .put(control(1, "btn", "/relay?on=1", "ok-get", "gp=1"))
                        .put(control(2, "btn", "/api|{&quot;on&quot;:true}", "", "gp=1,header=X-Key:abc"))
                        .put(control(3, "btn", "/form|a|1|b|2", "", "gp=1"))
                        .put(control(4, "btn", "/put|body", "ok-put", "gp=1,method=put"))
                        .put(control(5, "btn", "http://user:pw@127.0.0.1:7001/auth", "", "gp=1"))
                        .put(control(6, "btn", "/api|{&quot;room&quot;:&quot;客厅&quot;}", "", "gp=1"))))
                .put(device(2, 1, "127.0.0.1:7001", "soap", "Sonos", "", new JSONArray()
                        .put(control(1, "btn", "play", "", "gp=1"))
                        .put(control(2, "st", "position", "position", "gp=2"))))
                .put(device(3, 1, "127.0.0.1:7003", "http", "plug", "", new JSONArray()
                        .put(control(1, "btn", "/ch?x=1", "ch1-ok", "gp=1"))).put("sub_address", "ch1"));
        fakes.cloud(new JSONObject().put("devices", devices));
        host = new AppHost("127.0.0.1");
        HAService service = host.startService();
        // The wait counts three devices under "http", so the soap device is counted along with the
        // two plain HTTP ones.
        assertTrue(host.waitFor(10000, () -> host.interfaceDevices("http") == 3));
        uplink = host.uplinkHandler();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        fakes.close();
        server.stop(0);
        server2.stop(0);
    }

    /** The next request that starts with prefix; polls of the player are passed over. */
    private String request(String prefix) throws InterruptedException {
        String r;
        // Skips every line that does not start with prefix. After five quiet seconds poll returns
        // null, and the assertion below fails.
        while ((r = requests.poll(5, TimeUnit.SECONDS)) != null && !r.startsWith(prefix)) {
        }
        assertNotNull(r);
        return r;
    }

    @Test
    public void httpDeviceGetsEachMethodWithItsBodyAndHeaders() throws Exception {
        // The command fields follow the FB order, device, gp, control, and then the value.
        uplink.onReceive("CT", "", "device|1|1|1|1|0");
        assertEquals("GET /relay?on=1  key=null action=null", request("GET /relay"));
        assertEquals("FBdevice|1|1|1|-1", host.awaitSent("FBdevice|1|1|1|", 5000));
        uplink.onReceive("CT", "", "device|1|1|2|1|0");
        assertEquals("POST /api {\"on\":true} key=abc action=null", request("POST /api"));
        uplink.onReceive("CT", "", "device|1|1|3|1|0");
        String form = request("POST /form");
        // Form pairs are checked with contains, because the test does not fix their order in the
        // body.
        assertTrue(form, form.startsWith("POST /form ") && form.contains("a=1") && form.contains("b=2"));
        uplink.onReceive("CT", "", "device|1|1|4|1|0");
        assertEquals("PUT /put body key=null action=null", request("PUT"));
        assertEquals("FBdevice|1|1|4|-1", host.awaitSent("FBdevice|1|1|4|", 5000));
        uplink.onReceive("CT", "", "device|1|1|5|1|0");
        // The user and password from the control's URL must arrive as a Basic Authorization header
        // and be absent from the path.
        assertEquals("GET /auth  key=null action=null auth=Basic dXNlcjpwdw==", request("GET /auth"));
        uplink.onReceive("CT", "", "device|1|1|6|1|0");
        // The body is decoded as UTF-8 on the server side, so the Chinese text must arrive as
        // UTF-8 bytes with its entities turned into quotes.
        assertEquals("POST /api {\"room\":\"客厅\"} key=null action=null", request("POST /api"));
    }

    @Test
    public void replyOfADeviceWithASubAddressComesBackAsItsFeedback() throws Exception {
        uplink.onReceive("CT", "", "device|3|1|1|1|0");
        assertEquals("GET /ch?x=1  key=null action=null", request("GET /ch"));
        // The answer "ch1-ok" comes from the 7003 server. It must be matched to device 3, the one
        // whose sub_address is ch1.
        assertEquals("FBdevice|3|1|1|-1", host.awaitSent("FBdevice|3|", 5000));
    }

    @Test
    public void sonosGetsSoapPostsAndItsPositionBecomesFeedback() throws Exception {
        uplink.onReceive("CT", "", "device|2|1|1|1|0");
        String play = request("POST /MediaRenderer/AVTransport/Control <s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:Play ");
        assertTrue(play, play.startsWith("POST /MediaRenderer/AVTransport/Control <s:Envelope") && play.contains("<u:Play ")
                && play.endsWith("action=\"urn:schemas-upnp-org:service:AVTransport:1#Play\""));
        uplink.onReceive("CT", "", "device|2|2|2|1|0");
        // The position query must actually reach the player before its answer can be expected as
        // feedback.
        request("POST /MediaRenderer/AVTransport/Control <s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetPositionInfo");
        String fb = host.awaitSent("FBdevice|2|2|2|", 5000);
        // 0:03:25 becomes 3 × 60 + 25 = 205 seconds and 0:05:00 becomes 300. The fields are
        // separated by &#124; in place of a literal pipe.
        assertTrue(fb, fb.startsWith("FBdevice|2|2|2|position&#124;3&#124;205&#124;300&#124;"));
    }
}
