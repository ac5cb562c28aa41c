/*
 * Draws the compact widget from the same preference values, deciding for each widget whether a
 * picture fits by the minimum width the host reports. The problem line is hidden when it is empty,
 * and one tap target opens the activity link. A resize re-runs the normal update for that single
 * id, so the width test is applied again without waiting for the next refresh.
 */
package ro.galtaza.galtaza_camere;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import unnamed.PreferencesWidgetProvider;
import unnamed.WidgetImages;
import unnamed.WidgetLinks;
import unnamed.WidgetUpdates;

// Widget-ul compact: stare, ultima activitate, probleme și, dacă e loc, o poză.
public final class GaltazaWidgetMic extends PreferencesWidgetProvider {

    @Override
    public final void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds,
            SharedPreferences widgetData
    ) {
        WidgetUpdates.onWidgetsUpdated(context);
        // The worker writes probleme as an empty string, 1 problemă or a count with probleme; an
        // empty value hides the line further down.
        String probleme = widgetData.getString("probleme", "");
        if (probleme == null) {

            probleme = "";
        }
        String pozaKey = widgetData.getString("poza", "");
        // The picture is loaded once for all ids, whether or not any widget turns out wide enough
        // to show it.
        Bitmap poza = WidgetImages.load(
                240,
                pozaKey != null ? pozaKey : ""
        );
        for (int id : appWidgetIds) {
            int lungimea = 0;
            // If the options can't be read, the width stays 0, which hides the picture instead of
            // failing the update.
            try {
                lungimea = appWidgetManager.getAppWidgetOptions(id)
                        .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            } catch (Throwable th) {
            }
            // poza apare doar când widgetul e destul de lat
            boolean folosesteFiguri = poza != null && lungimea >= 220;
            RemoteViews vederile = new RemoteViews(context.getPackageName(), 2131493611);
            vederile.setTextViewText(
                    2131297124,
                    widgetData.getString("stare", "Vizor")
            );
            vederile.setTextViewText(
                    2131297126,
                    widgetData.getString("ultima", "Atinge pentru activitate")
            );
            vederile.setTextViewText(2131297123, probleme);
            // The text and its visibility are both set, so a line that showed problems before is
            // hidden once the count drops to zero.
            vederile.setViewVisibility(
                    2131297123,
                    probleme.length() == 0 ? View.GONE : View.VISIBLE
            );
            // For example, a minimum width of 250 with a loaded picture shows it, while a width of
            // 200, or any width with no picture, hides it.
            if (folosesteFiguri) {
                vederile.setImageViewBitmap(2131297121, poza);
                vederile.setTextViewText(2131297122, widgetData.getString("poza_nume", ""));
            }
            vederile.setViewVisibility(
                    2131297120,
                    folosesteFiguri ? View.VISIBLE : View.GONE
            );
            vederile.setOnClickPendingIntent(
                    2131297125,
                    WidgetLinks.open(
                            context,
                            Uri.parse("galtaza://activitate")
                    )
            );
            appWidgetManager.updateAppWidget(id, vederile);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // redesenează cu noua lățime minimă
        SharedPreferences widgetData = context.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
        );
        // Only the changed id is redrawn, using the HomeWidgetPreferences file in private mode,
        // which is the same file the worker writes.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId}, widgetData);
    }

    @Override
    public final void onDisabled(Context context) {
        // The parent runs first, then WidgetUpdates learns that the last compact widget is gone.
        super.onDisabled(context);
        // ultimul widget a fost șters
        WidgetUpdates.onWidgetsDisabled(context);
    }
}
