/*
 * Receives each TrackInfoResult through its one method, onTrackInfo.
 */
package col.cole;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfoResult trackInfoResult);
}
