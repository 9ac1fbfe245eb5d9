// Stand-in for the push server (www.apppush.example) that localService polls; the app reaches it as its HTTP proxy.
// Run: java stubs/apppush/PushServer.java 8089. Send: POST /send-<appid> with form fields title and content.
// Poll: GET /getpushmsg-<appid>-<time>.html answers the first message newer than time, or @NO@.
package apppush;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    private static final Pattern POLL = Pattern.compile("/getpushmsg-(\\w+)-(\\d+)\\.html");
    private final Map<String, TreeMap<Long, String>> messages = new HashMap<>();
    private long lastTime;
    public final HttpServer server;

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher poll = POLL.matcher(path);
        String reply;
        int status = 200;
        if (path.startsWith("/send-") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            messages.computeIfAbsent(path.substring(6), k -> new TreeMap<>())
                    .put(lastTime, form.get("title") + "@TITLE@" + form.get("content") + "@TITLE@" + lastTime);
            reply = String.valueOf(lastTime);
        } else if (poll.matches()) {
            Map.Entry<Long, String> next = messages.getOrDefault(poll.group(1), new TreeMap<>()).higherEntry(Long.parseLong(poll.group(2)));
            reply = next == null ? "@NO@" : "push@ALL@" + next.getValue();
        } else {
            status = 404;
            reply = "not found";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new PushServer(Integer.parseInt(args[0]));
    }
}
