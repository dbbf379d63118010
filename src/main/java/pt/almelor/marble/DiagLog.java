/*
 * Records the game's diagnostic output into marble_log.txt, writing each line straight to the file
 * until about MAX_DIRECT characters have gone out. After that, lines are buffered in a ring
 * trimmed to MAX_TAIL. start() must come first: it closes any earlier log, opens a new one with a
 * device and storage header, and registers the instance as a ProcessHelper debug callback. call()
 * and note() then add timestamped lines, and stop() writes the buffered tail after a count of
 * skipped lines and closes the file. The static current log is guarded by the class lock, and each
 * instance's buffers by the instance lock.
 */
package pt.almelor.marble;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import pt.almelor.client.GameFolder;
import pt.almelor.core.Callback;
import pt.almelor.core.ProcessHelper;

/*
* Diagnostic game log. The diagnostic mode flag is off by default.
*
* Everything is written to marble_log.txt in the app folder (files dir).
*
* The start is written DIRECTLY to the file and the end is kept in a RAM
* ring of ~2MB. At the end both are joined — and when the middle gets cut,
* a clear line between the two about how much was skipped. The total bounds
* itself to roughly 8MB max.
*/

public final class DiagLog implements Callback<String>
{
	/**
	 * Limits are compared against String.length() totals, so they count UTF-16 characters rather
	 * than encoded bytes.
	 */
	private static final long MAX_DIRECT = 6L * 1024 * 1024;
	private static final long MAX_TAIL = 2L * 1024 * 1024;

	private final long startTime = System.currentTimeMillis();
	/**
	 * Holds the lines produced after the direct limit is reached; tailBytes is the sum of their
	 * lengths and dropped counts lines evicted from the front.
	 */
	private final ArrayDeque<String> tail = new ArrayDeque<>();
	private long tailBytes;
	private long dropped;
	/**
	 * Counts characters successfully passed to the writer; it grows only in writeRaw.
	 */
	private long written;

	private Writer writer;
	/**
	 * The one active log, or null when none is running; read and replaced only under the class
	 * lock.
	 */
	private static DiagLog current;

	/**
	 * If anything here throws, writer stays null and every later writeRaw becomes a no-op, while
	 * the instance is still registered and accepting lines.
	 */
	private DiagLog(Context context, String introduction)
	{
		try
		{
			File file = getFile(context);

			try
			{
				// Keeps exactly one earlier run: an old prev file is deleted and a non-empty
				// current file takes its place, while an empty one is simply overwritten.
				if (file.isFile() && file.length() > 0)
				{
					File previous = getPrevFile(context);
					if (previous.exists()) previous.delete();
					file.renameTo(previous);
				}
			}
			catch (Exception e){}

			writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
			String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
				.format(new Date());
			writeRaw(
				"=== Marble-WoW game log ===\n" +
				"Time: " + stamp + "\n" +
				"App: " + appVersion(context) + (isEnabled(context) ? " | diagnostic mode ON" : "") + "\n" +
				"Device: " + Build.MANUFACTURER + " " + Build.MODEL +
					" / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" +
				"Hardware: " + DeviceCheck.summary(context) + "\n" +
				"Game folder: " + GameSetup.getGameRoot(context).getPath() + "\n" +
				storageInfo(context) +
				(introduction != null ? introduction + "\n" : "") +
				"==================================\n");
		}
		catch (Exception e)
		{
			writer = null;
		}
	}

	private static String appVersion(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Any lookup failure yields "?" so the header is still written.
			return info.versionName + " (" + info.versionCode + ")";
		}
		catch (Exception e)
		{
			return "?";
		}
	}

	public static boolean isEnabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean("marble_diag", false);
	}

	public static File getFile(Context context)
	{
		return new File(context.getFilesDir(), "marble_log.txt");
	}

	public static File getPrevFile(Context context)
	{
		return new File(context.getFilesDir(), "marble_log_prev.txt");
	}

	/**
	 * Builds header lines about storage and the game folder; a list() result of null (folder
	 * missing or unreadable) is shown as -1 entries. Catching Throwable keeps a failing check from
	 * aborting the header.
	 */
	public static String storageInfo(Context context)
	{
		StringBuilder out = new StringBuilder();

		try
		{
			File extFiles = context.getExternalFilesDir(null);
			out.append("Storage state: ").append(Environment.getExternalStorageState());
			out.append(" | external files dir: ").append(extFiles != null ? extFiles.getPath() : "NULL").append("\n");

			File gameFolder = GameSetup.getGameRoot(context);
			String[] items = gameFolder.list();
			String[] dataItems = GameFiles.resolve(gameFolder, "Data").list();
			out.append("Game folder readable: ").append(gameFolder.canRead());
			out.append(" | entries: ").append(items != null ? items.length : -1);
			out.append(" | Data entries: ").append(dataItems != null ? dataItems.length : -1);
			out.append(" | exe: ").append(new GameFolder(gameFolder).isValid()).append("\n");
			if (items != null)
			{
				StringBuilder names = new StringBuilder();
				for (String it : items) names.append(it).append(' ');
				out.append("Game folder files: ").append(names.toString().trim()).append("\n");
			}

			File pending = GameSetup.pendingImport(context);
			out.append("Game outside the app (to move in): ").append(pending != null ? pending.getPath() : "none").append("\n");
		}
		catch (Throwable e)
		{
			out.append("storage check failed: ").append(e).append("\n");
		}

		return out.toString();
	}

	/**
	 * Calling stop() first means a previous log gets its tail flushed and file closed before the
	 * new file renames it aside.
	 */
	public static synchronized DiagLog start(Context context, String introduction)
	{
		stop();
		current = new DiagLog(context, introduction);
		ProcessHelper.addDebugCallback(current);
		return current;
	}

	/**
	 * Lines noted while no log is active are silently dropped.
	 */
	public static synchronized void note(String line)
	{
		if (current != null) current.call("[Marble] " + line);
	}

	public static synchronized void stop()
	{
		if (current != null)
		{
			ProcessHelper.removeDebugCallback(current);
			// A line that a reader thread is writing ends before the tail is flushed.
			synchronized (current)
			{
				current.flushTail();
				try {if (current.writer != null) current.writer.close();} catch (Exception e){}
				current.writer = null;
			}
			current = null;
		}
	}

	@Override
	public synchronized void call(String line)
	{
		// checkInterrupt runs before the line is stored, so its note lands just above the signal
		// line that triggered it.
		if (line == null) return;
		checkInterrupt(line);
		long elapsed = System.currentTimeMillis() - startTime;
		// Prefix is seconds since the log opened; for example, 65432 ms gives "+65.432 ".
		String textLine = String.format(Locale.ROOT, "+%d.%03d ", elapsed / 1000L, elapsed % 1000L) +
			line + "\n";

		// The check happens before writing, so the last direct line may push written slightly past
		// MAX_DIRECT.
		if (written < MAX_DIRECT)
		{
			writeRaw(textLine);
		}
		else
		{
			tail.addLast(textLine);
			tailBytes += textLine.length();
			// Evicts the oldest lines until the ring fits again; with a 2M limit and
			// ~100-character lines that holds about 20,000 lines.
			while (tailBytes > MAX_TAIL && !tail.isEmpty())
			{
				tailBytes -= tail.removeFirst().length();
				dropped++;
			}
		}
	}

	/**
	 * Set only after a successful parse, so lines with an unparseable value are retried on the
	 * next match.
	 */
	private boolean interruptNoted;

	/* Notes once which process sent the game SIGINT (pid and uid are packed in si_addr) */
	private void checkInterrupt(String line)
	{
		if (interruptNoted) return;
		final String key = "Signal 2: si_addr=0x";
		int pos = line.indexOf(key);
		if (pos < 0) return;

		try
		{
			int start = pos + key.length();
			int end = start;
			while (end < line.length() && Character.digit(line.charAt(end), 16) >= 0) end++;
			// Reads the hex digits right after the key; no digits or more than 16 make parseLong
			// throw, which is caught and ignored.
			long addr = Long.parseLong(line.substring(start, end), 16);
			interruptNoted = true;

			// Low 32 bits are taken as the sender pid and high 32 bits as the uid; for example,
			// 0x000003E800001234 gives pid 4660 and uid 1000.
			long sender = addr & 0xffffffffL;
			long owner = addr >>> 32;
			String note = "[Marble] *** the game was told to close (SIGINT) by ANOTHER process: pid " +
				sender + ", uid " + owner +
				(owner == 0 ? " (root = the Android system)" : "") + " ***";

			long elapsed = System.currentTimeMillis() - startTime;
			String textLine = String.format(Locale.ROOT, "+%d.%03d ", elapsed / 1000L, elapsed % 1000L) +
				note + "\n";
			// In tail mode the note is appended without trimming, so it cannot be evicted by this
			// call.
			if (written < MAX_DIRECT) writeRaw(textLine);
			else
			{
				tail.addLast(textLine);
				tailBytes += textLine.length();
			}
		}
		catch (Exception e){}
	}

	/**
	 * Called only from stop() under the instance lock; the skipped-lines marker appears only when
	 * the ring actually evicted something.
	 */
	private void flushTail()
	{
		if (tail.isEmpty()) return;
		if (dropped > 0)
			writeRaw("\n[Marble] ... " + dropped + " lines skipped (only the start and the end are kept) ...\n\n");
		for (String s : tail) writeRaw(s);
		tail.clear();
		tailBytes = 0;
	}

	/**
	 * Flushing after every write keeps the file current if the process dies without stop().
	 */
	private void writeRaw(String s)
	{
		if (writer == null) return;
		try
		{
			writer.write(s);
			writer.flush();
			written += s.length();
		}
		catch (Exception e){}
	}

	/**
	 * For the Errors and Logs folders, lists each file modified at or after since (epoch millis)
	 * and dumps the contents of up to six non-empty files of at most 64 KiB per folder. shown++ is
	 * reached only for files that pass the size tests, because && short-circuits.
	 */
	public static void noteGameLogs(Context context, long since)
	{
		try
		{
			File root = GameSetup.getGameRoot(context);
			String[] candidates = {"Errors", "Logs"};
			for (String dirName : candidates)
			{
				File dir = GameFiles.resolve(root, dirName);
				File[] files = dir.listFiles();
				if (files == null)
				{
					note(dirName + ": (none)");
					continue;
				}
				int shown = 0;
				for (File f : files)
				{
					if (!f.isFile() || f.lastModified() < since) continue;
					note(dirName + "/" + f.getName() + " (" + f.length() + " bytes)");
					if (f.length() > 0 && f.length() <= 64 * 1024 && shown++ < 6) noteFile(f);
				}
			}
			File perf = GameFiles.resolve(root, "MarbleHaste.log");
			// MarbleHaste.log is dumped only if it was modified in this run and is at most 64 KiB;
			// otherwise one line reports that it was not written in this start.
			if (perf.isFile() && perf.lastModified() >= since && perf.length() <= 64 * 1024)
			{
				note("MarbleHaste.log:");
				noteFile(perf);
			}
			else note("MarbleHaste.log: not written in this start");
		}
		catch (Throwable e)
		{
			note("game logs check failed: " + e);
		}
	}

	/**
	 * Each line is logged with two leading spaces; read or open errors become a single note
	 * instead of propagating.
	 */
	private static void noteFile(File file)
	{
		try
		{
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8)))
			{
				String line;
				// The counter is tested after readLine, so at most 400 lines are noted even though
				// a 401st may be read.
				int count = 0;
				while ((line = reader.readLine()) != null && count++ < 400)
					note("  " + line);
			}
		}
		catch (Exception e)
		{
			note("  (could not read: " + e + ")");
		}
	}

	/**
	 * Runs logcat in dump mode for its last 400 lines and notes them between start and end
	 * markers.
	 */
	public static void noteLogcat()
	{
		Process proc = null;
		try
		{
			proc = Runtime.getRuntime().exec(
				new String[]{"logcat", "-d", "-v", "time", "-t", "400"});
			note("--- logcat (app) ---");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				proc.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				// The 4-second deadline is checked only between lines.
				long deadline = System.currentTimeMillis() + 4000;
				while ((line = reader.readLine()) != null && System.currentTimeMillis() < deadline)
					note("  " + line);
			}
			note("--- end logcat ---");
		}
		catch (Throwable e)
		{
			note("logcat failed: " + e);
		}
		finally
		{
			// Destroying the process in finally ends logcat whether or not the read loop finished.
			if (proc != null) proc.destroy();
		}
	}
}
