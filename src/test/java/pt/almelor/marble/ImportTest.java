/*
 * Tests importing a game client: picking its folder on shared storage in the settings screen, the
 * main screen moving the game items into the app's game root, cancelling, waiting for storage that
 * isn't mounted, and GameMove's resume and free-space rules. The tests share state through the
 * default preferences, where marble_game_root holds the pending import, marble_import_ignore the
 * source already moved and marble_default_root an exported root. client() builds a fake client
 * with two game items and one foreign file. This lets the tests tell what moves from what stays.
 * move() runs GameMove directly and polls its static flags.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.almelor.core.FileUtils;
import pt.almelor.stubserver.StubServer;

/** Importing a client copied to the phone, moving it into the app, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The app's own game folder, where an imported client ends up; every check of the moved files
     * reads from here.
     */
    private final File root = GameSetup.getGameRoot(app);

    /**
     * Writes the exe and Data/common.MPQ, which the move treats as the game's, plus readme.txt;
     * readme.txt stays behind when importing from shared storage but goes along when the whole
     * folder is moved from the app's external files folder.
     */
    private static File client(File dir) {
        FileUtils.writeString(new File(dir, "AlmeLor.exe"), "exe");
        FileUtils.writeString(new File(dir, "Data/common.MPQ"), "data");
        FileUtils.writeString(new File(dir, "readme.txt"), "not the game's");
        return dir;
    }

    /** The picker dialog now shown: its title and the names it lists. */
    private static AlertDialog picker(List<String> names) {
        // The condition is already true; the call is made only for its waiting before the latest
        // dialog is read.
        TestUi.waitFor(() -> true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = TestUi.views(d.getWindow().getDecorView(), ListView.class).get(0);
        // The caller's list is cleared and refilled, so after each call it holds only the names of
        // the dialog now shown.
        names.clear();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return d;
    }

    private static void open(AlertDialog d, int position) {
        ListView list = TestUi.views(d.getWindow().getDecorView(), ListView.class).get(0);
        // No item view is passed; the position doubles as the row id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void aCopiedClientIsPickedThenMovedIntoTheAppAndChecked() throws Exception {
        File copied = client(new File(Environment.getExternalStorageDirectory(), "Games/AlmeLor"));
        MarbleSettingsActivity s = Robolectric.buildActivity(MarbleSettingsActivity.class).setup().get();
        TestUi.button(s, "Import a client I copied to the phone").performClick();
        // A denied permission result is delivered by hand, and the picker stays closed while a
        // toast explains why.
        s.onRequestPermissionsResult(4712, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Without this permission"));

        // With the permission granted, the same button opens the picker straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestUi.button(s, "Import a client I copied to the phone").performClick();
        List<String> names = new ArrayList<>();
        AlertDialog d = picker(names);
        assertTrue(names.contains("Games"));
        assertFalse(names.contains("..")); // never above the storage root
        // The positive button stays hidden until the folder shown holds a client.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        open(d, names.indexOf("Games"));
        d = picker(names);
        // Below the storage root the list starts with ".." to go back up, then the subfolders.
        assertEquals(List.of("..", "AlmeLor"), names);
        open(d, 1);
        d = picker(names);
        // The title is the folder path followed by two spaces and a check mark once it holds a
        // client, and only then can it be picked.
        assertEquals(copied.getPath() + "  \u2713", String.valueOf(shadowOf(d).getTitle()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUi.waitFor(() -> true);
        // Picking only records the folder under marble_game_root and shows it in settings as "To
        // import"; nothing is moved yet.
        assertEquals(copied.getPath(), prefs.getString("marble_game_root", null));
        assertTrue(TestUi.texts(s).contains("To import: " + copied.getPath()));

        // the main screen moves the game items into the app, then checks (no server here)
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        // No server is reachable here, so this failure text marks that the move has ended and the
        // check after it has run.
        TestUi.waitFor(() -> TestUi.texts(a).contains("Could not check for updates"));
        assertEquals("exe", FileUtils.readString(new File(root, "AlmeLor.exe")));
        assertEquals("data", FileUtils.readString(new File(root, "Data/common.MPQ")));
        // The game items were moved, not copied: the exe is gone from the source while readme.txt
        // is still there.
        assertFalse(new File(copied, "AlmeLor.exe").exists());
        assertTrue(new File(copied, "readme.txt").exists());
        // Once moved, the pending import is cleared and the source folder is recorded under
        // marble_import_ignore.
        assertNull(prefs.getString("marble_game_root", null));
        assertEquals(copied.getPath(), prefs.getString("marble_import_ignore", null));
    }

    @Test
    public void theImportCanBeCancelled() {
        // A pending import set in preferences is shown as soon as the settings screen opens.
        prefs.edit().putString("marble_game_root", client(new File(tmp.getRoot(), "copy")).getPath()).apply();
        MarbleSettingsActivity s = Robolectric.buildActivity(MarbleSettingsActivity.class).setup().get();
        assertTrue(TestUi.texts(s).contains("To import: "));
        // Cancelling removes the key itself, not just its value, and GameSetup.pendingImport then
        // returns null.
        TestUi.button(s, "Cancel the import").performClick();
        assertFalse(prefs.contains("marble_game_root"));
        assertFalse(TestUi.texts(s).contains("To import: "));
        assertNull(GameSetup.pendingImport(app));
    }

    @Test
    public void aGameLeftInTheAppsExternalFolderIsMovedWhole() throws Exception {
        // A client in the app's external files folder is moved without any picking.
        File left = client(new File(app.getExternalFilesDir(null), "AlmeLor"));
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        TestUi.waitFor(() -> TestUi.texts(a).contains("Could not check for updates"));
        assertTrue(new File(root, "readme.txt").isFile());
        assertFalse(left.exists()); // emptied folders go too
    }

    @Test
    public void anExportedRootOnStorageNotMountedIsWaitedForThenRetried() throws Exception {
        // The exported root points to storage that doesn't exist in the test, so the main screen
        // waits instead of checking.
        prefs.edit().putString("marble_default_root", "/storage/not-mounted/AlmeLor").apply();
        MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
        assertTrue(TestUi.texts(a).contains("Waiting for the phone storage..."));
        // Moving the main looper 21 seconds ahead lets the wait for the storage run out, and the
        // screen offers Try again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(TestUi.texts(a).contains("The phone storage is not available yet."));
        assertEquals("Try again", TestUi.mainButton(a).getText().toString());
    }

    @Test
    public void aMoveStoppedForSpaceGoesOnWithTryAgain() throws Exception {
        // The server has the shipped data, so the check after the move can end in "Ready to
        // play!".
        File data = TestData.copyShipped(tmp);
        StubServer server = StubServer.start(data);
        try {
            File copied = new File(Environment.getExternalStorageDirectory(), "Games/AlmeLor");
            TestData.installGame(data, copied);
            File big = new File(copied, "Data/big.MPQ");
            try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
                // 2L << 40 is 2,199,023,255,552 bytes (2 TiB), a sparse file larger than any free
                // space here, so copying it must stop.
                f.setLength(2L << 40);
            }
            FileUtils.writeString(new File(root, "Data/big.MPQ"), "an older copy"); // so it is copied, not renamed
            // Modified at 1000 ms after the epoch, the app's copy is older than the source one, so
            // the move has to copy over it.
            new File(root, "Data/big.MPQ").setLastModified(1000);
            prefs.edit().putString("marble_game_root", copied.getPath()).apply();
            MarbleActivity a = Robolectric.buildActivity(MarbleActivity.class).setup().get();
            // The move stopped for space, so the import is still pending and the main button
            // becomes Try again.
            TestUi.waitFor(() -> TestUi.texts(a).contains("The game was not moved yet."));
            // Without the huge file the rest of the move fits, so Try again can finish it.
            assertTrue(big.delete());
            TestUi.mainButton(a).performClick();
            TestUi.waitFor(() -> TestUi.texts(a).contains("Ready to play!")); // nothing downloaded
            assertFalse(new File(copied, "AlmeLor.exe").exists());
            assertNull(GameSetup.pendingImport(app));
        } finally {
            server.stop();
        }
    }

    /**
     * start returns true when a move begins; the loop polls the static running flag every 10 ms
     * before finished and error are read.
     */
    private static void move(File from, File to) throws Exception {
        assertTrue(GameMove.start(from, to, false));
        while (GameMove.running) Thread.sleep(10);
    }

    @Test
    public void theMoveResumesOverMovedFilesAndStopsWithoutSpace() throws Exception {
        File from = client(tmp.newFolder("from")), to = tmp.newFolder("to");
        move(from, from); // the game folder itself as the destination loses nothing
        assertEquals("exe", FileUtils.readString(new File(from, "AlmeLor.exe")));
        // "DATA" and "data" are both 4 bytes, so the move counts this file as done: it keeps
        // "DATA" and only deletes the source.
        FileUtils.writeString(new File(to, "Data/common.MPQ"), "DATA"); // moved before: same size
        move(from, to);
        assertTrue(GameMove.finished);
        assertEquals("DATA", FileUtils.readString(new File(to, "Data/common.MPQ")));
        assertFalse(new File(from, "Data/common.MPQ").exists());

        File huge = new File(from, "Data/huge.MPQ");
        // Older than the source, this copy must be replaced, which needs the full 2 TiB; the move
        // stops with finished false, the space error, and the huge source file left in place.
        FileUtils.writeString(new File(to, "Data/huge.MPQ"), "an older copy");
        new File(to, "Data/huge.MPQ").setLastModified(1000);
        try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
            f.setLength(2L << 40);
        }
        move(from, to);
        assertFalse(GameMove.finished);
        assertTrue(GameMove.error, GameMove.error.startsWith("Not enough free space to move the game. Free "));
        assertTrue(huge.isFile());
    }
}
