/*
 * Searches a Pirate Bay style site for one TV episode and returns the matches as Torrent objects
 * or JSON. getTVTorrents uses the configured link when it passes ContentFetcher.linkIsWorking;
 * otherwise it tries the built-in mirror list in order and uses the first reachable one. Each
 * search runs parsePirateBay first with the video category filter and, if that yields nothing,
 * again without it. parsePirateBay fetches the page through getTPBContent, which uses OkHttp with
 * browser-like headers, then parses it with Jsoup and keeps rows whose name starts with the show
 * title and carries an SxxEyy tag. The proxy set at construction is used both for the reachability
 * checks and for the page fetches.
 */
package com.ralvono.torrentfetcher.sources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvono.torrentfetcher.exceptions.SiteNotWorking;
import com.ralvono.torrentfetcher.models.Torrent;
import com.ralvono.torrentfetcher.utils.ContentFetcher;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ThePirateBay {
    private Proxy proxy = null;
    /**
     * Null means no preferred site, so getTVTorrents goes straight to proxyList.
     */
    private String siteLink = null;

    public static final String ONION_LINK = "http://uj3wazyk5u4hnvtk.onion";

    /**
     * Tried in this order; only the first reachable entry is searched.
     */
    private String[] proxyList = {
            "https://thehiddenbay.com",
            "https://thepiratebay.org",
            ONION_LINK
    };

    public ThePirateBay() {
    }

    public ThePirateBay(String link) {
        this.siteLink = link;
    }

    public ThePirateBay(String link, Proxy connectionProxy) {
        this.proxy = connectionProxy;
        this.siteLink = link;
    }

    public ThePirateBay(Proxy connectionProxy) {
        this.proxy = connectionProxy;
    }

    /**
     * Throws SiteNotWorking only when the configured link is missing or unreachable and every
     * mirror also fails the reachability check; parsing problems produce an empty list instead.
     */
    public ArrayList<Torrent> getTVTorrents(String showName, int season, int episode) throws SiteNotWorking {
        ArrayList<Torrent> torrents = new ArrayList<>();

        String season_string = season < 10 ? "S0" + season : "S" + season;
        String episode_string = episode < 10 ? "E0" + episode : "E" + episode;

        if (this.siteLink == null || !ContentFetcher.linkIsWorking(this.siteLink, this.proxy)) {
            // Counts unreachable mirrors. With three entries where the first two fail and the
            // third is reachable, broken ends at 2 and no exception is thrown, even if the search
            // then finds nothing.
            int broken = 0;
            for (String link : proxyList) {
                System.out.println("Trying proxy: " + link);
                if (!ContentFetcher.linkIsWorking(link, this.proxy)) {
                    broken++;
                    continue;
                }
                System.out.println(link + " worked!");
                // The category-restricted search runs first; the unrestricted one runs only when
                // it returns an empty list.
                torrents = this.parsePirateBay(link, showName, season_string, episode_string, true);
                if (torrents.size() == 0) {
                    System.out.println("TPB: specificSearch didnt work. Trying to search with specificSearch=false");
                    torrents = this.parsePirateBay(link, showName, season_string, episode_string, false);
                }
                // Stops after the first reachable mirror whatever its results, so later mirrors
                // are not searched.
                break;
            }
            // Equal to the list length only when the loop never reached a working mirror.
            if (broken == proxyList.length)
                throw new SiteNotWorking("All the predefined ThePirateBay proxies have been either blocked or are not reachable. Please pass the proxy of your choice to the constructor like, 'new ThePirateBay(\"<a working proxy link here>\")'", this.siteLink);
        } else {
            // The configured link passed the check, so the mirrors are not consulted at all.
            torrents = this.parsePirateBay(this.siteLink, showName, season_string, episode_string, true);
            if (torrents.size() == 0) {
                System.out.println("TPB: specificSearch didnt work. Trying to search with specificSearch=false");
                torrents = this.parsePirateBay(this.siteLink, showName, season_string, episode_string, false);
            }
        }

        return torrents;
    }

    /**
     * Builds a new client on each call, with 10-second connect and write timeouts and a 30-second
     * read timeout, and sends headers that imitate a desktop browser. It returns the body on HTTP
     * 200 and null on any other status.
     */
    private String getTPBContent(String url) throws IOException {
        OkHttpClient client;
        Map<String, String> tpbHeaders = new HashMap<>();
        tpbHeaders.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:58.0) Gecko/20100101 Firefox/58.0");
        tpbHeaders.put("Accept-Language", "en-US,en;q=0.5");
        tpbHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        tpbHeaders.put("Accept-Charset", "utf-8");
        tpbHeaders.put("DNT", "1");
        tpbHeaders.put("Connection", "keep-alive");
        tpbHeaders.put("Upgrade-Insecure-Requests", "1");

        if (this.proxy != null) {
            client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).proxy(this.proxy).build();
        } else {
            client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        }

        Request request = new Request.Builder().headers(Headers.of(tpbHeaders)).url(url).build();
        Response response = client.newCall(request).execute();
        if (response.code() == 200) {
            // Reading the body as a string also closes the response.
            return response.body().string();
        } else {
            response.close();
            // Non-200 responses are closed here so the connection is released, and they are
            // reported as null rather than as an exception.
            return null;
        }
    }

    /**
     * Any exception while fetching or parsing is printed and ends the method with the torrents
     * collected so far, so the caller sees an empty or partial list instead of an error.
     */
    private ArrayList<Torrent> parsePirateBay(String siteLink, String showName, String seasonString, String episodeString, boolean specificSearch) {
        ArrayList<Torrent> torrents = new ArrayList<>();

        try {
            String tpbSearchURL;
            showName = showName.replace("'", "");
            if (showName.contains("F***ing")) {
                System.out.println("Got a special case for the \"The End of the F***ing World\" series.");
                showName = showName.replace("F***ing", "Fucking");
            }
            String tpbStyleTitle = URLEncoder.encode(showName + " " + seasonString + episodeString, "UTF-8");
            // The specific form adds the video and category parameters; both forms request the
            // first results page with the same ordering.
            if (specificSearch)
                tpbSearchURL = siteLink + "/s/?q=" + tpbStyleTitle + "&video=on&category=205&page=0&orderby=99";
            else
                tpbSearchURL = siteLink + "/s/?q=" + tpbStyleTitle + "&page=0&orderby=99";

            System.out.println("Loading url: " + tpbSearchURL);

            Document doc = Jsoup.parse(this.getTPBContent(tpbSearchURL));
            Element sResultsElement = doc.getElementById("SearchResults");
            // The results table is looked up inside the SearchResults element when present,
            // otherwise anywhere in the document.
            Element sTableElement = (sResultsElement != null) ? sResultsElement.getElementById("searchResult") : doc.getElementById("searchResult");
            // Only the first tbody is read; a missing table makes this throw, and the outer catch
            // then returns the empty list.
            Elements rows = sTableElement.getElementsByTag("tbody").get(0).getElementsByTag("tr");

            Pattern seasonEpisodePattern = Pattern.compile("S([0-9]+)E([0-9]+)", Pattern.CASE_INSENSITIVE);

            // Unlike the search term, the title regex drops dots first, so "Mr. Robot" becomes "Mr
            // Robot" and then ^Mr[. ]Robot.*, which matches "Mr.Robot.S01E01".
            tpbStyleTitle = showName.replace(".", "").replaceAll("\\s+", " ").replace(" ", "[. ]");
            System.out.println("tpbStyleTitle: " + tpbStyleTitle);
            String fileRegexPhrase = "^" + tpbStyleTitle + ".*";

            Pattern tpbTitle;
            try {
                tpbTitle = Pattern.compile(fileRegexPhrase, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException ex) {
                ex.printStackTrace();
                return torrents;
            }

            for (Element row : rows) {
                // The second cell holds the magnet anchor as its second child, the detLink name
                // and the detDesc description; the third cell holds the seed count.
                Element td = row.getElementsByTag("td").get(1);
                Element anchor = td.child(1);

                Element descElement = td.getElementsByClass("detDesc").first();
                String magnetLink = anchor.attr("href");
                String torrentName = td.getElementsByClass("detLink").first().text();
                // Stays -1 when the seed cell is not a plain integer.
                int seeds = -1;
                try {
                    seeds = Integer.parseInt(row.getElementsByTag("td").get(2).text());
                } catch (NumberFormatException nfe) {
                }
                System.out.println(torrentName);

                // Keep only names that start with the show title and carry an SxxEyy tag
                Matcher seasonEpisodeMatcher = seasonEpisodePattern.matcher(torrentName);
                Matcher tpbMatcher = tpbTitle.matcher(torrentName);
                // Any SxxEyy tag is accepted; the numbers are not compared with the requested
                // season and episode.
                if (seasonEpisodeMatcher.find() && tpbMatcher.find()) {
                    // The size comes from the description text through extractFileSize.
                    Torrent torrent = new Torrent(ContentFetcher.getInfoHash(magnetLink), magnetLink, "The Pirate Bay", ContentFetcher.extractVideoQuality(torrentName), extractFileSize(descElement.text()), seeds);
                    torrents.add(torrent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return torrents;
    }

    /**
     * Takes the first decimal number followed by GiB or MiB and renames the unit, so "Size 1.37
     * GiB" gives "1.37 GB". A whole number such as "700 MiB" has no decimal point, does not match
     * the pattern and yields "unknown size".
     */
    private String extractFileSize(String desc) {
        Pattern fileSizePattern = Pattern.compile("([0-9]+[.][0-9]+) GiB|([0-9]+[.][0-9]+) MiB");
        Matcher fileSizeMatcher = fileSizePattern.matcher(desc);
        String size = "unknown size";
        if (fileSizeMatcher.find()) {
            size = fileSizeMatcher.group();
            size = size.contains("GiB") ? size.replace("GiB", "GB") : size.replace("MiB", "MB");
        }
        return size.trim();
    }

    /**
     * getTVTorrents only throws SiteNotWorking; the IOException branch catches Jackson's
     * serialisation errors. Either way the result is {"error": message} rather than an exception.
     */
    public String getTVTorrentsJSON(String showName, int season, int episode) {
        String json = "";
        try {
            json = new ObjectMapper().writeValueAsString(getTVTorrents(showName, season, episode));
        } catch (SiteNotWorking snw) {
            json = new ObjectMapper().createObjectNode().put("error", snw.getMessage()).toString();
        } catch (IOException e) {
            json = new ObjectMapper().createObjectNode().put("error", e.getMessage()).toString();
        }
        return json;
    }
}
