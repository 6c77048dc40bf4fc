package col.cole;

/**
 * One track of a Playlist. trackType is "audio" for a file or "shoutcast" for a stream.
 */
public class AudioItem {
    public String title = "";
    public String description = "";
    public String file = "";
    public String trackType = "";

    public AudioItem(String title, String description, String file, String trackType) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.trackType = trackType;
    }
}
