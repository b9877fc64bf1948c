// Stand-in for the GPRS tracking server, which can't be had: a plain JDK HTTP server that logs
// users in from a users file and accepts their positions.
// Run: java stubs/TrackerServer.java [port] [users file]   (defaults: 8080, stubs/users.txt)
// Users file: one user a line, "name password kind", kind being tracking, cpanel or locked.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class TrackerServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String[]> users = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/users.txt"))) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 3) {
                users.put(user[0], user);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] user = users.get(form.get("username"));
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("login takes a POST", 405));
            } else if (user == null || !user[1].equals(form.get("password"))) {
                reply(exchange, 200, "ERROR_USERNAME_PASSWORD_INCORRECT");
            } else {
                reply(exchange, 200, switch (user[2]) {
                    case "tracking" -> "LOGIN_TRACKING";
                    case "cpanel" -> "LOGIN_CPANEL";
                    default -> "ERROR_ACCOUNT_LOCKED";
                });
            }
        });
        server.createContext("/location", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String[] user = users.get(query.get("username"));
            if (user == null || !user[2].equals("tracking")) {
                reply(exchange, 403, error("Unknown tracking user", 403));
                return;
            }
            try {
                double lat = Double.parseDouble(query.get("lat"));
                double lng = Double.parseDouble(query.get("lng"));
                System.out.println("location " + user[0] + " " + lat + " " + lng + " level " + query.get("level"));
                reply(exchange, 200, "OK");
            } catch (NumberFormatException | NullPointerException e) {
                reply(exchange, 400, error("lat and lng must be numbers", 400));
            }
        });
        server.start();
        System.out.println("Tracking server listening on http://localhost:" + port + "/");
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static String error(String message, int code) {
        return "{\"message\":\"" + message + "\",\"code\":" + code + "}";
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
