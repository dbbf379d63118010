package pt.almelor.inputcontrols;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import pt.almelor.core.FileUtils;

/**
 * Stand-in for the emulator host's touch controls store: the profiles are the controls-<id>.icp
 * files (JSON with "id" and "name") of the profiles folder.
 */
public class InputControlsManager {
    private final Context context;

    public InputControlsManager(Context context) {
        this.context = context;
    }

    public static File getProfilesDir(Context context) {
        File dir = new File(context.getFilesDir(), "profiles");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    public ArrayList<ControlsProfile> getProfiles() {
        ArrayList<ControlsProfile> out = new ArrayList<>();
        File[] files = getProfilesDir(context).listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!f.getName().matches("controls-\\d+\\.icp")) continue;
            try {
                JSONObject json = new JSONObject(FileUtils.readString(f));
                out.add(new ControlsProfile(json.getInt("id"), json.optString("name", "")));
            } catch (Exception ignored) {
            }
        }
        return out;
    }
}
