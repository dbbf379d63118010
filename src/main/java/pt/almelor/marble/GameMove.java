/*
 * Moves a game install between folders on a background thread and publishes progress through
 * static volatile fields. start resets those fields and launches a thread that calls run. run
 * collects the files, puts exe files last, sums their sizes and hands each file to moveOne.
 * moveOne renames when it can, otherwise copies through a .mvpart file, checks its size and
 * renames it into place before deleting the source. Failures become a localized message in error;
 * finished is set only on success, and running is cleared either way.
 */
package pt.almelor.marble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Moves the game folder to another location on a background thread, with
 * progress.
 */
public final class GameMove {

    /**
     * Guards against a second move: start sets it under its lock, and the worker's finally clears
     * it.
     */
    public static volatile boolean running;
    public static volatile boolean finished;
    public static volatile String error;       // human-readable failure
    public static volatile String current = "";
    /**
     * One-based index of the file being moved, out of fileCount, which is set once collection
     * ends.
     */
    public static volatile int fileIndex;
    public static volatile int fileCount;
    public static volatile long totalBytes;
    public static volatile long doneBytes;
    public static volatile long speed;         // bytes/s
    // some source files could not be deleted after moving
    public static volatile boolean leftovers;
    /**
     * The folder given to start; it keeps its value after the move ends.
     */
    public static volatile File source;

    /**
     * Top-level entries of the game folder that belong to the game install.
     */
    private static boolean isGameItem(File f) {
        // Directory and file names are matched case-insensitively, and a directory named like a
        // file (say "x.exe") does not count.
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (f.isDirectory()) {
            return n.equals("data") || n.equals("interface")
                    || n.equals("wtf") || n.equals("fonts");
        }
        return n.endsWith(".exe") || n.endsWith(".dll")
                || n.equals("almelor.json");
    }

    /**
     * @param copyExtra move every entry of the source folder, not just the
     * game items, and remove the emptied source folders afterwards
     */
    public static synchronized boolean start(final File from, final File to,
                                             final boolean copyExtra) {
        // Returns false and leaves every field untouched while a move runs; synchronized, so two
        // callers cannot both pass this check.
        if (running) return false;
        running = true;
        finished = false;
        error = null;
        current = "";
        fileIndex = 0;
        fileCount = 0;
        totalBytes = 0;
        doneBytes = 0;
        speed = 0;
        leftovers = false;
        source = from;
        new Thread(new Runnable() {
            public void run() {
                try {
                    GameMove.run(from, to, copyExtra);
                    // Reached only when run returns without throwing.
                    finished = true;
                } catch (NoSpace e) {
                    // NoSpace extends IOException, so it must be caught before the Throwable
                    // clause; the message states the shortfall in bytes formatted by L.size.
                    error = L.t("Not enough free space to move the game. "
                            + "Free ", "No hay espacio para mover el juego. "
                            + "Libera ", "Nao ha espaco para mover o jogo. "
                            + "Liberta ") + L.size(e.needed)
                            + L.t(" and try again.", " e inténtalo de nuevo.",
                                  " e tenta outra vez.");
                } catch (Throwable t) {
                    error = L.t("Could not move the game: ",
                                "No se pudo mover el juego: ",
                                "Nao foi possivel mover o jogo: ")
                            + t.getMessage();
                } finally {
                    // Zero speed makes etaSeconds return -1 once the move stops.
                    speed = 0;
                    running = false;
                }
            }
        }, "MarbleGameMove").start();
        return true;
    }

    public static int percent() {
        if (totalBytes <= 0) return 0;
        return (int) Math.min(100, doneBytes * 100 / totalBytes);
    }

    public static long etaSeconds() {
        if (speed <= 0) return -1;
        return (totalBytes - doneBytes) / speed;
    }

    private static void run(File from, File to, boolean copyExtra)
            throws IOException {
        // An existing destination folder is accepted as is.
        if (!to.isDirectory() && !to.mkdirs()) {
            throw new IOException("cannot create " + to);
        }
        List<File> files = new ArrayList<File>();
        File[] top = from.listFiles();
        // listFiles gives null when from is not a readable folder.
        if (top == null) throw new IOException("cannot read " + from);
        for (File f : top) {
            // Without copyExtra the filter applies only at top level; everything inside an
            // accepted folder is collected.
            if (!copyExtra && !isGameItem(f)) continue;
            collect(f, files);
        }
        // The exe files go last: until the move ends, the chosen folder stays a game, so a stopped
        // move is found again as a pending import.
        files.sort(java.util.Comparator.comparing(
                f -> f.getName().toLowerCase(Locale.ROOT).endsWith(".exe")));
        long total = 0;
        // totalBytes is fixed before any file moves, so percent rises from 0 as doneBytes grows.
        for (File f : files) total += f.length();
        totalBytes = total;
        fileCount = files.size();
        String prefix = from.getPath();
        long doneBeforeFile = 0;
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            // Strips the source path and its separator; e.g. from "/g" and file "/g/Data/a.mpq"
            // give "Data/a.mpq".
            final String rel = f.getPath().substring(prefix.length() + 1);
            fileIndex = i + 1;
            current = rel;
            final long len = f.length();
            // resolve matches each segment case-insensitively, so "Data" merges into an existing
            // "data" folder at the destination.
            moveOne(f, GameFiles.resolve(to, rel), to, len, doneBeforeFile);
            doneBeforeFile += len;
            // Resets progress to whole completed files, so files kept, renamed or skipped without
            // copying still count.
            doneBytes = doneBeforeFile;
        }
        current = "";
        // Emptied source folders are removed only when everything was moved.
        if (copyExtra) deleteEmptyDirs(from);
    }

    // walks real files only: symlinks are skipped
    private static void collect(File f, List<File> out) throws IOException {
        // Skipping links, both files and folders, keeps the walk from looping or moving content
        // outside the source.
        if (isSymlink(f)) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) collect(k, out);
        } else if (f.isFile()) {
            out.add(f);
        }
    }

    private static boolean isSymlink(File f) {
        try {
            // Any failure to check is treated as not a link.
            return java.nio.file.Files.isSymbolicLink(f.toPath());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Resume: a matching existing file counts as same (size, or dest newer). */
    private static void moveOne(File src, File dest, File freeRoot, long size,
                                long baseBytes) throws IOException {
        // dest exists with the same size, or the dest copy is newer than the
        // source: don't clobber it
        if (dest.isFile() && (dest.length() == size
                || dest.lastModified() >= src.lastModified())) {
            // The source is deleted even when the existing destination is kept, unless both are
            // one file (a folder moved onto itself).
            if (java.nio.file.Files.isSameFile(src.toPath(), dest.toPath())) return;
            // A source that cannot be deleted is flagged instead of failing the move.
            if (!src.delete()) leftovers = true;
            return;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // renameTo fails across filesystems, among other cases, and the code then falls back to
        // copying.
        if (!dest.exists() && src.renameTo(dest)) return; // same filesystem, instant
        File part = new File(dest.getPath() + ".mvpart");
        if (part.exists()) part.delete(); // stale partial from an earlier failure
        long avail = freeRoot.getUsableSpace();
        // Needs the file size plus a 64 MiB margin; e.g. a 100 MiB file with 150 MiB free reports
        // 14 MiB needed.
        if (avail < size + 64L * 1024 * 1024) {
            throw new NoSpace(size + 64L * 1024 * 1024 - avail);
        }
        long lastT = System.currentTimeMillis();
        long lastB = 0;
        long done = 0;
        byte[] buf = new byte[1 << 20];
        try {
            FileInputStream in = new FileInputStream(src);
            try {
                FileOutputStream out = new FileOutputStream(part);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // Adds the bytes of earlier files, so overall progress moves smoothly
                        // within a large file.
                        doneBytes = baseBytes + done;
                        long now = System.currentTimeMillis();
                        // Speed is sampled at most once a second from bytes since the last sample;
                        // e.g. 5 MiB in 1250 ms gives 4 MiB/s.
                        if (now - lastT >= 1000) {
                            speed = (done - lastB) * 1000 / (now - lastT);
                            lastB = done;
                            lastT = now;
                        }
                    }
                    out.flush();
                    // Forces the data to disk before the rename and the source delete, so the
                    // source is removed only after a durable copy exists.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // on any failure below the partial copy is discarded; src stays intact
            if (part.length() != size) {
                throw new IOException("copy size mismatch: " + src.getName());
            }
            // An existing older or different destination is removed first so the rename can take
            // its place.
            if (dest.exists() && !dest.delete()) {
                throw new IOException("cannot replace " + dest.getName());
            }
            if (!part.renameTo(dest)) {
                throw new IOException("cannot rename " + part.getName());
            }
            // The copy carries the source's time, which the newer-than check above compares on a
            // later run.
            dest.setLastModified(src.lastModified());
        } catch (IOException e) {
            // Only the partial file is removed; the source stays for a retry.
            part.delete();
            throw e;
        }
        if (!src.delete()) leftovers = true;
    }

    private static boolean deleteEmptyDirs(File d) {
        if (!d.isDirectory() || isSymlink(d)) return false;
        boolean empty = true;
        File[] kids = d.listFiles();
        if (kids != null) {
            for (File k : kids) {
                // Any file or non-empty subfolder keeps d, yet every subfolder is still visited
                // and pruned.
                if (!k.isDirectory() || !deleteEmptyDirs(k)) empty = false;
            }
        }
        // The top folder itself is deleted too when everything below it is gone.
        if (empty) return d.delete();
        return false;
    }

    /**
     * Carries the shortfall in bytes for the error message.
     */
    private static final class NoSpace extends IOException {
        final long needed;
        NoSpace(long needed) { super("no space"); this.needed = needed; }
    }
}
