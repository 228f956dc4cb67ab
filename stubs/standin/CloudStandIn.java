/*
 * Stand-in for the cloud behind the app (its servers and its sign-in are not rebuilt here): an HTTP
 * server on 127.0.0.1 with the endpoints the app's requests use. It keeps what is sent: tokens,
 * each group's rules DB and version, each device's provision status. It prints each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {

    public final Map<String, String> provisionStatus = new ConcurrentHashMap<>();
    public final Map<String, byte[]> rulesDb = new ConcurrentHashMap<>();
    public final Map<String, Integer> rulesVersion = new ConcurrentHashMap<>();
    /** Refresh tokens already traded for new ones, and access tokens replaced by a refresh. */
    public final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, for the setting cloud.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        Matcher rules = Pattern.compile("/rules/([^/]+)/(db|transition)").matcher(path);
        Matcher provision = Pattern.compile("/device/provision/([^/]+)").matcher(path);
        int status = 200;
        byte[] answer = new byte[0];
        if (revoked.contains(token)) {
            status = 401;
        } else if (path.equals("/auth/token") && method.equals("POST")) {
            Matcher refresh = Pattern.compile("\"refresh_token\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(body, StandardCharsets.UTF_8));
            if (!refresh.find() || !revoked.add(refresh.group(1))) {
                status = 401;
            } else {
                revoked.add(token);
                answer = ("{\"access_token\":\"" + UUID.randomUUID() + "\",\"refresh_token\":\"" + UUID.randomUUID()
                        + "\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8);
            }
        } else if (provision.matches() && method.equals("GET")) {
            String known = provisionStatus.get(provision.group(1));
            status = known == null ? 404 : 200;
            answer = (known == null ? "{\"error\":\"unknown device\"}" : "{\"status\":\"" + known + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (provision.matches() && method.equals("POST")) {
            Matcher sent = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(body, StandardCharsets.UTF_8));
            provisionStatus.put(provision.group(1), sent.find() ? sent.group(1) : "0");
        } else if (rules.matches() && rules.group(2).equals("transition") && method.equals("POST")) {
            Matcher version = Pattern.compile("version=(\\d+)").matcher(query);
            rulesVersion.put(rules.group(1), version.find() ? Integer.parseInt(version.group(1)) : 0);
            if (body.length > 0) {
                rulesDb.put(rules.group(1), body);
            }
        } else if (rules.matches() && method.equals("GET")) {
            answer = rulesDb.getOrDefault(rules.group(1), answer);
            status = answer.length == 0 ? 204 : 200;
        } else if (rules.matches() && method.equals("POST")) {
            // The version of an SQLite file is the big-endian int at byte 60 of its header.
            int version = body.length >= 100 ? ByteBuffer.wrap(body, 60, 4).getInt() : -1;
            if (version < 0) {
                status = 400;
            } else if (version <= rulesVersion.getOrDefault(rules.group(1), 0)) {
                status = 409;
            } else {
                rulesDb.put(rules.group(1), body);
                rulesVersion.put(rules.group(1), version);
            }
        } else {
            status = 404;
        }
        System.out.println("[cloud] " + method + " " + exchange.getRequestURI() + " (" + body.length + " bytes) -> " + status);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
