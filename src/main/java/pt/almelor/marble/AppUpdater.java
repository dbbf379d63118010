/*
 * Fetches a remote JSON version manifest on a background thread, compares its versionCode with the
 * installed one and, on the UI thread, offers a dialog whose Update button opens the download URL
 * in a browser. The same response also sets or clears a server-chosen image mode in the default
 * shared preferences. Tapping "Later" stores the remote versionCode so silent checks stop offering
 * it. Required updates ignore that skip and cannot be cancelled. Failures are reported only when
 * force is true.
 */
package pt.almelor.marble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Actualizador sencillo: consulta un JSON de versión y, si hay versión nueva,
 * ofrece descargar el APK abriendo esa dirección en el navegador.
 */
public final class AppUpdater {

    // --- versión empaquetada ---
    public static int currentVersionCode(Activity a) {
        // Any lookup failure returns 0, so every remote versionCode above 0 then counts as newer.
        try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }
    public static String currentVersionName(Activity a) {
        try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /**
     * @param force   true para mostrar siempre el resultado (aunque se haya saltado
     *                la versión) · false para el chequeo silencioso
     */
    public static void check(final Activity host, final boolean force) {
        // The network call runs off the UI thread; every dialog is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject j = new JSONObject(Http.get("https://updates.example/downloads/mobile_version.json", 10_000).trim());
                final int remote = j.optInt("versionCode", 0);
                final String remoteName = j.optString("versionName", "");
                final String url = j.optString("url", "");
                final boolean required = j.optBoolean("required", false);
                // Notes fall back from notes_<current language> to notes_en, then to an empty
                // string.
                final String notes = j.optString("notes_" + L.lang(), j.optString("notes_en", ""));
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
                // Modo de imagen por defecto que manda el server (0..2); fuera de rango se borra.
                int serverMode = j.optInt("imageMode", -1);
                // Only 0, 1 or 2 are stored; for example, 3 or a missing key (read as -1) removes
                // the stored value.
                if (serverMode >= 0 && serverMode <= 2) {
                    prefs.edit().putInt("marble_image_mode_server", serverMode).apply();
                } else {
                    prefs.edit().remove("marble_image_mode_server").apply();
                }
                // The default 0 matches only a remote code of 0, which the next check already
                // treats as up to date.
                final boolean skipped = prefs.getInt("marble_skip_app_version", 0) == remote;

                // A missing url is handled like no update: the forced check still reports the
                // latest version.
                if (remote <= currentVersionCode(host) || url.isEmpty()) {
                    if (force) host.runOnUiThread(() -> info(host,
                            L.t("You have the latest version.",
                                "Tienes la última versión.",
                                "Tens a versao mais recente.")));
                    return;
                }
                // Forced checks and required updates always show the dialog, even for a skipped
                // version.
                if (skipped && !force && !required) return;

                host.runOnUiThread(() -> {
                    // The activity may have closed while the request was running; showing a dialog
                    // on it then is skipped.
                    if (host.isFinishing()) return;
                    AlertDialog.Builder b = new AlertDialog.Builder(host, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(L.t("New version ", "Nueva versión ", "Nova versao ") + remoteName)
                        .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                            + L.t("Update the Marble-WoW app now?",
                                  "¿Actualizar la app de Marble-WoW ahora?",
                                  "Atualizar a app do Marble-WoW agora?"))
                        .setPositiveButton(L.t("Update", "Actualizar", "Atualizar"), (d, w) -> download(host, url))
                        .setCancelable(!required);
                    // Without a negative button and with cancel disabled, the dialog can only be
                    // closed through Update.
                    if (!required) b.setNegativeButton(L.t("Later", "Más tarde", "Mais tarde"),
                        (d, w) -> prefs.edit().putInt("marble_skip_app_version", remote).apply());
                    b.show();
                });
            } catch (Exception e) {
                // Silent checks swallow network and JSON errors entirely.
                if (force) host.runOnUiThread(() -> info(host,
                    L.t("Could not reach the website.",
                        "No se pudo contactar con la web.",
                        "Nao foi possivel contactar o site.")));
            }
        }, "MarbleAppUpdate").start();
    }

    private static void info(Activity host, String msg) {
        if (host.isFinishing()) return;
        new AlertDialog.Builder(host, android.R.style.Theme_DeviceDefault_Dialog_Alert).setMessage(msg)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Sin descargador propio: lo delega al navegador; si no se puede abrir, muestra la URL. */
    private static void download(Activity host, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browser is launched as a new task, separate from the game's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            host.startActivity(i);
            info(host, L.t("The new version is downloading in your browser. When it finishes, open the file to install it (your game and settings stay).",
                           "La nueva versión se está descargando en tu navegador. Cuando termine, abre el archivo para instalarla (tu juego y ajustes se mantienen).",
                           "A versao nova esta a descarregar no browser. Quando acabar, abre o ficheiro para instalar (o jogo e as definicoes ficam)."));
        } catch (Exception e) {
            // If launching the viewer throws, the raw URL is shown so the user can still open it
            // by hand.
            info(host, url);
        }
    }
}
