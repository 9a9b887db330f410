package com.ralvono.torrentfetcher.utils;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers shared by the torrent sources.
 */
public class ContentFetcher {

    private static final Pattern INFO_HASH = Pattern.compile("btih:([^&]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIDEO_QUALITY = Pattern.compile("\\b([0-9]{3,4}p)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Gives the btih value of a magnet link, or null when the link has none.
     */
    public static String getInfoHash(String magnet) {
        Matcher matcher = INFO_HASH.matcher(magnet);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Gives the resolution tag in the name, e.g. "720p", and "Unknown" when there is none.
     */
    public static String extractVideoQuality(String torrentName) {
        Matcher matcher = VIDEO_QUALITY.matcher(torrentName);
        return matcher.find() ? matcher.group(1).toLowerCase() : "Unknown";
    }

    /**
     * True only when a GET of the link answers HTTP 200, through the proxy when one is given.
     */
    public static boolean linkIsWorking(String link, Proxy proxy) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);
        if (proxy != null) {
            builder.proxy(proxy);
        }
        try (Response response = builder.build().newCall(new Request.Builder().url(link).build()).execute()) {
            return response.code() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
