/*
 * One frame of a RES1 stream as the reader parsed it: whether it is video (header byte 0 is 1),
 * whether it is a key frame, its codec type (1 H.264, 2 H.265, 10 G.711 A-law, 11 G.711 mu-law,
 * 12 AAC/ADTS, -1 the end marker of a recording), its pts in microseconds and its payload.
 */
package unnamed;

public final class VideoFrame {

    public final boolean video;
    public final boolean keyFrame;
    public final int type;
    public final long ptsUs;
    public final byte[] data;

    public VideoFrame(boolean video, boolean keyFrame, int type, long ptsUs, byte[] data) {
        this.video = video;
        this.keyFrame = keyFrame;
        this.type = type;
        this.ptsUs = ptsUs;
        this.data = data;
    }
}
