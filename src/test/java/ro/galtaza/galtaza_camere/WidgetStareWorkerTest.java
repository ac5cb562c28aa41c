/*
 * Runs WidgetStareWorker against a local status server and checks what it stores in the widget
 * preferences and draws on both widget sizes. Each test writes the server address and key into
 * HomeWidgetPreferences, runs doWork directly, then delivers the broadcasts the worker sent so the
 * widget receivers redraw. The accounts file gives each key a name, armed flag, camera states and
 * last detection. Tests cover the text built from a reply, a rejected key, cases that send no
 * request, and bad server replies.
 */
package ro.galtaza.galtaza_camere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import server.StatusServer;
import unnamed.WorkError;
import unnamed.WorkResult;
import unnamed.WorkSuccess;

@RunWith(RobolectricTestRunner.class)
public class WidgetStareWorkerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds both the worker's inputs (api, wt) and its outputs (stare, titlu, detalii and the
     * rest).
     */
    final SharedPreferences prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    final ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
    StatusServer status;

    @Before
    public void startServer() throws Exception {
        // Each line is key|name|armed|camera=state list|last detection; a blank name or empty last
        // field tests the fallback wording.
        File accounts = folder.newFile("conturi.txt");
        Files.writeString(accounts.toPath(), "cheie-casa|Casa|da|A=online,B=offline,C=offline|Mi\u0219care\n"
                + "cheie-una| |nu|A=online,B=offline|\n"
                + "cheie-toate|Birou|nu|A=online|\n", StandardCharsets.UTF_8);
        // Port 0 lets the server pick a free port, read later through port().
        status = new StatusServer(0, accounts.toPath());
    }

    @After
    public void stopServer() {
        status.stop();
    }

    WorkResult refresh(String api, String wt) throws Exception {
        // apply writes to the in-memory preferences, so the worker reads the new values.
        prefs.edit().putString("api", api).putString("wt", wt).apply();
        WorkResult result = new WidgetStareWorker(app, new WorkerParameters()).doWork();
        // Without this the widgets keep their old views, since the worker only sends update
        // broadcasts.
        WidgetsTest.deliverBroadcasts(app);
        return result;
    }

    WorkResult refresh(String wt) throws Exception {
        return refresh("http://127.0.0.1:" + status.port() + "/app/v1.php", wt);
    }

    @Test
    public void refreshStoresServerStateAndRedrawsBothWidgets() throws Exception {
        int mare = widgets.createWidget(GaltazaWidget.class, 2131493610);
        int mic = widgets.createWidget(GaltazaWidgetMic.class, 2131493611);
        // cheie-casa has one of three cameras online and two offline, which gives "1/3 online"
        // plus a time, and "2 probleme" on the small widget.
        assertTrue(refresh("cheie-casa") instanceof WorkSuccess);
        assertEquals("Armat", prefs.getString("stare", null));
        assertEquals("Casa \u00b7 armat", prefs.getString("titlu", null));
        assertEquals("da", prefs.getString("armat", null));
        assertTrue(prefs.getString("detalii", "").matches("1/3 online \u00b7 \\d\\d:\\d\\d"));
        assertEquals("Mi\u0219care", prefs.getString("ultima", null));
        assertEquals("Casa \u00b7 armat", WidgetsTest.text(widgets.getViewFor(mare), 2131297115));
        assertEquals("2 probleme", WidgetsTest.text(widgets.getViewFor(mic), 2131297123));
    }

    @Test
    public void titleAndProblemWordingFollowTheReply() throws Exception {
        widgets.createWidget(GaltazaWidgetMic.class, 2131493611);
        refresh("cheie-una");
        // With a blank name the title is the state word alone; one offline camera gives the
        // singular, and an empty last field the default text.
        assertEquals("Dezarmat", prefs.getString("titlu", null));
        assertEquals("1 problem\u0103", prefs.getString("probleme", null));
        assertEquals("Nicio detec\u021bie recent\u0103", prefs.getString("ultima", null));
        assertEquals("nu", prefs.getString("armat", null));
        refresh("cheie-toate");
        // When every camera is online the problem text is empty, so it replaces the earlier "1
        // problemă".
        assertEquals("", prefs.getString("probleme", null));
    }

    @Test
    public void rejectedKeyIsClearedAndTheWidgetsSaySo() throws Exception {
        int mare = widgets.createWidget(GaltazaWidget.class, 2131493610);
        // A key missing from the accounts file is rejected; this still ends in WorkSuccess, clears
        // wt and shows the reconnect text.
        assertTrue(refresh("cheie-stearsa") instanceof WorkSuccess);
        assertEquals("", prefs.getString("wt", null));
        assertEquals("Vizor \u00b7 deschide aplica\u021bia", WidgetsTest.text(widgets.getViewFor(mare), 2131297115));
        assertEquals("Starea nu se mai cite\u0219te p\u00e2n\u0103 te conectezi",
                WidgetsTest.text(widgets.getViewFor(mare), 2131297109));
    }

    @Test
    public void noKeyOrNoWidgetSendsNoRequest() throws Exception {
        // With the server stopped, a result of WorkSuccess shows no request was tried.
        status.stop();
        // Any request would now fail and end in WorkError.
        assertTrue(refresh("cheie-casa") instanceof WorkSuccess);
        widgets.createWidget(GaltazaWidget.class, 2131493610);
        // An empty key also skips the request; only a widget plus a key reaches the stopped server
        // and fails.
        assertTrue(refresh("") instanceof WorkSuccess);
        assertTrue(refresh("cheie-casa") instanceof WorkError);
    }

    @Test
    public void otherStatusOrBadBodyIsAnError() throws Exception {
        widgets.createWidget(GaltazaWidget.class, 2131493610);
        // Status and body the handler sends, changed between requests; the handler reads the array
        // each time it runs.
        String[] reply = {"500", "{}"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Status 500 is an error, and so is status 200 with a body that is not JSON.
            assertTrue(refresh(api, "cheie-casa") instanceof WorkError);
            reply[0] = "200";
            reply[1] = "nu e json";
            assertTrue(refresh(api, "cheie-casa") instanceof WorkError);
            // Unlike a rejected key, a failed request keeps the stored key for the next retry.
            assertEquals("cheie-casa", prefs.getString("wt", null));
        } finally {
            server.stop(0);
        }
    }
}
