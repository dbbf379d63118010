package pt.almelor.container;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pt.almelor.core.Callback;
import pt.almelor.core.FileUtils;
import pt.almelor.core.ProcessHelper;

/**
 * Stand-in for the emulator host's launcher: runs the shortcut's exe as {@code wine "<exe>"}
 * through ProcessHelper, in the container's prefix, with WINEDEBUG and BOX64_LOG from the
 * diagnostic prefs and the container's DLL overrides. The wine command is the pref
 * marble_wine_command ("wine" by default); where none is installed the process ends at once.
 */
public final class GameLauncher {

    /** onExit gets the process's wait status. */
    public static void launch(Context context, Container container, File shortcut,
                              Callback<Integer> onExit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String exe = "";
        for (String line : FileUtils.readString(shortcut).split("\n")) {
            // Exec=wine "<exe>"
            if (line.startsWith("Exec=") && line.indexOf('"') > 0) {
                exe = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
            }
        }
        Map<String, String> env = new HashMap<>();
        env.put("WINEPREFIX", new File(container.rootDir, ".wine").getPath());
        env.put("WINEDLLOVERRIDES", container.getDllOverrides());
        env.put("WINEDEBUG", prefs.getBoolean("enable_wine_debug", false)
                ? "+" + prefs.getString("wine_debug_channels", "").replace(",", ",+") : "-all");
        env.put("BOX64_LOG", String.valueOf(prefs.getInt("box64_logs", 0)));
        String wine = prefs.getString("marble_wine_command", "wine");
        ProcessHelper.exec(Arrays.asList(wine, exe), env, new File(exe).getParentFile(), onExit);
    }
}
