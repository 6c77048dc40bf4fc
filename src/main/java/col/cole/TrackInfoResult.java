package col.cole;

/**
 * The tags read from an audio file.
 */
public class TrackInfoResult {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfoResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
