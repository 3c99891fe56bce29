// Stand-in for the servers the code talks to (mediation, house ads, news inbox, metrics,
// branded-ad impressions): one small HTTP server on 127.0.0.1 that prints each request.
// The code's https:// URLs stay as they are; this JVM's https requests are sent here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class LocalServer {
    private static final String PORT_PROPERTY = "standin.server.port";

    // Answers of /mediation/ and /inbox/list; null answers an error status.
    public static volatile String mediationJson = null;
    public static volatile String inboxJson = null;

    private static final List<String> requests = new ArrayList<String>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which is then published through the system
        // property that the https handler reads.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LocalServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
        sendHttpsHere();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // Every request so far, as "METHOD path?query body".
    public static List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public static void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    // Once per JVM: https:// URLs go to http://127.0.0.1:<port of the running server> with the same path.
    private static void sendHttpsHere() {
        // URL.setURLStreamHandlerFactory throws an Error if called a second time in one JVM, so
        // this property guards a start after stop().
        if (System.getProperty(PORT_PROPERTY + ".installed") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                // The connection is plain HTTP without TLS. The port is read at each open, so a
                // server restarted on a new port is still reached.
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
        System.setProperty(PORT_PROPERTY + ".installed", "true");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = readAll(exchange.getRequestBody());
        String line = exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + " " + body;
        System.out.println("server: " + line);
        synchronized (requests) {
            requests.add(line);
        }
        try {
            respond(exchange, path, body);
        }
        catch (JSONException e) {
            answer(exchange, null);
        }
    }

    private static void respond(HttpExchange exchange, String path, String body) throws IOException, JSONException {
        if (path.startsWith("/mediation/")) {
            answer(exchange, mediationJson);
        }
        else if (path.startsWith("/inbox/list")) {
            answer(exchange, inboxJson);
        }
        else if (path.startsWith("/ad") || path.startsWith("/native/ad")) {
            String placement = formValue(body, "placement");
            JSONObject ad = new JSONObject();
            ad.put("url", "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/page/" + placement);
            ad.put("additional_data", "");
            answer(exchange, ad.toString());
        }
        else if (path.startsWith("/metrics/")) {
            JSONArray events = new JSONObject(body).getJSONArray("events");
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < events.length(); i++) {
                names.add(events.getJSONObject(i).getString("event"));
            }
            System.out.println("server: metrics batch received: " + names);
            answer(exchange, "{}");
        }
        else if (path.startsWith("/page/")) {
            answer(exchange, "<html><body>House ad " + path.substring(6) + "</body></html>");
        }
        else if (path.startsWith("/gampad/ad")) {
            answer(exchange, "");
        }
        else {
            answer(exchange, null);
        }
    }

    private static String formValue(String form, String key) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, String content) throws IOException {
        byte[] bytes = (content == null ? "not available" : content).getBytes("UTF-8");
        // A null answer gives status 503 with the body "not available". A metrics body that fails
        // to parse as JSON ends the same way.
        exchange.sendResponseHeaders(content == null ? 503 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
