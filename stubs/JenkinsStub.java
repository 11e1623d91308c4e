/*
 * Stand-in for a Jenkins server with its TAPD webhook plugin, not Jenkins itself. It serves only the
 * three calls config-tapd makes, on localhost:8080.
 * Start: java stubs/JenkinsStub.java <username> <password>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JenkinsStub {
    private static final Set<String> crumbs = ConcurrentHashMap.newKeySet();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static String username;
    private static String password;

    public static void main(String[] args) throws IOException {
        username = args[0];
        password = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/crumbIssuer/api/json", JenkinsStub::crumb);
        // Only the start-up user's token path is served; another user name gets HttpServer's
        // default 404, whereas Jenkins serves this path for any signed-in user.
        server.createContext("/user/" + username + "/descriptorByName/jenkins.security.ApiTokenProperty/generateNewToken", JenkinsStub::token);
        server.createContext("/tapd_webhook/configSubmit", JenkinsStub::configSubmit);
        server.start();
        System.out.println("Jenkins stand-in listening on http://localhost:8080 for user " + username);
    }

    private static void crumb(HttpExchange exchange) throws IOException {
        if (!authorized(exchange, password)) {
            reply(exchange, 401, "Unauthorized");
            return;
        }
        String crumb = UUID.randomUUID().toString().replace("-", "");
        crumbs.add(crumb);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        reply(exchange, 200, "{\"_class\":\"hudson.security.csrf.DefaultCrumbIssuer\",\"crumb\":\"" + crumb
                + "\",\"crumbRequestField\":\"Jenkins-Crumb\"}");
    }

    private static void token(HttpExchange exchange) throws IOException {
        if (!authorized(exchange, password)) {
            reply(exchange, 401, "Unauthorized");
            return;
        }
        if (!crumbs.contains(exchange.getRequestHeaders().getFirst("Jenkins-Crumb"))) {
            reply(exchange, 403, "No valid crumb was included in the request");
            return;
        }
        String name = form(exchange).getOrDefault("newTokenName", "");
        String uuid = UUID.randomUUID().toString();
        String value = UUID.randomUUID().toString().replace("-", "");
        tokens.add(value);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        reply(exchange, 200, "{\"status\":\"ok\",\"data\":{\"tokenName\":\"" + name + "\",\"tokenUuid\":\""
                + uuid + "\",\"tokenValue\":\"" + value + "\"}}");
    }

    private static void configSubmit(HttpExchange exchange) throws IOException {
        // Only tokens issued by this stub authorize the submit, so the start-up password is
        // refused here, unlike Jenkins, which also accepts a user's password over Basic auth.
        if (tokens.stream().noneMatch(token -> authorized(exchange, token))) {
            reply(exchange, 401, "Unauthorized");
            return;
        }
        if (!crumbs.contains(exchange.getRequestHeaders().getFirst("Jenkins-Crumb"))) {
            reply(exchange, 403, "No valid crumb was included in the request");
            return;
        }
        Map<String, String> fields = form(exchange);
        fields.forEach((name, value) -> System.out.println(name + " = " + value));
        if (fields.getOrDefault("_.workspaceID", "").isEmpty() || fields.getOrDefault("_.url", "").isEmpty()) {
            reply(exchange, 200, "<html><body>保存失败: workspaceID and url are required</body></html>");
            return;
        }
        reply(exchange, 200, "<html><body>保存成功</body></html>");
    }

    private static boolean authorized(HttpExchange exchange, String secret) {
        return basic(secret).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static String basic(String secret) {
        String pair = username + ":" + secret;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
