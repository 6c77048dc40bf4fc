package col.cole;

/**
 * What a stream's status page says is playing.
 */
public class TrackInfo {
    public final String song;

    public TrackInfo(String song) {
        this.song = song;
    }
}
