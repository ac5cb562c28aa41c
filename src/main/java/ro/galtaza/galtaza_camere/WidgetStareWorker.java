/*
 * Runs as a background job that refreshes the widget state. It posts the stored key to the server,
 * parses the JSON reply, writes the derived texts to HomeWidgetPreferences and tells WidgetUpdates
 * the data changed. Nothing is sent when the key is empty or WidgetUpdates reports the widgets
 * inactive. A 401 reply clears the key so later runs stop at that first check. Other non-200
 * statuses and all exceptions give WorkError.
 */
package ro.galtaza.galtaza_camere;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.Closeables;
import unnamed.Encodings;
import unnamed.Texts;
import unnamed.WidgetUpdates;
import unnamed.WorkError;
import unnamed.WorkResult;
import unnamed.WorkSuccess;

// Cere starea camerelor de la server (act=widget_stare, cheia "wt") și o scrie
// în preferințele widget-urilor.
public final class WidgetStareWorker extends Worker {

    public WidgetStareWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final WorkResult doWork() {
        Context appContext = getApplicationContext();
        SharedPreferences widgetData = appContext.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
        );
        String wt = widgetData.getString("wt", "");
        if (wt == null) {

            wt = "";
        }
        if (wt.length() == 0 || !WidgetUpdates.isActive(appContext)) {
            return new WorkSuccess(); // fără cheie sau inactiv → nicio cerere
        }
        String api = widgetData.getString("api", "");
        if (api == null) {

            api = "";
        }
        // An empty api preference falls back to the built-in endpoint.
        String endpoint = api.length() == 0
                ? "https://app.example/app/v1.php"
                : api;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("POST");
            // Connect and read timeouts of 10 and 15 seconds limit how long one run can block on
            // the network.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream outputStream = conn.getOutputStream();
            try {
                // The body is a JSON object with act set to widget_stare and wt set to the stored
                // key.
                String bodyString = new JSONObject()
                        .put("act", "widget_stare")
                        .put("wt", wt)
                        .toString();
                // .getBytes() dă platform charset
                byte[] bytes = bodyString.getBytes(Encodings.CHARSET);
                outputStream.write(bytes);
            } catch (Throwable th) {
                // If the write fails, the stream is closed with the original error kept, which is
                // then rethrown to the outer catch and ends in WorkError.
                Closeables.closeFinally(outputStream, th);
                throw th;
            }
            // Closing the output stream ends the request body before getResponseCode sends the
            // request and waits for the reply.
            outputStream.close();
            int code = conn.getResponseCode();
            // For status 400 and above the reply comes from the error stream, because
            // getInputStream throws on error codes; getErrorStream may return null, which leaves
            // responseText empty.
            InputStream body = code < 400
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String responseText = "";
            if (body != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        body,
                        Encodings.CHARSET
                );
                BufferedReader br = new BufferedReader(inputStreamReader, 8192);
                try {
                    StringWriter stringWriter = new StringWriter();
                    char[] buffer = new char[8192];
                    // The reply is read in chunks of up to 8192 chars until read returns -1, and
                    // each chunk is appended to the writer.
                    int read = br.read(buffer);
                    while (read >= 0) {
                        stringWriter.write(buffer, 0, read);
                        read = br.read(buffer);
                    }
                    responseText = stringWriter.toString();
                } catch (Throwable th) {
                    Closeables.closeFinally(br, th);
                    throw th;
                }
                br.close();
            }

            conn.disconnect();
            // The 401 check comes before the 200 check, so a rejected key resets the widgets and
            // ends in success rather than WorkError.
            if (code == 401) {
                // cheia nu mai e acceptată → revino la starea neconfigurată
                widgetData.edit()
                        .putString("wt", "")
                        .putString("titlu", "Vizor \u00b7 deschide aplica\u021bia")
                        .putString(
                                "detalii",
                                "Starea nu se mai cite\u0219te p\u00e2n\u0103 te conectezi"
                        )
                        .apply();
                WidgetUpdates.dataChanged(appContext);
                return new WorkSuccess();
            }
            if (code != 200) {
                return new WorkError();
            }
            // A body that is not valid JSON, including an empty one, throws here and reaches
            // WorkError through the outer catch.
            JSONObject json = new JSONObject(responseText);
            String stare = json.optString("stare", "");
            String nume = Texts.trim(json.optString("nume", "")).toString();
            // The refresh time is the device clock formatted as hours and minutes with Locale.ROOT
            // and is passed on to detailsText.
            String ora = new SimpleDateFormat("HH:mm", Locale.ROOT)
                    .format(new Date());
            int total = json.optInt("total", 0);
            // Problems are total minus online, with missing keys read as 0; for example, total 5
            // and online 3 give 2, stored below as 2 probleme, while 0 or a negative result stores
            // an empty string.
            int potentialProblems = total - json.optInt("online", 0);
            // stare is stored before it is rewritten below, so the stare key keeps the server's
            // text and only titlu gets the combined form.
            SharedPreferences.Editor editor = widgetData.edit().putString("stare", stare);
            // A non-blank name makes the title the name, a dot and the lowercased state; for
            // example, nume Casa and stare Armat give Casa · armat, while an empty name leaves the
            // state unchanged.
            if (nume.length() != 0) {
                stare = stare.toLowerCase(Locale.ROOT);
                stare = new StringBuilder(nume).append(" \u00b7 ").append(stare).toString();
            }
            // armat is stored as da or nu, the two strings the large widget compares against.
            editor.putString("titlu", stare)
                    .putString(
                            "armat",
                            json.optBoolean("armat", false) ? "da" : "nu"
                    );
            int online = json.optInt("online", 0);
            String ultima = json.optString("ultima", "");
            // detalii combines the online and total counts with the refresh time, and an empty
            // ultima is replaced by a fixed text saying there was no recent detection.
            editor.putString(
                            "detalii",
                            WidgetUpdates.detailsText(online, total, ora)
                    )
                    .putString(
                            "probleme",
                            potentialProblems <= 0
                                    ? ""
                                    : potentialProblems == 1
                                    ? "1 problem\u0103"
                                    : potentialProblems + " probleme"
                    )
                    .putString(
                            "ultima",
                            ultima.length() == 0
                                    ? "Nicio detec\u021bie recent\u0103"
                                    : ultima
                    )
                    .apply();
            // dataChanged comes after apply, which updates the in-memory preferences at once, so
            // redrawn widgets read the values just written.
            WidgetUpdates.dataChanged(appContext);
            return new WorkSuccess();
        } catch (Throwable e) {
            // Any throwable, from the network, a cast or JSON parsing, ends the run with
            // WorkError.
            return new WorkError();
        }

    }
}
