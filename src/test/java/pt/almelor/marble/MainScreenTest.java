/*
 * Opens the main screen with no client and no reachable server and checks its texts, the one-time
 * warning about device requirements and the end state of the update check. The warning is
 * remembered under marble_req_shown, so a second launch adds no dialog. The check fails to reach
 * the server and leaves the main button as an enabled Try again.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithItsTextsWarnsOnceAndEndsTheCheckInAState() throws Exception {
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        String texts = TestUi.texts(a);
        assertTrue(texts, texts.contains("Play Marble-WoW on your phone or tablet"));
        assertTrue(texts, texts.contains("Game folder: " + GameSetup.getGameRoot(a).getPath()));
        assertTrue(texts, texts.contains("Marble-WoW Mobile v1.0"));
        // Robolectric's device is no 64-bit ARM Snapdragon: the requirements are told once
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("marble_req_shown", false));
        // Counting the dialogs before a second launch shows that the second activity shows none.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MarbleActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // no server is reachable here: the check ends in RETRY
        TestUi.waitFor(() -> !TestUi.texts(a).contains("Checking"));
        texts = TestUi.texts(a);
        assertTrue(texts, texts.contains("Could not reach game-portal.example."));
        Button main = TestUi.mainButton(a);
        assertEquals("Try again", main.getText().toString());
        assertTrue(main.isEnabled());
    }
}
