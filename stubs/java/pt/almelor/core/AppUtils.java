package pt.almelor.core;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import pt.almelor.R;

/** Stand-in for the emulator host's app helpers: the theme and toasts. */
public final class AppUtils {

    public static void setActivityTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int textRes) {
        showToast(context, context.getString(textRes));
    }
}
