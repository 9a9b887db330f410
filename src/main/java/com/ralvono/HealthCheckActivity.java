/*
 * Runs a one-off diagnostic each time the screen is created and shows the results in a table and a
 * set of status labels. A background task queries the EzTV, Zooqle and ThePirateBay fetchers with
 * a fixed test episode. It then checks through OrbotUtils, asks TorProxyCheck whether the
 * configured SOCKS proxy reaches Tor, and makes one TmdbFetcher call with the stored API key.
 * Source results go into three maps that share the same keys, and the other results go into fields
 * of the task. After the background work finishes, the table rows are built and every label that
 * passed turns green, while the progress bar advances in fixed steps along the way.
 */
package com.ralvono;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvono.torrentfetcher.sources.EzTV;
import com.ralvono.torrentfetcher.sources.ThePirateBay;
import com.ralvono.torrentfetcher.sources.Zooqle;
import com.ralvono.torrentfetcher.utils.TmdbFetcher;
import com.ralvono.torrentfetcher.utils.TorProxyCheck;
import com.ralvono.utils.OrbotUtils;
import com.ralvono.utils.Settings;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;

public class HealthCheckActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private TextView orbotInstallation;
    private TextView orbotStatus;
    private TextView torReachability;
    private TextView progressBarText;
    private TextView tmdbStatus;
    /**
     * Fixed query sent to every source; a source counts as working only if this query returns at
     * least one torrent. The same season and episode are also used for the TMDB check.
     */
    private String testTvTitle = "Game of Thrones";
    private int testSeason = 7;
    private int testEpisode = 2;

    private String testMovieTitle = "John Wick";
    private int testMovieYear = 2014;

    private boolean orbotInstalled = false;
    private boolean orbotRunning = false;
    private boolean torReachable = false;

    /**
     * The three maps share the keys EZTV, ZOOQLE and TPB. sourcesMap maps each key to the string
     * resource of its display name. initTable unboxes the Boolean values of the other two maps for
     * every key in sourcesMap, so each key needs a value in all three maps or it throws
     * NullPointerException.
     */
    private HashMap<String, Integer> sourcesMap  = new HashMap<>();
    private HashMap<String, Boolean> proxyEnabledMap  = new HashMap<>();
    private HashMap<String, Boolean> workingMap = new HashMap<>();

    private final String EZTV = "EzTV";
    private final String ZOOQLE = "Zooqle";
    private final String TPB = "TPB";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_check);
        progressBar = findViewById(R.id.healthcheckProgressBar);
        progressBar.setMax(100);
        orbotInstallation = findViewById(R.id.orbotinstall);
        orbotStatus = findViewById(R.id.orbotstatus);
        torReachability = findViewById(R.id.torreachability);
        tmdbStatus = findViewById(R.id.tmdbStatus);
        progressBarText = findViewById(R.id.progressBarText);
        // The task starts on every onCreate, so when the activity is recreated all network probes
        // run again from scratch.
        new HealthCheckTask().execute();
    }

    /**
     * These fields hold the non-source results. doInBackground writes them and onPostExecute reads
     * them once the background work has ended.
     */
    private class HealthCheckTask extends AsyncTask<Void, Integer, Void> {
        boolean torInstalled = false;
        boolean torRunning = false;
        boolean torReachable = false;
        boolean tmdbWorking = false;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressBarText.setVisibility(View.VISIBLE);

            // Seeds every key with false before any probe runs, so a source that throws or returns
            // nothing keeps a negative mark in both columns.
            sourcesMap.put(EZTV, R.string.eztv);
            sourcesMap.put(ZOOQLE, R.string.zooqle);
            sourcesMap.put(TPB, R.string.tpb);

            proxyEnabledMap.put(EZTV, false);
            proxyEnabledMap.put(ZOOQLE, false);
            proxyEnabledMap.put(TPB, false);

            workingMap.put(EZTV, false);
            workingMap.put(ZOOQLE, false);
            workingMap.put(TPB, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Settings settings = new Settings(HealthCheckActivity.this);
            // Any exception thrown by the settings, the proxy setup or the fetch is swallowed, so
            // the source stays marked as not working and the next check still runs.
            try {
                // When the per-source setting is on, requests go through a SOCKS proxy at the
                // configured address and port, and proxy use is recorded for the table. Otherwise
                // the fetcher is built without a proxy.
                if (settings.getUseProxyForEztv()) {
                    proxyEnabledMap.put(EZTV, true);
                    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(),
                            settings.getTorProxyPort()));
                    EzTV torrentFetcher = new EzTV(settings.getEztvSiteLink(), proxy);
                    int size = torrentFetcher.getTVTorrents(testTvTitle, testSeason, testEpisode).size();
                    if (size > 0) {
                        workingMap.put(EZTV, true);
                    }
                } else {
                    EzTV torrentFetcher = new EzTV(settings.getEztvSiteLink());
                    int size = torrentFetcher.getTVTorrents(testTvTitle, testSeason, testEpisode).size();
                    if (size > 0) {
                        workingMap.put(EZTV, true);
                    }
                }
            } catch (Exception ignored) {

            }
            // Progress values are fixed steps out of the maximum of 100 set in onCreate. They mark
            // how far the checks have got, not how long each check takes.
            publishProgress(14);

            try {
                if(settings.getUseProxyForZooqle()) {
                    proxyEnabledMap.put(ZOOQLE, true);
                    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(),
                            settings.getTorProxyPort()));
                    Zooqle torrentFetcher = new Zooqle(settings.getZooqleSiteLink(), proxy);
                    int size = torrentFetcher.getTVTorrents(testTvTitle, testSeason, testEpisode).size();
                    if(size > 0) {
                        workingMap.put(ZOOQLE, true);
                    }
                } else {
                    Zooqle torrentFetcher = new Zooqle(settings.getZooqleSiteLink());
                    int size = torrentFetcher.getTVTorrents(testTvTitle, testSeason, testEpisode).size();
                    if(size > 0) {
                        workingMap.put(ZOOQLE, true);
                    }
                }
            } catch (Exception ignored) {

            }
            publishProgress(28);

            try {
                if(settings.getUseProxyForTPB()) {
                    proxyEnabledMap.put(TPB, true);
                    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(),
                            settings.getTorProxyPort()));
                    ThePirateBay torrentFetcher = new ThePirateBay(settings.getTPBSiteLink(), proxy);
                    int size = torrentFetcher.getTVTorrents(testTvTitle, testSeason, testEpisode).size();
                    if(size > 0) {
                        workingMap.put(TPB, true);
                    }
                } else {
                    ThePirateBay torrentFetcher = new ThePirateBay(settings.getTPBSiteLink());
                    int size = torrentFetcher.getTVTorrents(testTvTitle, testSeason, testEpisode).size();
                    if(size > 0) {
                        workingMap.put(TPB, true);
                    }
                }
            } catch (Exception ignored) {

            }
            publishProgress(42);

            publishProgress(56);
            OrbotUtils orbotUtils = new OrbotUtils(HealthCheckActivity.this);
            // Running is only checked when installed is true, so the status label can only turn
            // green when installation also passed.
            if(orbotUtils.isOrbotInstalled()) {
                torInstalled = true;
                if(orbotUtils.isOrbotRunning()) {
                    torRunning = true;
                }
            }
            publishProgress(70);

            // This reachability check runs whatever the Orbot result was and whatever the
            // per-source proxy settings are. It always uses the configured proxy address and port.
            try {
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(),
                        settings.getTorProxyPort()));
                TorProxyCheck torProxyCheck = new TorProxyCheck(proxy);
                if(torProxyCheck.isTorConnected()) {
                    torReachable = true;
                }
            } catch (Exception ignored) {

            }
            publishProgress(84);

            try {
                // TMDB counts as working when the episode lookup returns a non-null result. A
                // missing key or a network failure ends in the catch and leaves the flag false.
                TmdbFetcher tmdbFetcher = new TmdbFetcher(settings.getTmdbAPIKey());
                // tmdb id of the test show
                if(tmdbFetcher.getTVEpisodeInfo("1399", testSeason, testEpisode) != null) {
                    tmdbWorking = true;
                }
            } catch (Exception ignored) {

            }
            publishProgress(100);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each publishProgress call passes exactly one value, so only values[0] is read.
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground returns. Labels are only rewritten on
            // success, so a failed check keeps whatever text and colour the layout gave it.
            initTable();
            makeElementsVisible();
            if(torInstalled) {
                orbotInstallation.setText("Installed");
                orbotInstallation.setTextColor(getResources().getColor(R.color.green));
                if(torRunning) {
                    orbotStatus.setText("Running");
                    orbotStatus.setTextColor(getResources().getColor(R.color.green));
                }
            }
            if(torReachable) {
                torReachability.setText("Reachable");
                torReachability.setTextColor(getResources().getColor(R.color.green));
            }
            if(tmdbWorking) {
                tmdbStatus.setText("Working");
                tmdbStatus.setTextColor(getResources().getColor(R.color.green));
            }
            progressBar.setVisibility(View.INVISIBLE);
            progressBarText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds one row per source with three cells: name, proxy in use, and working. Rows are inserted
     * starting at index 1, so the row already at index 0 stays on top. Source rows follow the
     * HashMap's iteration order, not the order in which the keys were put.
     */
    private void initTable() {
        TableLayout tableLayout = findViewById(R.id.table);
        int i = 1;
        for(String key : sourcesMap.keySet()) {
            TableRow row = new TableRow(this);

            row.addView(getTextView(sourcesMap.get(key)));

            if(proxyEnabledMap.get(key)) {
                row.addView(getTextView(R.string.checkPositive));
            } else {
                row.addView(getTextView(R.string.checkNegative));
            }
            if(workingMap.get(key)) {
                row.addView(getTextView(R.string.checkPositive));
            } else {
                row.addView(getTextView(R.string.checkNegative));
            }
            tableLayout.addView(row, i);
            i++;
        }
    }

    private void addRow(TableLayout tableLayout, int item1, int item2, int item3, int position) {
        TableRow row = new TableRow(this);

        row.addView(getTextView(item1));
        row.addView(getTextView(item2));
        row.addView(getTextView(item3));
        tableLayout.addView(row, position);
    }

    /**
     * A weight of 1f with zero-based wrap sizing lets the cells in a row share its width equally.
     * Margins of 1 dp on the left, right and bottom leave thin gaps around each white cell. Only
     * the two check-mark resources get a colour (green or red); every other resource keeps the
     * default text colour.
     */
    private TextView getTextView(int resourceId) {
        TextView textView = new TextView(this);
        textView.setText(resourceId);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(dptoPxConvertion(1), 0, dptoPxConvertion(1), dptoPxConvertion(1) );
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(getResources().getColor(R.color.white));
        if (resourceId == R.string.checkPositive) {
            textView.setTextColor(getResources().getColor(R.color.green));
        } else if (resourceId == R.string.checkNegative) {
            textView.setTextColor(getResources().getColor(R.color.red));
        }
        return textView;
    }

    /**
     * Converts dp to whole pixels by rounding to the nearest value. For example, at density 2.75,
     * 1 dp gives 1 × 2.75 + 0.5 = 3.25, which truncates to 3 px.
     */
    private int dptoPxConvertion(int x) {
        return (int) (x * getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * The headings, labels and table are made visible only here, which is called from
     * onPostExecute, so they appear together once all checks are done.
     */
    private void makeElementsVisible() {
        TextView healthcheck2ndTitle = findViewById(R.id.healthcheck2ndTitle);
        healthcheck2ndTitle.setVisibility(View.VISIBLE);
        TextView torreachabilityTitle = findViewById(R.id.torreachabilityTitle);
        torreachabilityTitle.setVisibility(View.VISIBLE);
        torReachability.setVisibility(View.VISIBLE);
        TextView orbotinstallTitle = findViewById(R.id.orbotinstallTitle);
        orbotinstallTitle.setVisibility(View.VISIBLE);
        orbotInstallation.setVisibility(View.VISIBLE);
        TextView orbotstatusTitle = findViewById(R.id.orbotstatusTitle);
        orbotstatusTitle.setVisibility(View.VISIBLE);
        orbotStatus.setVisibility(View.VISIBLE);
        TextView tmdbstatusTitle = findViewById(R.id.tmdbStatusTitle);
        tmdbstatusTitle.setVisibility(View.VISIBLE);
        tmdbStatus.setVisibility(View.VISIBLE);
        TableLayout tableLayout = findViewById(R.id.table);
        TextView textView = findViewById(R.id.healthcheckHeading);
        textView.setVisibility(View.VISIBLE);
        tableLayout.setVisibility(View.VISIBLE);
    }
}
