/*
 * Copies bundled Touch UI addon files from an app asset zip into the game's AddOns folder and
 * writes a Lua display file holding the screen size and language. install extracts only when the
 * version number saved in a state file at the game root is below ASSET_VERSION or a required file
 * is missing, then records the new version, deletes a legacy folder and rewrites Display.lua. Any
 * error is swallowed so callers are never interrupted.
 */
package pt.almelor.imito;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pt.almelor.client.GameFolder;
import pt.almelor.core.FileUtils;
import pt.almelor.marble.L;

/**
 * Installs Imito's mobile Touch UI addons into the game folder.
 *
 * <p>The bundled addons are extracted when the recorded asset version is older or required files
 * are missing, while {@code WoWImito/Display.lua} is rewritten on every install with the current
 * screen size and language.
 */
public final class ImitoSetup {
    private static final int ASSET_VERSION = 2;
    private static final String STATE_FILE = "marble_touchui.txt";
    private static final String ASSET = "marble/Imito_Touch_UI.zip";
    private static final String CORE = "WoWImito/Core.lua";
    private static final String TOC = "ImitoTouchUI/ImitoTouchUI.toc";

    public static void install(Context context, GameFolder folder) {
        try {
            File addons = folder.getAddOnsDir();
            // Without an AddOns directory nothing is installed.
            if (!addons.isDirectory() && !addons.mkdirs()) return;
            File state = new File(folder.root, STATE_FILE);
            int version = 0;
            if (state.isFile()) {
                try {
                    // A missing, unreadable or non-numeric state file leaves version at 0, which
                    // forces extraction.
                    version = Integer.parseInt(FileUtils.readString(state).trim());
                } catch (Exception ignored) {
                }
            }
            boolean incomplete = !new File(addons, CORE).isFile() || !new File(addons, TOC).isFile();
            if (version < ASSET_VERSION || incomplete) {
                // The version is recorded only after extract returns; if it throws, this write and
                // the rest of install are skipped, so the next call tries again.
                if (extract(context, addons)) FileUtils.writeString(state, String.valueOf(ASSET_VERSION));
            }
            File legacy = new File(addons, "Marble_Touch");
            if (legacy.exists()) FileUtils.delete(legacy);
            // Rewritten on every install because screen size and the language preference can
            // change between launches.
            writeDisplay(context, new File(addons, "WoWImito/Display.lua"));
        } catch (Throwable ignored) {
            // setup errors are ignored
        }
    }

    public static String language(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = prefs.getString("marble_game_locale", "auto");
        if (pref != null && !"auto".equals(pref)) {
            // Any preference starting with "es", ignoring case, maps to "es" and every other value
            // to "en": "es_ES" gives "es", "pt" gives "en".
            return pref.toLowerCase(Locale.ROOT).startsWith("es") ? "es" : "en";
        }
        return L.lang();
    }

    private static void writeDisplay(Context context, File file) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height are ordered as landscape, so a 1080x2400 portrait screen is written as
        // 2400x1080.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (width <= 0 || height <= 0) {
            width = 1920;
            height = 1080;
        }
        String text = "-- Escrito pela app Marble-WoW antes de abrir o jogo: tamanho do ecra e idioma do Touch UI.\n"
                + "WoWImito.Display = { width = " + width + ", height = " + height
                + ", marbleLanguage = \"" + language(context) + "\" }\n";
        File parent = file.getParentFile();
        // Written only when the parent folder exists, which extraction of the bundle normally
        // provides.
        if (parent != null && parent.isDirectory()) FileUtils.writeString(file, text);
    }

    private static boolean extract(Context context, File addons) throws IOException {
        // The trailing separator stops a sibling folder whose name merely begins with the same
        // path from passing the prefix test.
        String root = addons.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(ASSET))) {
            ZipEntry entry;
            // One 64 KiB buffer is reused for every entry.
            byte[] buf = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(addons, entry.getName());
                // skip entries that would land outside the addons folder
                if (!out.getCanonicalPath().startsWith(root)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                    int n;
                    while ((n = zip.read(buf)) != -1) os.write(buf, 0, n);
                }
            }
        }
        return true;
    }
}
