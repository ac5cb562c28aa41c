/*
 * Stand-in for the video-player plugin's list of a player's tracks.
 */
package unnamed;

import java.util.List;

public final class TrackInfoList {

    public final List<Object> tracks;

    public TrackInfoList(List<Object> tracks) {
        this.tracks = tracks;
    }
}
