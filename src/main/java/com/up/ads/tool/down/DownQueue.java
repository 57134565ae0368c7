/*
 * Keeps download requests in a list guarded by this object's lock, and drains it with a single
 * worker started through ReflectUtils.runAsync. start() claims the worker by setting running; the
 * worker takes requests one by one through next(), which clears running in the same locked step
 * that finds the list empty, so a later start() launches a fresh worker. Each download writes the
 * HTTP body to savepath and reports to the request's own callback: onReceive once with totals,
 * then onDownSuccess, or onDownFail if any step threw.
 */
package com.up.ads.tool.down;

import com.up.ads.common.util.ReflectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads its requests one after another on a library thread, each to its save path.
 */
public class DownQueue {

	public interface DownCallback {
		void onReceive(long down, long total, long speed);

		void onDownSuccess(ResQuest item);

		void onDownFail(Exception e, int errorCode, ResQuest item);
	}

	private final LinkedList<ResQuest> quests = new LinkedList<ResQuest>();
	/**
	 * True from the moment start() claims the worker until next() finds the list empty; only read
	 * or written under the lock.
	 */
	private boolean running;

	public synchronized void addDownResQuest(ResQuest quest) {
		quests.add(quest);
	}

	public synchronized void deleteDownResquest(String url) {
		for (Iterator<ResQuest> it = quests.iterator(); it.hasNext(); ) {
			// Every queued request with this url is dropped; one the worker has already taken
			// keeps downloading.
			if (it.next().url.equals(url)) {
				it.remove();
			}
		}
	}

	// Puts the request first, then starts.
	public void start(ResQuest quest) {
		synchronized (this) {
			// ResQuest does not override equals, so this removes the same object only, which keeps
			// it from being queued twice.
			quests.remove(quest);
			quests.addFirst(quest);
		}
		start();
	}

	public void start() {
		synchronized (this) {
			if (running) {
				return;
			}
			running = true;
		}
		ReflectUtils.runAsync(new Runnable() {
			@Override
			public void run() {
				ResQuest quest;
				while ((quest = next()) != null) {
					download(quest);
				}
			}
		});
	}

	private synchronized ResQuest next() {
		ResQuest quest = quests.poll();
		// Polling and clearing the flag under one lock means a request added before this poll is
		// taken by this worker, and one added after it finds running false and starts another.
		running = quest != null;
		return quest;
	}

	private void download(ResQuest quest) {
		// Stays 0 when the failure comes before any response, such as a malformed URL or no
		// connection.
		int code = 0;
		try {
			File file = new File(quest.savepath);
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(quest.url).openConnection();
			// Read before the body so onDownFail can report it, for example 404, where
			// HttpURLConnection.getInputStream throws.
			code = conn.getResponseCode();
			long start = System.currentTimeMillis(), down = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; down += n) {
					out.write(buf, 0, n);
				}
			}
			// Average bytes per second over the whole transfer: 500000 bytes in 250 ms gives
			// 2000000. Math.max avoids dividing by zero under 1 ms, and the total is -1 when the
			// length is unknown. An exception from onReceive is passed to onDownFail.
			quest.processCallback.onReceive(down, conn.getContentLengthLong(),
					down * 1000 / Math.max(1, System.currentTimeMillis() - start));
		} catch (Exception e) {
			quest.processCallback.onDownFail(e, code, quest);
			return;
		}
		quest.processCallback.onDownSuccess(quest);
	}
}
