/*
 * Checks what the main screen shows after MarbleActivity compares the game folder with the list
 * served by TestData.Served. Each test prepares the server data or the game root before opening
 * the activity, since the check runs when the screen opens. It then reads the status text and the
 * main button. openChecked is also used by DownloadTest to reach a screen whose check has ended.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The check of the game files against the server's list, as the main screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class GameCheckTest {
    @Rule public final TestData.Served served = new TestData.Served();

    /**
     * Builds and sets up the main activity, then waits until no text contains "Checking", which
     * happens once the check has ended with any result.
     */
    static MarbleActivity openChecked() throws Exception {
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        TestUi.waitFor(() -> !TestUi.texts(a).contains("Checking"));
        return a;
    }

    /**
     * The failure message is every text on the screen, so a wrong status shows what was displayed.
     */
    private void assertScreen(MarbleActivity a, String status, String button) {
        String texts = TestUi.texts(a);
        assertTrue(texts, texts.contains(status));
        assertEquals(button, TestUi.mainButton(a).getText().toString());
    }

    @Test
    public void aPhoneWithoutTheGameIsOfferedTheDownload() throws Exception {
        MarbleActivity a = openChecked();
        assertScreen(a, "The game is not installed yet.", "Download game");
        // base client and updates; the HD files only when asked for
        assertTrue(TestUi.texts(a), TestUi.texts(a).contains("(6 files)"));
    }

    @Test
    public void aChangedUpdateFileIsOfferedAsAnUpdate() throws Exception {
        TestData.installGame(served.data, served.root);
        // The writer opens in append mode, so the served patch grows. Its size then differs from
        // the installed copy, and the check counts it as one file to update.
        try (FileWriter w = new FileWriter(new File(served.data, "files/push-updates/Data/patch-4.MPQ"), true)) {
            w.write("changed on the server");
        }
        MarbleActivity a = openChecked();
        assertScreen(a, "A new update is available.", "Update");
        assertTrue(TestUi.texts(a), TestUi.texts(a).contains("(1 files)"));
    }

    @Test
    public void anInstalledGameIsReadyAndItsExtraPatchesAreBackedUp() throws Exception {
        TestData.installGame(served.data, served.root);
        File extra = new File(served.root, "Data/patch-Z.MPQ");
        assertTrue(extra.createNewFile());
        MarbleActivity a = openChecked();
        assertScreen(a, "Ready to play!", "Play");
        assertFalse(extra.exists());
        // Backups go into a folder in the game root whose name starts with "Backup-". Exactly one
        // is expected, holding the extra patch under its own relative path.
        File[] backups = served.root.listFiles((d, n) -> n.startsWith("Backup-"));
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], "Data/patch-Z.MPQ").isFile());
        // listed patches stay
        assertTrue(new File(served.root, "Data/patch-4.MPQ").isFile());
    }

    @Test
    public void anInstalledGameStillPlaysWhenTheServerIsDown() throws Exception {
        // The server is stopped before the screen opens, so the check cannot fetch the list. An
        // installed game is still offered Play.
        served.server.stop();
        TestData.installGame(served.data, served.root);
        MarbleActivity a = openChecked();
        assertScreen(a, "Could not check for updates", "Play");
    }

    @Test
    public void notEnoughSpaceAsksToRetry() throws Exception {
        // The file is grown on the server's side, so the listed size of 2 TiB is above the free
        // space the check finds.
        try (RandomAccessFile huge = new RandomAccessFile(new File(served.data, "files/push-updates/Data/patch-5.MPQ"), "rw")) {
            huge.setLength(2L << 40); // sparse: 2 TiB listed, nothing written
        }
        MarbleActivity a = openChecked();
        assertScreen(a, "Not enough free space.", "Try again");
    }
}
