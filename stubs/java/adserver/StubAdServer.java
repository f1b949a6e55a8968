// Stand-in for the ad server (an ad service, not rebuilt here). It serves /asw/fns.json from a small
// inventory, the creatives' media and the impression URLs over HTTPS on localhost, with the
// keystore stubs/localhost.p12. JDK only. Run alone: java stubs/java/adserver/StubAdServer.java [port]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubAdServer {

    /** A creative of the inventory: who it serves (channel, dimension) and what it is. */
    static final class Creative {
        final long id;
        final String channel, dimension, kind, clickUrl;
        final int width, height;

        Creative(long id, String channel, String dimension, String kind, int width, int height, String clickUrl) {
            this.id = id;
            this.channel = channel;
            this.dimension = dimension;
            this.kind = kind;
            this.width = width;
            this.height = height;
            this.clickUrl = clickUrl;
        }
    }

    // The inventory: a PNG, a GIF and an MRAID ad for channel 12 / dimension 34, two PNGs for 56 / 78
    static final List<Creative> INVENTORY = List.of(
            new Creative(1001, "12", "34", "png", 320, 50, "https://example.com/shoes"),
            new Creative(1002, "12", "34", "gif", 300, 250, "https://example.com/travel"),
            new Creative(1003, "12", "34", "html", 320, 50, "https://example.com/cars"),
            new Creative(2001, "56", "78", "png", 320, 50, "https://example.com/books"),
            new Creative(2002, "56", "78", "png", 300, 250, "https://example.com/music"));

    private static final String MRAID_AD = "document.write('<div id=\"ad%1$d\" style=\"width:%2$dpx;height:%3$dpx;background:#1565c0;color:#fff\">Rich media ad %1$d</div>');"
            + "mraid.addEventListener('ready', function () {"
            + " document.getElementById('ad%1$d').onclick = function () { mraid.expand(); };"
            + "});";

    private final HttpsServer server;
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, Integer> rotation = new HashMap<>();
    private final Map<String, List<Long>> requestTimes = new HashMap<>();
    private final List<Map<String, String>> adRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
    private final int requestsPerMinute;

    /**
     * @param port 0 picks a free port
     * @param requestsPerMinute ad requests a network may make in a minute; past it the answer is 503
     */
    public StubAdServer(int port, int requestsPerMinute) throws Exception {
        this.requestsPerMinute = requestsPerMinute;
        for (Creative c : INVENTORY) {
            if (!c.kind.equals("html")) {
                media.put(c.id + "." + c.kind, image(c));
            }
        }
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(localhostTls()));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/asw/fns.json", this::serveAd);
        server.createContext("/media/", this::serveMedia);
        server.createContext("/imp", this::recordImpression);
        server.start();
    }

    /** TLS with the localhost certificate that the tests trust */
    public static SSLContext localhostTls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** host:port, the value for DefaultManager.AD_SERVER_API_DOMAIN */
    public String domain() {
        return "localhost:" + server.getAddress().getPort();
    }

    public List<Map<String, String>> adRequests() {
        return adRequests;
    }

    public List<String> impressions() {
        return impressions;
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] image(Creative c) throws IOException {
        BufferedImage img = new BufferedImage(c.width, c.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c.kind.equals("gif") ? new Color(0xef6c00) : new Color(0x2e7d32));
        g.fillRect(0, 0, c.width, c.height);
        g.setColor(Color.WHITE);
        g.drawString("Ad " + c.id, 8, Math.min(c.height - 8, 30));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, c.kind, out);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    private synchronized boolean overLimit(String network) {
        long now = System.currentTimeMillis();
        List<Long> times = requestTimes.computeIfAbsent(network, k -> new ArrayList<>());
        times.removeIf(t -> t < now - 60_000);
        times.add(now);
        return times.size() > requestsPerMinute;
    }

    private synchronized Creative next(String channel, String dimension) {
        List<Creative> matching = new ArrayList<>();
        for (Creative c : INVENTORY) {
            if (c.channel.equals(channel) && c.dimension.equals(dimension)) {
                matching.add(c);
            }
        }
        if (matching.isEmpty()) {
            return null;
        }
        int turn = rotation.merge(channel + "/" + dimension, 1, Integer::sum) - 1;
        return matching.get(turn % matching.size());
    }

    private void serveAd(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        adRequests.add(params);
        if (overLimit(String.valueOf(params.get("n")))) {
            send(exchange, 503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        Creative c = next(params.get("c"), params.get("d"));
        if (c == null) {
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || cookie.isEmpty()) {
            cookie = "uid=" + UUID.randomUUID().toString().replace("-", "");
        }
        String base = "https://" + domain();
        String content;
        if (c.kind.equals("html")) {
            content = "\"html\":{\"html\":" + json(String.format(MRAID_AD, c.id, c.width, c.height))
                    + ",\"width\":" + c.width + ",\"height\":" + c.height + "}";
        } else {
            content = "\"stdBanner\":{\"src\":" + json(base + "/media/" + c.id + "." + c.kind)
                    + ",\"clickUrl\":" + json(c.clickUrl) + ",\"width\":" + c.width + ",\"height\":" + c.height + "}";
        }
        String body = "{\"creativeId\":" + c.id
                + ",\"trackingData\":{\"impressionUrl\":" + json(base + "/imp?cr=" + c.id + "&" + cookie) + "}"
                + ",\"persistantData\":{\"cookie\":" + json(cookie) + "}"
                + ",\"adContent\":{" + content + "}}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8), null);
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        byte[] data = media.get(name);
        if (data == null) {
            send(exchange, 404, "text/plain", new byte[0], null);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        if (from >= data.length) {
            send(exchange, 416, "text/plain", new byte[0], "bytes */" + data.length);
        } else if (range != null) {
            byte[] part = java.util.Arrays.copyOfRange(data, from, data.length);
            send(exchange, 206, "image/" + name.substring(name.indexOf('.') + 1), part,
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        } else {
            send(exchange, 200, "image/" + name.substring(name.indexOf('.') + 1), data, null);
        }
    }

    // 494 is the status the SDK's AdTrackerJob takes as delivered
    private void recordImpression(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        impressions.add("creative " + params.get("cr") + " uid " + params.get("uid"));
        send(exchange, 494, "text/plain", new byte[0], null);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String contentRange)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StubAdServer stub = new StubAdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443, 600);
        System.out.println("Stand-in ad server on https://" + stub.domain() + "/asw/fns.json");
    }
}
