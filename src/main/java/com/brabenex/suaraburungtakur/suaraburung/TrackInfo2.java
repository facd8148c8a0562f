package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Status of a live stream's server, as its status page reports it. empty() is one shared instance
 * that the screens compare by reference.
 */
final class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
