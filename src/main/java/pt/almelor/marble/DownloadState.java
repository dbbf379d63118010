/*
 * Holds process-wide download progress in static fields. start resets every field, refills the
 * queue from the given entries and sums their sizes into totalBytes. percent and etaSeconds derive
 * their figures from the byte counters and speed.
 */
package pt.almelor.marble;

import java.util.ArrayList;
import java.util.List;

/**
 * Live progress for the in-app download.
 */
public final class DownloadState {

    // entries of the current download
    public static final List<GameFiles.Entry> queue =
            new ArrayList<GameFiles.Entry>();

    public static volatile boolean running;
    public static volatile boolean cancel;
    public static volatile boolean finished;
    public static volatile String error;

    public static volatile String current = "";
    public static volatile int fileIndex;
    public static volatile int fileCount;
    public static volatile long totalBytes;
    public static volatile long doneBytes;
    public static volatile long speed;     // bytes/s

    private DownloadState() {}

    public static synchronized void start(List<GameFiles.Entry> files) {
        queue.clear();
        queue.addAll(files);
        running = true;
        cancel = false;
        finished = false;
        error = null;
        current = "";
        fileIndex = 0;
        fileCount = files.size();
        long total = 0;
        for (GameFiles.Entry e : files) total += e.size;
        totalBytes = total;
        doneBytes = 0;
        speed = 0;
    }

    /**
     * Clamped to 100, so doneBytes above totalBytes still reads 100; e.g. 50 of 200 bytes gives
     * 25.
     */
    public static int percent() {
        if (totalBytes <= 0) return 0;
        return (int) Math.min(100, doneBytes * 100 / totalBytes);
    }

    /**
     * Returns -1 while no speed is known; e.g. 300 bytes left at 100 bytes/s gives 3.
     */
    public static long etaSeconds() {
        if (speed <= 0) return -1;
        return (totalBytes - doneBytes) / speed;
    }
}
