/*
 * Tests the main screen's help and link buttons. Each test opens a new MarbleActivity, clicks a
 * button by its label and finds the resulting dialog by a text it contains through
 * AppUpdateTest.dialogWith. For Report a problem, the dialog's positive button copies a report to
 * the clipboard, shows a toast and then starts a view intent for the invite link. The last test
 * shows the fallback when no activity can open a link: the address is shown as a toast.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** How to play, Report a problem and the links of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    private static MarbleActivity open() {
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // the first check has begun.
        return Robolectric.buildActivity(MarbleActivity.class).setup().get();
    }

    @Test
    public void howToPlayExplainsTheControls() throws Exception {
        MarbleActivity a = open();
        TestUi.button(a, "How to play (controls)").performClick();
        AlertDialog d = AppUpdateTest.dialogWith("Joystick (left): walk", null);
        assertEquals("How to play", String.valueOf(shadowOf(d).getTitle()));
    }

    @Test
    public void theReportIsCopiedAndDiscordOpened() throws Exception {
        MarbleActivity a = open();
        TestUi.button(a, "Report a problem").performClick();
        AlertDialog d = AppUpdateTest.dialogWith("Press the button to copy", null);
        // The message shows the app name with its version name and version code, the same line the
        // copied report starts with.
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("Marble-WoW Mobile v1.0 (1)"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUi.waitFor(() -> true);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.startsWith("Marble-WoW Mobile v1.0 (1)\nDevice: "));
        // No client is installed in the default game root, so the report marks the folder with
        // "(no exe)".
        assertTrue(report, report.contains("Game folder: " + GameSetup.getGameRoot(a).getPath() + " (no exe)"));
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
        // The invite link is opened only after the report has been copied and the toast shown.
        assertEquals("https://discord.gg/INVITE_CODE", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksOpenTheBrowserOrShowTheirAddress() {
        MarbleActivity a = open();
        TestUi.button(a, "Discord").performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://discord.gg/INVITE_CODE", browser.getDataString());
        // With activity checking on, an intent nothing can handle fails to start, so the link
        // button falls back to a toast with its address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no browser installed
        TestUi.button(a, "game-portal.example").performClick();
        assertEquals("https://www.game-portal.example/", ShadowToast.getTextOfLatestToast());
    }
}
