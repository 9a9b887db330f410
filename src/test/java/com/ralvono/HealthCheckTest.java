/*
 * Runs HealthCheckActivity under Robolectric with preferences set by each test. It waits for the
 * result table to appear, then compares the source rows and the Orbot, Tor and TMDB status texts.
 * The rows are flattened to sorted strings, so the order they are added in does not matter.
 */
package com.ralvono;

import static com.ralvono.StandIns.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The health check's table and its Orbot, Tor and TMDB rows. */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's own StandIns.set calls add to this base setup.
        StandIns.start();
        StandIns.pointSettingsAtStandIns(RuntimeEnvironment.getApplication());
    }

    private static HealthCheckActivity runHealthCheck() {
        HealthCheckActivity activity = Robolectric.buildActivity(HealthCheckActivity.class).setup().get();
        // The table becoming visible is the signal the test waits on; it reads no row before that.
        waitFor(() -> activity.findViewById(R.id.table).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The table's rows below its header, as "source proxy working", sorted. */
    private static List<String> rows(HealthCheckActivity activity) {
        TableLayout table = activity.findViewById(R.id.table);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Source, proxy and working columns are joined with spaces, e.g. "Zooqle Yes Yes".
            rows.add(cell(row, 0) + " " + cell(row, 1) + " " + cell(row, 2));
        }
        // Sorted, so the expected strings list the sources alphabetically.
        Collections.sort(rows);
        return rows;
    }

    private static String cell(TableRow row, int i) {
        return ((TextView) row.getChildAt(i)).getText().toString();
    }

    private static String text(HealthCheckActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void everythingWorkingThroughTheTorProxy() {
        StandIns.installOrbot();
        // Only Zooqle goes through the proxy, so it alone shows "Yes" in the proxy column. The
        // other two sources still work directly.
        StandIns.set("zooqle_proxy_pref", true);

        HealthCheckActivity activity = runHealthCheck();
        assertEquals("[EzTV No Yes, ThePirateBay No Yes, Zooqle Yes Yes]", rows(activity).toString());
        assertEquals("Installed", text(activity, R.id.orbotinstall));
        // Orbot is installed but not running, yet Tor is still reported reachable.
        assertEquals("Not running", text(activity, R.id.orbotstatus));
        assertEquals("Reachable", text(activity, R.id.torreachability));
        assertEquals("Working", text(activity, R.id.tmdbStatus));
        // The progress bar is hidden once the checks are done.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.healthcheckProgressBar).getVisibility());
    }

    @Test
    public void failuresKeepTheirNegativeText() {
        StandIns.set("tpb_site_link", StandIns.url("/status/503/tpb"));
        StandIns.set("eztv_proxy_pref", true);
        // With the proxy port set to 9, Tor is reported unreachable, and EzTV, which is set to use
        // the proxy, reads "Yes No".
        StandIns.set("tor_proxy_port", "9");
        // A wrong key makes the TMDB row read "Not working".
        StandIns.set("tmdb_api_key", "wrong");

        HealthCheckActivity activity = runHealthCheck();
        // With TPB's link failing its mirrors are tried, and none is reachable here.
        assertEquals("[EzTV Yes No, ThePirateBay No No, Zooqle No Yes]", rows(activity).toString());
        assertEquals("Not installed", text(activity, R.id.orbotinstall));
        assertEquals("Not reachable", text(activity, R.id.torreachability));
        assertEquals("Not working", text(activity, R.id.tmdbStatus));
    }
}
