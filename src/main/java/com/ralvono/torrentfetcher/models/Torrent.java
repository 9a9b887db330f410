/*
 * An immutable record of one torrent: info hash, magnet link, source, quality and size text, and
 * seed count, all set in the constructor.
 */
package com.ralvono.torrentfetcher.models;

public class Torrent {

    private String infoHash;
    private String magnetLink;
    private String source;
    private String videoQuality;
    private String videoSize;
    /**
     * Stored exactly as passed, with no range check, so a negative count is kept.
     */
    private int seeds;

    public Torrent(String infoHash, String magnetLink, String source, String videoQuality,
                   String videoSize, int seeds)
    {
        this.infoHash = infoHash;
        this.magnetLink = magnetLink;
        this.source = source;
        this.videoQuality = videoQuality;
        this.videoSize = videoSize;
        this.seeds = seeds;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public String getMagnetLink() {
        return magnetLink;
    }

    public String getSource() {
        return source;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public String getVideoSize() {
        return videoSize;
    }

    /**
     * Returns the seeds field; the getter's name differs from the field's.
     */
    public int getNumberOfSeeds() {
        return seeds;
    }
}
