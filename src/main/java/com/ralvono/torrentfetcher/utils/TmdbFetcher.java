/*
 * Fetches TV shows, seasons and episodes from TMDB's JSON API and maps them into model objects.
 * Every request goes through get, which appends the key and parameters and turns a non-2xx answer
 * into null. The list methods and getTVEpisodeInfo pass that null on, while the detail lookups use
 * getOrThrow to turn it into an IOException. Fields are read with Jackson's path, so a missing
 * field gives empty text or 0 instead of an exception.
 */
package com.ralvono.torrentfetcher.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvono.torrentfetcher.models.TmdbTV;
import com.ralvono.torrentfetcher.models.TmdbTVEpisode;
import com.ralvono.torrentfetcher.models.TmdbTVSeason;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls Tmdb's v3 API. The base URL can be changed with the system property "tmdb.base.url".
 */
public class TmdbFetcher {

    /**
     * Shared by all instances, so they all use one OkHttp connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private String apiKey;
    /**
     * Read once, when the fetcher is built; a property set later affects only fetchers built after
     * it.
     */
    private String baseUrl = System.getProperty("tmdb.base.url", "https://api.themoviedb.org/3");

    public TmdbFetcher(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Returns null when Tmdb answers with an error instead of results.
     */
    public ArrayList<TmdbTV> getPopularTVShows() throws IOException {
        // No extra parameters, because get already starts the query string with the API key.
        return getTVShows(get("/tv/popular", ""));
    }

    /**
     * Returns null when Tmdb answers with an error instead of results.
     */
    public ArrayList<TmdbTV> searchTVShow(String query) throws IOException {
        // The query is URL-encoded, so "no such show" is sent as "no+such+show".
        return getTVShows(get("/search/tv", "&query=" + URLEncoder.encode(query, "UTF-8")));
    }

    public TmdbTV getTVInfo(String tmdbId) throws IOException {
        return toTmdbTV(getOrThrow("/tv/" + tmdbId));
    }

    public ArrayList<TmdbTVSeason> getTmdbTVSeasons(String tmdbId) throws IOException {
        ArrayList<TmdbTVSeason> seasons = new ArrayList<>();
        // Seasons come from the show's detail answer; a missing "seasons" array iterates as empty
        // and yields an empty list.
        for (JsonNode season : getOrThrow("/tv/" + tmdbId).path("seasons")) {
            // asInt gives 0 for a missing number.
            seasons.add(new TmdbTVSeason(season.path("season_number").asInt(), season.path("name").asText(),
                    season.path("episode_count").asInt(), tmdbId, season.path("overview").asText(),
                    season.path("poster_path").asText()));
        }
        return seasons;
    }

    public ArrayList<TmdbTVEpisode> getTmdbTVEpisodes(String tmdbId, int season) throws IOException {
        ArrayList<TmdbTVEpisode> episodes = new ArrayList<>();
        // Reads one season's answer; a season without an "episodes" array gives an empty list.
        for (JsonNode episode : getOrThrow("/tv/" + tmdbId + "/season/" + season).path("episodes")) {
            episodes.add(toTmdbTVEpisode(episode, tmdbId));
        }
        return episodes;
    }

    /**
     * Returns null when Tmdb answers with an error, e.g. for an unknown episode.
     */
    public TmdbTVEpisode getTVEpisodeInfo(String tmdbId, int season, int episode) throws IOException {
        // A season or episode that TMDB does not know gives an error answer, so json is null here.
        JsonNode json = get("/tv/" + tmdbId + "/season/" + season + "/episode/" + episode, "");
        return json == null ? null : toTmdbTVEpisode(json, tmdbId);
    }

    /**
     * Returns the parsed body of a successful answer and null for an error answer. A failed
     * request throws IOException.
     */
    private JsonNode get(String path, String params) throws IOException {
        // For a search for "doctor" this builds baseUrl + "/search/tv?api_key=<encoded
        // key>&query=doctor".
        Request request = new Request.Builder()
                .url(baseUrl + path + "?api_key=" + URLEncoder.encode(apiKey, "UTF-8") + params).build();
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful holds only for 2xx codes; any other answer returns null without reading
            // the body.
            if (!response.isSuccessful()) {
                return null;
            }
            // The whole body is read as a string and parsed, and try-with-resources then closes
            // the response.
            return new ObjectMapper().readTree(response.body().string());
        }
    }

    /**
     * Used for the detail lookups, where an error answer cannot be passed on as null; the path in
     * the message names the failed call.
     */
    private JsonNode getOrThrow(String path) throws IOException {
        JsonNode json = get(path, "");
        if (json == null) {
            throw new IOException("Tmdb API error for " + path);
        }
        return json;
    }

    private ArrayList<TmdbTV> getTVShows(JsonNode json) throws IOException {
        // An error answer stays null, which is how the popular and search calls report it.
        if (json == null) {
            return null;
        }
        ArrayList<TmdbTV> tvShows = new ArrayList<>();
        for (JsonNode tvShow : json.path("results")) {
            tvShows.add(toTmdbTV(tvShow));
        }
        return tvShows;
    }

    private TmdbTV toTmdbTV(JsonNode tvShow) throws IOException {
        // The id is read as text, so a numeric id 1399 becomes "1399". A JSON null poster_path
        // becomes "null", which TmdbTV treats as no poster.
        return new TmdbTV(tvShow.path("id").asText(), tvShow.path("name").asText(),
                tvShow.path("overview").asText(), tvShow.path("poster_path").asText());
    }

    private TmdbTVEpisode toTmdbTVEpisode(JsonNode episode, String tmdbId) throws IOException {
        // The show id comes from the caller, not from the episode JSON.
        return new TmdbTVEpisode(episode.path("episode_number").asInt(), episode.path("season_number").asInt(),
                episode.path("name").asText(), episode.path("overview").asText(), tmdbId,
                episode.path("air_date").asText(), episode.path("still_path").asText());
    }
}
