/*
 * Drives the app under Robolectric from system properties: run builds MainActivity and then, in a
 * fixed order, refreshes the widgets when api is set, sends a channel call when call is set and
 * plays a stream when stream is set. Each step prints what it sees to standard output and asserts
 * nothing. Only the first two steps use the activity; play builds its own player host.
 */
package ro.galtaza.galtaza_camere;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkerParameters;

import io.flutter.view.TextureRegistry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.CallChannel;
import unnamed.EsStreamPlayer;
import unnamed.PlayerHost;

/**
 * The app's start on this machine: Robolectric hosts the app, and this class does the host's part
 * (the engine side, the home screen, the work scheduler, the video-player plugin). Skipped by the
 * default test run; started with -Dtest=AppRun and the properties the README gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the engine that call
        // reaches exists before the later steps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity pornit\u0103");
        if (System.getProperty("api") != null) {
            refreshWidgets(activity, System.getProperty("api"), System.getProperty("wt", ""));
        }
        if (System.getProperty("call") != null) {
            call(activity, System.getProperty("call"));
        }
        if (System.getProperty("stream") != null) {
            // seconds defaults to 5; a value that is not a whole number throws
            // NumberFormatException before playback starts.
            play(System.getProperty("stream"), Integer.parseInt(System.getProperty("seconds", "5")));
        }
    }

    // Stores api and wt as the engine side does, places one of each widget and runs the worker.
    static void refreshWidgets(MainActivity activity, String api, String wt) throws Exception {
        // apply() writes to disk later, but the in-memory preferences already hold both values
        // when the worker reads them in this process.
        activity.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                .putString("api", api).putString("wt", wt).apply();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // Placing both widgets before the worker runs matters for dataChanged, which only
        // broadcasts to a receiver that has widget ids.
        int mare = widgets.createWidget(GaltazaWidget.class, 2131493610);
        int mic = widgets.createWidget(GaltazaWidgetMic.class, 2131493611);
        System.out.println("rezultat: " + new WidgetStareWorker(activity.getApplication(), new WorkerParameters())
                .doWork().getClass().getSimpleName());
        // Runs between the worker and the prints, so anything it delivers reaches the widget views
        // before they are read.
        WidgetsTest.deliverBroadcasts(activity.getApplication());
        System.out.println("widget mare:");
        printTexts(widgets.getViewFor(mare));
        System.out.println("widget mic:");
        printTexts(widgets.getViewFor(mic));
    }

    static void printTexts(View view) {
        // Walks the view tree depth first; a view that is not visible is skipped together with all
        // its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints with an empty name, since there is no resource entry to look
        // up.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("  " + name + ": [imagine]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // "method k=v ...": true and false become booleans; {files} stands for the app's files folder,
    // where the engine side keeps what it downloads (a missing file there is made with a line of text).
    static void call(MainActivity activity, String text) throws Exception {
        // Example: "list dir={files}/a.txt" gives method list and argument dir set to the files
        // folder path followed by /a.txt, and creates that file if it is missing.
        String[] words = text.trim().split("\\s+");
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            // The limit of 2 keeps any further = inside the value; every word after the first must
            // contain =, since pair[1] is read without a check.
            String[] pair = words[i].split("=", 2);
            String value = pair[1].replace("{files}", activity.getFilesDir().getPath());
            // Only the exact texts true and false become Booleans; every other value, numbers
            // included, stays a String.
            arguments.put(pair[0], value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
            File file = new File(value);
            // The test uses pair[1], before substitution, so only values that begin with {files}
            // can create a file, and its parent folders are made first.
            if (pair[1].startsWith("{files}") && !file.exists()) {
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), "fi\u0219ier de prob\u0103\n");
            }
        }
        System.out.println("apel: " + words[0] + " " + arguments);
        activity.engine.executor.messenger.send("galtaza/fisiere", new CallChannel.Call(words[0], arguments),
                new CallChannel.Result() {
                    public void success(Object value) {
                        System.out.println("r\u0103spuns: success " + value);
                    }

                    public void error(String code, String message, Object details) {
                        System.out.println("r\u0103spuns: error " + code + " " + message);
                    }

                    public void notImplemented() {
                        System.out.println("r\u0103spuns: notImplemented");
                    }
                });
        System.out.println("orientare cerut\u0103: " + activity.getRequestedOrientation());
        // getNextStartedActivity removes each intent it returns, so the loop ends when the queue
        // is empty and every started activity is printed once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent pornit: " + started.getAction() + " " + started.getData()
                    + " tip=" + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags()));
        }
    }

    // Plays the stream as the video-player plugin does, on a plain surface, printing its events.
    static void play(String url, int seconds) throws Exception {
        PlayerHost host = new PlayerHost();
        // The sink is set before the player exists, so events from its very first start are
        // printed too.
        host.events.sink = event -> System.out.println("eveniment: " + event);
        EsStreamPlayer player = new EsStreamPlayer(host,
                new TextureRegistry.PlainSurfaceProducer(new SurfaceTexture(0)), url, new HashMap<>(), "AppRun");
        player.disposeListener = () -> System.out.println("eveniment: dispose");
        player.play();
        // Runs seconds times 10 rounds of 100 ms, so the default 5 gives 50 rounds; each round
        // lets the worker threads run, then advances the main looper so posted tasks such as the 6
        // s watchdog fire.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("pozi\u021bie: " + player.getPosition() + " ms, \u00een buffer: "
                + player.getBufferedPosition() + " ms");
        System.out.println("diagnostic: " + player.diagnostics());
        // Closing before the last idle means tasks still posted that check closed, such as the
        // watchdog, return without acting.
        player.close();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
