/*
 * Drives one download of request.url into request.savepath, resuming from a DownloadRecord when
 * one matches. start or startAsync builds or reloads the record and reports initial progress, then
 * createChunkTasks submits one ChunkTask per unfinished block to the executor. Chunks report back
 * through onProgress, which updates the record, saves it at most once a second and passes progress
 * and speed to request.processCallback. onChunkFinished settles success or failure once. cancel
 * and release stop the chunks and save the record so that a later start can resume.
 */
package com.up.ads.tool.down;

import java.io.File;
import java.util.Vector;

public class DownloadTask implements ChunkListener { 
	
	private Vector<ChunkTask> chunkTasks = new Vector<ChunkTask>();
	protected DownloadListener listener;
	private DownloadRecord record;
	private long totalSize = 0;
	private long downloadedTotal = 0;
	protected TaskExecutor executor;
	protected ResQuest request; 
	private static boolean sessionFlag;
	private long sessionBytes;
	private boolean finished;
	private long startTime;
	/**
	 * Static, so every DownloadTask shares the once-a-second save throttle; stopTasks and
	 * startAsync reset it to zero so that the next progress event only starts the clock.
	 */
	private static long lastNotifyTime; 
	private File saveFile;
	private boolean stopped; 
	public DownloadTask(ResQuest quest) {
    request = quest;
		this.stopped = false;
	}
	  
 
	/**
	 * A record left from an earlier run of this task is reused directly; without one, startAsync
	 * loads or creates a record on the executor. Failures here report code 1001.
	 */
	void start() {

		try {
			this.stopped = false;
			this.finished = false; 
			if (record != null) {
				if (record.isComplete()) {
					record.deleteRecord(); 
					notifySuccess(); 
					if (listener != null) 
						listener.onDownEnd(); 
				} else {
					totalSize = record.getFileSize();
					downloadedTotal = record.getDownloadedTotal(); 
					startTimer();
					notifyProgress(downloadedTotal, totalSize, 0);
					createChunkTasks();
				}
			} else {
				startAsync();
			}

		} catch (Throwable e) {
			e.printStackTrace();
			notifyFailure(new Exception(e),1001);
		}
	}



	private void notifyProgress(long position, long totalSize, long speed) {  
		if (request != null && request.processCallback != null) {
			request.processCallback.onReceive(position, totalSize, speed); 
		} 
	}


	/**
	 * When isCanceled is true, both the record and the partial file are removed; when it is false,
	 * the record is saved for a later resume, and cancel always passes false. Setting stopped
	 * makes later onProgress and onChunkFinished calls return early.
	 */
	private synchronized void stopTasks(boolean isCanceled) {
		if (chunkTasks != null) {
			this.stopped = true; 
			for (ChunkTask task : chunkTasks) {
				task.cancel();
			}
			if (record != null) {
				lastNotifyTime = 0;
				if (isCanceled) {
					record.deleteRecord();
					if (saveFile != null && saveFile.exists())
						saveFile.delete(); 
				} else {
					record.saveRecord();
				}
			}
			chunkTasks.clear();
		}
	}

	// The whole file is downloaded as a single block.
	private void splitBlocks(long fileSize) {
		record.setFileSize(fileSize);
		long blockSize = fileSize / 1;
		long position = 0;
		for (int i = 0; i < 1; i++) {
			// With one block, end is fileSize - 1, the last byte inclusive; for example, 1000
			// bytes gives a block from 0 to 999.
			long end = ( i<0) ? (position + blockSize - 1) : (fileSize - 1);
			record.addBlock(position, end, i); 
			position += blockSize;
		}
	} 

	private void startTimer() {
		startTime = System.currentTimeMillis();
		sessionBytes = 0;
	}

	 
	@Override
	public synchronized void onProgress(long downloadedSize, int blockIndex) { 
		try { 
			if(stopped)
				return;
			DownQueue.DownCallback callback= request.processCallback ;  
			if (record != null) {
				record.addBlockProgress(downloadedSize, blockIndex);
				downloadedTotal = record.getDownloadedTotal();
				// The first event only stamps the time; later events save the record once a second
				// has passed since the last save.
				if (lastNotifyTime == 0 ) {
					lastNotifyTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - lastNotifyTime >= 1000) {
						lastNotifyTime = System.currentTimeMillis();
						record.saveRecord();
					}
				}
				sessionBytes += downloadedSize;
				long speed = 0;
				if (startTime > 0) {
					// For example, 500000 bytes received 2000 ms after startTimer gives 500000 *
					// 1000 / 2000 = 250000 bytes per second.
					speed = sessionBytes * 1000 / (System.currentTimeMillis() - startTime);
				} else {
					startTime = System.currentTimeMillis();
				}
				if (callback != null)
					callback.onReceive(downloadedTotal, totalSize, speed);

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void notifyFailure(Exception ex,int code) { 
		if (request != null && request.processCallback != null) {
			request.processCallback.onDownFail(ex,code,request);
		}  
	}

	private void notifySuccess() {
		if (request != null && request.processCallback != null) {
			request.processCallback.onDownSuccess(request);
		}
	}

	private synchronized void createChunkTasks() {

		String path = request.savepath;
		saveFile = new File(path);
		// Parent folders are created only when the file does not already exist.
		if (!saveFile.exists() && !saveFile.getParentFile().exists())
			saveFile.getParentFile().mkdirs();

		int blockCount = record.getBlockCount();

		if (blockCount <= 0 || stopped) 
			return; 
		Vector<ChunkTask> tasks = new Vector<>();
		for (int i = 0; i < blockCount; i++) {
			BlockInfo block = record.getBlock(i);
			// Blocks whose position has reached end get no task, so a resumed download fetches
			// only the remaining ranges.
			if (block.end - block.position > 0) {
				ChunkTask chunk = new ChunkTask(request.url, block, saveFile, true);
				chunk.setListener(this);
				tasks.add(chunk); 
			}
		}
		// Submitted last to first; stopTasks waits for this method and then cancels these tasks,
		// and a stop that came first leaves them unsubmitted.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			ChunkTask task = tasks.get(i);
			executor.execute(task);
		}	
		chunkTasks = tasks;
	}

	@Override
	public void onChunkFinished(boolean success, Exception e,int  code,BlockInfo block, long blockSize) {
		// The finished flag makes only the first chunk outcome count; later outcomes, and any that
		// arrive after a stop, are dropped.
		synchronized (this) {
			if (finished) {
				return;
			} 
			
			if (stopped) 
				return;
			
			if (!success) { 
				this.finished = true;
				// The record is saved before cancel so that the progress reached so far survives;
				// onDownEnd is withheld while the listener reports no network.
				record.saveRecord();
				cancel();
				notifyFailure(e,code);

				if (!isNetAvailable()) 
					return; 
				if (listener != null) {
					listener.onDownEnd();
				}
				return;
			} else {
				record.isComplete();
				this.finished = true;
				// Success removes the .tmp record so that a later start of the same URL begins
				// fresh instead of resuming.
				record.deleteRecord(); 
				notifySuccess();
				if (listener != null) {
					listener.onDownEnd();
				}
				return;
			} 


		}
	}

	public boolean isStopped() {
		return stopped;
	} 

	public boolean isNetAvailable() {
		if (listener != null) {
			return listener.isNetConnected();
		}
		// Without a listener, the network is assumed to be up.
		return true;
	}
 

	protected void release() {
		try {
			// cancel saves the record and sets stopped before the references are dropped, so later
			// chunk callbacks return early.
			cancel();
			this.listener = null;
			executor = null;
			record = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
 

	protected void cancel() {
		stopTasks(false);
	}
	    
	
	void startAsync() {
		executor.execute(new Runnable() { 
			@Override
			public void run() {
				stopped = false;
				finished = false;
				// Building the record reads any .tmp file on this executor thread instead of the
				// caller's thread.
				record = new DownloadRecord(request.url, request.savepath);
				downloadedTotal = 0;
				if (!record.resumable) {
					try {
						totalSize = request.fileSize; 

						startTimer();
						notifyProgress(downloadedTotal, totalSize, 0); 
						splitBlocks( totalSize);
						lastNotifyTime = 0;
						// Saving before any chunk starts leaves a resumable record even if the
						// task stops before the first progress event. Errors in this runnable
						// report code 1002.
						record.saveRecord();
						createChunkTasks();

					} catch (Throwable e) {
						e.printStackTrace();
						notifyFailure(new Exception(e), 1002);
					}
				} else {
					try {
						totalSize = record.getFileSize();
						downloadedTotal = record.getDownloadedTotal();
						if (record.isComplete()) {
							record.deleteRecord();
							notifySuccess();
							if (listener != null) {
								listener.onDownEnd();
							}
							return;
						} else {
							startTimer();
							notifyProgress(downloadedTotal, totalSize, 0); 
							createChunkTasks();
						}

					} catch (Throwable e) {
						e.printStackTrace();
						notifyFailure(new Exception(e), 1002);
					}
				}
			} 
		});
	}
}
