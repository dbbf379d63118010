/*
 * Tests Play from the main screen: with the served game installed, the check reaches "Ready to
 * play!" and pressPlay goes through the first-time tutorial. Preparation then writes the mobile
 * pack, the touch addons, the realmlist and Config.wtf. It then creates a container and starts
 * GameActivity with the container id and a shortcut path as extras. The second test blocks
 * preparation with a file where the config folder should be and checks that each Play attempt
 * reports the failure and starts nothing.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pt.almelor.client.WowContainerHelper;
import pt.almelor.container.Container;
import pt.almelor.container.ContainerManager;
import pt.almelor.core.FileUtils;
import pt.almelor.inputcontrols.ControlsProfile;
import pt.almelor.inputcontrols.InputControlsManager;

/** Play prepares the game folder and the container, then opens the game screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * The rule provides served.data, the files the server hands out, and served.root, the game
     * folder the app uses.
     */
    @Rule public final TestData.Served served = new TestData.Served();

    /** Play, through the tutorial the first time. */
    static void pressPlay(MarbleActivity a) throws Exception {
        // The tutorial appears only the first time; its positive button, labelled Play, goes on to
        // the preparation.
        TestUi.mainButton(a).performClick();
        AlertDialog tutorial = AppUpdateTest.dialogWith("TOUCH CONTROLS", null);
        assertEquals("Play", tutorial.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        tutorial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String read(String rel) {
        return FileUtils.readString(new File(served.root, rel));
    }

    @Test
    public void playPreparesTheGameAndOpensTheGameScreen() throws Exception {
        TestData.installGame(served.data, served.root);
        ActivityController<MarbleActivity> screen = Robolectric.buildActivity(MarbleActivity.class).setup();
        MarbleActivity a = screen.get();
        TestUi.waitFor(() -> TestUi.texts(a).contains("Ready to play!"));
        pressPlay(a);
        // The game screen starts only after preparation, so the test polls until an activity has
        // been started.
        TestUi.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        // the mobile pack, its controls profile and the Touch UI addon
        assertEquals("1", read("marble_mobile_pack.txt"));
        assertTrue(new File(served.root, "Interface/AddOns/MarbleMobile/MarbleMobile.toc").isFile());
        ControlsProfile profile = new InputControlsManager(a).getProfiles().get(0);
        assertEquals(7, profile.id);
        assertTrue(WowContainerHelper.isMarbleProfile(profile));
        assertTrue(new File(served.root, "Interface/AddOns/WoWImito/Core.lua").isFile());
        assertTrue(read("Interface/AddOns/WoWImito/Display.lua").contains("marbleLanguage = \"en\""));
        // the realmlist from the server and the config values
        assertEquals("set realmlist realm.gamehost.example\n", read("Data/enUS/realmlist.wtf"));
        String resolution = GameSetup.resolution(a);
        // Every line ends in CRLF; the resolution is whatever GameSetup.resolution picks for this
        // screen and the realm comes from the server.
        assertEquals("SET locale \"enUS\"\r\nSET gxResolution \"" + resolution + "\"\r\n"
                + "SET realmList \"realm.gamehost.example\"\r\nSET gxWindow \"1\"\r\nSET gxMaximize \"1\"\r\n"
                + "SET farclip \"727\"\r\nSET synchronizeSettings \"0\"\r\nSET maxfps \"60\"\r\n"
                + "SET maxfpsbk \"10\"\r\n", read("WTF/Config.wtf"));
        // the container with the client's DLL override, the resolution and the shortcut
        Container container = new ContainerManager(a).getContainerById(game.getIntExtra("container_id", 0));
        assertEquals(resolution, container.getScreenSize());
        assertEquals("dinput8=n,b", container.getDllOverrides());
        // The shortcut's Exec line runs the client's exe under wine with its full path in quotes.
        assertTrue(FileUtils.readString(new File(game.getStringExtra("shortcut_path")))
                .contains("Exec=wine \"" + new File(served.root, "AlmeLor.exe").getPath() + "\""));

        // back on the main screen: no account yet, so the first login hint
        screen.pause().resume();
        TestUi.waitFor(() -> TestUi.texts(a).contains("First time: log in once"));
    }

    @Test
    public void aFailedPreparationIsToldAndPlayWorksAgain() throws Exception {
        // Removing WTF from the served files keeps installGame from creating it, so the file
        // written next sits where the config folder goes and makes preparation fail.
        FileUtils.delete(new File(served.data, "files/base-client/WTF"));
        TestData.installGame(served.data, served.root);
        FileUtils.writeString(new File(served.root, "WTF"), "a file where the config folder goes");
        MarbleActivity a = GameCheckTest.openChecked();
        pressPlay(a);
        TestUi.waitFor(() -> "Could not prepare the game folder.".equals(ShadowToast.getTextOfLatestToast()));
        TestUi.mainButton(a).performClick(); // the tutorial was seen: straight to the preparation
        // A second toast shows that the second attempt also failed and was reported.
        TestUi.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // Neither failed attempt started the game screen.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
