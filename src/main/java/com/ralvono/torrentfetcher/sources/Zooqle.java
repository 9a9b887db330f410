/*
 * Searches a Zooqle-style site for one TV episode and returns the matching torrents as Torrent
 * objects or as JSON. The query is the show name plus a zero-padded SxxEyy tag, fetched through
 * Jsoup with an optional proxy. Rows of the first result table are kept when their name starts
 * with the show title under a case-insensitive regex. The site link and proxy come from the
 * constructor, and getTVTorrentsJSON turns the failures of getTVTorrents into an error object.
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

public class Zooqle {
    private Proxy proxy = null;
    private String siteLink = "https://zooqle.com";

    public Zooqle(){
    }

    public Zooqle(String link)
    {
        this.siteLink = link;
    }

    public Zooqle(String link, Proxy connectionProxy)
    {
        this.proxy = connectionProxy;
        this.siteLink = link;
    }

    public Zooqle(Proxy connectionProxy)
    {
        this.proxy = connectionProxy;
    }

    /**
     * Returns an empty or partial list when there are no results, the table is missing, the regex
     * fails or the site answers 404; any other HTTP error status raises SiteNotWorking.
     */
    public ArrayList<Torrent> getTVTorrents(String showName, int season, int episode) throws IOException, SiteNotWorking {
        ArrayList<Torrent> torrents = new ArrayList<>();

        Connection con;
        Document doc;

        // Season 3 and episode 7 give "S03E07"; two-digit values are used unchanged.
        String s = season < 10 ? "S0" + season : "S" + season;
        String ep = episode < 10 ? "E0" + episode : "E" + episode;
        showName = showName.replace("'", "");
        // Only apostrophes are removed here, and no other word substitution is made before
        // encoding.
        String zooqleShowName = URLEncoder.encode(showName + " " + s + ep, "UTF-8");

        String link = siteLink + "/search?q=" + zooqleShowName;
        System.out.println("Link: " + link);
        try {
            if (this.proxy != null) {
                con = Jsoup.connect(link).proxy(this.proxy);
                doc = con.get();
            } else {
                con = Jsoup.connect(link);
                doc = con.get();
            }

            Elements sResults = doc.getElementsByTag("tbody");      // Only the first table is used
            // A page without any tbody throws IndexOutOfBoundsException here, which the outer
            // catch turns into an empty result.
            Element sTableElement = sResults.get(0);
            Elements rows = sTableElement.getElementsByTag("tr");

            // Whitespace is not collapsed, so each single space becomes [. ]: "The Office" gives
            // ^The[. ]Office.*, while a double space gives two such groups in a row.
            String fileRegexZooqle = "^" + showName.replace(" ", "[. ]") + ".*";

            Pattern zooqleTitle;
            try {
                zooqleTitle = Pattern.compile(fileRegexZooqle, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException ex) {
                ex.printStackTrace();
                return torrents;
            }

            for (Element row : rows) {
                String torrentName = row.child(1).getElementsByTag("a").text();     // Name of the torrent
                Matcher matcher = zooqleTitle.matcher(torrentName);
                // The ^ anchor without MULTILINE matches only at the start of the input, so find
                // succeeds at most once and this loop adds at most one torrent per row.
                while (matcher.find()) {
                    try {
                        // Cells are read by position: 2 holds the element titled "Magnet link", 3
                        // the size and 5 the seed count.
                        String magnet = row.child(2).getElementsByAttributeValue("title", "Magnet link").get(0).attr("href");
                        String fileSize = row.child(3).text();
                        Element seedElement = row.child(5);
                        // Stays -1 when the nested seed element's text is not a plain integer.
                        int seeds = -1;
                        try {
                            // The seed count sits two levels inside the sixth cell, under its
                            // first child's first child.
                            seeds = Integer.parseInt(seedElement.child(0).child(0).text());
                        } catch (NumberFormatException nfe) {
                        }
                        // The info hash is derived from the magnet link and the quality from the
                        // torrent name.
                        Torrent torrent = new Torrent(ContentFetcher.getInfoHash(magnet), magnet, "Zooqle", ContentFetcher.extractVideoQuality(torrentName), fileSize, seeds);
                        torrents.add(torrent);
                    } catch (Exception e1) {
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
        } catch (HttpStatusException hse) {
            // A 404 counts as "no results"; any other HTTP error status means the configured site
            // is treated as not working.
            if (hse.getStatusCode() != 404) {
                throw new SiteNotWorking("Zooqle proxy not working", this.siteLink);
            }
        }
        return torrents;
    }

    /**
     * Never throws: a SiteNotWorking or IOException, which includes Jackson's serialisation
     * errors, is returned as {"error": message}.
     */
    public String getTVTorrentsJSON(String showName, int season, int episode)
    {
        String json = "";
        try
        {
            json = new ObjectMapper().writeValueAsString(getTVTorrents(showName, season, episode));
        }
        catch (SiteNotWorking snw)
        {
            json = new ObjectMapper().createObjectNode().put("error", snw.getMessage()).toString();
        }
        catch (IOException e)
        {
            json = new ObjectMapper().createObjectNode().put("error", e.getMessage()).toString();
        }
        return json;
    }
}
