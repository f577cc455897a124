/*
 * Stand-in for the car-club forum's server (it can't be had here): the app interface that
 * BMWService calls, on the JDK's own HTTP server at 127.0.0.1. It answers from the data files in
 * its data folder (members.txt, buttons.txt, events.txt), read anew for each request, and from what
 * the app sends, keeps the sessions (each a member's name) in memory, stores uploaded pictures and
 * logs each push token and position it receives in forum.log, both in its store folder.
 *
 * Start: java stubs/forum/ForumServer.java PORT [DATA_DIR] [STORE_DIR]  (port 0 picks a free one;
 * the first line printed is "listening on PORT").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ForumServer {

    private static final String COOKIE = "FORUMSESSION";

    private final Path data;
    private final Path store;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    ForumServer(Path data, Path store) {
        this.data = data;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/forum/data");
        Path store = Paths.get(args.length > 2 ? args[2] : "target/forum");
        Files.createDirectories(store);
        ForumServer forum = new ForumServer(data, store);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                forum.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        String session = session(exchange);
        String answer;
        switch (path) {
            case "/mobile/login.asp":
                log("login", params);
                String[] member = member(params.get("user"));
                if (member != null && member[1].equals(params.get("password"))) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, member[0]);
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                } else {
                    member = null;
                }
                answer = login(member, params);
                break;
            case "/mobile/reload.asp":
                log("reload", params);
                answer = login(member(session == null ? null : sessions.get(session)), params);
                break;
            case "/mobile/logout.asp":
                if (session != null) {
                    sessions.remove(session);
                }
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
                answer = "<logout/>";
                break;
            case "/mobile/events.asp":
                StringBuilder events = new StringBuilder("<events>");
                for (String[] event : rows("events.txt")) {
                    events.append(String.format("<event id=\"%s\" lat=\"%s\" long=\"%s\" radius=\"%s\"/>",
                            esc(event[0]), esc(event[1]), esc(event[2]), esc(event[3])));
                }
                answer = events.append("</events>").toString();
                break;
            case "/fotos/mods/upload.asp":
                String name = params.get("MEMBER_ID") + "_" + params.get("TOPIC_ID") + "_"
                        + params.get("F_TYPE") + "_" + params.get("F_DATE") + ".jpg";
                Files.write(store.resolve(name), body);
                log("upload " + name + " AUTH=" + params.get("AUTH"), new HashMap<>());
                answer = "<upload file=\"" + esc(name) + "\"/>";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The login state of a member (null: logged out), with the member's buttons. */
    private String login(String[] member, Map<String, String> params) throws IOException {
        String tokenError = params.containsKey("token") ? "0" : "1";
        if (member == null) {
            return "<login UserID=\"\" loginError=\"1\" tokenError=\"" + tokenError
                    + "\" PNCount=\"0\" ABOCount=\"0\" setGPS=\"0\" setNetGPS=\"0\" setGeoGPS=\"0\"/>";
        }
        StringBuilder xml = new StringBuilder(String.format("<login UserID=\"%s\" loginError=\"0\" tokenError=\"%s\""
                + " PNCount=\"%s\" ABOCount=\"%s\" setGPS=\"%s\" setNetGPS=\"%s\" setGeoGPS=\"%s\">",
                esc(member[2]), tokenError, esc(member[3]), esc(member[4]), esc(member[5]), esc(member[6]), esc(member[7])));
        for (String[] button : rows("buttons.txt")) {
            if (button[0].equals(member[0])) {
                xml.append(String.format("<button pos=\"%s\" titel=\"%s\" link=\"%s\" target=\"%s\" color=\"%s\"/>",
                        esc(button[1]), esc(button[2]), esc(button[3]), esc(button[4]), esc(button[5])));
            }
        }
        return xml.append("</login>").toString();
    }

    private String[] member(String name) throws IOException {
        for (String[] member : rows("members.txt")) {
            if (member[0].equals(name)) {
                return member;
            }
        }
        return null;
    }

    /** The rows of a data file, fields split at ';', without blank lines and '#' comments. */
    private List<String[]> rows(String file) throws IOException {
        return Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split(";", -1)).toList();
    }

    private static String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair[0].equals(COOKIE) && pair.length == 2) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Logs the push token and the position that came with a request. */
    private synchronized void log(String what, Map<String, String> params) throws IOException {
        String line = what + (params.containsKey("token") ? " token=" + params.get("token") : "")
                + (params.containsKey("lat") ? " lat=" + params.get("lat") + " long=" + params.get("long") : "")
                + System.lineSeparator();
        System.out.print(line);
        Files.writeString(store.resolve("forum.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String esc(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
