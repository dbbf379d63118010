package pt.almelor.marble;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game file manifest and planning of which local files need fetching.
 */
public final class GameFiles {

    public static class Entry {
        public String name, url, target;
        public long size, timestamp;
        public boolean isBase, isHD, isUpdate, isProgramData;
        public File file; // resolved local path, set by plan()
    }

    /** Result of planning: everything the server lists vs. what is missing/stale. */
    public static class Plan {
        public final List<Entry> all = new ArrayList<Entry>();
        public final List<Entry> download = new ArrayList<Entry>(); // missing or stale only
        public long downloadBytes;
        public boolean hasBaseList, missingBase;
    }

    /**
     * Addons excluded from the mobile game folder unless the server enables them.
     */
    public static final String[] MOBILE_SKIP_ADDONS = {
        "ConsolePort", "ConsolePortAdvanced", "ConsolePortBar",
        "ConsolePortHelp", "ConsolePortKeyboard", "ConsolePortLoader",
        "ConsolePortUI_Loot", "ConsolePortUI_Menu",
        "DragonUI", "DragonUI_NewEra", "DragonUI_Options"
    };

    /** True if this manifest path belongs to a skipped addon not enabled by the server. */
    public static boolean skipOnMobile(String target, Set<String> serverAddons) {
        // A null target is never skipped.
        if (target == null) return false;
        String lower = target.toLowerCase(Locale.ROOT);
        for (String addon : MOBILE_SKIP_ADDONS) {
            String folder = addon.toLowerCase(Locale.ROOT);
            String prefix = "interface/addons/" + folder + "/";
            // Server addon names are compared in lower case.
            if (serverAddons != null && serverAddons.contains(folder)) continue;
            if (lower.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Fetch and parse the live manifest (safe to call from a background thread). */
    public static List<Entry> fetchList() throws Exception {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("execute", "106");
        String body = Http.post("https://downloads.example/vision/", p, 20000).trim();
        JSONArray arr = new JSONArray(body);
        List<Entry> out = new ArrayList<Entry>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Entry e = new Entry();
            e.name = o.optString("Name", "");
            e.size = o.optLong("Size", 0);
            e.timestamp = o.optLong("Timestamp", 0);
            e.isBase = o.optBoolean("IsBase", false);
            e.isHD = o.optBoolean("IsHD", false);
            e.isUpdate = o.optBoolean("IsUpdate", false);
            e.isProgramData = o.optBoolean("IsProgramData", false);
            // Entries with an empty target or URL are dropped.
            e.target = normalize(o.optString("TargetPath", ""));
            e.url = o.optString("Url", "");
            if (!e.target.isEmpty() && !e.url.isEmpty()) out.add(e);
        }
        return out;
    }

    /** Use forward slashes, strip leading slashes and drop empty, "." and ".." segments. */
    public static String normalize(String s) {
        // "\Data\..\patch.mpq" becomes "Data/patch.mpq"; dropping ".." keeps results below the
        // root.
        String r = s.replace('\\', '/');
        while (r.startsWith("/")) r = r.substring(1);
        StringBuilder sb = new StringBuilder();
        for (String seg : r.split("/")) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    /** Map a manifest relative path to a local file, case-insensitively per segment. */
    public static File resolve(File root, String rel) {
        File cur = root;
        for (String seg : rel.split("/")) {
            File direct = new File(cur, seg);
            // Exact name first, then a case-insensitive match among the children. With no match
            // the exact name is kept, giving a not-yet-existing path in the right place.
            if (direct.exists()) { cur = direct; continue; }
            String[] kids = cur.list();
            File hit = null;
            if (kids != null) {
                for (String k : kids) {
                    if (k.equalsIgnoreCase(seg)) { hit = new File(cur, k); break; }
                }
            }
            cur = (hit != null) ? hit : direct;
        }
        return cur;
    }

    // install priority, lowest first
    private static int order(Entry e) {
        String u = e.url.toLowerCase(Locale.ROOT);
        if (u.contains("base-client/")) return 0;
        if (u.contains("base-hd/")) return 1;
        if (u.contains("push-updates/")) return 2;
        return 3;
    }

    /** Resolve paths and decide which entries actually need fetching. */
    public static Plan plan(File root, List<Entry> entries, boolean includeHD) {
        Plan plan = new Plan();
        Set<String> serverAddons = null;
        try {
            // Any failure counts as no server-enabled addons, so every listed addon is skipped.
            serverAddons = MobilePack.serverEnabledAddons(root);
        } catch (Throwable ignored) {}
        // fold the list per target path, newest wins
        Map<String, Entry> winners = new HashMap<String, Entry>();
        for (Entry e : entries) {
            // Program data entries never reach all or download.
            if (e.isProgramData) continue;
            // Set before the addon skip, so a skipped base entry still counts.
            if (e.isBase) plan.hasBaseList = true;
            if (skipOnMobile(e.target, serverAddons)) continue;
            String key = e.target.toLowerCase(Locale.ROOT);
            Entry prev = winners.get(key);
            // Case variants of one path collapse; on equal timestamps the first seen wins.
            if (prev == null || e.timestamp > prev.timestamp) winners.put(key, e);
        }
        for (Entry w : winners.values()) {
            w.file = resolve(root, w.target);
            plan.all.add(w);
            // HD entries stay in all, so backupExtraPatches treats them as listed, even when not
            // downloaded.
            if (w.isHD && !includeHD) continue;
            if (isDifferent(w)) {
                plan.download.add(w);
                plan.downloadBytes += w.size;
                if (w.isBase) plan.missingBase = true;
            }
        }
        // whole-client order: base, base-hd, push-updates, then the rest
        Collections.sort(plan.download, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                int r = Integer.compare(order(a), order(b));
                // Ties sort by target so the order is stable.
                return r != 0 ? r : a.target.compareToIgnoreCase(b.target);
            }
        });
        return plan;
    }

    private static boolean isDifferent(Entry e) {
        File local = e.file;
        String path = e.target.toLowerCase(Locale.ROOT);
        // config.wtf, base and HD files are only fetched when missing
        if (path.endsWith("config.wtf")) return !local.isFile();
        if (e.isBase || e.isHD) return !local.isFile();
        if (!local.isFile()) return true;
        if (path.endsWith(".html")) return local.length() == 0;
        return local.length() != e.size;
    }

    /**
     * Move patch*.mpq files in Data/ and its 4-character subfolders that the
     * manifest does not list into a timestamped Backup folder.
     * Returns how many files were moved.
     */
    public static int backupExtraPatches(File root, Plan plan) {
        // Nothing is moved unless the manifest held a base entry.
        if (!plan.hasBaseList) return 0;
        HashSet<String> listed = new HashSet<String>();
        for (Entry e : plan.all) listed.add(e.target.toLowerCase(Locale.ROOT));
        List<File> dirs = new ArrayList<File>();
        File data = resolve(root, "Data");
        if (!data.isDirectory()) return 0;
        dirs.add(data);
        File[] subs = data.listFiles();
        if (subs != null) {
            for (File sub : subs) {
                // 4-char locale folders (enUS, deDE, ...)
                if (sub.isDirectory() && sub.getName().length() == 4) {
                    dirs.add(sub);
                }
            }
        }
        // One backup folder per call, named with seconds since the epoch.
        File dest = new File(root, "Backup-" + (System.currentTimeMillis() / 1000));
        int moved = 0;
        for (File dir : dirs) {
            File[] kids = dir.listFiles();
            if (kids == null) continue;
            for (File f : kids) {
                String lname = f.getName().toLowerCase(Locale.ROOT);
                if (!f.isFile() || !lname.startsWith("patch")
                        || !lname.endsWith(".mpq")) {
                    continue;
                }
                // Path relative to root with forward slashes, as on disk; lower-cased to match
                // targets.
                String rel = root.toURI().relativize(f.toURI()).getPath();
                if (listed.contains(rel.toLowerCase(Locale.ROOT))) continue;
                File target = new File(dest, rel);
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                // A failed rename leaves the file in place and is not counted.
                if (f.renameTo(target)) moved++;
            }
        }
        return moved;
    }
}
