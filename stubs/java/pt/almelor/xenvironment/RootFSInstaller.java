package pt.almelor.xenvironment;

import android.app.Activity;

import java.io.File;

/**
 * Stand-in for the emulator host's installer of the Linux image with Wine: no image is shipped
 * here, so it only lays out the folder the image would go to.
 */
public final class RootFSInstaller {

    public static void installIfNeeded(Activity activity) {
        File imageFs = new File(activity.getFilesDir(), "imagefs");
        if (!imageFs.isDirectory()) imageFs.mkdirs();
    }
}
