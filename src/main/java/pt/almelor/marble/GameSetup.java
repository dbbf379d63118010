/*
 * Finds or creates the game folder in the app's private storage. It also decides whether an older
 * folder elsewhere should be imported first, and writes the client settings before launch.
 * pendingImport and waitingForStorage read the saved root preferences. importDone clears those
 * preferences and records the handled path in marble_import_ignore so later checks skip it.
 * prepare runs in a fixed order: update the mobile pack, provision, install ImitoSetup, write the
 * realmlist fetched over Http (or a fallback host), then set locale, window, resolution, draw
 * distance and frame caps through the same Provisioner.
 */
package pt.almelor.marble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import pt.almelor.client.GameFolder;
import pt.almelor.client.Provisioner;
import pt.almelor.core.FileUtils;
import pt.almelor.imito.ImitoSetup;

/**
 * Pasta do jogo, importacao de pastas antigas e preparacao do jogo no celular.
 */
public final class GameSetup {

    /**
     * Creates the folder on demand so callers can write into it without checking first.
     */
    public static File getGameRoot(Context context) {
        File internal = internalRoot(context);
        if (!internal.isDirectory()) {
            internal.mkdirs();
        }
        return internal;
    }

    public static File internalRoot(Context context) {
        return new File(context.getFilesDir(), "AlmeLor");
    }

    /**
     * True only when marble_game_root holds a non-empty path that resolves to the same canonical
     * path as folder.
     */
    public static boolean isChosenFolder(Context context, File folder) {
        String root = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("marble_game_root", null);
        return root != null && !root.isEmpty() && same(new File(root), folder);
    }

    /**
     * Checks candidates in this order: chosen root, exported default root, the app's external
     * files folder, then the path under shared external storage. The first one that qualifies
     * wins. The internal root, the path stored by importDone and missing directories are skipped.
     * Returns null when none qualify.
     */
    public static File pendingImport(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File internal = internalRoot(context);
        String ignored = prefs.getString("marble_import_ignore", "");
        List<File> candidates = new ArrayList<>();
        String chosen = prefs.getString("marble_game_root", null);
        if (chosen != null && !chosen.isEmpty()) {
            candidates.add(new File(chosen));
        }
        String exported = prefs.getString("marble_default_root", null);
        if (exported != null && !exported.isEmpty()) {
            candidates.add(new File(exported));
        }
        // Any throwable from getExternalFilesDir only drops this candidate.
        try {
            File ext = context.getExternalFilesDir(null);
            if (ext != null) {
                candidates.add(new File(ext, "AlmeLor"));
            }
        } catch (Throwable ignoredException) {
        }
        candidates.add(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + context.getPackageName() + "/files/AlmeLor"));
        for (File candidate : candidates) {
            if (same(candidate, internal)) continue;
            // This is a raw string comparison, so the skip works only when the path matches
            // exactly what importDone stored.
            if (candidate.getPath().equals(ignored)) continue;
            if (!candidate.isDirectory()) continue;
            // A pasta escolhida precisa ser um jogo valido; as outras basta ter algum arquivo.
            boolean gameFolder = chosen != null && candidate.getPath().equals(chosen);
            boolean ok = gameFolder
                    ? new GameFolder(candidate).isValid()
                    : hasAnyFile(candidate, 0);
            if (ok) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * True when the internal folder is not yet a valid game and an exported root outside it is
     * recorded and not ignored, but storage is not ready. Not ready means not mounted, no external
     * files folder, or the exported folder's parent is not a directory.
     */
    public static boolean waitingForStorage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (new GameFolder(internalRoot(context)).isValid()) {
            return false;
        }
        String exported = prefs.getString("marble_default_root", null);
        if (exported == null || exported.isEmpty()
                || same(new File(exported), internalRoot(context))) {
            return false;
        }
        if (exported.equals(prefs.getString("marble_import_ignore", ""))) {
            return false;
        }
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        File ext = null;
        try {
            ext = context.getExternalFilesDir(null);
        } catch (Throwable ignored) {
        }
        // Example: storage mounted, ext present and parent folder present gives false, so the
        // import need not wait.
        return !(mounted && ext != null
                && new File(exported).getParentFile().isDirectory());
    }

    /**
     * Clears each root preference that points at folder. It records folder as ignored when the
     * import succeeded or the folder still exists, so pendingImport will not offer it again. A
     * failed import of a vanished folder leaves the ignore key unchanged.
     */
    public static void importDone(Context context, File folder, boolean ok) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (isChosenFolder(context, folder)) {
            editor.remove("marble_game_root");
        }
        String exported = prefs.getString("marble_default_root", null);
        if (exported != null && same(new File(exported), folder)) {
            editor.remove("marble_default_root");
        }
        if (ok || folder.isDirectory()) {
            editor.putString("marble_import_ignore", folder.getPath());
        }
        editor.apply();
    }

    /**
     * Canonical paths resolve symlinks and ".." segments; if that throws, absolute paths are
     * compared instead.
     */
    private static boolean same(File a, File b) {
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch (Exception ignored) {
            return a.getAbsolutePath().equals(b.getAbsolutePath());
        }
    }

    /**
     * Depth-first search for any regular file up to six levels below dir. A null listing counts as
     * empty. Example: dir/a/b/c.txt is found at depth 2.
     */
    private static boolean hasAnyFile(File dir, int depth) {
        File[] entries = dir.listFiles();
        if (entries == null || depth > 6) {
            return false;
        }
        for (File entry : entries) {
            if (entry.isFile()) {
                return true;
            }
            if (entry.isDirectory() && hasAnyFile(entry, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up to the nearest existing ancestor so a folder not yet created can still be measured;
     * 0 when no ancestor exists.
     */
    public static long freeSpace(File any) {
        File probe = any;
        while (probe != null && !probe.exists()) {
            probe = probe.getParentFile();
        }
        return probe != null ? probe.getUsableSpace() : 0;
    }

    /**
     * Posts the form execute=108 and reads realmlist_address from the JSON reply. Returns null on
     * any failure: network error, non-200 status, bad JSON or a blank value.
     */
    public static String fetchRealmlist() {
        try {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("execute", "108");
            String body = Http.post("https://www.gamehost.example/vision/", form, 10000).trim();
            String host = new JSONObject(body).optString("realmlist_address", "").trim();
            return host.isEmpty() ? null : host;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only subfolders of the data folder whose names are exactly four characters are treated as
     * locale folders. In each one, an existing realmlist.wtf (name matched ignoring case) is
     * rewritten; none is created. The realm is also stored in the config through p.
     */
    public static void writeRealmlist(GameFolder gf, Provisioner p, String realm) {
        File dataDir = gf.getDataDir();
        File[] locales = dataDir.listFiles();
        if (locales != null) {
            for (File loc : locales) {
                if (!loc.isDirectory() || loc.getName().length() != 4) {
                    continue;
                }
                File realmlist = null;
                String[] names = loc.list();
                if (names != null) {
                    for (String name : names) {
                        // If several names match ignoring case, the last one listed is used.
                        if (name.equalsIgnoreCase("realmlist.wtf")) {
                            realmlist = new File(loc, name);
                        }
                    }
                }
                if (realmlist == null) continue;
                StringBuilder sb = new StringBuilder();
                for (String line : FileUtils.readString(realmlist).split("\n")) {
                    String clean = line.replace("\r", "");
                    // Drops every existing realmlist line, whatever its case, and blank lines.
                    // Other lines are kept without carriage returns, and one new line is appended
                    // after them.
                    if (clean.trim().toLowerCase(Locale.ROOT).contains("set realmlist")) continue;
                    if (clean.trim().isEmpty()) continue;
                    sb.append(clean).append("\n");
                }
                sb.append("set realmlist ").append(realm).append("\n");
                FileUtils.writeString(realmlist, sb.toString());
            }
        }
        p.setConfigValue("realmList", realm);
    }

    /**
     * "auto" maps a Spanish device to esES and any other language to enUS. If that folder is
     * missing, the first GAME_LOCALES folder present is used, then the GameFolder locale, then
     * enUS.
     */
    public static String gameLocale(Context context, GameFolder gf) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = prefs.getString("marble_game_locale", "auto");
        String want = "auto".equals(pref) ? ("es".equals(L.lang()) ? "esES" : "enUS") : pref;
        if (new File(gf.getDataDir(), want).isDirectory()) {
            return want;
        }
        for (String candidate : MarbleConfig.GAME_LOCALES) {
            if (new File(gf.getDataDir(), candidate).isDirectory()) {
                return candidate;
            }
        }
        String configLocale = gf.getLocale();
        return configLocale != null ? configLocale : "enUS";
    }

    /**
     * Builds one WxH string per width from 960 to 1920, with the height matching the screen's
     * long-to-short ratio. Example: 2400x1080 gives an aspect of about 2.222, so 1280 becomes
     * 1280x576. A zero short side falls back to 16:9.
     */
    public static List<String> resolutions(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        float aspect = shortSide > 0 ? (float) longSide / shortSide : 16f / 9f;
        List<String> out = new ArrayList<>();
        for (int width : new int[]{960, 1280, 1600, 1920}) {
            int height = Math.round(width / aspect);
            // Subtracting the odd remainder rounds down to even, e.g. 541 becomes 540.
            height -= height % 2;
            String value = width + "x" + height;
            if (!out.contains(value)) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * A saved value is used only if it is in the list built for the current display; otherwise the
     * second entry, the 1280-wide one, is returned.
     */
    public static String resolution(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String saved = prefs.getString("marble_resolution", "");
        List<String> valid = resolutions(context);
        return saved != null && valid.contains(saved) ? saved : valid.get(1);
    }

    /**
     * Returns null on success or a localized message if provisioning fails, in which case none of
     * the later steps run.
     */
    public static String prepare(Context context, GameFolder gf) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MobilePack.update(context, gf.root);
        Provisioner p = new Provisioner(context, gf);
        if (!p.provision()) {
            return L.t("Could not prepare the game folder.",
                    "No se pudo preparar la carpeta del juego.",
                    "Nao foi possivel preparar a pasta do jogo.");
        }
        ImitoSetup.install(context, gf);
        String realm = fetchRealmlist();
        writeRealmlist(gf, p, realm != null ? realm : "logon.gamehost.example");
        p.setConfigValue("locale", gameLocale(context, gf));
        p.setConfigValue("gxWindow", "1");
        p.setConfigValue("gxMaximize", "1");
        p.setConfigValue("gxResolution", resolution(context));
        p.setConfigValue("farclip", prefs.getString("marble_farclip", "727"));
        p.setConfigValue("synchronizeSettings", "0");
        // An eco cap of 0 or less means 60 fps; the background cap stays 10 either way.
        int eco = prefs.getInt("marble_eco_fps", 0);
        if (eco > 0) {
            p.setConfigValue("maxfps", String.valueOf(eco));
            p.setConfigValue("maxfpsbk", "10");
        } else {
            p.setConfigValue("maxfps", "60");
            p.setConfigValue("maxfpsbk", "10");
        }
        return null;
    }
}
