package pt.almelor.client;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Locale;

import pt.almelor.container.Container;
import pt.almelor.container.ContainerManager;
import pt.almelor.core.Callback;
import pt.almelor.core.FileUtils;
import pt.almelor.inputcontrols.ControlsProfile;
import pt.almelor.marble.GameActivity;
import pt.almelor.marble.MarbleConfig;

/**
 * The app's Wine container for the game: found or made, its DLL overrides kept as the client
 * needs them, its screen size, the shortcut to the client's exe and the intent that opens the
 * game screen.
 */
public class WowContainerHelper {
    static final String CONTAINER_NAME = "Marble-WoW";

    private final Context context;

    public WowContainerHelper(Context context) {
        this.context = context;
    }

    /** The app's container, made when missing, with its DLL overrides kept; null on failure. */
    static Container ensureContainer(Context context) {
        ContainerManager manager = new ContainerManager(context);
        Container container = null;
        for (Container c : manager.getContainers()) {
            if (CONTAINER_NAME.equals(c.getName())) container = c;
        }
        if (container == null) container = manager.createContainer(CONTAINER_NAME);
        if (container == null) return null;
        container.setDllOverrides(MarbleConfig.forceClientDinput8(container.getDllOverrides()));
        return container.save() ? container : null;
    }

    /** Off the main thread; the callback gets the container, or null on failure. */
    public void ensureContainerAsync(GameFolder folder, Callback<Container> callback) {
        new Thread(() -> {
            Container container = null;
            try {
                if (folder.isValid()) container = ensureContainer(context);
            } catch (Exception ignored) {
            }
            callback.call(container);
        }, "MarbleContainer").start();
    }

    public static void applyScreenSize(Container container, String size) {
        container.setScreenSize(size);
        container.save();
    }

    /** The container's shortcut to the client's exe, written anew each time. */
    public File ensureShortcut(Container container, GameFolder folder) {
        File exe = folder.getExe();
        File shortcut = new File(container.rootDir, "shortcuts/" + exe.getName() + ".desktop");
        FileUtils.writeString(shortcut, "[Desktop Entry]\nName=Marble-WoW\nExec=wine \""
                + exe.getPath() + "\"\nPath=" + folder.root.getPath() + "\n");
        return shortcut;
    }

    public Intent createLaunchIntent(Container container, File shortcut) {
        return new Intent(context, GameActivity.class)
                .putExtra("container_id", container.id)
                .putExtra("shortcut_path", shortcut.getPath());
    }

    /** The profile the mobile pack's controls.icp installs is named for Marble. */
    public static boolean isMarbleProfile(ControlsProfile profile) {
        return profile.getName().toLowerCase(Locale.ROOT).contains("marble");
    }
}
