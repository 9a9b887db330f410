/*
 * Builds a screen with two image lists: a horizontal strip of recently viewed shows and a
 * two-column grid filled from Tmdb with either popular shows or search results. onCreateView binds
 * the views, requests two banner ads, gives each list an adapter and layout manager, and starts
 * the popular fetch; onResume reloads the strip unless search mode is on. Each fetch is an
 * AsyncTask whose onPreExecute empties its adapter and shows a progress bar, whose doInBackground
 * stores a new list in a fragment field, and whose onPostExecute hands that field to the adapter
 * or reports an error. The searchMode flag is read when a recent fetch finishes, so a search
 * started meanwhile keeps the strip hidden.
 */
package com.ralvono.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvono.R;
import com.ralvono.torrentfetcher.models.TmdbTV;
import com.ralvono.torrentfetcher.utils.TmdbFetcher;
import com.ralvono.utils.ErrorDialog;
import com.ralvono.utils.ImageItem;
import com.ralvono.utils.ObjectStore;
import com.ralvono.utils.Settings;
import com.ralvono.viewadapters.HomePageRecyclerViewAdapter;

import java.io.IOException;
import java.util.ArrayList;

public class TVShowFragment extends Fragment {

    /**
     * Name of the object store the recent fetch opens to read recently viewed shows.
     */
    final public static String RECENT_TV_OBJ_STORE = "recent_tv_shows";

    private TextView headingText;
    private RecyclerView recentlyViewedShowsView, popularTVShowsView;
    private LinearLayout recentlyViewedLayout;
    private ProgressBar popularProgressBar, recentProgressBar;
    private AdView adView;
    private HomePageRecyclerViewAdapter popularViewedLayoutAdapter, recentlyViewedLayoutAdapter;
    /**
     * Each list is replaced by its task's background step and passed to an adapter afterwards;
     * popularImageItems can be null after a failed fetch until the next onPreExecute replaces it.
     */
    private ArrayList<ImageItem> popularImageItems = new ArrayList<>(),
            recentlyViewedImageItems = new ArrayList<>();
    /**
     * True while search results are shown; it stops onResume from reloading the strip and stops a
     * recent fetch that ends after a search began from showing it.
     */
    private volatile boolean searchMode = false;
    private Settings settings;
    private AdView adView3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvshows, container, false);

        headingText = view.findViewById(R.id.headingText);

        recentlyViewedShowsView = view.findViewById(R.id.recentlyViewedShows);
        popularTVShowsView = view.findViewById(R.id.popularTVShows);
        recentlyViewedLayout = view.findViewById(R.id.recentlyViewedLayout);
        popularProgressBar = view.findViewById(R.id.popularProgressBar);
        recentProgressBar = view.findViewById(R.id.recentlyViewedProgressBar);
        adView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView3 = view.findViewById(R.id.adView3);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        adView3.loadAd(adRequest2);

        //giving recently viewed layout an adapter
        recentlyViewedLayoutAdapter =
                new HomePageRecyclerViewAdapter(getContext());
        recentlyViewedShowsView.setAdapter(recentlyViewedLayoutAdapter);
        // Horizontal, not reversed, so the strip scrolls sideways.
        LinearLayoutManager myLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false);
        recentlyViewedShowsView.setLayoutManager(myLayoutManager);

        //giving popular tv shows view an adapter
        popularViewedLayoutAdapter =
                new HomePageRecyclerViewAdapter(getContext());
        popularTVShowsView.setAdapter(popularViewedLayoutAdapter);
        // Two columns scrolling vertically; GridLayoutManager inherits the VERTICAL constant from
        // LinearLayoutManager, so the value is the same.
        GridLayoutManager myLayoutManager2 = new GridLayoutManager(getContext(), 2, LinearLayoutManager.VERTICAL, false);
        popularTVShowsView.setLayoutManager(myLayoutManager2);

        // Created before the fetch below starts, because getData reads the Tmdb API key from it on
        // the background thread.
        settings = new Settings(getContext());

        // A null query selects popular shows instead of a search.
        new FetchPopularOrSearchImagesTask(null).execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        System.out.println("onResume of Fragment called!! searchMode="+searchMode);

        // Reloads the strip on every resume so it matches the store; skipped in search mode
        // because the strip must stay hidden then.
        if(!searchMode)
            new FetchRecentImagesTask().execute();
    }

    /**
     * Hides the strip at once and sets the flag; a recent fetch already running sees the flag in
     * onPostExecute and leaves the strip hidden.
     */
    public void startSearchMode()
    {
        recentlyViewedLayout.setVisibility(View.GONE);
        searchMode = true;
    }

    /**
     * Clears the flag and reloads the strip only; the grid is not refetched and keeps what it last
     * showed.
     */
    public void stopSearchMode()
    {
        searchMode = false;
        new FetchRecentImagesTask().execute();
    }

    /**
     * Runs on the background thread: searches when the query is non-null, else loads popular
     * shows, and returns null if the fetcher returned null. Shows without a portrait poster are
     * dropped, so 20 shows with 3 lacking posters give 17 items. An IOException from the fetcher
     * reaches the caller.
     */
    private ArrayList<ImageItem> getData(String searchQuery) throws IOException {

        ArrayList<ImageItem> imageItems = new ArrayList<>();

        // A new fetcher for each call, built with the key the settings hold now.
        TmdbFetcher tmdbFetcher = new TmdbFetcher(settings.getTmdbAPIKey());

        ArrayList<TmdbTV> tvShows;
        if(searchQuery!=null)
            tvShows = tmdbFetcher.searchTVShow(searchQuery);
        else
            tvShows = tmdbFetcher.getPopularTVShows();

        if(tvShows==null)
            return null;

        // Each item pairs the poster URL text with the show's Tmdb id.
        for(TmdbTV tvShow: tvShows) {
            if(tvShow.getPortraitPoster()!=null)
                imageItems.add(new ImageItem(tvShow.getPortraitPoster().toString(), tvShow.getTmdbTVid()));
        }

        return imageItems;
    }

    /**
     * Fills the grid with popular shows for a null query, or with search results otherwise; the
     * query is fixed when the task is built.
     */
    public class FetchPopularOrSearchImagesTask extends AsyncTask<String, Void, Void> {

        private String searchQuery = null;
        private IOException ioException = null;

        public FetchPopularOrSearchImagesTask(String searchQuery){
            this.searchQuery = searchQuery;
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // A null result is turned into an IOException so both failure paths reach one
                // handler, and the field keeps null for onPostExecute to tell them apart.
                popularImageItems = getData(searchQuery);
                if(popularImageItems==null)
                    throw new IOException("There might be some problem with Tmdb API");
            } catch (IOException io)
            {
                io.printStackTrace();
                ioException = io;
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void a) {
            // A null field means the fetcher returned nothing, which gives the API message; a
            // thrown IOException leaves the empty list from onPreExecute in place, which gives the
            // network message.
            if(ioException!=null) {
                if(popularImageItems==null)
                    ErrorDialog.showDialog(getActivity(), "Tmdb API error.");
                else
                    ErrorDialog.showDialog(getActivity(), "There was an expected error. " +
                            "Maybe it is due to network problem or a Tmdb API error.");
                ioException.printStackTrace();
            } else {
                popularViewedLayoutAdapter.setImageItems(popularImageItems);
                popularViewedLayoutAdapter.notifyDataSetChanged();
                // The grid was hidden in onPreExecute and is shown only on success, so after an
                // error it stays invisible.
                popularTVShowsView.setVisibility(View.VISIBLE);

                // An empty result still counts as success and only raises a short notice.
                if(popularImageItems.size()==0)
                    Toast.makeText(getContext(), "No TV shows found", Toast.LENGTH_SHORT).show();
            }

            // Hidden on both paths so the spinner never stays on.
            popularProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // The heading follows the query, so one task serves both modes.
            if(searchQuery==null)
                headingText.setText("Popular TV shows");
            else
                headingText.setText("Search results");
            // Hands the adapter a new empty list, so old results do not show while loading. A new
            // list, because a fetch that got no list left the field null.
            popularImageItems = new ArrayList<>();
            popularViewedLayoutAdapter.setImageItems(popularImageItems);
            popularViewedLayoutAdapter.notifyDataSetChanged();
            popularProgressBar.setVisibility(View.VISIBLE);
            popularTVShowsView.setVisibility(View.INVISIBLE);
        }
    }

    public class FetchRecentImagesTask extends AsyncTask<String, Void, Void> {

        /**
         * Opened in the background step, not in the constructor.
         */
        private ObjectStore<ImageItem> myObjectStore = null;

        public FetchRecentImagesTask(){

        }

        @Override
        protected Void doInBackground(String... params) {
            System.out.println("Getting recently viewed shows");
            try{
                // On IOException recentlyViewedImageItems keeps the list cleared in onPreExecute,
                // so onPostExecute sees size 0 and leaves the strip hidden.
                myObjectStore = new ObjectStore<>(getContext(), RECENT_TV_OBJ_STORE, 5);
                recentlyViewedImageItems = myObjectStore.getAll();
            }catch (IOException io) {
                io.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void a) {

            // With no items, or once a search has started, the strip stays GONE; only the progress
            // bar is hidden.
            if(recentlyViewedImageItems.size()!=0 && !searchMode) {
                System.out.println("fetched recently viewed shows");
                recentlyViewedLayout.setVisibility(View.VISIBLE);
                recentlyViewedLayoutAdapter.setImageItems(recentlyViewedImageItems);
                recentlyViewedLayoutAdapter.notifyDataSetChanged();
            }

            recentProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            recentlyViewedLayout.setVisibility(View.GONE);
            // Empties the current list in place and reattaches it, so the strip shows nothing
            // until the store has been read.
            recentlyViewedImageItems.clear();
            recentlyViewedLayoutAdapter.setImageItems(recentlyViewedImageItems);
            recentlyViewedLayoutAdapter.notifyDataSetChanged();
            recentProgressBar.setVisibility(View.VISIBLE);
        }
    }

}
