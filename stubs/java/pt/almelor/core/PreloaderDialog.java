package pt.almelor.core;

import android.app.Activity;
import android.app.AlertDialog;

/** Stand-in for the emulator host's busy dialog: a message that cannot be dismissed by hand. */
public class PreloaderDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public PreloaderDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int textRes) {
        close();
        dialog = new AlertDialog.Builder(activity).setMessage(textRes).setCancelable(false).show();
    }

    public void close() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
