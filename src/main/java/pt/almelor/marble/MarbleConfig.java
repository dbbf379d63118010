/*
 * Shared launcher constants and preference readers. Each reader catches errors from the stored
 * value and returns a fixed default instead. GameSetup.gameLocale uses GAME_LOCALES as its
 * fallback order.
 */
package pt.almelor.marble;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.util.UUID;

/**
 * Constantes e preferencias do launcher (Android).
 */
public final class MarbleConfig {

    public static final String[] EXE_NAMES = {"AlmeLor.exe", "Wow.exe"};
    public static final String[] GAME_LOCALES = {"enUS", "esES"};

    /** Opcoes de suporte (diagnostico) ficam atras de interruptor secreto. */
    public static boolean supportOptions(SharedPreferences prefs) {
        // A value stored under another type throws here, and false is returned.
        try {
            return prefs.getBoolean("marble_diag", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Remove de DllOverrides as entradas dinput8 existentes e acrescenta
     * "dinput8=n,b" no fim; as demais entradas sao preservadas.
     */
    public static String forceClientDinput8(String dllOverrides) {
        // Example: "d3d9=n;DINPUT8.dll=b; x=n" gives "d3d9=n;x=n;dinput8=n,b". Entries without '='
        // are matched by their whole text, and null or empty input gives just "dinput8=n,b".
        StringBuilder out = new StringBuilder();
        if (dllOverrides != null) {
            for (String part : dllOverrides.split(";")) {
                String p = part.trim();
                if (p.isEmpty()) continue;
                int eq = p.indexOf('=');
                String name = (eq >= 0 ? p.substring(0, eq) : p).trim();
                if (name.equalsIgnoreCase("dinput8")
                        || name.equalsIgnoreCase("dinput8.dll")) {
                    continue;
                }
                if (out.length() > 0) out.append(';');
                out.append(p);
            }
        }
        if (out.length() > 0) out.append(';');
        return out.append("dinput8=n,b").toString();
    }

    /**
     * Modo de imagem salvo (0..2); fora dessa faixa ou em erro, 2.
     */
    public static int imageMode(SharedPreferences prefs) {
        try {
            // Prefers the v2 key when present; otherwise reads the older server key, defaulting to
            // 2.
            int mode = prefs.contains("marble_image_mode_v2")
                    ? prefs.getInt("marble_image_mode_v2", 2)
                    : prefs.getInt("marble_image_mode_server", 2);
            if (mode < 0 || mode > 2) {
                mode = 2;
            }
            return mode;
        } catch (Exception ignored) {
            return 2;
        }
    }

    /**
     * Id do aparelho: ANDROID_ID em minusculo; sem ele, um id aleatorio
     * sem "-" guardado nas preferencias.
     */
    public static String deviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // IDs shorter than 8 characters and one fixed value are rejected; an accepted ID is
            // lowercased with the default locale.
            if (androidId != null && androidId.length() >= 8
                    && !"9774d56d682e549c".equalsIgnoreCase(androidId)) {
                return androidId.toLowerCase();
            }
        } catch (Throwable ignored) {
        }
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String id = prefs.getString("marble_device_id", null);
            if (id == null || id.length() < 8) {
                // Stores 32 hex characters (a random UUID without dashes), so later calls return
                // the same ID; if preferences fail, "" is returned.
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("marble_device_id", id).apply();
            }
            return id;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
