// Stand-in for the web services the app calls (TMDB's v3 API and image server, the three torrent
// sites and the Tor check service), for runs and tests on this machine; not part of the app.
package com.ralvono.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

/** One HTTP server on 127.0.0.1; its data is read from stubs/data/ under the working directory. */
public final class StandInServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 picks a free port. */
    public static StandInServer start(int port, String apiKey) throws IOException {
        JsonNode shows = JSON.readTree(new File("stubs/data/tmdb.json")).get("shows");
        HttpHandler sites = new TorrentSitesStandIn(JSON.readTree(new File("stubs/data/torrents.json")));
        StandInServer s = new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        s.context("/3", new TmdbStandIn(shows, apiKey));
        s.context("/t/p/", new TmdbImageStandIn());
        for (String site : new String[] {"/eztv", "/zooqle", "/tpb", "/status"}) s.context(site, sites);
        s.context("/api/ip", new TorCheckStandIn());
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A request the handler cannot read (a bad number or escape) gets a 400. */
    private void context(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain", "Bad request\n");
            }
        });
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + ";charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decoded query parameters ('+' and %20 give a space); the first of a repeated name wins. */
    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        return params;
    }
}
