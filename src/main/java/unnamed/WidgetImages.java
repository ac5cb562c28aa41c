/*
 * Loads a widget picture from a file, scaled down so that neither side exceeds the given size; an
 * empty path or a file that does not decode gives null, and the widget leaves that picture out.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class WidgetImages {

    private WidgetImages() {
    }

    public static Bitmap load(int maxSide, String path) {
        if (path.length() == 0) {
            return null;
        }
        Bitmap poza = BitmapFactory.decodeFile(path);
        if (poza == null) {
            return null;
        }
        int latura = Math.max(poza.getWidth(), poza.getHeight());
        if (latura <= maxSide) {
            return poza;
        }
        return Bitmap.createScaledBitmap(
                poza,
                Math.max(1, poza.getWidth() * maxSide / latura),
                Math.max(1, poza.getHeight() * maxSide / latura),
                true
        );
    }
}
