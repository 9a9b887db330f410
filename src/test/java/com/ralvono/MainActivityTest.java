/*
 * Drives MainActivity under Robolectric from a fresh start. The tests cover the popular grid,
 * search and its undo, TMDB error dialogs, the recently viewed strip across restarts, the menu,
 * the Orbot prompts and the settings screen. Loads happen off the main thread, so the helpers poll
 * the views with waitFor instead of asserting at once. The recently viewed shows are read back
 * through a new ObjectStore, which sees only what was written to its file.
 */
package com.ralvono;

import static com.ralvono.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvono.fragments.TVShowFragment;
import com.ralvono.utils.ImageItem;
import com.ralvono.utils.ObjectStore;
import com.ralvono.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The home screen from the app's start: popular shows, search, recently viewed shows, its menu,
 * the Orbot prompts and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Preferences and ObjectStore files are reached through this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        StandIns.pointSettingsAtStandIns(app);
    }

    static MainActivity startApp() {
        // setup runs the whole start-up lifecycle, so the Orbot check in onCreate and the options
        // menu are both in place when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static RecyclerView popularGrid(MainActivity activity) {
        return activity.findViewById(R.id.popularTVShows);
    }

    static int posters(MainActivity activity) {
        RecyclerView grid = popularGrid(activity);
        // A visible grid with the progress bar hidden means the fetch is done. The count can then
        // be 0, as an empty search gives.
        waitFor(() -> grid.getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.popularProgressBar).getVisibility() == View.INVISIBLE);
        return grid.getAdapter().getItemCount();
    }

    /** Lays the grid out as the screen would until the poster at the position shows, then taps it. */
    static void tapPoster(RecyclerView grid, int position) {
        // An array so that the lambda can hand the view out.
        View[] poster = new View[1];
        waitFor(() -> {
            // Measure and layout are repeated on each poll, because the view holder for the
            // position exists only after a layout pass with the current items.
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            poster[0] = grid.findViewHolderForAdapterPosition(position).itemView;
            // The tap waits until the poster image has loaded.
            return ((ImageView) poster[0]).getDrawable() != null;
        });
        poster[0].performClick();
    }

    @Test
    public void startShowsPopularPosters() {
        MainActivity activity = startApp();
        // The popular list is expected to hold four shows.
        assertEquals(4, posters(activity));
        assertEquals("Popular TV shows", ((TextView) activity.findViewById(R.id.headingText)).getText().toString());
        // The ad banners, with no ad loaded, leave the screen to the heading and the grid.
        assertTrue(activity.findViewById(R.id.headingText).getHeight() > 0 && popularGrid(activity).getHeight() > 0);
    }

    @Test
    public void searchShowsResultsAndClosingShowsPopularAgain() {
        MainActivity activity = startApp();
        posters(activity);
        // One recently viewed show makes the strip's layout present, so the test can check that
        // search hides it and closing brings it back.
        tapPoster(popularGrid(activity), 0);
        waitFor(() -> recentShows(activity).size() == 1);
        MenuItem search = menuItem(activity, R.id.action_search);
        // The action view must be expanded before a query is submitted. Submitting with true calls
        // MainActivity's onQueryTextSubmit.
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("doctor", true);
        // Checked before any wait, so the heading changes as soon as search mode starts, before
        // the results arrive.
        assertEquals("Search results", heading(activity));
        assertEquals(2, posters(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.recentlyViewedLayout).getVisibility());

        searchView.setQuery("no such show", true);
        // No results leave an empty grid and a toast in its place.
        assertEquals(0, posters(activity));
        assertEquals("No TV shows found", ShadowToast.getTextOfLatestToast());

        // Collapsing calls onMenuItemActionCollapse, which leaves search mode and fetches the
        // popular shows.
        search.collapseActionView();
        assertEquals("Popular TV shows", heading(activity));
        assertEquals(4, posters(activity));
        // Waited for, since the strip returns only some time after the popular fetch.
        waitFor(() -> activity.findViewById(R.id.recentlyViewedLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tmdbFailuresShowTheirDialogs() {
        // With a wrong key, the popular fetch gets an error answer from TMDB and shows this
        // dialog.
        StandIns.set("tmdb_api_key", "wrong");
        MainActivity activity = startApp();
        waitFor(() -> "Tmdb API error.".equals(dialogMessage()));
        // A search after the failed fetch works once the key is right.
        StandIns.set("tmdb_api_key", StandIns.API_KEY);
        MenuItem search = menuItem(activity, R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("doctor", true);
        assertEquals(2, posters(activity));

        // TmdbFetcher reads this property when it is built, so it must be set before the app
        // starts. That start then shows a dialog different from the API-error one.
        System.setProperty("tmdb.base.url", StandIns.CLOSED);
        startApp();
        waitFor(() -> dialogMessage().startsWith("There was an expected error."));
    }

    @Test
    public void recentlyViewedShowsNewestFirstAndSurviveARestart() {
        // The controller is kept so that the test can drive the lifecycle through a restart and a
        // destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        posters(activity);
        // Each tap stores the show on a thread of its own: wait for one before the next.
        tapPoster(popularGrid(activity), 0);
        waitFor(() -> recentShows(activity).size() == 1);
        tapPoster(popularGrid(activity), 2);
        waitFor(() -> recentShows(activity).size() == 2);
        // Tapping position 0 again replaces its entry and makes it the newest, so the count stays
        // 2. Oldest first, the store now holds position 2's show, then 1399. getAll reverses that,
        // so 1399 comes first.
        tapPoster(popularGrid(activity), 0);
        waitFor(() -> recentShows(activity).get(0).getTmdbId().equals("1399"));
        // After a stop and restart, the strip shows both stored shows.
        controller.pause().stop().restart().start().resume();
        RecyclerView strip = activity.findViewById(R.id.recentlyViewedShows);
        waitFor(() -> activity.findViewById(R.id.recentlyViewedLayout).getVisibility() == View.VISIBLE);
        assertEquals(2, strip.getAdapter().getItemCount());
        controller.pause().stop().destroy();

        // A new activity after destroy finds the two shows in the file.
        MainActivity restarted = startApp();
        RecyclerView restartedStrip = restarted.findViewById(R.id.recentlyViewedShows);
        waitFor(() -> restartedStrip.getAdapter().getItemCount() == 2);
        tapPoster(restartedStrip, 0);
        // The strip is newest first, so position 0 opens 1399 and position 1 opens 57243, the show
        // tapped at position 2 of the grid.
        assertEquals("1399", shadowOf(restarted).getNextStartedActivity().getStringExtra("tmdbId"));
        tapPoster(restartedStrip, 1);
        assertEquals("57243", shadowOf(restarted).getNextStartedActivity().getStringExtra("tmdbId"));
    }

    @Test
    public void healthCheckMenuItemOpensTheHealthCheck() {
        MainActivity activity = startApp();
        // clickMenuItem goes through onOptionsItemSelected, which starts the health check.
        shadowOf(activity).clickMenuItem(R.id.action_health_check);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HealthCheckActivity.class.getName(), intent.getComponent().getClassName());
        // The health check is built from the captured intent, so the test runs the screen the menu
        // actually opened.
        HealthCheckActivity healthCheck = Robolectric.buildActivity(HealthCheckActivity.class, intent).setup().get();
        TableLayout table = healthCheck.findViewById(R.id.table);
        waitFor(() -> table.getVisibility() == View.VISIBLE);
        // A header row plus one row for each of the three sources.
        assertEquals(4, table.getChildCount());
    }

    @Test
    public void orbotInstalledAsksToUseIt() {
        // Orbot is installed but not running, so onCreate asks the user to start it. The three
        // starts in this test share preferences, so each start begins with the flags the previous
        // one left.
        StandIns.installOrbot();
        Settings settings = new Settings(app);

        MainActivity activity = startApp();
        assertEquals("Use Orbot?", dialogTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.getUseProxyForEztv() && settings.getUseProxyForZooqle() && settings.getUseProxyForTPB());
        // Accepting also asks Orbot to start Tor with an activity for result.
        Intent startTor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("org.torproject.android.START_TOR", startTor.getAction());

        startApp();
        // The flags were already on from the first start, so this only shows that the neutral
        // button leaves them on.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(settings.getUseProxyForEztv() && settings.getUseProxyForZooqle() && settings.getUseProxyForTPB());

        startApp();
        // Declining turns off the proxy for all three sources.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(settings.getUseProxyForEztv() || settings.getUseProxyForZooqle() || settings.getUseProxyForTPB());
    }

    @Test
    public void orbotMissingAsksToInstallItUntilToldNotTo() {
        startApp();
        assertEquals("Install Orbot", dialogTitle());
        // Accepting the install prompt does not stop it from appearing at the next start.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Clearing the latest dialog makes each check below see only the dialog from its own
        // start.
        ShadowDialog.reset();
        startApp();
        assertEquals("Install Orbot", dialogTitle());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        startApp();
        // After the negative button, the install prompt no longer appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsScreenChangesWhatTheAppUses() {
        // Cleared so that only the values set through the screen, and the defaults, are in effect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) screen.findPreference("tmdb_api_key")).setText(StandIns.API_KEY);
        ((EditTextPreference) screen.findPreference("zooqle_site_link")).setText(StandIns.url("/zooqle"));
        ((EditTextPreference) screen.findPreference("tor_proxy_port")).setText("9150");
        ((CheckBoxPreference) screen.findPreference("tpb_proxy_pref")).setChecked(true);

        Settings settings = new Settings(app);
        assertEquals(StandIns.url("/zooqle"), settings.getZooqleSiteLink());
        // The port is entered as the text "9150" and read back by Settings as the int 9150.
        assertEquals(9150, settings.getTorProxyPort());
        assertTrue(settings.getUseProxyForTPB());
        // Left untouched, the EzTV link keeps its default.
        assertEquals("https://eztv.io", settings.getEztvSiteLink());
        // The app then starts with the key set through the screen and loads the popular posters.
        assertEquals(4, posters(startApp()));
    }

    private static String heading(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.headingText)).getText().toString();
    }

    private static MenuItem menuItem(MainActivity activity, int id) {
        // The menu sits on AppCompat's action bar toolbar, not on the activity.
        Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return actionBar.getMenu().findItem(id);
    }

    private ArrayList<ImageItem> recentShows(MainActivity activity) {
        try {
            // A new store with the same name and capacity 5 on every call reads the file again, so
            // it sees only items already persisted.
            return new ObjectStore<ImageItem>(activity, TVShowFragment.RECENT_TV_OBJ_STORE, 5).getAll();
        } catch (IOException e) {
            // A failed read fails the test with its cause attached.
            throw new AssertionError(e);
        }
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown since the last reset.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Running the main looper's pending work lets the button's handlers finish before the test
        // checks their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
