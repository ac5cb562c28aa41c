/*
 * Checks the platform calls the Flutter side makes on the galtaza/fisiere channel of MainActivity:
 * install permission, sensor rotation, full-screen permission, and opening files through the app's
 * content provider. The call helper builds the argument map and sends it through the engine's
 * messenger. It turns whichever of the three result callbacks fires into one string, so each test
 * compares a single value such as "success:true", "error:fisiere" or "notImplemented". Tests that
 * start an activity then read the intent Robolectric recorded.
 */
package ro.galtaza.galtaza_camere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CallChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Built and taken through setup for every test, so the engine and its messenger exist before
     * call is used.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    // Delivers a call on galtaza/fisiere as the engine side does and returns the answer as text.
    String call(String method, Object... keysAndValues) {
        // Arguments come as alternating key and value; an odd count makes keysAndValues[i + 1]
        // throw, and a non-String key fails the cast.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Read right after send, so these tests expect the reply during the send call itself; a
        // later reply would leave the string empty.
        StringBuilder answer = new StringBuilder();
        activity.engine.executor.messenger.send("galtaza/fisiere", new CallChannel.Call(method, arguments),
                new CallChannel.Result() {
                    public void success(Object value) {
                        answer.append("success:").append(value);
                    }

                    public void error(String code, String message, Object details) {
                        // Only the error code is kept, so tests match on the code alone and ignore
                        // the message and details.
                        answer.append("error:").append(code);
                    }

                    public void notImplemented() {
                        answer.append("notImplemented");
                    }
                });
        return answer.toString();
    }

    @Test
    public void installFromUnknownSourcesIsAskedAndItsSettingOpened() throws Exception {
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, MainActivity.class), 0);
        // The answer to poateInstala follows the package manager's flag, false and then true, so
        // it is read anew on each call.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("success:false", call("poateInstala"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("success:true", call("poateInstala"));
        assertEquals("success:true", call("permisiuneInstalare"));
        // permisiuneInstalare answers true and starts the unknown-sources settings screen for this
        // package, as the next asserts check.
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:ro.galtaza.galtaza_camere", setting.getDataString());
    }

    @Test
    public void sensorRotationFollowsTheOnArgument() {
        assertEquals("success:true", call("rotireSenzor", "on", true));
        // The on argument alone picks the requested orientation: true gives 10, false gives 13.
        assertEquals(10, activity.getRequestedOrientation());
        assertEquals("success:true", call("rotireSenzor", "on", false));
        assertEquals(13, activity.getRequestedOrientation());
    }

    @Test
    public void fullScreenPermissionIsAskedOfTheNotificationManager() {
        // The notification service here allows the app no full-screen intents.
        assertEquals("success:false", call("ecranCompletPermis"));
    }

    @Test
    public void fileUnderProviderPathsOpensInAViewer() throws Exception {
        // A file under the files directory's inregistrari folder, one of the provider's shared
        // paths, with known content to read back.
        File file = new File(activity.getFilesDir(), "inregistrari/raport.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "raport", StandardCharsets.UTF_8);
        assertEquals("success:true", call("deschide", "cale", file.getPath(), "tip", "text/plain"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        Uri uri = view.getData();
        // The file path maps to the provider authority plus the fisiere segment and the path
        // relative to the files directory.
        assertEquals("content://ro.galtaza.galtaza_camere.fisiere/fisiere/inregistrari/raport.txt", uri.toString());
        // Reading through the content resolver shows the provider serves the real bytes under the
        // URI it handed out.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("raport", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        File cached = new File(activity.getCacheDir(), "poza.jpg");
        assertEquals("success:true", call("deschide", "cale", cached.getPath()));
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void fileOutsideProviderPathsOrUnknownMethodAnswersSo() throws Exception {
        File outside = File.createTempFile("afara", ".txt");
        // A temp file lies outside every provider path, so deschide answers with error code
        // fisiere and starts no activity.
        assertEquals("error:fisiere", call("deschide", "cale", outside.getPath(), "tip", "text/plain"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("notImplemented", call("stergeTot"));
    }
}
