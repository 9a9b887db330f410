/*
 * A checked exception that carries, besides its message, the link of the site it concerns.
 */
package com.ralvono.torrentfetcher.exceptions;

public class SiteNotWorking extends Exception {

    private String siteLink;

    public SiteNotWorking(String message, String siteLink)
    {
        super(message);
        this.siteLink = siteLink;
    }

    public String getSiteLink() {
        return siteLink;
    }
}
