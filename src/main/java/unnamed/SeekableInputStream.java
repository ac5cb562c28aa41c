/*
 * Wraps an InputStream marked at its start, so seek can return to any position: it resets to the
 * mark and skips forward.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SeekableInputStream {

    public final InputStream stream;

    public SeekableInputStream(InputStream stream) {
        this.stream = stream;
        stream.mark(Integer.MAX_VALUE);
    }

    public void seek(long position) throws IOException {
        stream.reset();
        long left = position;
        while (left > 0) {
            long skipped = stream.skip(left);
            if (skipped <= 0) {
                break;
            }
            left -= skipped;
        }
    }

    public int read(byte[] bytes, int offset, int length) throws IOException {
        return stream.read(bytes, offset, length);
    }
}
