/*
 * Draws GaltazaWidget and GaltazaWidgetMic from values set in HomeWidgetPreferences and checks
 * texts, visibility, click links and resize handling. Each test writes preferences first, then
 * creates a widget so its provider draws at once, and reads the view back through the shadow
 * widget manager. The static helpers text, visibility and deliverBroadcasts are shared with
 * WidgetStareWorkerTest. WidgetUpdates.isActive follows whether widgets are enabled.
 */
package ro.galtaza.galtaza_camere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.WidgetUpdates;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager widgets = shadowOf(manager);
    final SharedPreferences prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    // Hands each broadcast the app sent to a new instance of the receiver it names, as Android
    // delivers a manifest receiver's broadcast.
    static void deliverBroadcasts(Application app) throws Exception {
        // Each broadcast must name a component class with a no-argument constructor; one without a
        // component would throw here.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor()
                    .newInstance()).onReceive(app, intent);
        }
        // Cleared so a later call does not deliver the same broadcasts twice.
        shadowOf(app).clearBroadcastIntents();
    }

    String picture(int width, int height) throws Exception {
        // The width in the name keeps pictures of different sizes from overwriting each other.
        File file = new File(app.getFilesDir(), "poza" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void largeWidgetDrawsStoredStateAndLinks() throws Exception {
        prefs.edit().putString("stare", "Armat").putString("detalii", "3/5 online")
                .putString("poza", picture(960, 540)).putString("poza_nume", "Intrare")
                .putString("armat", "da").putString("are_usa", "da").apply();
        int id = widgets.createWidget(GaltazaWidget.class, 2131493610);
        View view = widgets.getViewFor(id);
        assertEquals("Armat", text(view, 2131297115));
        assertEquals("3/5 online", text(view, 2131297109));
        assertEquals("Intrare", text(view, 2131297113));
        assertEquals(View.VISIBLE, visibility(view, 2131297114));
        assertEquals(View.GONE, visibility(view, 2131297108));
        assertEquals("Dezarmeaz\u0103", text(view, 2131297106));
        assertEquals(View.VISIBLE, visibility(view, 2131297117));
        // Creating the first widget turns periodic updates on; the disabled broadcast at the end
        // turns them off.
        assertTrue(WidgetUpdates.isActive(app));

        view.findViewById(2131297106).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("galtaza://dezarmeaza", opened.getDataString());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // titlu wins over stare; with neither, the built-in text shows; armat nu offers arming.
        prefs.edit().putString("titlu", "Casa \u00b7 armat").putString("armat", "nu").remove("are_usa").apply();
        // A fresh widget is created so the provider draws from the changed preferences.
        view = widgets.getViewFor(widgets.createWidget(GaltazaWidget.class, 2131493610));
        assertEquals("Casa \u00b7 armat", text(view, 2131297115));
        assertEquals("Armeaz\u0103", text(view, 2131297106));
        assertEquals(View.GONE, visibility(view, 2131297117));
        // With every value gone the large widget shows its built-in title and hides the picture
        // view.
        prefs.edit().clear().apply();
        view = widgets.getViewFor(widgets.createWidget(GaltazaWidget.class, 2131493610));
        assertEquals("Vizor \u00b7 apas\u0103 pentru camere", text(view, 2131297115));
        assertEquals(View.GONE, visibility(view, 2131297114));

        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(WidgetUpdates.isActive(app));
    }

    @Test
    public void compactWidgetShowsPictureOnlyWhenWideAndRedrawsOnResize() throws Exception {
        prefs.edit().putString("stare", "Dezarmat").putString("ultima", "Mi\u0219care la 12:30")
                .putString("poza", picture(100, 100)).apply();
        int id = widgets.createWidget(GaltazaWidgetMic.class, 2131493611);
        View view = widgets.getViewFor(id);
        assertEquals("Dezarmat", text(view, 2131297124));
        assertEquals("Mi\u0219care la 12:30", text(view, 2131297126));
        // No probleme value hides that line; the 100-pixel picture view stays hidden while the
        // widget is narrow.
        assertEquals(View.GONE, visibility(view, 2131297123));
        assertEquals(View.GONE, visibility(view, 2131297120));

        prefs.edit().putString("probleme", "2 probleme").apply();
        // A minimum width of 220 shows the picture view, while 219 hides it again, so 220 is the
        // threshold.
        resize(id, 220);
        view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, visibility(view, 2131297120));
        assertEquals("2 probleme", text(view, 2131297123));
        assertEquals(View.VISIBLE, visibility(view, 2131297123));
        resize(id, 219);
        assertEquals(View.GONE, visibility(widgets.getViewFor(id), 2131297120));
    }

    /**
     * Changing options makes the provider redraw, so the next getViewFor reflects the new width.
     */
    void resize(int id, int minWidth) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        manager.updateAppWidgetOptions(id, options);
    }
}
