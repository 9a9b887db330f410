/*
 * Shows one TV show, picked by the "tmdbId" intent extra, as a poster, a title, a summary and an
 * expandable list of seasons. ListSeasonsTask fetches the show info and its season list from TMDB,
 * and only then builds the list adapter. Episodes load lazily: expanding a group starts
 * ListEpisodesTask, which stores the episode labels under that group's season label. It then tells
 * the adapter to refresh. Clicking an episode opens EpisodeDetailsActivity and passes the show,
 * the season label and the episode label.
 */
package com.ralvono;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.ralvono.torrentfetcher.models.TmdbTV;
import com.ralvono.torrentfetcher.models.TmdbTVEpisode;
import com.ralvono.torrentfetcher.models.TmdbTVSeason;
import com.ralvono.torrentfetcher.utils.TmdbFetcher;
import com.ralvono.utils.Settings;
import com.ralvono.viewadapters.ExpandableListViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TVDetailsActivity extends AppCompatActivity {

    private ExpandableListView expandableListView;
    private ExpandableListAdapter expandableListAdapter;
    private List<String> expandableListTitle;
    /**
     * Maps a season label from expandableListTitle to its episode labels. ListEpisodesTask fills
     * it per group, and the child click listener reads it back using the same label as the key.
     */
    private HashMap<String, List<String>> expandableListDetail;
    private ProgressBar listProgressBar;
    private ImageView poster;
    private TextView summaryText;
    private TextView tvTitle;
    /**
     * Keyed by group position; true means an episode load for that group has already been started.
     */
    private SparseBooleanArray sparseBooleanArray;

    private Settings settings;

    private String portraitPicUrl;

    private String tmdbId;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvdetails);
        expandableListDetail = new HashMap<>();
        sparseBooleanArray = new SparseBooleanArray();
        expandableListView = findViewById(R.id.expandableListView);
        LayoutInflater inflater = getLayoutInflater();
        // The header holding the ad is inflated without a parent and added in onCreate, before
        // configureExpandableListView sets the adapter.
        View listHeaderView = inflater.inflate(R.layout.expandable_list_header, null, false);
        adView = listHeaderView.findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        expandableListView.addHeaderView(listHeaderView);
        listProgressBar = findViewById(R.id.progressBar3);
        poster = findViewById(R.id.poster);
        summaryText = findViewById(R.id.summary);
        tvTitle = findViewById(R.id.tvtitle);
        // getStringExtra returns null when the extra is absent, and the id is passed to every TMDB
        // call without being checked.
        tmdbId = getIntent().getStringExtra("tmdbId");
        settings = new Settings(this);
        new ListSeasonsTask().execute();
    }

    /**
     * Needs expandableListTitle to be set already, so it is only called from
     * ListSeasonsTask.onPostExecute after the seasons have loaded.
     */
    private void configureExpandableListView() {
        expandableListAdapter = new ExpandableListViewAdapter(this, expandableListTitle, expandableListDetail);
        expandableListView.setAdapter(expandableListAdapter);

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The flag is set before the task starts, so expanding the group again while it
                // loads does not start a second load. A failed load clears the flag, so expanding
                // the group again retries it.
                if(sparseBooleanArray.get(groupPosition)){
                    return;
                }
                Toast.makeText(getApplicationContext(), "Loading", Toast.LENGTH_SHORT).show();
                sparseBooleanArray.put(groupPosition, true);
                new ListEpisodesTask(groupPosition).execute();
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Season and episode are passed as display labels such as "Season 3" and "Episode
                // 5", not as numbers. The title is passed as the CharSequence currently shown.
                Intent intent = new Intent(TVDetailsActivity.this, EpisodeDetailsActivity.class);
                intent.putExtra("tmdbId", tmdbId);
                intent.putExtra("tvTitle", tvTitle.getText());
                intent.putExtra("portraitPicUrl", portraitPicUrl);
                intent.putExtra("season", expandableListTitle.get(groupPosition));
                intent.putExtra("episode", expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition));
                startActivity(intent);
                // Returning false leaves the click unconsumed, so the list's default click
                // handling still runs.
                return false;
            }
        });
    }

    private class ListSeasonsTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Set in doInBackground and read in onPostExecute to fill the poster, title and summary.
         */
        private TmdbTV tmdbTV = null;

        @Override
        protected void onPreExecute() {
            listProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Only IOException is caught here, and a null return tells onPostExecute that the load
            // failed.
            try {
                TmdbFetcher tmdbFetcher = new TmdbFetcher(settings.getTmdbAPIKey());
                tmdbTV = tmdbFetcher.getTVInfo(tmdbId);
                ArrayList<TmdbTVSeason> seasons = tmdbFetcher.getTmdbTVSeasons(tmdbId);
                List<String> seasonsAsString = new ArrayList<>();
                for(TmdbTVSeason tmdbTVSeason : seasons) {
                    // The label format "Season " plus the number is parsed back by
                    // ListEpisodesTask, which strips the non-digits.
                    seasonsAsString.add("Season " + tmdbTVSeason.getSeasonNumber());
                }
                return  seasonsAsString;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if(result == null) {
                Toast.makeText(getBaseContext(), "Oops! Something went wrong :(", Toast.LENGTH_LONG).show();
                listProgressBar.setVisibility(View.INVISIBLE);
                return;
            }
            expandableListTitle = result;
            configureExpandableListView();

            // Loads the landscape image into the header poster. The portrait URL is only stored so
            // it can be forwarded to the episode screen.
            Picasso.get().load(tmdbTV.getLandscapePoster().toString()).into(poster);
            portraitPicUrl = tmdbTV.getPortraitPoster().toString();
            tvTitle.setText(tmdbTV.getName());
            summaryText.setText(tmdbTV.getOverview());
            listProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private class ListEpisodesTask extends AsyncTask<Void, Void, List<String>> {
        private int groupPosition;

        private ListEpisodesTask(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                System.out.println("fetching episodes in background");
                TmdbFetcher tmdbFetcher = new TmdbFetcher(settings.getTmdbAPIKey());
                // Removing every non-digit turns a label back into its season number. For example,
                // "Season 12" becomes "12" and then 12.
                String season = expandableListTitle.get(groupPosition).replaceAll("[\\D]", "");

                int seasonNumber = Integer.parseInt(season);
                ArrayList<TmdbTVEpisode> episodes = tmdbFetcher.getTmdbTVEpisodes(tmdbId, seasonNumber);
                System.out.println("fetching episodes for the season: " + seasonNumber);
                List<String> episodesAsString = new ArrayList<>();
                for(TmdbTVEpisode tmdbTVEpisode : episodes) {
                    episodesAsString.add("Episode " + tmdbTVEpisode.getEpisodeNumber());
                }
                return  episodesAsString;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            System.out.println("completed fetching episodes");
            if(result == null) {
                Toast.makeText(getBaseContext(), "Oops! Something went wrong :(", Toast.LENGTH_LONG).show();
                sparseBooleanArray.delete(groupPosition);
            }
            // Stores the result under the group's season label, and notifyDataSetChanged then
            // makes the adapter redraw the expanded group with its children.
            expandableListDetail.put(expandableListTitle.get(groupPosition), result);

            ((BaseExpandableListAdapter) expandableListAdapter).notifyDataSetChanged();
        }
    }
}
