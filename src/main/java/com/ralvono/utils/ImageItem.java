package com.ralvono.utils;

import java.io.Serializable;

/**
 * A poster and the TMDB id of its show. Serializable so that ObjectStore can keep it.
 */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageURL;
    private String tmdbId;

    public ImageItem(String imageURL, String tmdbId) {
        this.imageURL = imageURL;
        this.tmdbId = tmdbId;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getTmdbId() {
        return tmdbId;
    }
}
