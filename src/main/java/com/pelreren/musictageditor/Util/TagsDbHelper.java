/*
 * Keeps a history of earlier tag values for each file in the SQLite table tagshistory. Each
 * DbSession acquires a shared, reference-counted helper when it is built and releases it in
 * finish(), and the helper closes when the count returns to zero, so each session must be finished
 * exactly once. The static HistoryDbSession methods each open a session, perform one operation,
 * finish it and return the result, or -1 when they catch an exception. They are synchronized on
 * HistoryDbSession, so no two of them run at once.
 */
package com.pelreren.musictageditor.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelreren.musictageditor.Object.MusicTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TagsDbHelper extends SQLiteOpenHelper {
	public TagsDbHelper(Context context)
	{
		// onUpgrade compares oldVersion against version 2, so raising this number needs a matching
		// upgrade branch.
		super(context, "MusicTagEditor.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// createtime defaults to CURRENT_TIMESTAMP, which SQLite records in UTC. trackstr and
		// discstr hold a text form next to the integer track and disc.
		db.execSQL("create table tagshistory(serial integer primary key autoincrement, "
				+ "filepath varchar(256) not null , "
				+ "createtime datetime default CURRENT_TIMESTAMP, "
				+ "title varchar(64), "
				+ "artist varchar(64), "
				+ "album varchar(64), "
				+ "year varchar(4), "
				+ "track integer, "
				+ "disc integer, "
				+ "trackstr varchar(2), "
				+ "discstr varchar(2));");
		db.execSQL("create index th_idx01 on tagshistory(filepath);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2)
		{
			// Databases created at version 1 lack these columns. Their old rows get NULL here,
			// which queryHistoryRows fills in from the integer columns.
			db.execSQL("alter table tagshistory add trackstr varchar(2)");
			db.execSQL("alter table tagshistory add discstr varchar(2)");
		}
	}

	public static SQLiteOpenHelper helper;
	public static int openCount;

	public static synchronized SQLiteOpenHelper acquireHelper(Context context)
	{
		// The post-increment creates a helper only for the first user. An acquire at 0 creates it
		// and one at 1 reuses it; a release from 2 to 1 keeps it open, one from 1 to 0 closes it,
		// and the next acquire builds a new helper.
		if(openCount++ == 0)
		{
			helper = new TagsDbHelper(context);
		}
		return helper;
	}

	public static synchronized void releaseHelper()
	{
		if(--openCount == 0)
		{
			helper.close();
		}
	}

	public static class TextTagEx extends MusicTag.TextTag{
		public long serial;
		public Date createTime;
	}

	public static class DbSession
	{
		public boolean inTransaction;
		public SQLiteDatabase database;

		public DbSession(Context context, boolean writable, boolean useTransaction)
		{
			SQLiteOpenHelper helper = acquireHelper(context);
			if(writable)
			{
				database = helper.getWritableDatabase();
			}
			else
			{
				database = helper.getReadableDatabase();
			}
			inTransaction = useTransaction;
			if(useTransaction)
			{
				database.beginTransaction();
			}
		}

		/**
		 * finish() always marks the transaction successful before ending it, so the work is
		 * committed. Call it exactly once per session to keep openCount balanced.
		 */
		public void finish(){
			if(inTransaction)
			{
				database.setTransactionSuccessful();
				database.endTransaction();
			}
			releaseHelper();
		}
	}

	public static class HistoryDbSession extends DbSession
	{
		public HistoryDbSession(Context context, boolean writable, boolean useTransaction){
			super(context, writable, useTransaction);
		}

		/**
		 * 写入标签信息记录
		 * @return 主键
		 */
		public final long insertHistoryRow(String file, MusicTag.TextTag tag){
			// serial and createtime are left out so that SQLite assigns the autoincrement key and
			// the timestamp. insert returns the new row id, or -1 on failure.
			ContentValues values = new ContentValues();
			values.put("filepath", file);
			values.put("title", tag.title);
			values.put("artist", tag.artist);
			values.put("album", tag.album);
			values.put("year", tag.year);
			values.put("track", tag.track);
			values.put("disc", tag.disc);
			values.put("trackstr", tag.trackStr);
			values.put("discstr", tag.discStr);
			return database.insert("tagshistory", null, values);
		}

		public final int updateFilePath(String oldPath, String newPath){
			ContentValues cv = new ContentValues();
			cv.put("filepath", newPath);
			return database.update("tagshistory", cv, "filepath=?", new String[] {oldPath});
		}

		public final List<TextTagEx> queryHistoryRows(String file, boolean desc){
			ArrayList<TextTagEx> tagsHistory = new ArrayList<>();
			// ctime is createtime converted from UTC to local time. Rows come oldest first unless
			// "desc" is appended.
			String sql = "select *, datetime(createtime, 'localtime') ctime from tagshistory where filepath = ? order by createtime ";
			Cursor c = database.rawQuery(sql + (desc ? "desc" : ""), new String[]{file});
			tagsHistory.ensureCapacity(c.getCount());
			while (c.moveToNext()) {
				TextTagEx th = new TextTagEx();
				String ctime = c.getString(c.getColumnIndex("ctime"));
				SimpleDateFormat dim = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try {
					th.serial = c.getLong(c.getColumnIndex("serial"));
					// The pattern has no seconds and parse stops once the pattern is matched, so
					// the seconds in ctime are ignored. The default time zone matches the
					// local-time conversion in the query.
					th.createTime = dim.parse(ctime);
					th.title = c.getString(c.getColumnIndex("title"));
					th.artist = c.getString(c.getColumnIndex("artist"));
					th.album = c.getString(c.getColumnIndex("album"));
					th.year = c.getString(c.getColumnIndex("year"));
					th.track = c.getInt(c.getColumnIndex("track"));
					th.disc = c.getInt(c.getColumnIndex("disc"));
					th.trackStr = c.getString(c.getColumnIndex("trackstr"));
					th.discStr = c.getString(c.getColumnIndex("discstr"));
					// For example, a row with track 3 and trackstr NULL gets trackStr "3", while a
					// track of 0 leaves it blank.
					if(StringUtils.isBlank(th.trackStr) && th.track > 0){
						th.trackStr = String.valueOf(th.track);
					}
					if(StringUtils.isBlank(th.discStr) && th.disc > 0){
						th.discStr = String.valueOf(th.disc);
					}

					String debugInfo = "getTagsHistory serial:" + th.serial + ",createtime:" + th.createTime
							+ ",title:" + th.title + ",artist:" + th.artist + ",album:" + th.album;

					tagsHistory.add(th);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			c.close();

			return tagsHistory;
		}

		/**
		 * 加入标签信息记录，每个文件最多保留5条记录
		 */
		public static synchronized long addHistoryEntry(Context context, String file, MusicTag.TextTag tag){
			HistoryDbSession session;
			try {
				session = new HistoryDbSession(context, true, true);
				//先清除较老的记录以保证每个文件只有5个最新的记录
				List<TextTagEx> tagsHistory = session.queryHistoryRows(file, false);
				// Sorting ascending puts the oldest rows first, and the loop deletes size minus 4
				// of them so the insert leaves five. With 7 rows, indexes 0 to 2 are deleted; with
				// 4 or fewer rows, nothing is deleted.
				for (int idx = 0; idx < tagsHistory.size() - 5 + 1; ++idx) {
					long serialToDel = tagsHistory.get(idx).serial;
					session.database.delete("tagshistory", "serial=?", new String[]{String.valueOf(serialToDel)});
				}

				long result = session.insertHistoryRow(file, tag);
				session.finish();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1L;
		}

		public static synchronized int deleteAllHistory(Context context){
			HistoryDbSession session;
			try {
				session = new HistoryDbSession(context, true, false);
				int result = session.database.delete("tagshistory", null, null);
				// VACUUM cannot run inside a transaction, so this session is opened without one.
				session.database.execSQL("VACUUM");
				session.finish();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		public static synchronized int deleteHistoryByPath(Context context, String file){
			HistoryDbSession session;
			try {
				session = new HistoryDbSession(context, true, false);
				int result = session.database.delete("tagshistory", "filepath=?", new String[]{file});
				session.finish();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		public static synchronized List<TextTagEx> loadHistory(Context context, String file, boolean desc){
			HistoryDbSession session;
			// Unlike the other static methods, this one does not catch exceptions, so they reach
			// the caller.
			session = new HistoryDbSession(context, false, false);
			List<TextTagEx> tagsHistory = session.queryHistoryRows(file, desc);
			session.finish();
			return tagsHistory;
		}

		public static synchronized int renameHistoryPath(Context context, String oldPath, String newPath){
			HistoryDbSession session;
			try {
				session = new HistoryDbSession(context, true, false);
				int result = session.updateFilePath(oldPath, newPath);
				session.finish();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	}
}
