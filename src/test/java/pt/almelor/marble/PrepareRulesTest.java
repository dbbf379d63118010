/*
 * Checks the rules behind Play's preparation by calling its helpers directly on a temporary
 * folder: MobilePack.update against a stub server, GameSetup.writeRealmlist, gameLocale,
 * resolutions and resolution, and ImitoSetup.install. file() writes text under the temporary root
 * so each test can build just the pieces of a client it needs. Locale and resolution depend on
 * preferences and the device configuration, which the tests set through prefs, Locale.setDefault
 * and @Config qualifiers.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pt.almelor.client.GameFolder;
import pt.almelor.client.Provisioner;
import pt.almelor.core.FileUtils;
import pt.almelor.imito.ImitoSetup;
import pt.almelor.stubserver.StubServer;

/** The rules Play's preparation rests on: the mobile pack, the realmlist, locale and resolutions, the Touch UI. */
@RunWith(RobolectricTestRunner.class)
public class PrepareRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Writes text to a path relative to the temporary root and returns the file; the tests pass
     * nested paths, so writeString must create the folders.
     */
    private File file(String rel, String text) throws Exception {
        File f = new File(tmp.getRoot(), rel);
        FileUtils.writeString(f, text);
        return f;
    }

    @Test
    public void theMobilePackRemovesDisablesAndEnablesAddonsForEveryAccount() throws Exception {
        File data = TestData.copyShipped(tmp);
        // A manifest at version 1 that removes two paths, disables Questie and enables DragonUI.
        FileUtils.writeString(new File(data, "downloads/mobile_pack.json"), "{\"version\": 1, "
                + "\"url\": \"https://packs.example/downloads/mobile_pack.zip\", \"remove\": "
                + "[\"Interface/AddOns/OldTouch\", \"WTF/Config.wtf\"], \"disable\": [\"Questie\"], \"enable\": [\"DragonUI\"]}");
        File root = tmp.newFolder("game");
        File old = file("game/Interface/AddOns/OldTouch/a.lua", "x");
        File consolePort = file("game/Interface/AddOns/ConsolePort/a.lua", "x");
        File dragon = file("game/Interface/AddOns/DragonUI/a.lua", "x");
        File config = file("game/WTF/Config.wtf", "x");
        File account = file("game/WTF/Account/ACC/AddOns.txt", "Questie: enabled\r\n\r\nDBM: enabled\r\n");
        File character = file("game/WTF/Account/ACC/Realm/Char/AddOns.txt", "DBM: disabled\r\n");
        StubServer server = StubServer.start(data);
        try {
            MobilePack.update(app, root);
            assertFalse(old.exists());
            // ConsolePort is not in the remove list yet is deleted, and below it is written as
            // disabled.
            assertFalse(consolePort.exists());
            assertTrue(dragon.exists());
            assertTrue(config.exists()); // only Interface/ may be removed
            String rules = FileUtils.readString(account);
            // Traced: Questie turns disabled, the blank line is dropped, DBM is kept and
            // ConsolePort is appended as disabled.
            assertTrue(rules, rules.startsWith("Questie: disabled\r\nDBM: enabled\r\nConsolePort: disabled\r\n"));
            assertTrue(rules, rules.contains("DragonUI: enabled\r\n"));
            // The touch addons get fixed entries: the legacy Marble_Touch off, WoWImito and
            // ImitoTouchUI on.
            assertTrue(rules, rules.contains("Marble_Touch: disabled\r\nWoWImito: enabled\r\nImitoTouchUI: enabled\r\n"));
            // The character's AddOns.txt keeps its own entry first.
            assertTrue(FileUtils.readString(character).startsWith("DBM: disabled\r\n"));
            assertTrue(MobilePack.hasServerDisableRules(root));
            assertEquals("1", FileUtils.readString(new File(root, "marble_mobile_pack.txt")));

            // the same version is not extracted again
            FileUtils.delete(new File(root, "Interface/AddOns/MarbleMobile"));
            MobilePack.update(app, root);
            assertFalse(new File(root, "Interface/AddOns/MarbleMobile").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theRealmlistIsRewrittenInEveryLocaleThatHasOne() throws Exception {
        // The upper-case file name is still found; its SET realmlist line and blank line go, the
        // patchlist line stays and the new realmlist is appended in lower case with LF endings.
        File enUS = file("Data/enUS/REALMLIST.WTF", "SET realmlist old.host\r\n\r\nset patchlist p\r\n");
        file("Data/frFR/realmlist.wtf", "");
        // Cache holds no locale, so its file is kept; esES has no realmlist, so none is created
        // there.
        file("Data/Cache/realmlist.wtf", "keep");
        new File(tmp.getRoot(), "Data/esES").mkdirs();
        GameFolder gf = new GameFolder(tmp.getRoot());
        GameSetup.writeRealmlist(gf, new Provisioner(app, gf), "new.host");
        assertEquals("set patchlist p\nset realmlist new.host\n", FileUtils.readString(enUS));
        assertEquals("set realmlist new.host\n", FileUtils.readString(new File(tmp.getRoot(), "Data/frFR/realmlist.wtf")));
        assertEquals("keep", FileUtils.readString(new File(tmp.getRoot(), "Data/Cache/realmlist.wtf")));
        assertFalse(new File(tmp.getRoot(), "Data/esES/realmlist.wtf").exists());
        // Config.wtf gets the realm as well, in its own SET syntax with CRLF.
        assertEquals("SET realmList \"new.host\"\r\n", FileUtils.readString(new File(tmp.getRoot(), "WTF/Config.wtf")));
    }

    @Test
    public void theGameLocaleFallsBackToWhatTheClientHas() throws Exception {
        GameFolder gf = new GameFolder(tmp.getRoot());
        // With no Config.wtf and no locale folders, an English phone gets enUS.
        assertEquals("enUS", GameSetup.gameLocale(app, gf));
        file("WTF/Config.wtf", "SET locale \"frFR\"\r\n");
        // With no locale folders, the locale named in Config.wtf wins.
        assertEquals("frFR", GameSetup.gameLocale(app, gf));
        new File(tmp.getRoot(), "Data/esES").mkdirs();
        assertEquals("esES", GameSetup.gameLocale(app, gf)); // auto on an English phone: enUS missing
        new File(tmp.getRoot(), "Data/enUS").mkdirs();
        assertEquals("enUS", GameSetup.gameLocale(app, gf));
        // With enUS and esES both present, a Spanish phone gets esES.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            assertEquals("esES", GameSetup.gameLocale(app, gf));
        } finally {
            Locale.setDefault(Locale.US);
        }
        // A locale chosen in preferences is used as it is.
        prefs.edit().putString("marble_game_locale", "esES").apply();
        assertEquals("esES", GameSetup.gameLocale(app, gf));
    }

    @Test
    @Config(qualifiers = "w1200dp-h540dp-xhdpi") // a 2400x1080 screen
    public void resolutionsFollowTheScreensAspect() {
        // Each height keeps the 2400x1080 ratio: 960 × 1080 / 2400 = 432, and likewise 576, 720
        // and 864.
        assertEquals(Arrays.asList("960x432", "1280x576", "1600x720", "1920x864"), GameSetup.resolutions(app));
        prefs.edit().putString("marble_resolution", "1920x1080").apply();
        // 1920x1080 is not in the list for this screen, so resolution falls back to 1280x576; a
        // listed value is kept as chosen.
        assertEquals("1280x576", GameSetup.resolution(app));
        prefs.edit().putString("marble_resolution", "1600x720").apply();
        assertEquals("1600x720", GameSetup.resolution(app));
    }

    @Test
    @Config(qualifiers = "w1200dp-h540dp-xhdpi")
    public void theTouchUiIsInstalledAndItsDisplayWrittenEachTime() throws Exception {
        GameFolder gf = new GameFolder(tmp.getRoot());
        // Install is expected to remove this legacy addon.
        File legacy = file("Interface/AddOns/Marble_Touch/a.lua", "old");
        prefs.edit().putString("marble_game_locale", "esES").apply();
        ImitoSetup.install(app, gf);
        File addons = gf.getAddOnsDir();
        assertTrue(new File(addons, "ImitoTouchUI/ImitoTouchUI.toc").isFile());
        assertFalse(legacy.exists());
        // The marker records the installed Touch UI version as "2".
        assertEquals("2", FileUtils.readString(new File(tmp.getRoot(), "marble_touchui.txt")));
        // Display.lua takes the screen's size in pixels and the language from the esES preference.
        assertTrue(FileUtils.readString(new File(addons, "WoWImito/Display.lua"))
                .endsWith("WoWImito.Display = { width = 2400, height = 1080, marbleLanguage = \"es\" }\n"));
        // a missing file is extracted again at the same version
        File core = new File(addons, "WoWImito/Core.lua");
        // One file is deleted, yet the marker is unchanged; installing again must still restore
        // the file.
        assertTrue(core.delete());
        ImitoSetup.install(app, gf);
        assertTrue(core.isFile());
    }
}
