/*
 * Calls the EzTV, Zooqle and ThePirateBay sources directly with local site links. It checks the
 * parsed Torrent fields and the JSON each returns: an array of torrents, "[]" when there are none,
 * or an object with an "error" message on failure. It also checks ContentFetcher's infohash,
 * quality and link-check helpers.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvono.torrentfetcher.models.Torrent;
import com.ralvono.torrentfetcher.sources.EzTV;
import com.ralvono.torrentfetcher.sources.ThePirateBay;
import com.ralvono.torrentfetcher.sources.Zooqle;
import com.ralvono.torrentfetcher.utils.ContentFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

/** The three torrent sources called as a library, and the helpers they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TorrentSourcesTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void eachSourceListsAnEpisodesTorrents() throws Exception {
        ArrayList<Torrent> eztv = new EzTV(StandIns.url("/eztv")).getTVTorrents("Game of Thrones", 7, 2);
        assertEquals(4, eztv.size());
        Torrent first = eztv.get(0);
        assertEquals("EzTV", first.getSource());
        // The magnet link starts with the btih prefix and the infohash, with more parameters after
        // '&'.
        assertTrue(first.getMagnetLink().startsWith("magnet:?xt=urn:btih:" + first.getInfoHash() + "&"));
        // 40 characters, the length of a hex SHA-1 infohash.
        assertEquals(40, first.getInfoHash().length());
        assertEquals(0, eztv.get(3).getNumberOfSeeds());

        assertEquals(3, new Zooqle(StandIns.url("/zooqle")).getTVTorrents("Game of Thrones", 7, 2).size());
        ArrayList<Torrent> tpb = new ThePirateBay(StandIns.url("/tpb")).getTVTorrents("Game of Thrones", 7, 2);
        assertEquals("3.12 GB", tpb.get(0).getVideoSize());
        assertEquals(250, tpb.get(0).getNumberOfSeeds());

        String json = new Zooqle(StandIns.url("/zooqle")).getTVTorrentsJSON("Game of Thrones", 7, 2);
        assertTrue(json.startsWith("[{") && json.contains("\"magnetLink\":\"magnet:?xt=urn:btih:"));
        // Season 6 Episode 2 has no EzTV torrents in the served data, so the JSON is an empty
        // array rather than an error.
        assertEquals("[]", new EzTV(StandIns.url("/eztv")).getTVTorrentsJSON("Game of Thrones", 6, 2));
    }

    @Test
    public void failingSitesGiveAnErrorObject() throws Exception {
        // A failing EzTV link gives a fixed message inside the error object.
        assertEquals("{\"error\":\"EZTV proxy not working\"}",
                new EzTV(StandIns.url("/status/500/eztv")).getTVTorrentsJSON("Game of Thrones", 7, 2));
        // 404 counts as no results.
        assertEquals("[]", new Zooqle(StandIns.url("/status/404/zooqle")).getTVTorrentsJSON("Game of Thrones", 7, 2));
        assertTrue(new Zooqle(StandIns.CLOSED).getTVTorrentsJSON("Game of Thrones", 7, 2).startsWith("{\"error\":"));
        String error = new ThePirateBay(StandIns.CLOSED).getTVTorrentsJSON("Game of Thrones", 7, 2);
        // The error is parsed as JSON rather than compared whole, since only its start is fixed.
        assertTrue(new ObjectMapper().readTree(error).get("error").asText().startsWith("All the predefined ThePirateBay proxies"));
    }

    @Test
    public void contentFetcherRules() {
        // The infohash is the text between "btih:" and the next '&'.
        assertEquals("C0FFEE", ContentFetcher.getInfoHash("magnet:?xt=urn:btih:C0FFEE&dn=Show.S01E01"));
        assertEquals("2160p", ContentFetcher.extractVideoQuality("Show.S01E01.2160p.WEB"));
        // A name with no resolution tag gives "Unknown".
        assertEquals("Unknown", ContentFetcher.extractVideoQuality("Show.S01E01.HDTV.x264"));

        // linkIsWorking is true only for the site answering normally; an error status, a closed
        // address or a proxy that cannot be used all give false.
        assertTrue(ContentFetcher.linkIsWorking(StandIns.url("/tpb"), null));
        assertFalse(ContentFetcher.linkIsWorking(StandIns.url("/status/503/tpb"), null));
        assertFalse(ContentFetcher.linkIsWorking(StandIns.CLOSED, null));
        Proxy deadProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9));
        assertFalse(ContentFetcher.linkIsWorking(StandIns.url("/tpb"), deadProxy));
    }
}
