/*
 * Robolectric tests that drive MarbleSettingsActivity as a person would: they pick spinner
 * entries, press buttons and read back the default SharedPreferences, the files written and the
 * activities started. Each test opens the screen through open(), and a second open() reads the
 * same prefs and app files, so a new instance shows what an earlier one stored. The first test
 * then runs GameSetup.prepare on a game folder it builds and checks that the picks reach
 * WTF/Config.wtf. The others cover the diagnostic switch and the container screen it reveals, the
 * image mode, the touch buttons editor, the update check, the licences and Done.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.almelor.ControlsEditorActivity;
import pt.almelor.client.ContainerSettingsActivity;
import pt.almelor.client.GameFolder;
import pt.almelor.container.ContainerManager;
import pt.almelor.core.FileUtils;
import pt.almelor.inputcontrols.InputControlsManager;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Indexes into the Spinner views in the depth-first order TestUi.views returns. That search
     * also counts hidden views, so moving or adding a spinner in the layout shifts these numbers.
     */
    private static final int LANGUAGE = 0, RESOLUTION = 1, VIEW_DISTANCE = 2, ECO = 3, DIAGNOSTIC = 4, IMAGE = 5;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the activity writes to, so a test can seed values before open()
     * and check them after a pick.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Each call builds a new activity through create, start and resume, so its spinners start from
     * whatever is stored at that moment.
     */
    private static MarbleSettingsActivity open() {
        return Robolectric.buildActivity(MarbleSettingsActivity.class).setup().get();
    }

    private static Spinner spinner(MarbleSettingsActivity s, int index) {
        return TestUi.views(s, Spinner.class).get(index);
    }

    /** A person's pick in the spinner, as the spinner reports it. */
    private static void pick(MarbleSettingsActivity s, int index, int position) {
        Spinner sp = spinner(s, index);
        sp.setSelection(position);
        // Calling the listener directly makes the activity's handler run at once instead of
        // waiting for a later layout pass. The id argument is simply the position. This throws if
        // the activity set no listener.
        sp.getOnItemSelectedListener().onItemSelected(sp, null, position, position);
    }

    @Test
    public void gameSettingsAreStoredShownAgainAndUsedByPlay() throws Exception {
        MarbleSettingsActivity s = open();
        pick(s, LANGUAGE, 2);
        pick(s, RESOLUTION, 3);
        pick(s, VIEW_DISTANCE, 2);
        pick(s, ECO, 1);
        // A fresh instance proves the picks were stored, not just held by the first instance's
        // views.
        MarbleSettingsActivity again = open();
        assertEquals(2, spinner(again, LANGUAGE).getSelectedItemPosition());
        assertEquals(3, spinner(again, RESOLUTION).getSelectedItemPosition());
        assertEquals(2, spinner(again, VIEW_DISTANCE).getSelectedItemPosition());
        assertEquals(1, spinner(again, ECO).getSelectedItemPosition());

        File root = GameSetup.getGameRoot(app);
        FileUtils.writeString(new File(root, "AlmeLor.exe"), "x");
        new File(root, "Data/esES").mkdirs();
        // prepare is expected to return null here, given a one-line exe file and a Data/esES
        // folder in the game root.
        assertEquals(null, GameSetup.prepare(app, new GameFolder(root)));
        String config = FileUtils.readString(new File(root, "WTF/Config.wtf"));
        // Language position 2 is expected to become the esES locale.
        assertTrue(config, config.contains("SET locale \"esES\""));
        // Resolution position 3 is expected to become the fourth entry of GameSetup.resolutions.
        assertTrue(config, config.contains("SET gxResolution \"" + GameSetup.resolutions(app).get(3) + "\""));
        // View distance position 2 gives farclip 1000, and eco position 1 gives maxfps 30.
        assertTrue(config, config.contains("SET farclip \"1000\""));
        assertTrue(config, config.contains("SET maxfps \"30\""));
        assertTrue(config, config.contains("SET realmList \"logon.gamehost.example\"")); // no server here
    }

    @Test
    public void diagnosticModeSetsTheLogPrefsAndRevealsTheContainerScreen() throws Exception {
        MarbleSettingsActivity s = open();
        // TestUi.texts skips views that are not VISIBLE, so a hidden expert button leaves its
        // label out.
        assertFalse(TestUi.texts(s).contains("Wine container settings (experts)"));
        pick(s, DIAGNOSTIC, 1);
        assertTrue(prefs.getBoolean("enable_wine_debug", false));
        assertEquals("loaddll", prefs.getString("wine_debug_channels", null));
        assertEquals(1, prefs.getInt("box64_logs", 0));
        // The button is looked for on a new instance, which shows it from the stored diagnostic
        // setting.
        MarbleSettingsActivity recreated = open();
        TestUi.button(recreated, "Wine container settings (experts)").performClick();
        Intent expert = shadowOf(recreated).getNextStartedActivity();
        assertEquals(ContainerSettingsActivity.class.getName(), expert.getComponent().getClassName());
        // The started intent is handed on, so its extras reach the container screen.
        ContainerSettingsActivity c = Robolectric.buildActivity(ContainerSettingsActivity.class, expert).setup().get();
        EditText overrides = TestUi.views(c, EditText.class).get(0);
        // The first EditText of the container screen holds the DLL overrides.
        assertEquals("dinput8=n,b", overrides.getText().toString());
        overrides.setText("d3d9=n; dinput8=b");
        TestUi.button(c, "Save").performClick();
        // Read back from disk through ContainerManager and taken from the first container found.
        // Typing "d3d9=n; dinput8=b" is expected to store "d3d9=n;dinput8=n,b": the space is
        // dropped and dinput8 stays n,b.
        assertEquals("d3d9=n;dinput8=n,b", new ContainerManager(app).getContainers().get(0).getDllOverrides());

        pick(recreated, DIAGNOSTIC, 0);
        // The default values are the opposite of the expected ones, so these checks pass only if
        // the keys are written as false and 0, not removed. wine_debug_channels, in contrast, must
        // be gone.
        assertFalse(prefs.getBoolean("enable_wine_debug", true));
        assertFalse(prefs.contains("wine_debug_channels"));
        assertEquals(0, prefs.getInt("box64_logs", 1));
    }

    @Test
    public void theImageModeShowsTheServersDefaultAndStoresAPick() {
        // The server's image mode is seeded as 0 before the screen reads it.
        prefs.edit().putInt("marble_image_mode_server", 0).apply();
        MarbleSettingsActivity s = open();
        // With no pick of its own, the spinner shows position 1 for server mode 0.
        assertEquals(1, spinner(s, IMAGE).getSelectedItemPosition()); // new driver A
        pick(s, IMAGE, 2);
        // Position 2 is stored as mode 1, the same offset of one as the default shown above.
        assertEquals(1, prefs.getInt("marble_image_mode_v2", -1));
        // The user's pick wins over the server's 0.
        assertEquals(1, MarbleConfig.imageMode(prefs));
    }

    @Test
    public void editTouchButtonsNeedsTheMarbleProfile() {
        MarbleSettingsActivity s = open();
        TestUi.button(s, "Edit touch buttons (position and size)").performClick();
        // No controls profile exists yet, so the click only shows a toast.
        assertEquals("Press PLAY once first.", ShadowToast.getTextOfLatestToast());
        // The profile file is written while the same screen stays open, so the lookup must happen
        // on each click.
        FileUtils.writeString(new File(InputControlsManager.getProfilesDir(app), "controls-7.icp"),
                "{\"id\": 7, \"name\": \"Marble-WoW touch buttons\"}");
        TestUi.button(s, "Edit touch buttons (position and size)").performClick();
        Intent editor = shadowOf(s).getNextStartedActivity();
        assertEquals(ControlsEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the id read from the profile's JSON.
        assertEquals(7, editor.getIntExtra("profile_id", 0));
    }

    @Test
    public void theUpdateCheckTheLicencesAndDone() throws Exception {
        MarbleSettingsActivity s = open();
        TestUi.button(s, "Check for app updates").performClick();
        // No update server runs, so the check fails and reports it in a dialog.
        AppUpdateTest.dialogWith("Could not reach the website.", null); // no server here
        for (TextView t : TestUi.views(s, TextView.class)) {
            // endsWith is used because the row's text may carry more before the label. Every
            // matching TextView is clicked.
            if (t.getText().toString().endsWith("Open-source licenses")) t.performClick();
        }
        AppUpdateTest.dialogWith("Wine - LGPL 2.1", null);
        TestUi.button(s, "Done").performClick();
        // Done finishes the activity.
        assertTrue(s.isFinishing());
    }
}
