/*
 * Tests AppUpdater against a local server that TestData.Served runs, with the published version
 * written as mobile_version.json in its data folder. dialogWith polls Robolectric's latest
 * AlertDialog until one other than a given dialog carries the expected text. The tests cover the
 * offer shown on resume, Later saving a skipped version that a silent check then respects, and a
 * forced check offering it again and opening the browser. They also cover a required update that
 * ignores the skip and cannot be dismissed, the server's image mode being stored or dropped, and
 * the messages for the latest version and for an unreachable site.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** The app update check, silent on resume and forced. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Provides a data folder and a server that serves it.
     */
    @Rule public final TestData.Served served = new TestData.Served();

    private void publish(String json) throws Exception {
        // Writes the version file that the update check fetches from the served folder.
        Files.write(new File(served.data, "downloads/mobile_version.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for a dialog other than the one given, with this text in its title or message. */
    static AlertDialog dialogWith(String text, AlertDialog other) throws Exception {
        TestUi.waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Excluding the other dialog keeps an earlier match from being found again.
            return d != null && d != other && (String.valueOf(shadowOf(d).getTitle()).contains(text)
                    || String.valueOf(shadowOf(d).getMessage()).contains(text));
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aNewVersionIsOfferedLaterSkipsItAndUpdateOpensTheBrowser() throws Exception {
        publish("{\"versionCode\": 2, \"versionName\": \"2.0\", \"url\": \"https://updates.example/downloads/marble.apk\","
                + " \"notes_en\": \"Faster start\", \"imageMode\": 0}");
        // setup() runs the activity through resume, which triggers the silent check.
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        AlertDialog offer = dialogWith("New version 2.0", null);
        assertTrue(String.valueOf(shadowOf(offer).getMessage()).contains("Faster start"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // The server's imageMode of 0 has been stored.
        assertEquals(0, MarbleConfig.imageMode(prefs)); // the server's default image mode
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Later stores the offered versionCode, 2, as the skipped one.
        TestUi.waitFor(() -> prefs.getInt("marble_skip_app_version", 0) == 2);

        // a silent check no longer offers the skipped version
        int asked = served.server.requests.size();
        AppUpdater.check(a, false);
        TestUi.waitFor(() -> served.server.requests.size() > asked);
        // Time for any dialog to appear before checking that none did.
        Thread.sleep(300);
        TestUi.waitFor(() -> true);
        // The offer is still the latest dialog, so no new one was shown.
        assertSame(offer, ShadowAlertDialog.getLatestDialog());

        // a forced one does, and Update opens the link in the browser
        AppUpdater.check(a, true);
        // The forced check ignores the skip and offers 2.0 again.
        AlertDialog again = dialogWith("New version 2.0", offer);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUi.waitFor(() -> true);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://updates.example/downloads/marble.apk", browser.getDataString());
        // After the browser opens, a further dialog says the download continues there.
        dialogWith("downloading in your browser", again);
    }

    @Test
    public void aRequiredUpdateShowsEvenWhenSkippedAndCannotBeSetAside() throws Exception {
        publish("{\"versionCode\": 2, \"versionName\": \"2.0\", \"url\": \"https://updates.example/a.apk\", \"required\": true}");
        // Created without being resumed, so the check below is the one being tested.
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).create().get();
        // The version is marked as skipped and a server image mode is stored, so that both can be
        // checked against a required update.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("marble_skip_app_version", 2)
                .putInt("marble_image_mode_server", 1).apply();
        AppUpdater.check(a, false);
        AlertDialog offer = dialogWith("New version 2.0", null);
        // The Later button is hidden.
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(offer).isCancelable());
        // no image mode from the server: the stored one is dropped
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("marble_image_mode_server"));
    }

    @Test
    public void aForcedCheckTellsTheLatestVersionOrThatTheSiteIsUnreachable() throws Exception {
        // Nothing is published here, and the forced check reports the latest version.
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).create().get();
        AppUpdater.check(a, true);
        AlertDialog latest = dialogWith("You have the latest version.", null);
        // Once the server stops, the next forced check can only report that the site is
        // unreachable.
        served.server.stop();
        AppUpdater.check(a, true);
        dialogWith("Could not reach the website.", latest);
    }
}
