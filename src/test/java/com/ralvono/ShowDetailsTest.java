/*
 * Drives the show and episode screens under Robolectric against the local servers StandIns starts,
 * whose URLs setUp writes into the app's settings. Robolectric only records started activities, so
 * each test builds the next screen itself from the recorded intent. Helpers open
 * EpisodeDetailsActivity with the extras the show screen sends, switch the torrent source and read
 * a row's three labels. Every wait goes through StandIns.waitFor, which runs the main looper in 20
 * ms steps for up to a minute while background fetches change progress bars and adapters.
 */
package com.ralvono;

import static com.ralvono.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A show's seasons and episodes, an episode's torrents from the three sites, opening one. */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailsTest {

    @Before
    public void setUp() throws Exception {
        // start launches the servers only once per JVM, but it resets the TMDB and Tor check URL
        // properties on every call, so a test that points tmdb.base.url elsewhere leaves the next
        // test unaffected.
        StandIns.start();
        StandIns.pointSettingsAtStandIns(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** EpisodeDetailsActivity as TVDetailsActivity starts it, once its first fetch is done. */
    private static EpisodeDetailsActivity openEpisode(String season, String episode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodeDetailsActivity.class)
                .putExtra("tmdbId", "1399").putExtra("tvTitle", "Game of Thrones")
                .putExtra("portraitPicUrl", "https://image.tmdb.org/t/p/w600_and_h900_bestv2/got7a1.jpg")
                .putExtra("season", season).putExtra("episode", episode);
        EpisodeDetailsActivity activity = Robolectric.buildActivity(EpisodeDetailsActivity.class, intent).setup().get();
        // The tests read the episode details and the first source's torrent list right after this
        // bar turns invisible.
        waitFor(() -> activity.findViewById(R.id.episodeprogressBar).getVisibility() == View.INVISIBLE);
        return activity;
    }

    private static ListView pickSource(EpisodeDetailsActivity activity, int source) {
        // The torrent bar turns invisible when the clicked site's fetch ends, so the returned list
        // then holds that site's rows.
        activity.findViewById(source).performClick();
        waitFor(() -> activity.findViewById(R.id.torrentprogressBar).getVisibility() == View.INVISIBLE);
        return activity.findViewById(R.id.torrentlist);
    }

    private static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row that can be read without laying
        // out the list; joining the labels with "|" compares a whole row at once.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.filesize)).getText() + "|"
                + ((TextView) row.findViewById(R.id.vidquality)).getText() + "|"
                + ((TextView) row.findViewById(R.id.torrenthealth)).getText();
    }

    @Test
    public void fromStartToAnEpisodesTorrents() {
        MainActivity main = MainActivityTest.startApp();
        MainActivityTest.posters(main);
        MainActivityTest.tapPoster(main.findViewById(R.id.popularTVShows), 0);
        // Robolectric records the intent instead of launching it, so the next screen is built from
        // it by hand.
        Intent showIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("1399", showIntent.getStringExtra("tmdbId"));

        TVDetailsActivity show = Robolectric.buildActivity(TVDetailsActivity.class, showIntent).setup().get();
        ExpandableListView seasons = show.findViewById(R.id.expandableListView);
        waitFor(() -> seasons.getExpandableListAdapter() != null);
        assertEquals("Game of Thrones", text(show, R.id.tvtitle));
        waitFor(() -> ((ImageView) show.findViewById(R.id.poster)).getDrawable() != null);
        assertEquals(2, seasons.getExpandableListAdapter().getGroupCount());
        assertEquals("Season 7", seasons.getExpandableListAdapter().getGroup(1));
        seasons.expandGroup(1);
        waitFor(() -> seasons.getExpandableListAdapter().getChildrenCount(1) == 3);
        assertEquals("Episode 2", seasons.getExpandableListAdapter().getChild(1, 1));
        // The click takes a flat row index: group 1, child 1 is packed, then mapped to its place
        // among the rows now shown, which include the expanded season's episodes.
        seasons.performItemClick(null, seasons.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        Intent episodeIntent = shadowOf(show).getNextStartedActivity();

        EpisodeDetailsActivity episode = Robolectric.buildActivity(EpisodeDetailsActivity.class, episodeIntent).setup().get();
        waitFor(() -> episode.findViewById(R.id.episodeprogressBar).getVisibility() == View.INVISIBLE);
        assertEquals("Stormborn", text(episode, R.id.episodetitle));
        assertEquals("Season 7, Episode 2", text(episode, R.id.seasonepisode));
        assertEquals("Aired on: 23-07-2017", text(episode, R.id.airedon));
        ImageView poster = episode.findViewById(R.id.episodeposter);
        waitFor(() -> poster.getDrawable() != null);
        // The show's 2:3 poster, not the square launcher icon shown when it fails to load.
        Bitmap shown = ((BitmapDrawable) poster.getDrawable()).getBitmap();
        // Cross-multiplied so that no division rounds: a 600x900 bitmap gives 1800 on both sides.
        assertEquals(shown.getWidth() * 3, shown.getHeight() * 2);
        ListView torrents = episode.findViewById(R.id.torrentlist);
        // The row named HBO.Game.of.Thrones... does not start with the show's name and is dropped.
        assertEquals(4, torrents.getAdapter().getCount());
        assertEquals("File size: 1.1 GB|Video quality: 720p|Torrent health: Excellent", row(torrents, 0));
        assertEquals("File size: 520 MB|Video quality: Unknown|Torrent health: Average", row(torrents, 2));
        assertEquals("File size: 280 MB|Video quality: 480p|Torrent health: Very Poor", row(torrents, 3));
    }

    @Test
    public void aSeasonThatFailsToLoadHasNoEpisodes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVDetailsActivity.class).putExtra("tmdbId", "1399");
        TVDetailsActivity show = Robolectric.buildActivity(TVDetailsActivity.class, intent).setup().get();
        ExpandableListView seasons = show.findViewById(R.id.expandableListView);
        waitFor(() -> seasons.getExpandableListAdapter() != null);
        // One-element arrays give the observer and the lambdas a flag they can change while the
        // captured variable stays effectively final.
        boolean[] loaded = {false};
        // The change notice is awaited because a child count of 0 cannot tell a failed load from
        // one not yet finished.
        seasons.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loaded[0] = true;
            }
        });
        // Set after the show has loaded, so only the season's episode fetch meets the closed
        // address.
        System.setProperty("tmdb.base.url", StandIns.CLOSED);
        seasons.expandGroup(0);
        waitFor(() -> loaded[0]);
        assertEquals(0, seasons.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void switchingSourcesListsEachSitesTorrents() {
        EpisodeDetailsActivity activity = openEpisode("Season 7", "Episode 2");
        ListView zooqle = pickSource(activity, R.id.source2);
        assertEquals(3, zooqle.getAdapter().getCount());
        assertEquals("File size: 2.9 GB|Video quality: 1080p|Torrent health: Good", row(zooqle, 0));
        int green = ContextCompat.getColor(activity, R.color.green), white = ContextCompat.getColor(activity, R.color.white);
        assertEquals(green, ((TextView) activity.findViewById(R.id.source2)).getCurrentTextColor());
        assertEquals(white, ((TextView) activity.findViewById(R.id.source1)).getCurrentTextColor());

        // ThePirateBay tapped while Zooqle's list still loads: only its rows show once both fetches end.
        activity.findViewById(R.id.source2).performClick();
        ListView tpb = pickSource(activity, R.id.source3);
        boolean[] fetched = {false};
        // A marker task on AsyncTask's serial executor runs only after the tasks queued there
        // before it, so once it has run those fetches are over; idling the main looper then
        // delivers their results before the checks.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched[0] = true);
        waitFor(() -> fetched[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tpb.getAdapter().getCount());
        assertEquals("File size: 541.8 MB|Video quality: Unknown|Torrent health: Poor", row(tpb, 2));
        // Zooqle's finished fetch neither adds its rows nor recolours its label.
        assertEquals(white, ((TextView) activity.findViewById(R.id.source2)).getCurrentTextColor());
    }

    @Test
    public void sitesGoThroughTheTorProxyWhenTheirFlagIsOn() {
        // With both flags on, Zooqle and ThePirateBay go through the SOCKS proxy StandIns starts,
        // at the tor_proxy_ip and tor_proxy_port that setUp wrote.
        StandIns.set("zooqle_proxy_pref", true);
        StandIns.set("tpb_proxy_pref", true);
        EpisodeDetailsActivity activity = openEpisode("Season 7", "Episode 2");
        assertEquals(3, pickSource(activity, R.id.source2).getAdapter().getCount());
        assertEquals(3, pickSource(activity, R.id.source3).getAdapter().getCount());

        // Settings are read again on each fetch, so the port change takes effect on the next
        // source click without reopening the screen.
        StandIns.set("tor_proxy_port", "9");
        pickSource(activity, R.id.source2);
        assertTrue(MainActivityTest.dialogMessage().startsWith("Problem with connecting to Tor proxy"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.failedtorrenttext).getVisibility());
    }

    @Test
    public void siteFailuresShowTheirMessages() {
        StandIns.set("tpb_site_link", StandIns.CLOSED);
        EpisodeDetailsActivity activity = openEpisode("Season 7", "Episode 2");
        // ThePirateBay tries its mirrors, none of them reachable here.
        pickSource(activity, R.id.source3);
        assertTrue(MainActivityTest.dialogMessage().startsWith(StandIns.CLOSED + " is not reachable"));

        // The server routes /status paths to its torrent-sites handler; EzTV is the source fetched
        // when the episode opens, so the screen is opened again to use the new link.
        String failing = StandIns.url("/status/500/eztv");
        StandIns.set("eztv_site_link", failing);
        activity = openEpisode("Season 7", "Episode 2");
        assertTrue(MainActivityTest.dialogMessage().startsWith(failing + " is not reachable"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.failedtorrenttext).getVisibility());

        StandIns.set("eztv_site_link", StandIns.CLOSED);
        openEpisode("Season 7", "Episode 2");
        // A closed EzTV link gives only the general error text, unlike ThePirateBay's message,
        // which names the link.
        assertEquals("Unexpected error occurred. Sorry :(", MainActivityTest.dialogMessage());

        // Clears recorded dialogs so the null check sees only what this last opening shows.
        ShadowDialog.reset();
        StandIns.set("eztv_site_link", StandIns.url("/eztv"));
        // Season 6 Episode 2 has no EzTV torrents in the served data (its JSON is "[]" in
        // TorrentSourcesTest), so an empty list shows the failed text with no dialog.
        activity = openEpisode("Season 6", "Episode 2");
        assertNull(MainActivityTest.dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.failedtorrenttext).getVisibility());
    }

    @Test
    public void tappingATorrentOpensItsMagnetLink() {
        EpisodeDetailsActivity activity = openEpisode("Season 7", "Episode 2");
        ListView torrents = activity.findViewById(R.id.torrentlist);
        // Row 1 is the 1080p torrent; its magnet link goes out as an ACTION_VIEW intent with the
        // name form-encoded, spaces as '+'.
        torrents.performItemClick(null, 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("magnet:?xt=urn:btih:"));
        assertTrue(view.getDataString().contains("dn=Game+of+Thrones+S07E02+1080p"));

        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, as on a device with no torrent app, and the tap shows
        // the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        torrents.performItemClick(null, 0, 0);
        assertEquals("You don't have any Torrent downloading apps to open this link.", ShadowToast.getTextOfLatestToast());
    }
}
