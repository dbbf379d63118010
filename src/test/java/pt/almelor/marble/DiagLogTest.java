/*
 * Tests the diagnostic log through DiagLog's static start and stop, and ProcWatch's text for a
 * process wait status. Each test starts a log and the After method stops it again, so no test
 * leaves a log running into the next one. The tests read the log back from DiagLog.getFile, and
 * the previous log from DiagLog.getPrevFile.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.almelor.core.FileUtils;

/** The diagnostic log: its direct part and tail, the SIGINT note, the previous log; exit decoding. */
@RunWith(RobolectricTestRunner.class)
public class DiagLogTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        DiagLog.stop();
    }

    @Test
    public void aLongLogKeepsItsStartAndItsEnd() {
        DiagLog log = DiagLog.start(app, "intro line");
        char[] pad = new char[1000];
        Arrays.fill(pad, 'x');
        // Each line is "line i " plus 1000 x's, so about 1,010 characters. 10,000 of them come to
        // about 10 million characters, which is more than the 8 MiB plus 4096 bound checked below,
        // so the log has to drop lines from its middle.
        int lines = 10000; // about 10 MB
        for (int i = 0; i < lines; i++) log.call("line " + i + " " + new String(pad));
        // The log is stopped before its file is read, because the assertions need the whole text:
        // the start, the skip note and the last line.
        DiagLog.stop();
        String text = FileUtils.readString(DiagLog.getFile(app));
        assertTrue(text.startsWith("=== Marble-WoW game log ==="));
        assertTrue(text.contains("intro line"));
        assertTrue(text.contains("line 0 x"));
        assertTrue(text.contains("line " + (lines - 1) + " x"));
        assertTrue(text.contains("lines skipped (only the start and the end are kept)"));
        // The bound allows 8 MiB for the kept start and end, plus a little room for the header and
        // the skip note.
        assertTrue(text.length() < 8 * 1024 * 1024 + 4096);

        // the next start keeps this one as the previous log
        DiagLog.start(app, null);
        assertEquals(text, FileUtils.readString(DiagLog.getPrevFile(app)));
    }

    @Test
    public void whoSentSigintIsNotedOnce() {
        DiagLog log = DiagLog.start(app, null);
        // The address 0x000003E800001234 splits into a high half of 0x3E8, which is 1000, and a
        // low half of 0x1234, which is 4660. These are the uid and pid the assertion expects, so
        // the sender is read from the two 32-bit halves of si_addr.
        log.call("wine: Signal 2: si_addr=0x000003E800001234");
        log.call("wine: Signal 2: si_addr=0x0000000000000042");
        DiagLog.stop();
        String text = FileUtils.readString(DiagLog.getFile(app));
        assertTrue(text, text.contains("by ANOTHER process: pid 4660, uid 1000 ***"));
        // Splitting on the phrase gives one more piece than there are matches, so this counts the
        // notes and shows that the second signal adds none.
        assertEquals(1, text.split("ANOTHER process").length - 1);
    }

    @Test
    public void waitStatusesAreDescribed() {
        // The exit code sits in the second byte (3 << 8 = 768). The low seven bits hold the
        // signal, and 0x80 marks a core dump, so 0x86 means signal 6 with a core. Signal 2 has no
        // name in the table and is shown as "signal".
        assertEquals("exit code 3", ProcWatch.describe(3 << 8));
        assertEquals("killed by signal 11 SIGSEGV", ProcWatch.describe(11));
        assertEquals("killed by signal 6 SIGABRT (core)", ProcWatch.describe(0x86));
        assertEquals("killed by signal 2 signal", ProcWatch.describe(2));
    }
}
