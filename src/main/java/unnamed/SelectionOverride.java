/*
 * Selects one track: the track type and the index of the track within that type.
 */
package unnamed;

public final class SelectionOverride {

    public final int trackType;
    public final int trackIndex;

    public SelectionOverride(int trackType, int trackIndex) {
        this.trackType = trackType;
        this.trackIndex = trackIndex;
    }
}
