/*
 * Builds the tap target of a widget: the package's launch activity opened with ACTION_VIEW on a
 * galtaza link. The link is the intent's data, so each link gets a PendingIntent of its own.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class WidgetLinks {

    private WidgetLinks() {
    }

    public static PendingIntent open(Context context, Uri uri) {
        Intent deschide = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .setAction(Intent.ACTION_VIEW)
                .setData(uri);
        return PendingIntent.getActivity(
                context,
                0,
                deschide,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}
