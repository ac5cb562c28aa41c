/*
 * Keeps the record of whether any widget is placed, in HomeWidgetPreferences, so the worker asks
 * the server only while one is, and redraws every widget of this package after new data.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public final class WidgetUpdates {

    private static final String ACTIVE = "widget_activ";

    private WidgetUpdates() {
    }

    public static void onWidgetsUpdated(Context context) {
        setActive(context, true);
    }

    public static void onWidgetsDisabled(Context context) {
        setActive(context, false);
    }

    public static boolean isActive(Context context) {
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getBoolean(ACTIVE, false);
    }

    // Fiecare receptor de actualizare din pachet primește id-urile widget-urilor sale.
    public static void dataChanged(Context context) {
        String pachet = context.getPackageName();
        Intent cerere = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(pachet);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (ResolveInfo receptor : context.getPackageManager().queryBroadcastReceivers(cerere, 0)) {
            ComponentName componenta = new ComponentName(pachet, receptor.activityInfo.name);
            int[] ids = manager.getAppWidgetIds(componenta);
            if (ids.length > 0) {
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(componenta)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
    }

    public static String detailsText(int online, int total, String time) {
        return online + "/" + total + " online \u00b7 " + time;
    }

    private static void setActive(Context context, boolean active) {
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().putBoolean(ACTIVE, active).apply();
    }
}
