/*
 * Stand-in for the video-player plugin's list of a player's selected tracks.
 */
package unnamed;

import java.util.List;

public final class TrackSelectionList {

    public final List<Object> selections;

    public TrackSelectionList(List<Object> selections) {
        this.selections = selections;
    }
}
