/*
 * Adapts a SeekableInputStream to MediaDataSource, tracking the stream position so that
 * back-to-back reads need no seek. The size is reported as unknown (-1), and close does nothing.
 */
package unnamed;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamMediaDataSource extends MediaDataSource {

   private long readPosition;
   private final SeekableInputStream source;

   public InputStreamMediaDataSource(SeekableInputStream source) {
      this.source = source;
   }

   @Override
   public void close() {
   }

   @Override
   public long getSize() {
      return -1L;
   }

   @Override
   public int readAt(long position, byte[] data, int offset, int size) {
      InputStream stream = this.source.stream;
      if(size == 0) {
         return 0;
      } else {
         try {
            if(position < 0L) {
               return -1;
            }

            // A jump seeks only when the target lies before readPosition plus available(); any
            // target at or beyond that returns -1 as end of data. After a failed read readPosition
            // is -1, so the next call always seeks.
            if(this.readPosition != position) {
               if(this.readPosition >= 0L && position >= this.readPosition + stream.available()) {
                  return -1;
               }

               this.source.seek(position);
               this.readPosition = position;
            }

            // Reads are capped at available(), so a call may return fewer bytes than requested.
            int readSize = size > stream.available()?stream.available():size;
            int result = this.source.read(data, offset, readSize);
            if(result < 0) {
               this.readPosition = -1L;
               return -1;
            }

            this.readPosition += result;
            return result;
         } catch (IOException e) {
            this.readPosition = -1L;
            return -1;
         }
      }
   }
}
