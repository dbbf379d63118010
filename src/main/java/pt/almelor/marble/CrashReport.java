package pt.almelor.marble;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lee el historial de exits del propio SO (ApplicationExitInfo, Android 11+) y lo
 * guarda en `marble_crash.txt`.
 *
 * Se recogen los exits que no se hayan visto aún (filtro por timestamp guardado en
 * SharedPreferences) y se formatean: reason + descripción + RSS/PSS + trace si está
 * disponible (native, ANR y crash Java).
 */
public final class CrashReport {

    /** Fichero de salida del informe. */
    public static File getFile(Context c) { return new File(c.getFilesDir(), "marble_crash.txt"); }

    public static void collect(Context c) {
        // getHistoricalProcessExitReasons exists only from API 30, so older devices record
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
            long lastSeen = p.getLong("marble_last_exit_ts", 0L);

            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most the 10 newest records. Older unseen exits beyond those are not
            // reported.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 10);
            if (exits == null || exits.isEmpty()) return;

            StringBuilder out = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            // Starts at lastSeen, so the stored timestamp never moves backwards.
            long newestTs = lastSeen;
            // El listado viene de más reciente a más viejo; se recorre al revés para que
            // `marble_crash.txt` se lea en orden cronológico.
            for (int i = exits.size() - 1; i >= 0; i--) {
                ApplicationExitInfo e = exits.get(i);
                // Exits at or before the saved timestamp were already written. An exit with
                // exactly that timestamp is also skipped.
                if (e.getTimestamp() <= lastSeen) continue;
                newestTs = Math.max(newestTs, e.getTimestamp());

                out.append("=== App exit ").append(sdf.format(new Date(e.getTimestamp()))).append(" ===\n");
                out.append("Reason: ").append(reasonName(e.getReason())).append(" (").append(e.getReason()).append(")\n");
                out.append("Status: ").append(e.getStatus()).append("\n");
                out.append("Description: ").append(e.getDescription()).append("\n");
                out.append("Process: ").append(e.getProcessName()).append("  importance=").append(e.getImportance()).append("\n");
                // PSS and RSS arrive in kB. Integer division gives whole MB, e.g. 1,536,000 kB ->
                // 1500 MB.
                out.append("Memory: pss=").append(e.getPss() / 1024).append(" MB  rss=").append(e.getRss() / 1024).append(" MB\n");

                // Trace para CRASH_NATIVE, ANR y CRASH (Java), reducido a texto legible.
                if (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || e.getReason() == ApplicationExitInfo.REASON_ANR
                        || e.getReason() == ApplicationExitInfo.REASON_CRASH) {
                    try (InputStream is = e.getTraceInputStream()) {
                        if (is != null) {
                            String txt = readTrace(is);
                            if (txt != null && !txt.isEmpty()) {
                                out.append("--- trace ---\n").append(txt).append("\n");
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                out.append("\n");
            }

            // Persistir el timestamp más reciente que hemos visto — la próxima vez
            // sólo se añade lo nuevo.
            if (newestTs > lastSeen) {
                // The timestamp is saved before the file is written. If the write then fails,
                // those exits are not collected again.
                p.edit().putLong("marble_last_exit_ts", newestTs).apply();
            }
            if (out.length() == 0) return;

            // Append, no overwrite — varios crashes seguidos se acumulan. A partir de
            // 2 MB el fichero se sobrescribe.
            File f = getFile(c);
            // A missing file, or one of 2,097,152 bytes or more, is started afresh. Because the
            // check runs before writing, one batch can take the file past 2 MB.
            boolean truncate = !f.isFile() || f.length() >= 2 * 1024 * 1024;
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f, !truncate), StandardCharsets.UTF_8)) {
                w.write(out.toString());
            }
        } catch (Throwable ignored) {}
    }

    /** Lector del trace binario de Android — sólo conservamos los strings legibles. */
    private static String readTrace(InputStream is) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                // The cap is checked before each write, so the buffer can end just under 256 KB +
                // 16 KB.
                if (bos.size() >= 256 * 1024) break; // cap por trace
                bos.write(buf, 0, n);
            }
            // Example: bytes "ab\0main\0" give "main\n". The run "ab" is shorter than 4 and
            // dropped.
            return printable(bos.toByteArray());
        } catch (Throwable t) { return null; }
    }

    /** Conserva las secuencias de ASCII imprimible de 4 o más caracteres, una por línea;
     *  un `\n` dentro de una secuencia pasa a espacio y el resto de bytes la corta. */
    private static String printable(byte[] b) {
        StringBuilder sb = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (byte x : b) {
            // Masks the signed byte to 0..255 so bytes above 0x7f do not compare as negative.
            int c = x & 0xff;
            if (c >= 0x20 && c < 0x7f) run.append((char) c);
            else if (c == '\n' && run.length() > 0) run.append(' ');
            else { if (run.length() >= 4) sb.append(run).append('\n'); run.setLength(0); }
        }
        // Flushes a run that reaches the end of the buffer without a terminating byte.
        if (run.length() >= 4) sb.append(run).append('\n');
        return sb.toString();
    }

    private static String reasonName(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_UNKNOWN:           return "UNKNOWN";
            case ApplicationExitInfo.REASON_EXIT_SELF:         return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED:          return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY:        return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_CRASH:             return "CRASH (Java)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:      return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR:               return "ANR";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:   return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER:             return "OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED:    return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:      return "USER_STOPPED";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_FREEZER:           return "FREEZER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:   return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:   return "PACKAGE_UPDATED";
            // Unlisted codes also print "UNKNOWN". The numeric code is still written next to the
            // name.
            default:                                            return "UNKNOWN";
        }
    }
}
