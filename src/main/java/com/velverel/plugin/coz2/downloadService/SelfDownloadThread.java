package com.velverel.plugin.coz2.downloadService;

import android.content.Context;
import android.content.Intent;

import com.velverel.lib.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the listed files into the app's files folder, one after another. Each file's byte
 * ranges are kept as download_info rows, so a stopped download resumes where it was. Progress and
 * the first failure go back to SelfDownloadService as start commands.
 */
public class SelfDownloadThread extends Thread {
	private Context mContext;
	private List<DownloaderFile> mFiles;
	private SelfDownloadDAO mDao;
	/**
	 * The sum of the sizes of the files not marked for deletion. This is the total sent with every
	 * progress.
	 */
	private int mTotal = 0;
	/**
	 * Bytes of the files done, and of the current file so far.
	 */
	private int mDone = 0;

	public SelfDownloadThread(Context context, List<DownloaderFile> files) {
		mContext = context;
		mFiles = files;
		mDao = new SelfDownloadDAO(context);
	}

	@Override
	public void run() {
		for (DownloaderFile file : mFiles) {
			if (file.getState() != DownloaderFile.STATE_DELETE) {
				mTotal += file.getFileSize();
			}
		}
		try {
			for (DownloaderFile file : mFiles) {
				File local = new File(mContext.getFilesDir(), file.getFileName());
				if (file.getState() == DownloaderFile.STATE_DELETE) {
					// The saved ranges go too, so a later download of this name starts from zero.
					local.delete();
					mDao.deleteThreadByName(file.getFileName());
					continue;
				}
				int doneBefore = mDone;
				// A file that already has the listed MD5 is done.
				if (!MD5.checkMD5Sum(local.getPath(), file.getMd5())) {
					download(file, local);
				}
				// Resetting to the mark undoes any counting of resumed ranges. For example, with
				// 100 bytes done and a 50-byte file, mDone becomes 150 whether the file was
				// fetched, resumed or already present.
				mDone = doneBefore + file.getFileSize();
				sendProgress();
			}
			// Every file is done: the service drops this thread, and this last progress stops it.
			((SelfDownloadService) mContext).mThread = null;
			sendProgress();
		} catch (Exception e) {
			Intent intent = new Intent(mContext, SelfDownloadService.class);
			intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_ERROR);
			intent.putExtra(SelfDownloadService.EXTRA_ERROR_REASON, e.toString());
			mContext.startService(intent);
		}
	}

	private void download(DownloaderFile file, File local) throws IOException {
		List<SelfDownloadModel> ranges = new ArrayList<SelfDownloadModel>();
		for (SelfDownloadModel item : mDao.selectAllThreads()) {
			if (item.getFileName().equals(file.getFileName())) {
				ranges.add(item);
			}
		}
		if (ranges.isEmpty()) {
			// With no saved rows, one range covers the whole file, both ends inclusive: 0 to 99
			// for a 100-byte file.
			ranges.add(new SelfDownloadModel(file.getFileName(), file.getMd5(), 0, file.getFileSize() - 1, 0));
			mDao.insertDownloadThreads(ranges);
		}
		// Bytes fetched in earlier runs count as done before any new byte arrives.
		for (SelfDownloadModel range : ranges) {
			mDone += range.getFinished();
		}
		file.setState(DownloaderFile.STATE_DOWNLOAD);
		// "rw" keeps the bytes already in the file, so earlier ranges survive while new bytes are
		// written at their offsets.
		RandomAccessFile out = new RandomAccessFile(local, "rw");
		try {
			for (SelfDownloadModel range : ranges) {
				download(file, range, out);
			}
		} finally {
			out.close();
		}
		// The rows are removed before the MD5 check, so a mismatched file starts over from zero
		// next time.
		mDao.deleteThreadByName(file.getFileName());
		if (!MD5.checkMD5Sum(local.getPath(), file.getMd5())) {
			local.delete();
			throw new IOException("MD5 mismatch: " + file.getFileName());
		}
	}

	/**
	 * Fetches what is left of one range, writing it at its offset and keeping its row up to date.
	 */
	private void download(DownloaderFile file, SelfDownloadModel range, RandomAccessFile out) throws IOException {
		// Start and end are inclusive. A from past the end means the range is complete, and no
		// request is made.
		int from = range.getStart() + range.getFinished();
		if (from > range.getEnd()) {
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(file.getDownloadUrl()).openConnection();
		try {
			conn.setRequestProperty("Range", "bytes=" + from + "-" + range.getEnd());
			// Only 206 is accepted. A 200 carries the whole file from byte 0, which would be
			// written at the wrong offset.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + conn.getResponseCode() + ": " + file.getDownloadUrl());
			}
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[1024 * 64];
			int numRead;
			out.seek(from);
			while ((numRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, numRead);
				range.setFinished(range.getFinished() + numRead);
				// The row is saved after every chunk, so a stop costs at most one chunk fetched
				// again.
				mDao.updateDownloadThread(range.getFinished(), file.getFileName(), range.getStart());
				mDone += numRead;
				// A progress start command goes out for each chunk of up to 64 KiB.
				sendProgress();
			}
			in.close();
		} finally {
			conn.disconnect();
		}
	}

	private void sendProgress() {
		Intent intent = new Intent(mContext, SelfDownloadService.class);
		intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
		intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_TOTAL, mTotal);
		intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FINISHED, mDone);
		mContext.startService(intent);
	}
}
