/*
 * Stand-in for the store's backend, the REST RPC server that the app reaches at the olta.api setting.
 * HTTP on 127.0.0.1: POST /rest/v1/rpc/<name> with an apikey header and a bearer token, for
 * register_customer_fcm and unregister_customer_fcm {p_token} and update_delivery_location
 * {p_order_id, p_lat, p_lng, p_accuracy}. It keeps what it is sent and prints one line a call.
 * Start: java stubs/backend/StoreBackend.java 8787
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreBackend {
    private static final Map<String, String[]> FIELDS = Map.of("register_customer_fcm", new String[]{"p_token"},
            "unregister_customer_fcm", new String[]{"p_token"},
            "update_delivery_location", new String[]{"p_order_id", "p_lat", "p_lng", "p_accuracy"});
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The last location of each order: latitude, longitude and accuracy. */
    public final Map<String, String> locations = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StoreBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/v1/rpc/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/rest/v1/rpc/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 204;
        if (!"POST".equals(exchange.getRequestMethod()) || !FIELDS.containsKey(name)) status = 404;
        else if (exchange.getRequestHeaders().getFirst("apikey") == null || auth == null || !auth.matches("Bearer \\S+")) status = 401;
        else {
            String[] names = FIELDS.get(name), values = new String[names.length];
            for (int i = 0; i < names.length && status == 204; i++) if ((values[i] = field(body, names[i])) == null) status = 400;
            if (status == 204 && name.equals("register_customer_fcm")) tokens.add(values[0]);
            else if (status == 204 && name.equals("unregister_customer_fcm")) tokens.remove(values[0]);
            else if (status == 204) locations.put(values[0], values[1] + "," + values[2] + "," + values[3]);
        }
        System.out.println("backend: " + status + " " + name + " " + body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** A field's value in a flat JSON object, a string without its quotes; null when it is absent. */
    private static String field(String body, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|([-0-9.eE]+))").matcher(body);
        return !match.find() ? null : match.group(1) != null ? match.group(1) : match.group(2);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend: listening on 127.0.0.1:" + new StoreBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8787).port());
    }
}
