/*
 * STAND-IN, not the real service: a plain local replacement for the Namo ad server, its tracking
 * URLs and its image server, which can't be had here. It builds each answer from the request it gets.
 * Run alone with `java stubs/AdServer.java [port]`; the example and the tests start it in their JVM.
 */
package com.qualetia.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Serves ads at /ad, answers /click and /impression, and serves the ads' images at /image/.
 */
public class AdServer {
    private static final int ADS_PER_PAGE = 3;
    private static final int POSITION_STEP = 3;
    private static final int IMAGE_WIDTH = 40;
    private static final int IMAGE_HEIGHT = 30;
    private static final String[] ACTION_TYPES = {"INSTALL", "OPEN", "SHOP", "LEARN_MORE"};

    /**
     * A request that the server got: its path and its decoded parameters.
     */
    public static class Hit {
        public final String path;
        public final Map<String, List<String>> params;

        Hit(String path, Map<String, List<String>> params) {
            this.path = path;
            this.params = params;
        }

        /**
         * Returns the first value of the parameter, or null when the request has none.
         */
        public String param(String name) {
            return params.containsKey(name) ? params.get(name).get(0) : null;
        }
    }

    private final HttpServer server;
    /**
     * The requests received so far, oldest first.
     */
    public final List<Hit> hits = new CopyOnWriteArrayList<Hit>();
    private final Set<String> imageNames = ConcurrentHashMap.newKeySet();

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one.
     */
    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        final AdServer adServer = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("AdServer stand-in listening on " + adServer.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Hit hit = new Hit(path, parseQuery(exchange.getRequestURI().getRawQuery()));
        hits.add(hit);
        System.out.println("AdServer: " + path + " " + hit.params);

        if (path.equals("/ad")) {
            send(exchange, 200, "application/json", ads(hit).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/click") || path.equals("/impression")) {
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/image/") && imageNames.contains(path.substring("/image/".length()))) {
            send(exchange, 200, "image/png", png(path.substring("/image/".length())));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A page of ads: the continuation token is the first position of the page, 0 without one.
     */
    private String ads(Hit request) {
        final String token = request.param("continuation_token");
        final int start = token == null ? 0 : Integer.parseInt(token);
        final String formatType = request.param("format_type");
        final List<String> keywords = request.params.containsKey("keyword")
                ? request.params.get("keyword") : new ArrayList<String>();
        final String about = keywords.isEmpty() ? "everything" : String.join(" and ", keywords);

        final List<String> ads = new ArrayList<String>();
        final List<String> positions = new ArrayList<String>();
        for (int i = 0; i < ADS_PER_PAGE; i++) {
            final int position = start + i * POSITION_STEP;
            final String adId = "ad-" + position;
            imageNames.add(adId + ".png");
            imageNames.add("logo-" + position + ".png");
            ads.add("{" + field("ad_id", adId)
                    + "," + field("advertiser_name", "Advertiser " + position)
                    + "," + field("advertiser_logo", url() + "/image/logo-" + position + ".png")
                    + "," + field("ad_short_text", formatType + " ad " + position)
                    + "," + field("ad_medium_text", formatType + " ad " + position + " about " + about)
                    + "," + field("ad_long_text", "A " + formatType + " ad at position " + position + ", about " + about + ".")
                    + "," + field("ad_image", url() + "/image/" + adId + ".png")
                    + "," + field("ad_image_metadata", "{\"width\":" + IMAGE_WIDTH + ",\"height\":" + IMAGE_HEIGHT + "}")
                    + "," + field("click_url", url() + "/click?ad_id=" + adId)
                    + "," + field("impression_url", url() + "/impression?ad_id=" + adId)
                    + "," + field("click_target", url() + "/landing/" + adId)
                    + "," + field("action_type", ACTION_TYPES[position % ACTION_TYPES.length]) + "}");
            positions.add(Integer.toString(position));
        }
        final String next = Integer.toString(start + ADS_PER_PAGE * POSITION_STEP);
        return "{\"ads\":[" + String.join(",", ads) + "],\"positioning\":{\"positions\":["
                + String.join(",", positions) + "]," + field("continuation_token", next) + "}}";
    }

    private static String field(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, List<String>> parseQuery(String query) {
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (final String pair : query.split("&")) {
            final int equals = pair.indexOf('=');
            final String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            final String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }
        return params;
    }

    /**
     * One solid shape on a light ground, a disc for a logo and a bar for an ad's image, its hue taken
     * from the ad's position and turned half round for a logo.
     */
    private static byte[] png(String name) throws IOException {
        final boolean logo = name.startsWith("logo-");
        final int position = Integer.parseInt(name.replaceAll("\\D", ""));
        final BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xF0F0F0));
        graphics.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
        graphics.setColor(Color.getHSBColor(position * 0.13f + (logo ? 0.5f : 0f), 0.8f, 0.75f));
        if (logo) {
            graphics.fillOval(6, 1, IMAGE_HEIGHT - 2, IMAGE_HEIGHT - 2);
        } else {
            graphics.fillRect(4, 8, IMAGE_WIDTH - 8, IMAGE_HEIGHT - 16);
        }
        graphics.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
