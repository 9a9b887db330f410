/*
 * Calls TmdbFetcher directly against the local TMDB server and pins down what each method returns
 * for results and for errors. With a wrong key, popular shows, search and episode info give null,
 * while show info, seasons and episode lists throw IOException; an unreachable server makes even
 * popular shows throw.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ralvono.torrentfetcher.models.TmdbTV;
import com.ralvono.torrentfetcher.models.TmdbTVSeason;
import com.ralvono.torrentfetcher.utils.TmdbFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

/** The fetcher's answers, and its error contract that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TmdbFetcherTest {

    @Before
    public void setUp() throws Exception {
        // start also resets tmdb.base.url, which the last test points at a closed address.
        StandIns.start();
    }

    @Test
    public void answersFromTmdb() throws Exception {
        TmdbFetcher fetcher = new TmdbFetcher(StandIns.API_KEY);
        ArrayList<TmdbTV> found = fetcher.searchTVShow("Doctor Who");
        assertEquals(1, found.size());
        assertEquals("57243", found.get(0).getTmdbTVid());
        ArrayList<TmdbTVSeason> seasons = fetcher.getTmdbTVSeasons("1399");
        // Index 1 is season 7 of show 1399, with 3 episodes.
        assertEquals(7, seasons.get(1).getSeasonNumber());
        assertEquals(3, seasons.get(1).getNumOfEpisodes());
        assertEquals("Home", fetcher.getTmdbTVEpisodes("1399", 6).get(1).getEpisodeName());
        // TMDB's null still_path gives no poster URL.
        assertNull(fetcher.getTmdbTVEpisodes("1399", 6).get(1).getPortraitPoster());
    }

    @Test
    public void errorAnswersAreNullOrIOException() throws Exception {
        TmdbFetcher wrongKey = new TmdbFetcher("wrong");
        assertNull(wrongKey.getPopularTVShows());
        assertNull(wrongKey.searchTVShow("doctor"));
        assertNull(wrongKey.getTVEpisodeInfo("1399", 7, 2));
        assertThrows(IOException.class, () -> wrongKey.getTVInfo("1399"));
        assertThrows(IOException.class, () -> wrongKey.getTmdbTVSeasons("1399"));
        assertThrows(IOException.class, () -> wrongKey.getTmdbTVEpisodes("1399", 7));

        TmdbFetcher fetcher = new TmdbFetcher(StandIns.API_KEY);
        // An episode past the season's end gives null, while an unknown show throws.
        assertNull(fetcher.getTVEpisodeInfo("1399", 7, 9));
        assertThrows(IOException.class, () -> fetcher.getTVInfo("999999"));

        System.setProperty("tmdb.base.url", StandIns.CLOSED);
        // A closed server throws IOException, where the wrong key above gave null for the same
        // call.
        assertThrows(IOException.class, () -> new TmdbFetcher(StandIns.API_KEY).getPopularTVShows());
    }
}
