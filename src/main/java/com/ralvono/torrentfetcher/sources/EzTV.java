/*
 * Searches an EZTV-style site for one TV episode and returns the matching torrents, either as a
 * list of Torrent objects or as a JSON string. The query is the show name plus a zero-padded
 * SxxEyy tag, fetched through Jsoup with an optional proxy. Result rows are kept only when their
 * name starts with the show title under a case-insensitive regex. The site link and proxy are set
 * in the constructor and only read afterward, so calls do not affect each other, and
 * getTVTorrentsJSON wraps getTVTorrents so that its failures become an error object.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EzTV {
    /**
     * Null means Jsoup connects directly; otherwise every request goes through this proxy.
     */
    private Proxy proxy = null;
    private String siteLink = "https://eztv.io";

    public EzTV() {
    }

    public EzTV(String link) {
        this.siteLink = link;
    }

    public EzTV(String link, Proxy connectionProxy) {
        this.proxy = connectionProxy;
        this.siteLink = link;
    }

    public EzTV(Proxy connectionProxy) {
        this.proxy = connectionProxy;
    }

    /**
     * Returns an empty or partial list when there are no results, the page lacks the expected
     * structure, the title regex fails to compile or the site answers 404; any other HTTP error
     * status raises SiteNotWorking.
     */
    public ArrayList<Torrent> getTVTorrents(String showName, int season, int episode) throws IOException, SiteNotWorking {
        ArrayList<Torrent> torrents = new ArrayList<>();

        Connection con;
        Document doc;

        // Pads to two digits, so season 3 and episode 7 give "S03" and "E07", while season 12
        // stays "S12".
        String season_string = season < 10 ? "S0" + season : "S" + season;
        String episode_string = episode < 10 ? "E0" + episode : "E" + episode;
        // Apostrophes are dropped from both the search term and the title regex built from
        // showName below.
        showName = showName.replace("'", "");
        if (showName.contains("F***ing")) {
            System.out.println("Got a special case for the \"The End of the F***ing World\" series.");
            showName = showName.replace("F***ing", "Fucking");
        }
        // URLEncoder turns spaces into plus signs, so "Doctor Who S03E07" becomes
        // "Doctor+Who+S03E07".
        String eztvStyleTitle = URLEncoder.encode(showName + " " + season_string + episode_string, "UTF-8");

        String link = this.siteLink + "/search/" + eztvStyleTitle;
        try {
            if (this.proxy != null) {
                con = Jsoup.connect(link).proxy(this.proxy);
                doc = con.get();
            } else {
                con = Jsoup.connect(link);
                doc = con.get();
            }

            // Result rows are the elements with name="hover"; their children are read by position:
            // 1 for the name, 2 for the magnet link, 3 for the size and 5 for the seeds.
            Elements rows = doc.getElementsByAttributeValue("name", "hover");

            // Whitespace runs collapse to one space and each space then matches a dot or a space,
            // so "Doctor Who" becomes ^Doctor[. ]Who.* and matches "Doctor.Who.S03E07.720p". Other
            // characters are taken as regex syntax, which is why a compile failure returns the
            // empty list.
            String fileRegexEZTV = "^" + showName.replaceAll("\\s+", " ").replace(" ", "[. ]") + ".*";

            Pattern eztvTitle;
            try {
                eztvTitle = Pattern.compile(fileRegexEZTV, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException ex) {
                ex.printStackTrace();
                return torrents;
            }

            for (Element row : rows) {
                String torrentName = row.child(1).text();     // Name of the torrent
                Matcher eztvMatcher = eztvTitle.matcher(torrentName);
                // Only the title prefix is checked here; the episode tag is not matched against
                // the requested one.
                if (!eztvMatcher.find()) continue;

                // A failure inside a single row, such as a missing magnet element, drops only that
                // row.
                try {
                    String magnet = row.child(2).getElementsByClass("magnet").get(0).attr("href");
                    String fileSize = row.child(3).text();
                    Element seedElement = row.child(5);
                    // Stays 0 when the seed cell does not hold a plain integer.
                    int seeds = 0;
                    try {
                        seeds = Integer.parseInt(seedElement.text());
                    } catch (NumberFormatException nfe) {
                    }
                    // The info hash is derived from the magnet link and the quality from the
                    // torrent name.
                    Torrent torrent = new Torrent(ContentFetcher.getInfoHash(magnet), magnet, "EzTV", ContentFetcher.extractVideoQuality(torrentName), fileSize, seeds);
                    torrents.add(torrent);
                } catch (Exception ignored) {
                }
            }
        } catch (IndexOutOfBoundsException e) {
        } catch (HttpStatusException hse) {
            // A 404 counts as "no results" and returns the empty list; an
            // IndexOutOfBoundsException outside the row try, such as a row with fewer than two
            // children, ends the loop and keeps whatever was collected.
            if (hse.getStatusCode() != 404) {
                throw new SiteNotWorking("EZTV proxy not working", this.siteLink);
            }
        }
        return torrents;
    }

    /**
     * Never throws: a SiteNotWorking or IOException, which includes Jackson's serialisation
     * errors, is returned as {"error": message}.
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
