/*
 * Runs GameActivity on a launch intent built by WowContainerHelper. The wine command is a shell
 * script written to a temporary folder, and its path is stored in the marble_wine_command
 * preference. Frames are pushed through the activity's xServer, and time passes by idling the main
 * looper. The screen image, the touchpad and the touch overlay are read as children 0, 1 and 2 of
 * the content's first child. The last two tests open MarbleActivity afterwards to check the early
 * exit notice and the shared files.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pt.almelor.client.GameFolder;
import pt.almelor.client.WowContainerHelper;
import pt.almelor.container.Container;
import pt.almelor.container.ContainerManager;
import pt.almelor.core.FileUtils;
import pt.almelor.imito.ImitoBridge;
import pt.almelor.imito.ImitoStrip;
import pt.almelor.widget.TouchpadView;

/** The game screen, the early exit notice and the shared log. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The screen size applied to the container and the size of every frame submitted.
     */
    private static final int W = 640, H = 360;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final File root = GameSetup.getGameRoot(app);

    /** The game screen as Play opens it, the wine command being this script. */
    private ActivityController<GameActivity> openGame(String script) throws Exception {
        FileUtils.writeString(new File(root, "AlmeLor.exe"), "exe");
        File wine = tmp.newFile("wine.sh");
        FileUtils.writeString(wine, "#!/bin/sh\n" + script + "\n");
        // Without the executable bit the script could not be run as the wine command.
        wine.setExecutable(true);
        prefs.edit().putString("marble_wine_command", wine.getPath()).apply();
        Container container = new ContainerManager(app).createContainer("Marble-WoW");
        WowContainerHelper.applyScreenSize(container, W + "x" + H);
        WowContainerHelper helper = new WowContainerHelper(app);
        Intent launch = helper.createLaunchIntent(container, helper.ensureShortcut(container, new GameFolder(root)));
        return Robolectric.buildActivity(GameActivity.class, launch).setup();
    }

    private static View layer(GameActivity g, int index) {
        ViewGroup content = g.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** A frame of one colour, its top row carrying this row of pixels when given. */
    private static ByteBuffer frame(int rgb, int[] topRow) {
        ByteBuffer b = ByteBuffer.allocate(W * H * 4);
        for (int i = 0; i < W * H; i++) {
            // Only the first W pixels, the top row, take the given colours. Each pixel is written
            // as red, green, blue, then an opaque alpha byte.
            int c = topRow != null && i < W ? topRow[i] : rgb;
            b.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) 0xFF);
        }
        b.rewind();
        return b;
    }

    private static void idle(int ms) {
        // Advances the main looper's clock and runs what falls due, so timed steps pass without
        // real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View overlay, int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        overlay.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void theStripEngagesThePadAndTheStickPressesW() throws Exception {
        GameActivity g = openGame("exec sleep 10").get();
        ImitoStrip strip = new ImitoStrip().control(17, 100, 400, 0);
        // Frames carrying the strip are sent with a changing heartbeat (0 to 63) until the bridge
        // reports movement controls. After 399 frames the test fails instead of looping.
        for (int hb = 1; !ImitoBridge.get().state().movementControls; hb++) {
            assertTrue("no strip decoded", hb < 400);
            strip.heartbeat = hb % 64;
            g.xServer.submitFrame(frame(0x404040, strip.row(W)), W, H, false);
            idle(250);
        }
        idle(300);
        TouchpadView pad = (TouchpadView) layer(g, 1);
        View overlay = layer(g, 2);
        // The strip's 100 and 400 are read on a 511 scale: 100/511·640 ≈ 125.2 and 400/511·360 ≈
        // 281.8. The radius is 102·min(640/1672, 360/941) ≈ 102·0.3826 ≈ 39.0.
        float cx = 100 / 511f * W, cy = 400 / 511f * H;
        float radius = 102 * Math.min(W / 1672f, H / 941f);
        // fromScreen gives the overlay position for a screen point. Moving up by 0.8 of the radius
        // (about 31 px) stays inside the stick and should hold W.
        touch(overlay, MotionEvent.ACTION_DOWN, pad.fromScreen(cx, cy));
        touch(overlay, MotionEvent.ACTION_MOVE, pad.fromScreen(cx, cy - radius * 0.8f));
        assertTrue(g.xServer.isKeyPressed(pt.almelor.xserver.XKeycode.KEY_W));
        touch(overlay, MotionEvent.ACTION_UP, pad.fromScreen(cx, cy - radius * 0.8f));
        // One press and one release of W, with no repeats.
        assertEquals(Arrays.asList("+KEY_W", "-KEY_W"), g.xServer.keyEvents());
    }

    @Test
    public void aBlackFlickerIsHeldInImageModeZero() throws Exception {
        prefs.edit().putInt("marble_image_mode_v2", 0).apply();
        GameActivity g = openGame("exec sleep 10").get();
        ImageView screen = (ImageView) layer(g, 0);
        g.xServer.submitFrame(frame(0x808080, null), W, H, false);
        Drawable lit = screen.getDrawable();
        idle(16);
        g.xServer.submitFrame(frame(0, null), W, H, false);
        // The black frame right after a lit one is held back, so the same drawable stays on
        // screen.
        assertSame(lit, screen.getDrawable());
        idle(700); // past the patience the frame passes
        g.xServer.submitFrame(frame(0, null), W, H, false);
        assertNotSame(lit, screen.getDrawable());
    }

    @Test
    public void aConfigurationChangeKeepsTheRunningGame() throws Exception {
        File starts = tmp.newFile("starts");
        ActivityController<GameActivity> c = openGame("echo started >> " + starts + "\nexec sleep 10");
        // Waits until the script has run once before changing the configuration.
        TestUi.waitFor(() -> !FileUtils.readString(starts).isEmpty());
        GameActivity g = c.get();
        Configuration plugged = new Configuration(g.getResources().getConfiguration());
        plugged.keyboard = Configuration.KEYBOARD_QWERTY; // a keyboard or a game controller
        plugged.navigation = Configuration.NAVIGATION_DPAD;
        plugged.screenWidthDp += 100;
        c.configurationChange(plugged);
        // The same activity instance after the change means it was not recreated. After half a
        // second the file still holds one line, so the game was not started again.
        assertSame(g, c.get());
        Thread.sleep(500);
        assertEquals("started\n", FileUtils.readString(starts));
    }

    @Test
    public void aGameThatEndsAtOnceLeavesTheLogTheNoticeAndTheSharedFiles() throws Exception {
        prefs.edit().putBoolean("marble_diag", true).apply();
        // A crash report is written first so that it is one of the three files the notice shares.
        FileUtils.writeString(CrashReport.getFile(app), "=== App exit ===\n");
        // The script prints a line, writes an error file under Errors and exits with code 3 at
        // once. The log should then hold its output, the exit description and the error file's
        // text indented.
        GameActivity g = openGame("echo hello from the game\nmkdir -p Errors\necho boom > Errors/wow-error.txt\nexit 3").get();
        TestUi.waitFor(g::isFinishing);
        String log = FileUtils.readString(DiagLog.getFile(app));
        assertTrue(log, log.contains("hello from the game"));
        assertTrue(log, log.contains("game ended: exit code 3 after 0 s"));
        assertTrue(log, log.contains("Errors/wow-error.txt"));
        assertTrue(log, log.contains("  boom"));
        assertTrue(log, log.contains("procwatch"));
        assertTrue(log, log.contains("logcat"));

        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        AlertDialog notice = AppUpdateTest.dialogWith("The game closed right after starting", null);
        assertTrue(String.valueOf(shadowOf(notice).getMessage()).contains("(exit code 3 after 0 s)"));
        // The neutral button starts a chooser whose inner intent, in EXTRA_INTENT, is
        // ACTION_SEND_MULTIPLE with the files as FileProvider URIs.
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestUi.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size()); // the log, the crash report, the game's error file
        for (Uri u : files) assertEquals("pt.almelor.FileProvider", u.getAuthority());
        // once only
        Robolectric.buildActivity(MarbleActivity.class).setup();
        // The early exit preference is empty after the first notice, so a second open shows it no
        // more.
        assertTrue(prefs.getString("marble_last_early_exit", null) == null);
    }

    @Test
    public void withoutALogThereIsNothingToShare() throws Exception {
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        TestUi.button(a, "Report a problem").performClick();
        AlertDialog report = AppUpdateTest.dialogWith("Press the button to copy", null);
        report.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppUpdateTest.dialogWith("There is no log yet.", report);
    }
}
