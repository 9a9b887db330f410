/*
 * Holds one Tmdb season's number, name, episode count, show id and overview, each set once in the
 * constructor, plus two poster URLs built from the poster path. The poster handling matches
 * TmdbTVEpisode, using the same two image base addresses.
 */
package com.ralvono.torrentfetcher.models;

import java.net.MalformedURLException;
import java.net.URL;

public class TmdbTVSeason {

    private int seasonNumber;
    private String seasonName;
    private int numOfEpisodes;
    private String tmdbTVid;
    private String overview;
    private URL portraitPoster, landscapePoster;

    public TmdbTVSeason(int seasonNumber, String seasonName, int numOfEpisodes,
                        String tmdbTVid, String overview, String posterPath) throws MalformedURLException
    {
        this.seasonNumber = seasonNumber;
        this.seasonName = seasonName;
        this.numOfEpisodes = numOfEpisodes;
        this.tmdbTVid = tmdbTVid;
        this.overview = overview;

        // A null path or the text "null" gives null for both URLs; otherwise the path is appended
        // as given, so it must begin with a slash to form a valid address.
        if(posterPath != null && !"null".equals(posterPath)) {
            //create URL for portrait poster
            portraitPoster = new URL("https://image.tmdb.org/t/p/w600_and_h900_bestv2"+posterPath);
            //create URL for landscape poster
            landscapePoster = new URL("https://image.tmdb.org/t/p/w500_and_h282_face"+posterPath);
        } else {
            portraitPoster = null;
            landscapePoster = null;
        }
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getSeasonName() {
        return seasonName;
    }

    public int getNumOfEpisodes() {
        return numOfEpisodes;
    }

    public String getTmdbTVid() {
        return tmdbTVid;
    }

    public String getOverview() {
        return overview;
    }

    public URL getPortraitPoster() {
        return portraitPoster;
    }

    public URL getLandscapePoster() {
        return landscapePoster;
    }
}
