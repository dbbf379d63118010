/*
 * Downloads a queue of game files in a foreground service and publishes progress through
 * DownloadState's static fields, which the worker updates and other code reads. start() seeds
 * DownloadState and starts the service. Each onStartCommand either sets the cancel flag when the
 * notification's Pause action fires or ensures one worker thread is running runQueue. Each file is
 * fetched with up to six attempts and resumed from a .part file whose .part.info stamp must match
 * the entry. When the queue ends, the worker releases the wake and Wi-Fi locks, posts a result
 * notification and stops the service.
 */
package pt.almelor.marble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import pt.almelor.R;
import pt.almelor.core.FileUtils;

/*
* Background downloader running as a foreground service, with its
* notification and a Pause button.
* Progress is written in DownloadState.
*/

public class DownloadService extends Service
{
	/**
	 * Thread running runQueue; a new one is started only when none is alive, so repeated start
	 * commands share one download.
	 */
	private Thread worker;
	/**
	 * elapsedRealtime of the last progress notification, used to throttle updates to one per
	 * second.
	 */
	private long lastNotify;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	/**
	 * DownloadState must be filled before the service starts, because the worker copies its queue
	 * when it begins.
	 */
	public static void start(Context context, List<GameFiles.Entry> missing)
	{
		DownloadState.start(missing);
		Intent intent = new Intent(context, DownloadService.class);
		context.startForegroundService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Pause only raises the flag; the worker notices it between chunks or retries and ends the
		// run itself.
		if (intent != null && "pt.almelor.CANCEL_DOWNLOAD".equals(intent.getAction()))
		{
			DownloadState.cancel = true;
			return START_NOT_STICKY;
		}

		// Promotes the service with an indeterminate notification on every start command,
		// including repeats while a worker already runs.
		startForeground(1201,
			buildNotification(L.t("Preparing download...", "Preparando la descarga...", "A preparar o download..."), 0, true));

		if (worker == null || !worker.isAlive())
		{
			acquireLocks();
			worker = new Thread(this::runQueue, "MarbleDownload");
			worker.start();
		}
		return START_NOT_STICKY;
	}

	private void acquireLocks()
	{
		/* Keep the CPU and Wi-Fi awake during a long download */
		try
		{
			PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlmeLor:download");
			// The 12-hour timeout (43,200,000 ms) lets the wake lock lapse even if it is never
			// released.
			wakeLock.acquire(12 * 60 * 60 * 1000L);
		}
		catch (Exception e){}
		try
		{
			WifiManager wifi = (WifiManager)
				getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AlmeLor:download");
			wifiLock.acquire();
		}
		catch (Exception e){}
	}

	/**
	 * Checking isHeld lets both runQueue's finally and onDestroy call this without
	 * double-releasing.
	 */
	private void releaseLocks()
	{
		try
		{
			if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		}
		catch (Exception e){}
		try
		{
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}
		catch (Exception e){}
	}

	private void runQueue()
	{
		ArrayList<GameFiles.Entry> queue;
		long doneBefore;
		// Copies the queue under the DownloadState class lock so the loop iterates a snapshot.
		synchronized (DownloadState.class)
		{
			queue = new ArrayList<>(DownloadState.queue);
			doneBefore = 0;
		}

		try
		{
			int index = 0;
			while (index < queue.size() && !DownloadState.cancel)
			{
				GameFiles.Entry entry = queue.get(index);
				// fileIndex is 1-based; the third entry shows as 3 of fileCount.
				DownloadState.fileIndex = ++index;
				DownloadState.current = entry.target;
				downloadWithRetries(entry, doneBefore);
				// Overall progress counts each finished entry by its declared size, so the next
				// file's bytes are added on top of that sum.
				doneBefore += entry.size;
				DownloadState.doneBytes = doneBefore;
			}

			// A paused run stores a message in error but skips the error notification below.
			if (DownloadState.cancel)
				DownloadState.error = L.t("Download paused.", "Descarga en pausa.", "Download em pausa.");
			else
				DownloadState.finished = true;
		}
		catch (Exception e)
		{
			DownloadState.error = L.t("Download failed: ", "Error en la descarga: ", "O download falhou: ") + e.getMessage();
		}
		finally
		{
			// These steps run on success, pause or failure; the result uses id 1202 so
			// stopForeground(true), which removes the 1201 progress notification, does not remove
			// it.
			DownloadState.running = false;
			DownloadState.speed = 0;
			releaseLocks();
			stopForeground(true);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (DownloadState.finished)
				manager.notify(1202,
					buildNotification(L.t("Marble-WoW is ready to play!", "¡Marble-WoW está listo para jugar!", "O Marble-WoW está pronto a jogar!"), 100, false));
			else if (DownloadState.error != null && !DownloadState.cancel)
				manager.notify(1202, buildNotification(DownloadState.error, 0, false));
			stopSelf();
		}
	}

	/**
	 * A cancel returns without throwing, so runQueue treats it as a normal return and then exits
	 * its loop.
	 */
	private void downloadWithRetries(GameFiles.Entry entry, long doneBefore) throws IOException
	{
		IOException last = null;
		// Six attempts at most; after each failure it waits 3, 6, 9, 12, 15 and then 18 seconds
		// before giving up and rethrowing the last error.
		for (int attempt = 0; attempt <= 5; attempt++)
		{
			if (DownloadState.cancel) return;
			try
			{
				downloadFile(entry, doneBefore);
				return;
			}
			catch (IOException e)
			{
				last = e;
				if (DownloadState.cancel) return;
				/* Wait a bit before retrying */
				SystemClock.sleep(Math.min(30_000, 3000L * (attempt + 1)));
			}
		}
		throw last != null ? last : new IOException("download failed");
	}

	private void downloadFile(GameFiles.Entry entry, long doneBefore) throws IOException
	{
		File target = entry.file;
		File parent = target.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("cannot create " + parent);

		File temp = new File(target.getPath() + ".part");
		File info = new File(target.getPath() + ".part.info");
		// The stamp ties a partial file to one remote version; a size of 1048576 and timestamp T
		// give "1048576|T".
		String stamp = entry.size + "|" + entry.timestamp;

		long offset = 0;
		// Resumes from the partial's length only when its stamp matches and it is not longer than
		// the declared size; otherwise the partial is deleted and the download starts at 0.
		if (temp.isFile())
		{
			String existingStamp = info.isFile() ? FileUtils.readString(info).trim() : "";
			offset = temp.length();
			if (!existingStamp.equals(stamp))
			{
				/* It is another file: we start over */
				temp.delete();
				offset = 0;
			}
			else if (entry.size > 0 && offset > entry.size)
			{
				/* Broken/truncated: start over */
				temp.delete();
				offset = 0;
			}
		}
		// The stamp is written before any request, so a partial left by this attempt can be
		// resumed next time.
		FileUtils.writeString(info, stamp);

		// A partial that already has the full declared size is renamed into place with no network
		// request; a size of 0 or less disables this shortcut and every later size check.
		if (entry.size > 0 && offset == entry.size)
		{
			/* Already complete, go to the final rename */
			long finalSize = temp.length();
			if (entry.size > 0 && finalSize != entry.size)
				throw new IOException("incomplete " + entry.target + " (" + finalSize + "/" + entry.size + ")");
			if (target.exists() && !target.delete()) throw new IOException("cannot replace " + target);
			if (!temp.renameTo(target)) throw new IOException("cannot rename " + temp);
			info.delete();
			return;
		}

		// The current offset is passed to Http.open, and a resumed request is expected to return
		// 206 Partial Content.
		HttpURLConnection connection = Http.open(entry.url, "GET", offset, 30000);
		try
		{
			int code = connection.getResponseCode();
			// A 416 on a resumed request deletes the partial and throws, so the retry starts from
			// 0.
			if (code == 416 && offset > 0)
			{
				/* Range not accepted: drop the saved piece and fail this attempt */
				temp.delete();
				throw new IOException("HTTP 416");
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("HTTP " + code + " " + entry.target);

			/* Server answered OK instead of 206? Then the piece isn't valid */
			if (offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) offset = 0;

			// If the server answered 200 to a resumed request, offset was reset to 0 just above,
			// and setLength then truncates the stale partial.
			try (InputStream input = connection.getInputStream();
				RandomAccessFile output = new RandomAccessFile(temp, "rw"))
			{
				// Truncating to offset also drops any bytes past the resume point before
				// appending.
				output.setLength(offset);
				output.seek(offset);
				byte[] buffer = new byte[256 * 1024];
				int read;
				long windowBytes = 0;
				// Speed is measured over windows of at least one second; 5,000,000 bytes in 1250
				// ms gives 4,000,000 bytes per second.
				long windowStart = SystemClock.elapsedRealtime();
				while ((read = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, read);
					offset += read;
					windowBytes += read;
					DownloadState.doneBytes = doneBefore + offset;

					long now = SystemClock.elapsedRealtime();
					long spent = now - windowStart;
					if (spent >= 1000)
					{
						DownloadState.speed = windowBytes * 1000 / spent;
						windowBytes = 0;
						windowStart = now;
					}
					maybeNotify();
					// Returning on pause leaves the .part and .part.info files in place for a
					// later resume, and finally still disconnects.
					if (DownloadState.cancel) return;
				}
			}
		}
		finally
		{
			connection.disconnect();
		}

		// The length check runs only for positive sizes; the existing target is then deleted and
		// the partial renamed over it.
		long finalSize = temp.length();
		if (entry.size > 0 && finalSize != entry.size)
			throw new IOException("incomplete " + entry.target + " (" + finalSize + "/" + entry.size + ")");

		if (target.exists() && !target.delete()) throw new IOException("cannot replace " + target);
		if (!temp.renameTo(target)) throw new IOException("cannot rename " + temp);
		info.delete();
	}

	/**
	 * The progress text shows the file number, bytes done against total, and current speed, with
	 * the bar from DownloadState.percent().
	 */
	private void maybeNotify()
	{
		long now = SystemClock.elapsedRealtime();
		if (now - lastNotify < 1000) return;
		lastNotify = now;
		String text = DownloadState.fileIndex + "/" + DownloadState.fileCount + "  " +
			L.size(DownloadState.doneBytes) + " / " + L.size(DownloadState.totalBytes) +
			"  " + L.size(DownloadState.speed) + "/s";
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(1201,
			buildNotification(text, DownloadState.percent(), true));
	}

	/**
	 * Creates the low-importance channel on first use. Tapping the notification brings
	 * MarbleActivity to the front, and finished notifications dismiss themselves when tapped.
	 */
	private Notification buildNotification(String text, int percent, boolean ongoing)
	{
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String channel = "marble_download";
		if (manager.getNotificationChannel(channel) == null)
		{
			NotificationChannel ch = new NotificationChannel(channel,
				"Marble-WoW downloads", NotificationManager.IMPORTANCE_LOW);
			manager.createNotificationChannel(ch);
		}

		Notification.Builder builder = new Notification.Builder(this, channel);
		builder.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle("Marble-WoW")
			.setContentText(text)
			.setContentIntent(PendingIntent.getActivity(this, 0,
				new Intent(this, MarbleActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
			.setOnlyAlertOnce(true)
			.setOngoing(ongoing)
			.setAutoCancel(!ongoing);
		if (ongoing)
		{
			// A percent of 0 or less shows an indeterminate bar; the Pause action sends the cancel
			// action back to onStartCommand, using request code 1 so it stays separate from the
			// content intent.
			builder.setProgress(100, percent, percent <= 0);
			PendingIntent cancel = PendingIntent.getService(this, 1,
				new Intent(this, DownloadService.class)
					.setAction("pt.almelor.CANCEL_DOWNLOAD"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(new Notification.Action.Builder(null,
				L.t("Pause", "Pausar", "Pausar"), cancel).build());
		}
		return builder.build();
	}

	/**
	 * Releases the locks if the service is destroyed while the worker still runs.
	 */
	@Override
	public void onDestroy()
	{
		releaseLocks();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
