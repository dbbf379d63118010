/*
 * Drives the game download end to end against the TestData.Served rule's local server and game
 * folder. Each test opens a checked MarbleActivity, presses the main button, and runs
 * DownloadService from the intent the app started. It then waits for the screen texts and compares
 * the downloaded bytes with the server's files. The pause tests replace the server's /files/
 * handler with one that blocks on a latch, so the download is still in progress when the pause
 * arrives. The last test works only on DownloadState's static fields.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.almelor.core.FileUtils;

/** The download from the main button through DownloadService, its resume and its pause. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The rule provides the server's data folder, the game root the app installs into, and the
     * running server with its http context and its request log.
     */
    @Rule public final TestData.Served served = new TestData.Served();

    /** Presses the main button and runs the service the app asked for. */
    private DownloadService pressDownload(MarbleActivity a) {
        // Robolectric records a started service without running it. So the intent is taken from
        // the application's shadow, and the service is built from it and given one onStartCommand
        // with startId 1.
        TestUi.mainButton(a).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    private void assertSameFile(String serverPath, String gamePath) throws Exception {
        // Byte-for-byte comparison of the served file under data with the installed file under the
        // game root.
        assertArrayEquals(Files.readAllBytes(new File(served.data, serverPath).toPath()),
                Files.readAllBytes(new File(served.root, gamePath).toPath()));
    }

    @Test
    public void theMainButtonDownloadsTheGameAndANewCheckEndsInPlay() throws Exception {
        MarbleActivity a = GameCheckTest.openChecked();
        pressDownload(a);
        TestUi.waitFor(() -> TestUi.texts(a).contains("Ready to play!"));
        assertSameFile("files/base-client/AlmeLor.exe", "AlmeLor.exe");
        assertSameFile("files/push-updates/Data/patch-4.MPQ", "Data/patch-4.MPQ");
        assertEquals("Play", TestUi.mainButton(a).getText().toString());
    }

    @Test
    public void aPartFileIsResumedWithARange() throws Exception {
        File src = new File(served.data, "files/base-client/Data/common.MPQ");
        File part = new File(served.root, "Data/common.MPQ.part");
        byte[] bytes = Files.readAllBytes(src.toPath());
        part.getParentFile().mkdirs();
        // The part file holds only the first 5 bytes. The info file beside it pairs the full
        // length with the source's modification time in seconds, so the download is expected to
        // ask for the rest starting at offset 5.
        Files.write(part.toPath(), java.util.Arrays.copyOf(bytes, 5));
        FileUtils.writeString(new File(served.root, "Data/common.MPQ.part.info"),
                bytes.length + "|" + src.lastModified() / 1000);
        MarbleActivity a = GameCheckTest.openChecked();
        pressDownload(a);
        TestUi.waitFor(() -> TestUi.texts(a).contains("Ready to play!"));
        // The request log is the failure message, so a missing Range header shows which requests
        // were actually made.
        assertTrue(served.server.requests.toString(),
                served.server.requests.contains("GET /files/base-client/Data/common.MPQ Range: bytes=5-"));
        assertSameFile("files/base-client/Data/common.MPQ", "Data/common.MPQ");
    }

    /** The first file is held back by the server until the pause was pressed. */
    private CountDownLatch holdFiles() {
        CountDownLatch paused = new CountDownLatch(1);
        // Replacing the context means every file request waits until the latch is released. Then
        // it is answered with a 503 and no body, because a length of -1 tells HttpServer there is
        // none.
        served.server.http.removeContext("/files/");
        served.server.http.createContext("/files/", ex -> {
            try {
                // An interrupt is ignored and the handler still answers 503, so a request never
                // hangs past the end of the test.
                paused.await();
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        return paused;
    }

    private void assertPaused(MarbleActivity a) throws Exception {
        TestUi.waitFor(() -> TestUi.texts(a).contains("The game is not installed yet."));
        assertEquals("Download paused.", DownloadState.error);
        assertEquals("Download game", TestUi.mainButton(a).getText().toString());
    }

    @Test
    public void theMainButtonPausesTheDownload() throws Exception {
        // The latch is released only after the pause click. The held request therefore fails after
        // the pause was asked for, and the screen must show the pause rather than a download
        // error.
        CountDownLatch paused = holdFiles();
        MarbleActivity a = GameCheckTest.openChecked();
        pressDownload(a);
        TestUi.waitFor(() -> TestUi.texts(a).contains("Downloading"));
        assertEquals("Pause", TestUi.mainButton(a).getText().toString());
        TestUi.mainButton(a).performClick();
        paused.countDown();
        assertPaused(a);
    }

    @Test
    public void theNotificationsPauseActionPausesTheDownload() throws Exception {
        CountDownLatch paused = holdFiles();
        MarbleActivity a = GameCheckTest.openChecked();
        DownloadService service = pressDownload(a);
        // The service posts a foreground notification whose first action is Pause. Its
        // PendingIntent's saved intent is sent straight back to onStartCommand with startId 2, as
        // if the action had been tapped.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Pause", n.actions[0].title.toString());
        service.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        paused.countDown();
        assertPaused(a);
    }

    @Test
    public void progressIsCappedAndTheTimeLeftUnknownWithoutSpeed() {
        // Starting with an empty list resets the counters. With a total of 0 the percent is 0, so
        // an empty total causes no division. Then 50 of 200 gives 25. Done bytes of 250 are capped
        // at 100. With no measured speed the time left is -1.
        DownloadState.start(java.util.Collections.emptyList());
        assertEquals(0, DownloadState.percent());
        DownloadState.totalBytes = 200;
        DownloadState.doneBytes = 50;
        assertEquals(25, DownloadState.percent());
        assertEquals(-1, DownloadState.etaSeconds());
        DownloadState.doneBytes = 250;
        assertEquals(100, DownloadState.percent());
        // DownloadState is static, so the running flag is cleared to leave no started download for
        // other tests.
        DownloadState.running = false;
    }
}
