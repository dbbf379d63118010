package pt.almelor.marble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the screen tests: what a person sees and a wait for background work. */
final class TestUi {

    /** Every visible text of the view tree, one a line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb, null);
        return sb.toString();
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The views of this class in the activity's tree, in order. */
    static <T extends View> List<T> views(Activity a, Class<T> type) {
        return views(a.getWindow().getDecorView(), type);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        find(root, type, out);
        return out;
    }

    private static <T extends View> void find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    static List<Button> buttons(Activity a) {
        List<Button> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), new StringBuilder(), out);
        return out;
    }

    /** The main screen's big button comes first in its view tree. */
    static Button mainButton(Activity a) {
        return buttons(a).get(0);
    }

    static Button button(Activity a, String text) {
        for (Button b : buttons(a)) if (b.getText().toString().equalsIgnoreCase(text)) return b;
        throw new AssertionError("no button " + text + " in\n" + texts(a));
    }

    private static void collect(View v, StringBuilder sb, List<Button> buttons) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof Button && buttons != null) buttons.add((Button) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb, buttons);
        }
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
