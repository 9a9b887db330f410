package com.ralvono.torrentfetcher.models;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * TV show details from Tmdb. Poster URLs are built once in the constructor.
 */
public class TmdbTV {

    private String tmdbTVid;
    private String name;
    private String overview;
    private URL portraitPoster, landscapePoster;

    public TmdbTV(String tmdbTVid, String name, String overview, String posterPath)
            throws MalformedURLException
    {
        this.tmdbTVid = tmdbTVid;
        this.name = name;
        this.overview = overview;

        // Null and the text "null" both mean no poster, leaving both URLs null.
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

    public String getTmdbTVid() {
        return tmdbTVid;
    }

    public String getName() {
        return name;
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
