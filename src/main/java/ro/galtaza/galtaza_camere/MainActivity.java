/*
 * Answers calls from the Dart side on the galtaza/fisiere method channel, which is registered on
 * the engine each time it is configured. Each call name picks one branch that reports exactly one
 * result and then returns. A null name or one that matches no branch ends in notImplemented. Any
 * exception inside a branch becomes an error result with the code fisiere, so the caller always
 * gets an answer.
 */
package ro.galtaza.galtaza_camere;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import unnamed.CallChannel;
import unnamed.Engine;
import unnamed.EngineActivity;
import unnamed.EngineFragment;
import unnamed.Equality;
import unnamed.PluginRegistrant;

// Canalul "galtaza/fisiere": instalarea actualizărilor, rotirea ecranului,
// permisiunea de ecran complet și deschiderea fișierelor.
public final class MainActivity extends EngineActivity {

    @Override
    public final void configureFlutterEngine(Engine flutterEngine) {
        // The cached fragment is preferred, and the fragment manager is searched by tag only when
        // none is cached.
        EngineFragment fragmentul = this.cachedFragment;
        if (fragmentul == null) {
            fragmentul = (EngineFragment) fragmentManager().findFragmentByTag("flutter_fragment");
        }
        boolean motorulNuVineDinFragment = fragmentul == null || !fragmentul.delegate.engineInjected;
        if (motorulNuVineDinFragment) {
            // plugin-urile se înregistrează doar când motorul nu vine din fragment
            PluginRegistrant.register(flutterEngine);
        }
        new CallChannel(
                flutterEngine.executor.messenger,
                "galtaza/fisiere"
        ).setHandler((call, result) -> {
            try {
                String metoda = call.method;
                if (metoda != null) {
                    switch (metoda) {
                        case "poateInstala":
                            // Android 8+: instalarea din surse necunoscute cere permisiune
                            boolean poate = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                    || getPackageManager()
                                        .canRequestPackageInstalls();
                            // The version test comes first, so canRequestPackageInstalls, which
                            // exists only from API 26, is never called on older devices, where the
                            // answer is always true.
                            result.success(poate);
                            return;
                        case "permisiuneInstalare":
                            // deschide setarea Android pentru instalarea din surse necunoscute
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent setarea = new Intent(
                                                android.provider
                                                    .Settings
                                                    .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse(
                                                        "package:"
                                                                + getPackageName()
                                                )
                                        )
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(setarea);
                            }
                            // This reports true whether or not the settings screen was opened, so
                            // the caller has to ask poateInstala again to learn the real
                            // permission state.
                            result.success(true);
                            return;
                        case "rotireSenzor":
                            // Full-sensor rotation is chosen only when the on argument equals
                            // true; a false or missing argument gives the user-rotation value.
                            setRequestedOrientation(
                                    Equality.areEqual(call.argument("on"), true)
                                            ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                                            : ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                            );
                            result.success(true);
                            return;
                        case "ecranCompletPermis":
                            // Android 14+: notificările pe ecran complet pot fi refuzate
                            {
                                NotificationManager nm = getSystemService(
                                        NotificationManager.class
                                );
                                // Below API 34 the answer is true without asking the manager,
                                // since canUseFullScreenIntent is only available from that level.
                                result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                        || nm.canUseFullScreenIntent());
                                return;
                            }
                        case "deschide":
                            // fișierul se dă altor aplicații printr-un FileProvider
                            String cale = (String) call.argument("cale");
                            // A missing cale becomes an empty path. getUriForFile throws
                            // IllegalArgumentException for a file outside the provider's
                            // configured paths, and the catch below turns that into an error
                            // result.
                            File fisierul = new File(
                                    cale != null ? cale : ""
                            );
                            String tipul = (String) call.argument("tip");
                            // A missing tip falls back to the wildcard type, so any viewer can be
                            // offered.
                            String mime = tipul != null ? tipul : "*/*";
                            // The authority is the package name plus .fisiere and must match a
                            // declared provider, otherwise getUriForFile throws.
                            Uri uri = FileProvider.getUriForFile(
                                    MainActivity.this,
                                    getPackageName() + ".fisiere",
                                    fisierul
                            );
                            // Read permission on the content URI lets the chosen viewer open the
                            // file, and the viewer is launched in a new task.
                            Intent i = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, mime)
                                .addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION     // 0x00000001
                                    | Intent.FLAG_ACTIVITY_NEW_TASK           // 0x10000000
                                );
                            // If no app can handle the intent, startActivity throws
                            // ActivityNotFoundException, which is reported as an error instead of
                            // success.
                            startActivity(i);
                            result.success(true);
                            return;
                    }
                }
                result.notImplemented();
            } catch (Exception erori) {
                // getMessage may be null, and then the error carries no message.
                result.error("fisiere", erori.getMessage(), null);
            }
        });
    }
}
