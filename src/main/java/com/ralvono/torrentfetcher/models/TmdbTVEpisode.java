/*
 * Holds one Tmdb episode's details, each set once in the constructor and read through getters,
 * with no setters. The constructor also builds two poster URLs by appending the poster path to two
 * fixed Tmdb image base addresses, one sized for portrait and one for landscape.
 */
package com.ralvono.torrentfetcher.models;

import java.net.MalformedURLException;
import java.net.URL;

public class TmdbTVEpisode {

    private int episodeNumber;
    private int seasonNumber;
    private String episodeName;
    private String overview;
    private String tmdbTVid;
    private String airedOn;
    private URL portraitPoster;
    private URL landscapePoster;

    /**
     * The declared MalformedURLException can only come from the two URL constructors below.
     */
    public TmdbTVEpisode(int episodeNumber, int seasonNumber, String episodeName, String overview,
                         String tmdbTVid, String airedOn, String posterPath)
            throws MalformedURLException
    {
        this.episodeNumber = episodeNumber;
        this.seasonNumber = seasonNumber;
        this.episodeName = episodeName;
        this.overview = overview;
        this.tmdbTVid = tmdbTVid;
        this.airedOn = airedOn;

        // A null path or the literal text "null" leaves both URLs null, so callers must check
        // before use; a path "/abc.jpg" gives the portrait URL ending in
        // "w600_and_h900_bestv2/abc.jpg".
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

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public String getOverview() {
        return overview;
    }

    public String getTmdbTVid() {
        return tmdbTVid;
    }

    public String getAiredOn() {
        return airedOn;
    }

    public URL getPortraitPoster() {
        return portraitPoster;
    }

    public URL getLandscapePoster() {
        return landscapePoster;
    }
}
