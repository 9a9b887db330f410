/*
 * Shows one TV episode's details with a list of torrents for it, and opens a tapped torrent's
 * magnet link in another app. onCreate reads the show, season and episode from the launching
 * Intent and starts FetchEpisodeDataTask, which fetches episode info from TMDB and a first torrent
 * list from EzTV off the main thread. That task then fills the views and creates the list adapter.
 * Only after that are the three source labels shown; tapping one runs FetchTorrentTask, which
 * refills the same adapter from the chosen site. Both tasks and the list's click handler share the
 * torrents field.
 */
package com.ralvono;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ralvono.torrentfetcher.exceptions.SiteNotWorking;
import com.ralvono.torrentfetcher.models.TmdbTVEpisode;
import com.ralvono.torrentfetcher.models.Torrent;
import com.ralvono.torrentfetcher.sources.EzTV;
import com.ralvono.torrentfetcher.sources.ThePirateBay;
import com.ralvono.torrentfetcher.sources.Zooqle;
import com.ralvono.torrentfetcher.utils.TmdbFetcher;
import com.ralvono.utils.BlurImage;
import com.ralvono.utils.ErrorDialog;
import com.ralvono.utils.Settings;
import com.ralvono.viewadapters.ListViewAdapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLProtocolException;

/**
 * Views are bound once in onCreate; all network work runs in AsyncTask subclasses whose results
 * are applied in onPostExecute on the main thread.
 */
public class EpisodeDetailsActivity extends AppCompatActivity {

    /**
     * Kept in a field rather than created inline, since Picasso holds a Target only weakly and a
     * local one could be collected before the image arrives.
     */
    private Target target;
    private ImageView episodePoster;
    private TextView tvTitleText;
    private TextView seasonEpisodeText;
    private TextView episodeTitleText;
    private TextView episodeSummaryText;
    private TextView airedOnText;
    private TextView torrentTitleText;
    private ProgressBar progressBar;
    private ProgressBar torrentProgressBar;
    private ListView torrentListView;
    private View divider;
    private TextView source1;
    private TextView source2;
    private TextView source3;
    private TextView failedTorrentText;
    /**
     * Replaced wholesale by each background fetch and indexed by list position in the item click
     * handler, so it must hold the same items, in the same order, as the adapter.
     */
    private ArrayList<Torrent> torrents = new ArrayList<>();
    private Settings settings;
    private String tvTitle;
    private String portraitPicUrl;
    /**
     * Parsed from the Intent extras in onCreate; 0 when either extra has no usable digits.
     */
    private int season;
    private int episode;
    private ListViewAdapter listViewAdapter;
    /**
     * Stays null unless the TMDB fetch succeeds; onPostExecute uses null to choose between filling
     * the page and showing an error.
     */
    private TmdbTVEpisode tmdbTVEpisode = null;
    private String tmdbId;
    /**
     * The last source fetch started. A new tap cancels it, so only the new fetch fills the list.
     */
    private FetchTorrentTask fetchTorrentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_details);

        episodePoster = findViewById(R.id.episodeposter);
        tvTitleText = findViewById(R.id.episodetvtitle);
        seasonEpisodeText = findViewById(R.id.seasonepisode);
        episodeTitleText = findViewById(R.id.episodetitle);
        episodeSummaryText = findViewById(R.id.episodesummary);
        airedOnText = findViewById(R.id.airedon);
        torrentTitleText = findViewById(R.id.torrentlisttitle);
        progressBar = findViewById(R.id.episodeprogressBar);
        torrentListView = findViewById(R.id.torrentlist);
        divider = findViewById(R.id.divider);
        source1 = findViewById(R.id.source1);
        source2 = findViewById(R.id.source2);
        source3 = findViewById(R.id.source3);
        torrentProgressBar = findViewById(R.id.torrentprogressBar);
        failedTorrentText = findViewById(R.id.failedtorrenttext);


        // The position is used directly as an index into torrents, which works because the adapter
        // is filled from that list.
        torrentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Opens the magnet URI with ACTION_VIEW; if no installed app handles it, the user
                // gets a toast instead of a crash.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(torrents.get(position).getMagnetLink()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(EpisodeDetailsActivity.this, "You don't have any Torrent downloading apps to open this link.", Toast.LENGTH_LONG).show();
                }
            }
        });


        View.OnClickListener torrentSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three labels are reset to white and then the tapped one is turned green, so
                // exactly one source appears selected.
                source1.setTextColor(getResources().getColor(R.color.white));
                source2.setTextColor(getResources().getColor(R.color.white));
                source3.setTextColor(getResources().getColor(R.color.white));
                ((TextView)v).setTextColor(getResources().getColor(R.color.green));
                // cancel(false) does not interrupt the running request, but AsyncTask skips
                // onPostExecute for a cancelled task, so the old task never adds its results to
                // the list.
                if (fetchTorrentTask != null)
                    fetchTorrentTask.cancel(false);
                // The tapped view's id tells the task which site to query.
                fetchTorrentTask = new FetchTorrentTask(v.getId());
                fetchTorrentTask.execute();
            }
        };

        source1.setOnClickListener(torrentSelectListener);
        source2.setOnClickListener(torrentSelectListener);
        source3.setOnClickListener(torrentSelectListener);

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The loaded poster is shown blurred; a failed load falls back to the launcher
                // icon.
                episodePoster.setImageBitmap(BlurImage.fastblur(bitmap, 1, 70));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                episodePoster.setImageResource(R.mipmap.ic_launcher);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        tmdbId = getIntent().getStringExtra("tmdbId");
        tvTitle = getIntent().getStringExtra("tvTitle");
        portraitPicUrl = getIntent().getStringExtra("portraitPicUrl");
        try {
            String season = getIntent().getStringExtra("season");
            String episode = getIntent().getStringExtra("episode");
            // Non-digits are stripped before parsing, so "S02" gives 2 and "Episode 5" gives 5.
            this.season = Integer.parseInt(season.replaceAll("[\\D]", ""));
            this.episode = Integer.parseInt(episode.replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            season = 0;
            episode = 0;
        }

        settings = new Settings(EpisodeDetailsActivity.this);

        // Runs after every field it reads (tmdbId, tvTitle, season, episode, settings) has been
        // set above.
        new FetchEpisodeDataTask().execute();
    }

    private class FetchEpisodeDataTask extends AsyncTask<Void, Void, Void> {
        private IOException ioException = null;
        private SiteNotWorking siteNotWorking = null;
        private SSLProtocolException sslError = null;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // TMDB is queried first, so if it throws, EzTV is never tried and tmdbTVEpisode
                // stays null. If only EzTV fails, the episode details still show, with torrents
                // left as it was, initially empty.
                TmdbFetcher tmdbEpisodeFetcher = new TmdbFetcher(settings.getTmdbAPIKey());
                tmdbTVEpisode = tmdbEpisodeFetcher.getTVEpisodeInfo(tmdbId, season, episode);
                // EzTV is the initial source, built the same way as the source1 branch of
                // FetchTorrentTask, optionally through a SOCKS proxy at the configured Tor host
                // and port.
                if (settings.getUseProxyForEztv()) {
                    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(), settings.getTorProxyPort()));
                    EzTV ezTV = new EzTV(settings.getEztvSiteLink(), proxy);
                    torrents = ezTV.getTVTorrents(tvTitle, season, episode);
                } else {
                    EzTV ezTV = new EzTV(settings.getEztvSiteLink());
                    torrents = ezTV.getTVTorrents(tvTitle, season, episode);
                }
            } catch (SSLProtocolException e) {
                sslError = e;
            } catch (SiteNotWorking siteNotWorking) {
                FetchEpisodeDataTask.this.siteNotWorking = siteNotWorking;
            } catch (IOException e) {
                ioException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only the first recorded error gets a dialog, and each error also shows the "failed"
            // text. The details block below runs regardless, so a TMDB failure can produce two
            // dialogs.
            if (ioException != null) {
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, "Unexpected error occurred. Sorry :(");
                ioException.printStackTrace();
                failedTorrentText.setVisibility(View.VISIBLE);
            } else if (sslError != null) {
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, "There is a problem in establishing SSL connection. If you think the site is blocked, then try using Tor proxy or any VPN.");
                failedTorrentText.setVisibility(View.VISIBLE);
            } else if (siteNotWorking != null) {
                String message = siteNotWorking.getSiteLink() + " is not reachable. Maybe the site is down or your ISP might have blocked it. Try using Tor proxy or any VPN.";
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, message);
                failedTorrentText.setVisibility(View.VISIBLE);
            } else if (torrents.size() == 0) {
                failedTorrentText.setVisibility(View.VISIBLE);
            }

            //Display fetched episode data
            if (tmdbTVEpisode != null) {
                tvTitleText.setText(tvTitle);
                seasonEpisodeText.setText("Season " + season + ", Episode " + episode);
                episodeTitleText.setText(tmdbTVEpisode.getEpisodeName());
                episodeSummaryText.setText(tmdbTVEpisode.getOverview());
                airedOnText.setText("Aired on: " + getProperDateFormat(tmdbTVEpisode.getAiredOn()));
                // The adapter is created only here, once, on the success path; FetchTorrentTask
                // later clears and refills this same instance.
                listViewAdapter = new ListViewAdapter(EpisodeDetailsActivity.this, R.id.torrentlist, torrents);
                torrentListView.setAdapter(listViewAdapter);
                torrentTitleText.setText("Available torrents");
                Picasso.get().load(portraitPicUrl).into(target);
                divider.setVisibility(View.VISIBLE);
                // The source labels appear only after the adapter exists, so a tap cannot reach
                // FetchTorrentTask.onPreExecute while listViewAdapter is still null.
                source1.setVisibility(View.VISIBLE);
                source2.setVisibility(View.VISIBLE);
                source3.setVisibility(View.VISIBLE);

            } else {
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, "Failed to fetch Episode details.");
            }

            // Hidden in every outcome, success or error.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // Labels start hidden, and invisible views receive no clicks, so no source fetch can
            // start before the episode data has loaded.
            source1.setVisibility(View.INVISIBLE);
            source2.setVisibility(View.INVISIBLE);
            source3.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            divider.setVisibility(View.INVISIBLE);
        }
    }
    private class FetchTorrentTask extends AsyncTask<Void, Void, Void> {
        private int sourceId;
        private IOException ioException = null;
        private SiteNotWorking siteNotWorking = null;
        private SSLProtocolException sslError = null;
        private SocketException socketException = null;

        FetchTorrentTask(int sourceId) {
            this.sourceId = sourceId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Prints the proxy flags to standard output; they have no effect on control flow.
                System.out.println("Use proxy for Eztv: " + settings.getUseProxyForEztv());
                System.out.println("Use proxy for Zooqle: " + settings.getUseProxyForZooqle());
                System.out.println("Use proxy for TPB: " + settings.getUseProxyForTPB());
                // sourceId is the view id of the tapped source label. Any id other than source1 or
                // source2 goes to ThePirateBay.
                if (sourceId == R.id.source1) {
                    if (settings.getUseProxyForEztv()) {
                        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(), settings.getTorProxyPort()));
                        EzTV ezTV = new EzTV(settings.getEztvSiteLink(), proxy);
                        torrents = ezTV.getTVTorrents(tvTitle, season, episode);
                    } else {
                        EzTV ezTV = new EzTV(settings.getEztvSiteLink());
                        torrents = ezTV.getTVTorrents(tvTitle, season, episode);
                    }
                } else if (sourceId == R.id.source2) {
                    if (settings.getUseProxyForZooqle()) {
                        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(), settings.getTorProxyPort()));
                        Zooqle zooqle = new Zooqle(settings.getZooqleSiteLink(), proxy);
                        torrents = zooqle.getTVTorrents(tvTitle, season, episode);
                    } else {
                        Zooqle zooqle = new Zooqle(settings.getZooqleSiteLink());
                        torrents = zooqle.getTVTorrents(tvTitle, season, episode);
                    }
                } else {
                    if (settings.getUseProxyForTPB()) {
                        System.out.println("Using proxy for ThePirateBay: ");
                        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(settings.getTorProxyAddress(), settings.getTorProxyPort()));
                        ThePirateBay thePirateBay = new ThePirateBay(settings.getTPBSiteLink(), proxy);
                        torrents = thePirateBay.getTVTorrents(tvTitle, season, episode);
                    } else {
                        ThePirateBay thePirateBay = new ThePirateBay(settings.getTPBSiteLink());
                        torrents = thePirateBay.getTVTorrents(tvTitle, season, episode);
                    }
                }
            } catch (SocketException e) {
                socketException = e;
            } catch (SSLProtocolException e) {
                sslError = e;
            } catch (IOException e) {
                ioException = e;
            } catch (SiteNotWorking siteNotWorking) {
                FetchTorrentTask.this.siteNotWorking = siteNotWorking;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The checks run in a fixed priority; only one dialog is shown, and the list is
            // refilled only when no error occurred and at least one torrent came back.
            if (siteNotWorking != null) {
                String message = siteNotWorking.getSiteLink() + " is not reachable. Maybe the site is down or your ISP might have blocked it. Try using Tor proxy or any VPN.";
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, message);
                failedTorrentText.setVisibility(View.VISIBLE);
            } else if (sslError != null) {
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, "There is a problem in establishing a connection. If you think the site is blocked, then try using Tor proxy or any VPN.");
                failedTorrentText.setVisibility(View.VISIBLE);
            } else if (socketException != null) {
                // A SocketException is reported as a proxy problem, even when no proxy was
                // configured for the chosen site.
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, "Problem with connecting to Tor proxy. Make sure the proxy is running and you have set the host and port correctly in the settings.");
                failedTorrentText.setVisibility(View.VISIBLE);
            } else if (ioException != null) {
                ErrorDialog.showDialog(EpisodeDetailsActivity.this, "Unexpected error occurred. Sorry :(");
                ioException.printStackTrace();
                failedTorrentText.setVisibility(View.VISIBLE);
            } else if (torrents.size() == 0) {
                failedTorrentText.setVisibility(View.VISIBLE);
            } else {
                // The adapter was cleared in onPreExecute, so this adds only the new source's
                // results.
                listViewAdapter.addAll(torrents);
                listViewAdapter.notifyDataSetChanged();
                torrentListView.setVisibility(View.VISIBLE);
            }

            torrentProgressBar.setVisibility(View.INVISIBLE);

        }

        @Override
        protected void onPreExecute() {
            // Both the adapter and the shared list are emptied before the fetch starts, so a
            // failed or empty fetch leaves nothing from the previous source to click.
            listViewAdapter.clear();
            torrents.clear();
            torrentProgressBar.setVisibility(View.VISIBLE);
            torrentListView.setVisibility(View.INVISIBLE);
            failedTorrentText.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Converts TMDB's "yyyy-MM-dd" to "dd-MM-yyyy", e.g. "2019-03-07" becomes "07-03-2019". A
     * string that does not parse is returned unchanged, so the aired-on line still shows
     * something.
     */
    private String getProperDateFormat(String date) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat resultFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date resultDate = originalFormat.parse(date);
            return resultFormat.format(resultDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }

    }
}
