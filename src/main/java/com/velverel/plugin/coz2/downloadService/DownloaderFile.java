/*
 * Describes one downloadable file (name, URL, MD5, size) with a mutable integer state, decodes a
 * list of them from JSON, and computes the MD5 of a file on disk as lowercase hex. decodeFiles
 * builds each entry through the constructor, which picks the first state from whether a URL is
 * present. md5sum streams the file through MessageDigest and passes the digest bytes to
 * toHexString.
 */
package com.velverel.plugin.coz2.downloadService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloaderFile {
	public static final int STATE_READY = 0;
	public static final int STATE_DOWNLOAD = 1;
	public static final int STATE_DELETE = -1;
	
	private String fileName;
	private String downloadUrl;
	private String md5;
	private int fileSize;
	private int state;
	
	public DownloaderFile(String fileName, String downloadUrl, String md5, int fileSize) {
		this.fileName = fileName;
		this.downloadUrl = downloadUrl;
		this.md5 = md5;
		this.fileSize = fileSize;
		// Entries with no URL start as STATE_DELETE and all others as STATE_READY; STATE_DOWNLOAD
		// can only be set later through setState.
		this.state = (downloadUrl != null) ? STATE_READY : STATE_DELETE;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	public String getDownloadUrl() {
		return this.downloadUrl;
	}
	public String getMd5() {
		return this.md5;
	}
	public int getFileSize() {
		return this.fileSize;
	}
	
	public int getState() {
		return this.state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Expects an array of arrays shaped [name, url, md5, size]; a missing name or md5 decodes as
	 * an empty string and a missing size as 0. One malformed element discards the whole list and
	 * returns null, while an empty array yields an empty list.
	 */
	public static List<DownloaderFile> decodeFiles(String json) {
		List<DownloaderFile> downloadFiles = null;
		try {
			JSONArray jsonData = new JSONArray(json);
			downloadFiles = new ArrayList<DownloaderFile>();
			for (int i = 0; i < jsonData.length(); i++) {
				JSONArray item = jsonData.getJSONArray(i);
				// A missing or null URL is decoded as null, so the entry starts as STATE_DELETE.
				DownloaderFile file = new DownloaderFile(item.optString(0), item.isNull(1) ? null : item.optString(1), item.optString(2), item.optInt(3, 0));
				downloadFiles.add(file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return downloadFiles;
	}
	
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c','d', 'e', 'f'};
	  
	public static String toHexString(byte[] b) {
	    StringBuilder sb = new StringBuilder(b.length * 2);
	    for (int i = 0; i < b.length; i++) {
	        // Writes the high nibble first, so byte 0xA7 gives "a7". Masking before the shift
	        // keeps a negative byte such as 0xFF from sign-extending, giving "ff".
	        sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
	        sb.append(HEX_DIGITS[b[i] & 0x0f]);
	    }
	    return sb.toString();
	}
	  
	public static String md5sum(String filename){
	    byte[] buffer = new byte[1024 * 64];
	    int numRead = 0;
	    MessageDigest md5;
	    try(InputStream fis = new FileInputStream(filename)){
	        md5 = MessageDigest.getInstance("MD5");
	        // Reads in 64 KiB chunks until read returns -1 at end of file.
	        while((numRead=fis.read(buffer)) > 0) {
	            md5.update(buffer,0,numRead);
	        }
	        return toHexString(md5.digest());
	    } catch (Exception e) {
	        System.out.println("error");
	        return null;
	    }
	}
}
