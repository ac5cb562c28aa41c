/*
 * Stand-in for the video-player plugin's player interface: the calls the plugin makes on a player
 * it created (play, pause, position, volume, speed, tracks and ranges).
 */
package unnamed;

public interface VideoPlayerBackend {

    void play();

    void pause();

    void stop();

    void seekTo(long position);

    long getPosition();

    long getBufferedPosition();

    void setVolume(double value);

    void setPlaybackSpeed(double value);

    void setLooping(boolean looping);

    void setPlaybackRange(long start, long end);

    void setBufferRange(long start, long end);

    TrackInfoList getTracks();

    TrackSelectionList getTrackSelections();
}
