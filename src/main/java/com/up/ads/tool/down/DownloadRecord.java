/*
 * Keeps the resume state of one download in a side file named after the download path plus ".tmp".
 * The file holds the URL, the block count, the bytes downloaded, the file size, and each block's
 * current position and end. The constructor loads that file at once, and the record is resumable
 * only when the file exists, reads fully and names the same URL. Progress is added per block in
 * memory and reaches disk only through saveRecord, which rewrites the whole file; a failed read
 * deletes the file and resets the counters.
 */
package com.up.ads.tool.down;

import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DownloadRecord {
	/**
	 * Keyed by block index: loadRecord and addBlock both use the index as the key, and saveRecord
	 * reads keys 0 up to size minus one in order.
	 */
	private SparseArray<BlockInfo> blocks;
	protected boolean resumable;
	private long fileSize;
	private long downloadedTotal = 0;
	private String recordPath;
	private String url;

	public DownloadRecord(String url, String downloadPath) {
		this.url = url;
		recordPath = downloadPath + ".tmp";
		resumable = loadRecord(url);
	}

	int getBlockCount() {
		return blocks == null ? 0 : blocks.size();
	}

	BlockInfo getBlock(int index) {
		return blocks == null ? null : blocks.get(index);
	}

	void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Synchronized so that concurrent chunk callbacks do not lose updates to downloadedTotal; an
	 * index with no block is ignored.
	 */
	synchronized void addBlockProgress(long downloadedSize, int index) {
		BlockInfo info = blocks.get(index);
		if (info != null)
			addProgress(info, downloadedSize);
	}

	void addBlock(long position, long end, int index) {
		if (blocks == null) 
			blocks = new SparseArray<BlockInfo>();
		BlockInfo b = new BlockInfo();
		b.position = position;
		b.end = end;
		b.index = index;
		blocks.append(index, b);
	}

	void addProgress(BlockInfo info, long downloadedSize) {
		info.position = info.position + downloadedSize;
		downloadedTotal = downloadedTotal + downloadedSize;
	}

	/**
	 * Reads fields in the exact order saveRecord writes them. A URL mismatch returns false without
	 * touching blocks or counters, so a record for another URL is ignored but stays on disk until
	 * it is overwritten.
	 */
	boolean loadRecord(String newUrl) {
		resumable = false;
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			File input = new File(recordPath);
			if (input.exists()) {
				fis = new FileInputStream(input);
				dis = new DataInputStream(fis);
				url = dis.readUTF();
				if (!newUrl.equals(url)) {
					url = newUrl;
					return false;
				}

				int blockCount = dis.readInt();
				downloadedTotal = dis.readLong();
				fileSize = dis.readLong();
				if (blocks != null)
					blocks.clear();
				blocks = new SparseArray<BlockInfo>();
				for (int i = 0; i < blockCount; i++) {
					BlockInfo blockInfo = new BlockInfo();
					blockInfo.position = dis.readLong();
					blockInfo.end = dis.readLong();
					// The file does not store indexes, so they are rebuilt from the order in which
					// blocks are read.
					blockInfo.index = i;
					blocks.append(i, blockInfo);
				}
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			deleteRecord();
			downloadedTotal = 0;
			fileSize = 0;
			blocks = null;
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Throwable e) {
				}
			if (fis != null)
				try {
					fis.close();
				} catch (Throwable e) {
				}
		}
		return false;
	}

	boolean isComplete() {
		// A zero total never counts as complete, so an empty or unknown size is not treated as
		// done; for example, 4096 of 4096 bytes is complete, but 0 of 0 is not.
		return (downloadedTotal > 0) && (downloadedTotal == fileSize);
	}

	boolean saveRecord() {

		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			File output = new File(recordPath);
			File folder = output.getParentFile();
			if (!folder.exists())
				folder.mkdirs();
			fos = new FileOutputStream(output);
			dos = new DataOutputStream(fos);
			// After the URL come 20 bytes of header (an int and two longs) and then 16 bytes per
			// block.
			int blockSize = blocks.size();
			dos.writeUTF(url);
			dos.writeInt(blockSize);
			dos.writeLong(downloadedTotal);
			dos.writeLong(fileSize);
			for (int i = 0; i < blockSize; i++) {
				BlockInfo blockInfo = blocks.get(i);
				dos.writeLong(blockInfo.position);
				dos.writeLong(blockInfo.end);
			}
			dos.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (dos != null)
				try {
					dos.close();
				} catch (Throwable e) {
				}
			if (fos != null)
				try {
					fos.close();
				} catch (Throwable e) {
				}
		}
		return false;
	}

	public void deleteRecord() {
		try {
			File file = new File(recordPath);
			if (file.exists()) 
				file.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	long getFileSize() {
		return fileSize;
	}

	public long getDownloadedTotal() {
		return downloadedTotal;
	}

}
