/*
 * Tests GameFolder and Provisioner against a temporary folder. The first test builds a client
 * folder with mismatched letter case and checks exe detection, the locale read and the Data
 * folder. The second test has Provisioner create the config, edits two keys, and checks the exact
 * CRLF text that results. It then checks that the first login is detected only from an account
 * folder other than SavedVariables.
 */
package pt.almelor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.almelor.core.FileUtils;

/** GameFolder and Provisioner: the exe, the locale, the config values and the first login. */
@RunWith(RobolectricTestRunner.class)
public class ClientFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFolderIsAGameWithEitherExeInAnyCaseAndTellsItsLocale() throws Exception {
        GameFolder gf = new GameFolder(tmp.getRoot());
        assertFalse(gf.isValid());
        assertNull(gf.getLocale());
        // The name's letter case differs from a listed exe name, yet isValid turns true, so the
        // match ignores case.
        FileUtils.writeString(new File(tmp.getRoot(), "wow.EXE"), "x");
        assertTrue(gf.isValid());
        // Both the path and the keyword are cased differently; the gxWindow line is passed over,
        // and the quotes are stripped from "esES".
        FileUtils.writeString(new File(tmp.getRoot(), "wtf/config.WTF"), "SET gxWindow \"1\"\r\nset Locale \"esES\"\r\n");
        assertEquals("esES", gf.getLocale());
        new File(tmp.getRoot(), "data").mkdirs();
        assertEquals(new File(tmp.getRoot(), "data"), gf.getDataDir());
    }

    @Test
    public void configValuesReplaceTheirLineAndTheFirstLoginIsSeenInTheAccounts() throws Exception {
        GameFolder gf = new GameFolder(tmp.getRoot());
        Provisioner p = new Provisioner(RuntimeEnvironment.getApplication(), gf);
        // No config exists yet, so provision writes an empty one and reports it writable.
        assertTrue(p.provision());
        File config = new File(tmp.getRoot(), "WTF/Config.wtf");
        assertTrue(config.isFile());
        // LF line endings and an upper-case GXWINDOW, to check that keys match in any case.
        FileUtils.writeString(config, "SET locale \"enUS\"\nset GXWINDOW \"0\"\nSET farclip \"400\"\n");
        p.setConfigValue("gxWindow", "1");
        p.setConfigValue("maxfps", "30");
        // GXWINDOW is replaced in its own place with the key as given, maxfps is appended at the
        // end, and every line now ends in CRLF.
        assertEquals("SET locale \"enUS\"\r\nSET gxWindow \"1\"\r\nSET farclip \"400\"\r\nSET maxfps \"30\"\r\n",
                FileUtils.readString(config));

        // SavedVariables alone does not count as a login.
        new File(tmp.getRoot(), "WTF/Account/SavedVariables").mkdirs();
        assertEquals(Provisioner.Status.WAITING_FIRST_LOGIN, p.getStatus());
        // Any other folder under WTF/Account counts.
        new File(tmp.getRoot(), "WTF/Account/PLAYER").mkdirs();
        assertEquals(Provisioner.Status.READY, p.getStatus());
    }
}
