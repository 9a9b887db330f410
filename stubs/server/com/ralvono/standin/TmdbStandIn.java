// Stand-in for TMDB's v3 API, for runs and tests on this machine; not part of the app.
package com.ralvono.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.util.*;

/** Answers /3/tv/popular, /3/search/tv and /3/tv/{id}[/season/{n}[/episode/{e}]]. */
final class TmdbStandIn implements HttpHandler {
    private final JsonNode shows;
    private final String apiKey;

    TmdbStandIn(JsonNode shows, String apiKey) {
        this.shows = shows;
        this.apiKey = apiKey;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        // Only the api_key query parameter is checked, so a request that sends a bearer token in
        // the Authorization header gets a 401 here, unlike TMDB, which accepts either.
        if (!apiKey.equals(q.get("api_key"))) {
            error(ex, 401, 7, "Invalid API key: You must be granted a valid key.");
            return;
        }
        // "/3/tv/1399/season/7" gives "", "3", "tv", "1399", "season", "7".
        JsonNode body = answer(ex.getRequestURI().getPath().split("/"), q.get("query"));
        if (body == null) error(ex, 404, 34, "The resource you requested could not be found.");
        else StandInServer.send(ex, 200, "application/json", body.toString());
    }

    private JsonNode answer(String[] p, String query) {
        int n = p.length;
        if (n == 4 && p[2].equals("search") && p[3].equals("tv")) return page(query == null ? "" : query);
        if (n < 4 || !p[2].equals("tv")) return null;
        if (n == 4 && p[3].equals("popular")) return page(null);
        JsonNode show = find(shows, "id", p[3]);
        if (n == 4 && show != null) {
            ObjectNode out = copy(show).without("popular");
            for (JsonNode season : out.get("seasons"))
                ((ObjectNode) season).put("episode_count", ((ObjectNode) season).remove("episodes").size());
            return out;
        }
        if (show == null || n < 6 || !p[4].equals("season")) return null;
        JsonNode season = find(show.get("seasons"), "season_number", p[5]);
        if (season == null) return null;
        ObjectNode out = copy(season);
        for (JsonNode e : out.get("episodes")) ((ObjectNode) e).set("season_number", season.get("season_number"));
        if (n == 6) return out;
        return n == 8 && p[6].equals("episode") ? find(out.get("episodes"), "episode_number", p[7]) : null;
    }

    /** The popular shows when query is null, else those whose name contains every word of it. */
    private ObjectNode page(String query) {
        // Every match goes on one page, with total_pages 1, and a page parameter is ignored,
        // unlike TMDB, which splits results into pages of 20.
        ObjectNode page = StandInServer.JSON.createObjectNode().put("page", 1);
        ArrayNode results = page.putArray("results");
        String[] words = query == null ? null : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JsonNode show : shows) {
            String name = show.get("name").asText().toLowerCase(Locale.ROOT);
            boolean keep = words == null ? show.path("popular").asBoolean() : !words[0].isEmpty();
            for (int i = 0; words != null && i < words.length; i++) keep &= name.contains(words[i]);
            if (keep) results.add(copy(show).without(Arrays.asList("popular", "seasons")));
        }
        return page.put("total_pages", 1).put("total_results", results.size());
    }

    private static ObjectNode copy(JsonNode node) {
        return ((ObjectNode) node).deepCopy();
    }

    private static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode item : list) if (item.get(field).asText().equals(value)) return item;
        return null;
    }

    private static void error(HttpExchange ex, int code, int status, String message) throws IOException {
        ObjectNode body = StandInServer.JSON.createObjectNode().put("status_code", status)
                .put("status_message", message).put("success", false);
        StandInServer.send(ex, code, "application/json", body.toString());
    }
}
