// Stand-in for the web back-end at serverURL, no part of the app: credits purchase tokens to users in memory and
// prints each request, ratings too. Run: java stubs/StandInServer.java [port, default 8089]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StandInServer {
    public static void main(String[] args) throws IOException {
        Map<String, Set<String>> credited = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String answer = "";
            if (exchange.getRequestURI().getPath().equals("/mobile/android-purchase-multi")) {
                Set<String> tokens = credited.computeIfAbsent(pairs(exchange.getRequestURI().getQuery()).get("userid"),
                        user -> new HashSet<>());
                for (Map.Entry<String, String> purchase : pairs(body).entrySet()) {
                    boolean fresh = tokens.add(purchase.getValue());
                    answer += ",\"" + purchase.getKey() + "\": {\"consume\": " + fresh + ", \"message\": \""
                            + (fresh ? purchase.getKey() + " unlocked" : "") + "\"}";
                }
                answer = "{" + answer.replaceFirst(",", "") + "}";
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + answer);
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private static Map<String, String> pairs(String form) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : String.valueOf(form).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                pairs.put(parts[0], parts[1]);
            }
        }
        return pairs;
    }
}
