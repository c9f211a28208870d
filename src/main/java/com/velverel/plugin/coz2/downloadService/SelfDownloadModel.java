/*
 * Holds one download range: file name, md5, start and end offsets, finished progress and its row
 * id, plus an optional link to the DownloaderFile it belongs to. SelfDownloadDAO fills it from a
 * cursor through the setters and writes rows from the getters.
 */
package com.velverel.plugin.coz2.downloadService;

public class SelfDownloadModel {
	private int start;
	private int end;
	private int finished;
	private String fileName;
	private String md5;
	/**
	 * Set only when read back from the database; stays 0 for models built with the five-argument
	 * constructor.
	 */
	private int db_id;
	
	/**
	 * Not stored in the database; null unless setDownloaderFile is called.
	 */
	private DownloaderFile downloaderFile;
	
	public SelfDownloadModel() {
		
	}
	
	public SelfDownloadModel(String file, String md5, int start, int end, int finished) {
		this.fileName = file;
		this.md5 = md5;
		this.start = start;
		this.end = end;
		this.finished = finished;
	}
	
	public int getDbId() {
		return db_id;
	}
	public void setDbId(int id) {
		this.db_id = id;
	}
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public int getFinished() {
		return finished;
	}
	public void setFinished(int finished) {
		this.finished = finished;
	}
	public String getFileName() {
		return this.fileName;
	}
	public void setFileName(String file) {
		this.fileName = file;
	}
	public String getMd5() {
		return this.md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
	public void setDownloaderFile(DownloaderFile file) {
		this.downloaderFile = file;
	}
	public DownloaderFile getDownloaderFile() {
		return this.downloaderFile;
	}
}
