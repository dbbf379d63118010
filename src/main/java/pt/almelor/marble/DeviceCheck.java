package pt.almelor.marble;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

/**
 * Requisitos del móvil: 64-bit ARM + Android 8+ + 6 GB de RAM son el mínimo;
 * Snapdragon 8 Gen 2 o superior + 8 GB es lo recomendado. Se avisa una vez al usuario.
 */
public final class DeviceCheck {

    /** RAM total del sistema, en MB. Si no se puede leer, devuelve 0 (no avisamos). */
    public static long ramMb(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes to whole MB, e.g. 8,589,934,592 / 1,048,576 = 8192. On failure 0 means
            // unknown, and warnOnce ignores RAM then.
            return mi.totalMem / (1024L * 1024L);
        } catch (Throwable t) { return 0; }
    }

    /** ¿CPU nativa 64-bit ARM? */
    public static boolean is64Bit() {
        try {
            String[] abis = Build.SUPPORTED_64_BIT_ABIS;
            if (abis == null) return false;
            // Only arm64-v8a counts. Any other 64-bit ABI returns false.
            for (String a : abis) if ("arm64-v8a".equals(a)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Nombre del SoC si la API lo da; si no, HARDWARE+BOARD (suele incluir el codename). */
    public static String soc() {
        String s = "";
        try {
            // SOC_MANUFACTURER and SOC_MODEL exist only from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                s = (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim();
            }
        } catch (Throwable ignored) {}
        // Falls back to HARDWARE + BOARD when the SoC fields are empty or contain "unknown".
        if (s.isEmpty() || s.toLowerCase(Locale.ROOT).contains("unknown")) {
            s = (Build.HARDWARE + " " + Build.BOARD).trim();
        }
        return s;
    }

    /** Heurística para detectar SoCs Qualcomm (Snapdragon): qti/qualcomm/qcom/snapdragon,
     *  los códigos SM/SDM/MSM seguidos de 3-4 cifras o algunos codenames conocidos. */
    public static boolean isSnapdragon() {
        // soc() may already include HARDWARE and BOARD. Repeating them only widens the text the
        // checks search.
        String s = (soc() + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        return s.contains("qti") || s.contains("qualcomm") || s.contains("qcom")
                || s.contains("snapdragon")
                || s.matches(".*\\b(sm|sdm|msm)\\d{3,4}.*")
                || s.contains("kalama")
                || s.contains("pineapple")
                || s.contains("taro")
                || s.contains("lahaina") || s.contains("kona");
    }

    /** Devuelve una línea resumen del móvil (RAM, SoC, 64-bit, Snapdragon). */
    public static String summary(Context c) {
        long ram = ramMb(c);
        // MB to GB with one decimal, e.g. 7680 -> "7.5 GB". Unknown RAM shows "0.0 GB".
        return String.format(Locale.ROOT, "RAM %.1f GB | SoC %s | arm64 %s | snapdragon %s",
                ram / 1024f, soc(), is64Bit(), isSnapdragon());
    }

    /** Aviso único (una vez por dispositivo, persistido con la pref `marble_req_shown`).
     *  Se muestra si:
     *  - < 7 GB de RAM → por debajo de lo recomendado (< 5.2 GB → bajo el mínimo).
     *  - No Snapdragon → no probado, puede ir lento o con errores de gráficos.
     *  - No es 64-bit ARM → el juego no puede funcionar.
     *  Si todo OK, no se muestra. */
    public static void warnOnce(final Activity a, SharedPreferences prefs) {
        try {
            if (prefs.getBoolean("marble_req_shown", false)) return;
            long ram = ramMb(a);
            // Thresholds are in MB: under 7000 is below recommended, under 5200 is below minimum.
            // When RAM is 0 both stay false.
            boolean below    = ram > 0 && ram < 7000;
            boolean low      = ram > 0 && ram < 5200;
            boolean snap     = isSnapdragon();
            boolean b64      = is64Bit();
            // A device that passes returns before the pref is set, so it is re-checked on every
            // call.
            if (!below && snap && b64) return;
            // The pref is set before the dialog is built, so a failure showing it still prevents
            // any later attempt.
            prefs.edit().putBoolean("marble_req_shown", true).apply();

            StringBuilder m = new StringBuilder();
            m.append(L.t("Minimum: 64-bit phone, Android 8 or newer, 6 GB of RAM, 35 GB free.",
                         "Mínimo: móvil de 64 bits, Android 8 o superior, 6 GB de RAM, 35 GB libres.",
                         "Minimo: telemovel de 64 bits, Android 8 ou superior, 6 GB de RAM, 35 GB livres.")).append("\n");
            m.append(L.t("Recommended (tested): Snapdragon 8 Gen 2 or newer, 8 GB of RAM.",
                         "Recomendado (probado): Snapdragon 8 Gen 2 o superior, 8 GB de RAM.",
                         "Recomendado (testado): Snapdragon 8 Gen 2 ou mais recente, 8 GB de RAM.")).append("\n\n");
            m.append(L.t("Your phone: ", "Tu móvil: ", "O teu telemovel: "))
             .append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
             .append(String.format(Locale.ROOT, ", %.1f GB RAM, ", ram / 1024f))
             .append(soc()).append("\n\n");
            // On a non-64-bit device only this message is given. The memory and Snapdragon notes
            // are left out.
            if (!b64) {
                m.append(L.t("This phone is not 64-bit ARM: the game cannot run on it.",
                             "Este móvil no es ARM de 64 bits: el juego no puede funcionar en él.",
                             "Este telemovel nao e ARM de 64 bits: o jogo nao consegue correr nele."));
            } else {
                if (low) {
                    m.append(L.t("It has less memory than the minimum: the game will probably close or freeze.",
                                 "Tiene menos memoria que el mínimo: el juego probablemente se cerrará o se bloqueará.",
                                 "Tem menos memoria do que o minimo: o jogo provavelmente fecha ou bloqueia.")).append("\n");
                } else if (below) {
                    m.append(L.t("It has less memory than recommended: use ECO mode and close other apps before playing.",
                                 "Tiene menos memoria que la recomendada: usa el modo ECO y cierra otras apps antes de jugar.",
                                 "Tem menos memoria do que o recomendado: usa o modo ECO e fecha as outras apps antes de jogar.")).append("\n");
                }
                if (!snap) {
                    m.append(L.t("It is not a Snapdragon: the game was only tested on Snapdragon phones and may be slow or show graphic errors here.",
                                 "No es un Snapdragon: el juego solo se ha probado en móviles Snapdragon y aquí puede ir lento o mostrar errores gráficos.",
                                 "Nao e um Snapdragon: o jogo so foi testado em telemoveis Snapdragon e aqui pode ficar lento ou ter erros graficos."));
                }
            }
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Phone requirements", "Requisitos del móvil", "Requisitos do telemovel"))
                .setMessage(m.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
        } catch (Throwable ignored) {}
    }
}
