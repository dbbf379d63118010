package pt.almelor.client;

import java.io.File;

import pt.almelor.core.FileUtils;
import pt.almelor.marble.GameFiles;
import pt.almelor.marble.MarbleConfig;

/**
 * A game client folder: its exe, data and addons folders and the locale of its own config.
 * Names are matched case-insensitively, as GameFiles.resolve does.
 */
public class GameFolder {
    public final File root;

    public GameFolder(File root) {
        this.root = root;
    }

    /** True when the folder holds one of MarbleConfig.EXE_NAMES. */
    public boolean isValid() {
        return getExe() != null;
    }

    public File getDataDir() {
        return GameFiles.resolve(root, "Data");
    }

    public File getAddOnsDir() {
        return GameFiles.resolve(root, "Interface/AddOns");
    }

    /** The client's own {@code SET locale "xxXX"} in WTF/Config.wtf, or null. */
    public String getLocale() {
        for (String line : FileUtils.readString(GameFiles.resolve(root, "WTF/Config.wtf")).split("\n")) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase("SET")
                    && parts[1].equalsIgnoreCase("locale")) {
                String value = parts[2].replace("\"", "").trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /** The exe found in the folder, AlmeLor.exe first; null when none is there. */
    File getExe() {
        for (String exe : MarbleConfig.EXE_NAMES) {
            File f = GameFiles.resolve(root, exe);
            if (f.isFile()) return f;
        }
        return null;
    }
}
