/*
 * Unit tests for GameFiles' static rules, without a server. normalize and resolve turn list paths
 * into files under a game root, and the paths are matched without regard to case. plan turns a
 * list of entries, plus a flag for the HD files, into a Plan. The Plan holds what to download, the
 * byte total, all kept entries, and whether the base is missing or listed at all.
 * backupExtraPatches then takes that plan to move unlisted patch files out of Data.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.almelor.core.FileUtils;

/** The rules the check rests on: paths, the plan and the backup of extra patches. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The base, HD and update flags come from the folder in the URL, just as the test list names
     * them. isProgramData stays false unless a test sets it itself.
     */
    private static GameFiles.Entry entry(String url, String target, long size, long timestamp) {
        GameFiles.Entry e = new GameFiles.Entry();
        e.url = url;
        e.target = target;
        e.size = size;
        e.timestamp = timestamp;
        e.isBase = url.contains("base-client/");
        e.isHD = url.contains("base-hd/");
        e.isUpdate = url.contains("push-updates/");
        return e;
    }

    private static File file(File root, String rel, String text) {
        File f = new File(root, rel);
        FileUtils.writeString(f, text);
        return f;
    }

    @Test
    public void pathsAreNormalizedAndResolvedWithoutCase() throws Exception {
        // Backslashes become slashes and the ".." segment is dropped rather than climbed, so the
        // result keeps its Data folder.
        assertEquals("Data/patch.mpq", GameFiles.normalize("\\Data\\..\\patch.mpq"));
        // Empty segments, "." segments, and slashes at the start or end are all removed.
        assertEquals("a/b", GameFiles.normalize("//a/./b/"));
        File root = tmp.getRoot();
        file(root, "Data/enUS/realmlist.wtf", "x");
        // Each segment is matched case-insensitively against what exists on disk, so the result
        // carries the on-disk spelling.
        assertEquals(new File(root, "Data/enUS/realmlist.wtf"), GameFiles.resolve(root, "data/ENUS/REALMLIST.wtf"));
        // The existing folders take their on-disk case, while a missing final name keeps the case
        // it was given.
        assertEquals(new File(root, "Data/enUS/New.mpq"), GameFiles.resolve(root, "DATA/enus/New.mpq"));
    }

    @Test
    public void thePlanFetchesOnlyWhatIsMissingOrStaleInInstallOrder() throws Exception {
        File root = tmp.getRoot();
        file(root, "AlmeLor.exe", "old exe");              // base: kept whatever its size
        file(root, "WTF/Config.wtf", "mine");              // config: kept
        file(root, "Data/patch-4.MPQ", "1234");            // update of the same size: kept
        file(root, "Data/patch-5.MPQ", "12");              // update of another size: fetched
        file(root, "news.html", "");                       // empty page: fetched
        GameFiles.Entry programData = entry("https://d/other/x", "ProgramData/x", 1, 1);
        programData.isProgramData = true;
        List<GameFiles.Entry> list = new ArrayList<>(Arrays.asList(
                entry("https://d/base-client/AlmeLor.exe", "AlmeLor.exe", 99, 1),
                entry("https://d/base-client/WTF/Config.wtf", "WTF/Config.wtf", 99, 1),
                entry("https://d/push-updates/Data/patch-4.MPQ", "Data/patch-4.MPQ", 4, 1),
                entry("https://d/push-updates/Data/patch-5.MPQ", "Data/patch-5.MPQ", 5, 1),
                entry("https://d/other/news.html", "news.html", 7, 1),
                entry("https://d/base-hd/Data/patch-H.MPQ", "Data/patch-H.MPQ", 10, 1),
                entry("https://d/base-client/Data/common.MPQ", "Data/common.MPQ", 3, 1),
                entry("https://d/old/data/COMMON.mpq", "data/COMMON.mpq", 3, 0),   // older case twin
                entry("https://d/base-client/Interface/AddOns/ConsolePort/a.lua",
                        "Interface/AddOns/ConsolePort/a.lua", 1, 1),
                programData));
        // The last argument is false, so HD entries are listed but not fetched.
        GameFiles.Plan plan = GameFiles.plan(root, list, false);
        List<String> targets = new ArrayList<>();
        for (GameFiles.Entry e : plan.download) targets.add(e.target);
        // The expected order is base, then updates, then other files. AlmeLor.exe, Config.wtf and
        // the same-size patch-4 are kept. The lowercase COMMON.mpq twin, with the older timestamp
        // 0, resolves to the same file as common.MPQ, which is fetched once.
        assertEquals(Arrays.asList("Data/common.MPQ", "Data/patch-5.MPQ", "news.html"), targets);
        // The fetched sizes are 3 + 5 + 7 = 15 bytes.
        assertEquals(3 + 5 + 7, plan.downloadBytes);
        // Both flags hold: common.MPQ is a base entry missing from disk, and the list has base
        // entries.
        assertTrue(plan.missingBase);
        assertTrue(plan.hasBaseList);
        assertEquals(7, plan.all.size()); // HD listed, skipped addon and program data not
        // Each planned entry carries its resolved file under the root.
        assertEquals(new File(root, "Data/patch-5.MPQ"), plan.download.get(1).file);

        // the HD files when asked for; an addon the server enables is no longer skipped
        FileUtils.writeString(new File(root, "marble_mobile_addons.json"), "{\"enable\":[\"ConsolePort\"]}");
        // With the HD flag and the server's addon file, the addon joins the base files and the HD
        // patch comes before the updates.
        plan = GameFiles.plan(root, list, true);
        targets.clear();
        for (GameFiles.Entry e : plan.download) targets.add(e.target);
        assertEquals(Arrays.asList("Data/common.MPQ", "Interface/AddOns/ConsolePort/a.lua",
                "Data/patch-H.MPQ", "Data/patch-5.MPQ", "news.html"), targets);
    }

    @Test
    public void extraPatchesAreBackedUpOnlyAgainstABaseList() throws Exception {
        File root = tmp.getRoot();
        File listed = file(root, "Data/patch-4.MPQ", "x");
        File extra = file(root, "Data/patch-Z.mpq", "x");
        File extraLocale = file(root, "Data/enUS/patch-enUS-Z.MPQ", "x");
        File other = file(root, "Data/common.MPQ", "x");
        List<GameFiles.Entry> updatesOnly = Arrays.asList(
                entry("https://d/push-updates/Data/patch-4.MPQ", "Data/patch-4.MPQ", 1, 1));
        // A list with no base entries makes the backup move nothing and return 0, so a partial
        // list never strips patches.
        assertEquals(0, GameFiles.backupExtraPatches(root, GameFiles.plan(root, updatesOnly, false)));
        assertTrue(extra.isFile());

        List<GameFiles.Entry> withBase = new ArrayList<>(updatesOnly);
        withBase.add(entry("https://d/base-client/AlmeLor.exe", "AlmeLor.exe", 1, 1));
        // Once a base entry is listed, the two unlisted patches are moved: patch-Z in Data and the
        // one in Data/enUS. The listed patch-4 and the non-patch common.MPQ stay.
        assertEquals(2, GameFiles.backupExtraPatches(root, GameFiles.plan(root, withBase, false)));
        assertFalse(extra.exists());
        assertFalse(extraLocale.exists());
        assertTrue(listed.isFile());
        assertTrue(other.isFile());
        File[] backups = root.listFiles((d, n) -> n.startsWith("Backup-"));
        // The backup keeps the file's relative path, locale folder included.
        assertTrue(new File(backups[0], "Data/enUS/patch-enUS-Z.MPQ").isFile());
    }
}
