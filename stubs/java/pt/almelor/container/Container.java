package pt.almelor.container;

import java.io.File;

import org.json.JSONObject;

import pt.almelor.core.FileUtils;

/**
 * Stand-in for the emulator host's container: a Wine prefix folder with its settings (name,
 * screen size, DLL overrides), saved as JSON in the folder's .container file.
 */
public class Container {
    public final int id;
    public final File rootDir;
    private String name = "";
    private String screenSize = "1280x720";
    private String dllOverrides = "";

    Container(int id, File rootDir) {
        this.id = id;
        this.rootDir = rootDir;
    }

    static Container load(int id, File rootDir) {
        File file = new File(rootDir, ".container");
        if (!file.isFile()) return null;
        try {
            JSONObject json = new JSONObject(FileUtils.readString(file));
            Container c = new Container(id, rootDir);
            c.name = json.optString("name", "");
            c.screenSize = json.optString("screenSize", c.screenSize);
            c.dllOverrides = json.optString("dllOverrides", "");
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean save() {
        try {
            JSONObject json = new JSONObject().put("name", name).put("screenSize", screenSize)
                    .put("dllOverrides", dllOverrides);
            return FileUtils.writeString(new File(rootDir, ".container"), json.toString());
        } catch (Exception e) {
            return false;
        }
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getScreenSize() { return screenSize; }

    public void setScreenSize(String screenSize) { this.screenSize = screenSize; }

    public String getDllOverrides() { return dllOverrides; }

    public void setDllOverrides(String dllOverrides) { this.dllOverrides = dllOverrides; }
}
