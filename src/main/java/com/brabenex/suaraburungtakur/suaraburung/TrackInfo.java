package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Tags of an audio file. A field is null when the file has no such tag; dialog 2 hides null or
 * empty rows.
 */
final class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
}
