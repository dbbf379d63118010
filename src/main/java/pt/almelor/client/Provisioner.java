package pt.almelor.client;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.almelor.core.FileUtils;
import pt.almelor.marble.GameFiles;

/**
 * Makes the client's WTF config ready for a start and writes its values; tells whether the first
 * login has happened (the client then has an account folder under WTF/Account).
 */
public class Provisioner {
    public enum Status { WAITING_FIRST_LOGIN, READY }

    private final GameFolder folder;

    public Provisioner(Context context, GameFolder folder) {
        this.folder = folder;
    }

    private File config() {
        return GameFiles.resolve(folder.root, "WTF/Config.wtf");
    }

    /** True when WTF/Config.wtf is there (made empty when missing) and writable. */
    public boolean provision() {
        File config = config();
        if (!config.isFile() && !FileUtils.writeString(config, "")) return false;
        return config.canWrite();
    }

    /** Writes {@code SET key "value"}, replacing that key's line and keeping the others. */
    public void setConfigValue(String key, String value) {
        File config = config();
        List<String> out = new ArrayList<>();
        String line = "SET " + key + " \"" + value + "\"";
        boolean done = false;
        for (String raw : FileUtils.readString(config).split("\n")) {
            String clean = raw.replace("\r", "");
            if (clean.trim().isEmpty()) continue;
            String[] parts = clean.trim().split("\\s+", 3);
            if (parts.length >= 2 && parts[0].equalsIgnoreCase("SET")
                    && parts[1].equalsIgnoreCase(key)) {
                if (!done) out.add(line);
                done = true;
            } else {
                out.add(clean);
            }
        }
        if (!done) out.add(line);
        FileUtils.writeString(config, String.join("\r\n", out) + "\r\n");
    }

    public Status getStatus() {
        File[] accounts = GameFiles.resolve(folder.root, "WTF/Account").listFiles();
        if (accounts != null) {
            for (File account : accounts) {
                if (account.isDirectory() && !account.getName().equalsIgnoreCase("SavedVariables")) {
                    return Status.READY;
                }
            }
        }
        return Status.WAITING_FIRST_LOGIN;
    }
}
