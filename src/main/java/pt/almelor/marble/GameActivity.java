/*
 * Shows the game and runs it in the container and shortcut named by the intent extras. The screen
 * is a stack of three views: an ImageView that shows frames, the touchpad, and an overlay that
 * draws ImitoInput and takes touches first. XServer frames reach onFrame, which passes the top
 * rows to the ImitoBridge singleton and posts a bitmap to the UI thread unless FrameFilter holds
 * it back. Between onResume and onPause, noFrameCheck polls every 100 ms so the bridge learns when
 * frames stop. When GameLauncher reports that the game has ended, diagnostics are closed and the
 * activity finishes.
 */
package pt.almelor.marble;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.ByteBuffer;

import pt.almelor.container.Container;
import pt.almelor.container.ContainerManager;
import pt.almelor.container.GameLauncher;
import pt.almelor.imito.ImitoBridge;
import pt.almelor.imito.ImitoInput;
import pt.almelor.widget.TouchpadView;
import pt.almelor.xserver.XServer;

/**
 * The game screen: runs the game in its container, shows the game window's frames under the
 * touchpad and the Imito movement pad, and finishes when the game ends.
 */
public class GameActivity extends AppCompatActivity implements ImitoInput.Host {
    /** Top rows of the game window searched for the Imito colour strip. */
    private static final int STRIP_ROWS = 8;

    /**
     * Bound to the main looper, so noFrameCheck runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameFilter frameFilter = new FrameFilter();
    private SharedPreferences prefs;
    XServer xServer;
    private ImageView screen;
    private View overlay;
    private ImitoInput imito;
    /**
     * Written by onFrame and read by noFrameCheck on the main thread; volatile makes each new
     * write visible across threads.
     */
    private volatile long lastFrameMs;

    /** Tells the bridge when no frame came in for a while, so a stale strip is dropped. */
    private final Runnable noFrameCheck = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            // With the last frame at 1000 and a check at 1600, the gap of 600 exceeds 500, so
            // noFrame(1600) is sent if the bridge wants a sample.
            if (now - lastFrameMs > 500 && ImitoBridge.get().wantsSample(now)) {
                ImitoBridge.get().noFrame(now);
            }
            // Reposts itself every 100 ms until onPause removes it.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Container container = new ContainerManager(this)
                .getContainerById(getIntent().getIntExtra("container_id", 0));
        String shortcut = getIntent().getStringExtra("shortcut_path");
        if (container == null || shortcut == null) {
            finish();
            return;
        }
        // Expects "WxH", so "1280x720" gives an XServer of 1280 by 720.
        String[] size = container.getScreenSize().split("x");
        xServer = new XServer(Integer.parseInt(size[0]), Integer.parseInt(size[1]));

        FrameLayout root = new FrameLayout(this);
        screen = new ImageView(this);
        screen.setScaleType(ImageView.ScaleType.FIT_XY);
        TouchpadView touchpad = new TouchpadView(this, xServer);
        // imito is assigned a few lines below; onDraw runs only once the view is laid out, which
        // happens after onCreate returns.
        overlay = new View(this) {
            @Override protected void onDraw(Canvas canvas) {
                imito.draw(canvas);
            }
        };
        // Must be focusable in touch mode for showKeyboard's requestFocus to give it input focus.
        overlay.setFocusableInTouchMode(true);
        imito = new ImitoInput(overlay, xServer, touchpad, this);
        touchpad.setDragToLook(defaultDragToLook());
        // ImitoInput gets the first pick, and the touchpad sees only events that it does not
        // consume.
        overlay.setOnTouchListener((v, e) -> imito.onTouchEvent(e) || touchpad.onTouchEvent(e));
        // Order of addition sets the z-order: the screen is at the bottom and the overlay is on
        // top, so the overlay receives touches.
        root.addView(screen);
        root.addView(touchpad);
        root.addView(overlay);
        setContentView(root);
        xServer.setFrameListener(this::onFrame);
        startGame(container, new File(shortcut));
    }

    private void startGame(Container container, File shortcut) {
        // Read once, so the same flag decides both starting and stopping the diagnostic logs in
        // the end callback.
        boolean diag = DiagLog.isEnabled(this);
        if (diag) {
            DiagLog.start(this, "Start: " + shortcut.getPath() + " | container "
                    + container.id + " " + container.getScreenSize() + " | DLL overrides "
                    + container.getDllOverrides() + " | image mode " + MarbleConfig.imageMode(prefs));
            ProcWatch.start();
        }
        // Wall-clock start time, used both for the run's length and to pick the game logs written
        // since then.
        final long startMs = System.currentTimeMillis();
        // The end callback uses the application context, not the activity, for the log lookup.
        Context app = getApplicationContext();
        GameLauncher.launch(this, container, shortcut, status -> {
            long seconds = (System.currentTimeMillis() - startMs) / 1000;
            String exit = ProcWatch.describe(status) + " after " + seconds + " s";
            if (diag) {
                DiagLog.note("game ended: " + exit);
                DiagLog.noteGameLogs(app, startMs);
                DiagLog.noteLogcat();
                ProcWatch.stop();
                DiagLog.stop();
            }
            // Only runs shorter than 30 s are recorded; an exit at 12 s stores the exit
            // description followed by "after 12 s".
            if (seconds < 30) prefs.edit().putString("marble_last_early_exit", exit).apply();
            // The callback may arrive off the UI thread, so finish is posted to it.
            runOnUiThread(this::finish);
        });
    }

    /** Each frame of the game window: sampled for the strip, then shown unless held back. */
    private void onFrame(ByteBuffer rgba, int width, int height, boolean unstable) {
        long now = SystemClock.uptimeMillis();
        lastFrameMs = now;
        ImitoBridge bridge = ImitoBridge.get();
        if (bridge.wantsSample(now)) {
            // Capped by the frame's height, so a frame 5 rows tall gives 5 rows.
            int rows = Math.min(STRIP_ROWS, height);
            int[][] top = new int[rows][width];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < width; x++) {
                    // Assumes 4 bytes per pixel, row-major with no padding: pixel (3, 1) in an
                    // 800-wide frame starts at (800 + 3) * 4 = 3212.
                    int o = (y * width + x) * 4;
                    // Builds an opaque ARGB int from the R, G and B bytes; the fourth byte is
                    // ignored.
                    top[y][x] = 0xFF000000 | (rgba.get(o) & 0xFF) << 16
                            | (rgba.get(o + 1) & 0xFF) << 8 | (rgba.get(o + 2) & 0xFF);
                }
            }
            // The window's origin is passed as 0,0 and its size as the frame's width and height.
            bridge.onRows(top, width, 0, 0, width, height, now);
        }
        // In image modes 0 and 1, FrameFilter can hold a frame back; higher modes show every
        // frame.
        if (MarbleConfig.imageMode(prefs) <= 1
                && !frameFilter.check(rgba, width, height, unstable, now)) return;
        Bitmap shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's current position, so rewinding to 0 copies
        // the whole frame.
        rgba.rewind();
        shown.copyPixelsFromBuffer(rgba);
        runOnUiThread(() -> screen.setImageBitmap(shown));
    }

    @Override
    protected void onResume() {
        super.onResume();
        imito.start();
        // The polling stops in onPause, which undoes these two steps in reverse order.
        handler.post(noFrameCheck);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(noFrameCheck);
        imito.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that finished before xServer was made; clearing the
        // listener stops frames reaching a destroyed activity.
        if (xServer != null) xServer.setFrameListener(null);
        super.onDestroy();
    }

    @Override
    public void engagedChanged(boolean on) {
        DiagLog.note("imito movement pad " + (on ? "engaged" : "released"));
    }

    @Override
    public void showKeyboard() {
        // Focus comes first so that showSoftInput targets the overlay.
        overlay.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(overlay, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(overlay.getWindowToken(), 0);
    }

    /** Dragging on the screen looks around, as the tutorial tells. */
    @Override
    public boolean defaultDragToLook() {
        return true;
    }
}
