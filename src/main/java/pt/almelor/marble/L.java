/*
 * UI text helpers: picks Spanish or English from the device language, and formats byte counts and
 * durations for display.
 */
package pt.almelor.marble;

import java.util.Locale;

/** Textos visiveis do app (EN ou ES) pelo idioma do aparelho. */
public final class L {

    public static String lang() {
        return "es".equals(Locale.getDefault().getLanguage()) ? "es" : "en";
    }

    public static String t(String en, String es, String pt) {
        return "es".equals(lang()) ? es : en;
    }

    /** Bytes -> "1.2 GB" etc. */
    public static String size(long bytes) {
        // Divides by 1024 until below 1024 or TB is reached. Example: 1536 gives "1.5 KB"; values
        // of 100 or more show no decimal, e.g. "150 MB".
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        do {
            value /= 1024.0;
            unit++;
        } while (value >= 1024.0 && unit < units.length - 1);
        return String.format(Locale.US,
                value >= 100 ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }

    /** Segundos -> "1h 05m", "3m 20s" ou "45s". */
    public static String time(long seconds) {
        // A negative value means unknown and shows "--". Example: 3900 gives h=1, m=5, so "1h
        // 05m"; seconds are dropped once hours appear.
        if (seconds < 0) return "--";
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%dh %02dm", h, m);
        }
        if (m > 0) {
            return String.format(Locale.US, "%dm %02ds", m, s);
        }
        return s + "s";
    }
}
