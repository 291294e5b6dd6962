package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside ad server, for the tests and the example: a JDK HttpServer on
 * 127.0.0.1 that answers the SDK's requests from the campaign list and the placeholder files
 * beside this class. Point the SDK at it with the system property sdk.baseUrl = baseUrl().
 */
public class StubAdServer {
    private static final Path DATA = Paths.get("stubs", "adserver");
    private static final String[] URL_FIELDS = {"videoUrls", "videoUrl", "htmlUrl", "assetUrls"};

    // The list that GET /campaigns picks from; its file URLs are paths on this server.
    public final JSONArray campaigns;
    // The path and query of every request, in order.
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StubAdServer() throws IOException, JSONException {
        campaigns = new JSONArray(Files.readString(DATA.resolve("campaigns.json")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public long count(String path) {
        return requests.stream().filter(request -> request.startsWith(path)).count();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        System.out.println("stand-in ad server: " + exchange.getRequestURI());
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/campaigns")) {
            String appKey = exchange.getRequestHeaders().getFirst("appKey");
            if (appKey == null || appKey.isEmpty()) {
                send(exchange, 401, "no appKey");
            } else {
                send(exchange, 200, campaigns(query).toString());
            }
        } else if (path.equals("/track")) {
            send(exchange, 200, "tracked");
        } else if (path.equals("/popup")) {
            sendFile(exchange, DATA.resolve("popup.html"));
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, DATA.resolve("files").resolve(path.substring("/files/".length())).normalize());
        } else {
            send(exchange, 404, "not found");
        }
    }

    // Up to numOfCampaigns campaigns not among cachedCampaignIds, each with a fresh impressionId.
    private JSONObject campaigns(Map<String, List<String>> query) {
        try {
            int max = Integer.parseInt(query.getOrDefault("numOfCampaigns", List.of("3")).get(0));
            List<String> cached = query.getOrDefault("cachedCampaignIds", List.of());
            JSONArray answer = new JSONArray();
            for (int index = 0; index < campaigns.length() && answer.length() < max; index++) {
                JSONObject campaign = new JSONObject(campaigns.getJSONObject(index).toString());
                if (cached.contains(campaign.getString("campaignId"))) {
                    continue;
                }
                campaign.put("impressionId", UUID.randomUUID().toString());
                for (String field : URL_FIELDS) {
                    Object value = campaign.opt(field);
                    if (value instanceof JSONArray) {
                        JSONArray urls = new JSONArray();
                        for (int i = 0; i < ((JSONArray) value).length(); i++) {
                            urls.put(baseUrl() + ((JSONArray) value).getString(i));
                        }
                        campaign.put(field, urls);
                    } else if (value != null) {
                        campaign.put(field, baseUrl() + value);
                    }
                }
                answer.put(campaign);
            }
            return new JSONObject().put("campaigns", answer);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                    .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
