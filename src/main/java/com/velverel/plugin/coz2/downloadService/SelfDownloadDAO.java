/*
 * Stores download ranges in the download_info table, one row per range of a file, holding name,
 * md5, start, end and finished progress. Rows are inserted as a batch, read back all at once,
 * updated by file name plus start offset, and deleted per file. Each method opens the database
 * through SelfDownloadDbHelper and closes it before returning, so no connection is held between
 * calls.
 */
package com.velverel.plugin.coz2.downloadService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SelfDownloadDAO {
	private SelfDownloadDbHelper dbHelper = null;
	
	public SelfDownloadDAO(Context context) {
		dbHelper = new SelfDownloadDbHelper(context);
	}
	
	public void insertDownloadThreads(List<SelfDownloadModel> tasks) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// All inserts share one transaction and are committed together; _id comes from
		// autoincrement and is not written back into the models.
		db.beginTransaction();
		for (SelfDownloadModel item: tasks) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("md5", item.getMd5());
			values.put("start", item.getStart());
			values.put("end", item.getEnd());
			values.put("finished", item.getFinished());
			db.insert("download_info", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	public List<SelfDownloadModel> selectAllThreads() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<SelfDownloadModel> tasks = new ArrayList<SelfDownloadModel>();
		// An empty selection with no arguments returns every row for every file, in no specified
		// order.
		Cursor cursor = db.query("download_info", null, "", new String[] {}, null, null, null);
		while (cursor.moveToNext()) {
			SelfDownloadModel item = new SelfDownloadModel();
			item.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
			item.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
    		item.setStart(cursor.getInt(cursor.getColumnIndex("start")));
    		item.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
    		item.setFinished(cursor.getInt(cursor.getColumnIndex("finished")));
    		tasks.add(item);
    	}
    	cursor.close();
    	db.close();
		return tasks;
	}
	
	public void updateDownloadThread(int finished, String filename, int start) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// A row is matched by file name and start offset, so two ranges of one file with the same
		// start would both be updated.
		db.execSQL("update download_info set finished = ? where file_name = ? and start = ?", new Object[]{finished, filename, start});
		db.close();
	}
	
	public void deleteThreadByName(String filename) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Removes every range row stored under that file name.
		db.delete("download_info", "file_name = ?", new String[] {filename});
		db.close();
	}
}
