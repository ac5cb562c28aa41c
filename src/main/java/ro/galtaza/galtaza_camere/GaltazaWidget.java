/*
 * Draws the large home-screen widget for every id in the update from string values kept in the
 * widget preferences. Preferences are read and both pictures are loaded once per update. Then a
 * view set is built and pushed for each id, so all instances show the same state. WidgetUpdates is
 * told of each update and of the removal of the last widget, and every tap target opens a galtaza
 * link.
 */
package ro.galtaza.galtaza_camere;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import unnamed.Equality;
import unnamed.PreferencesWidgetProvider;
import unnamed.WidgetImages;
import unnamed.WidgetLinks;
import unnamed.WidgetUpdates;

// Widget-ul mare de pe ecranul principal; desenează starea salvată în preferințe.
public final class GaltazaWidget extends PreferencesWidgetProvider {

    @Override
    public final void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds,
            SharedPreferences widgetData
    ) {
        WidgetUpdates.onWidgetsUpdated(context);
        // Each flag is true only for the exact string da; the worker stores armat as da or nu, and
        // any other or missing value counts as false.
        boolean armat = Equality.areEqual(widgetData.getString("armat", ""), "da");
        boolean areUsa = Equality.areEqual(widgetData.getString("are_usa", ""), "da");
        String cale = widgetData.getString("poza", "");
        // Both images are loaded before the loop, so a batch of several ids loads each picture
        // once; a null bitmap means that picture is left out.
        Bitmap poza = WidgetImages.load(
                480,
                cale != null ? cale : ""
        );
        String cale2 = widgetData.getString("poza2", "");
        Bitmap poza2 = WidgetImages.load(
                480,
                cale2 != null ? cale2 : ""
        );
        for (int id : appWidgetIds) {
            RemoteViews vederile = new RemoteViews(context.getPackageName(), 2131493610);
            // titlul are prioritate față de stare
            String text = widgetData.getString("titlu", null);
            // titlu is null only when the key is absent; the worker writes it after every
            // successful refresh and after a rejected key, so stare and the built-in text are only
            // fallbacks until then.
            if (text == null) {
                text = widgetData.getString("stare", "Vizor \u00b7 apas\u0103 pentru camere");
            }
            vederile.setTextViewText(2131297115, text);
            vederile.setTextViewText(2131297109, widgetData.getString("detalii", ""));
            // The image and its caption are set only when the picture loaded, and the visibility
            // call below uses the same null test.
            if (poza != null) {
                vederile.setImageViewBitmap(2131297110, poza);
                vederile.setTextViewText(2131297113, widgetData.getString("poza_nume", ""));
            }
            if (poza2 != null) {
                vederile.setImageViewBitmap(2131297111, poza2);
                vederile.setTextViewText(2131297112, widgetData.getString("poza2_nume", ""));
            }
            vederile.setViewVisibility(
                    2131297114,
                    poza != null ? View.VISIBLE : View.GONE
            );
            vederile.setViewVisibility(
                    2131297108,
                    poza2 != null ? View.VISIBLE : View.GONE
            );
            // The button's label and its link both come from armat, so the label offering to
            // disarm always sends the disarm link and the arm label always sends the arm link.
            vederile.setTextViewText(
                    2131297106,
                    armat ? "Dezarmeaz\u0103" : "Armeaz\u0103"
            );
            // The door control is shown only when are_usa is da.
            vederile.setViewVisibility(
                    2131297117,
                    areUsa ? View.VISIBLE : View.GONE
            );
            // fiecare atingere deschide aplicația pe legătura potrivită
            vederile.setOnClickPendingIntent(
                    2131297116,
                    WidgetLinks.open(
                            context,
                            Uri.parse("galtaza://camere")
                    )
            );
            vederile.setOnClickPendingIntent(
                    2131297106,
                    WidgetLinks.open(
                            context,
                            Uri.parse(armat
                                    ? "galtaza://dezarmeaza"
                                    : "galtaza://armeaza")
                    )
            );
            vederile.setOnClickPendingIntent(
                    2131297117,
                    WidgetLinks.open(
                            context,
                            Uri.parse("galtaza://usa")
                    )
            );
            appWidgetManager.updateAppWidget(id, vederile);
        }
    }

    @Override
    public final void onDisabled(Context context) {
        // The parent's onDisabled runs first, then WidgetUpdates is told that no instance of this
        // widget remains.
        super.onDisabled(context);
        // ultimul widget a fost șters
        WidgetUpdates.onWidgetsDisabled(context);
    }
}
