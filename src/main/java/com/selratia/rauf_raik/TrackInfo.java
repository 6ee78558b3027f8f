package com.selratia.rauf_raik;

/**
 * Tags read from an audio file or asset. Any field may be null when the file does not carry it.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
