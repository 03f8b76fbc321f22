package com.p201601.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.p201601.download.DownloadBlock;
import kb.sj.download.DownloadItem;

import java.util.ArrayList;

/**
 * The SDK's download store (SQLite): the block records of running downloads (one row per url and
 * thread), the finished downloads with their activation flag and count, and the pending reports.
 * Every call is synchronized, so close() never cuts a running call; the next call reopens.
 */
public class DownloadDao extends SQLiteOpenHelper {
	/** A report item is pending until it was sent this many times. */
	private static final int MAX_REPORT_COUNT = 3;
	private static DownloadDao instance;
	private final Context appContext;

	private DownloadDao(Context context) {
		super(context, "p201601_download.db", null, 1);
		appContext = context;
	}

	public static synchronized DownloadDao getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.appContext != app) {
			instance = new DownloadDao(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE blocks (url TEXT, thread_index INTEGER, app_id INTEGER, save_path TEXT,"
				+ " total INTEGER, downloaded INTEGER, start_pos INTEGER, end_pos INTEGER, status INTEGER,"
				+ " pkg TEXT, app_name TEXT, source_type INTEGER, open_times INTEGER, ad_sid INTEGER,"
				+ " display_type INTEGER, PRIMARY KEY (url, thread_index))");
		db.execSQL("CREATE TABLE finished (url TEXT PRIMARY KEY, app_id INTEGER, save_path TEXT, total INTEGER,"
				+ " finish_time INTEGER, status INTEGER, pkg TEXT, app_name TEXT, open_times INTEGER,"
				+ " ad_sid INTEGER, display_type INTEGER, activated INTEGER DEFAULT 0, act_count INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE reports (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, count INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	// ---- block records ----

	public synchronized void saveDownloadInfos(ArrayList blocks) {
		SQLiteDatabase db = getWritableDatabase();
		for (Object o : blocks) {
			DownloadBlock b = (DownloadBlock) o;
			ContentValues v = new ContentValues();
			v.put("url", b.downloadUrl);
			v.put("thread_index", b.threadIndex);
			v.put("app_id", b.appId);
			v.put("save_path", b.savePath);
			v.put("total", b.totalLength);
			v.put("downloaded", b.downloadedLength);
			v.put("start_pos", b.startPos);
			v.put("end_pos", b.endPos);
			v.put("status", b.status);
			v.put("pkg", b.appPackage);
			v.put("app_name", b.appName);
			v.put("source_type", b.sourceType);
			v.put("open_times", b.openTimes);
			v.put("ad_sid", b.adSid);
			v.put("display_type", b.displayType);
			db.insertWithOnConflict("blocks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized ArrayList queryDownloadInfo(String url) {
		ArrayList list = new ArrayList();
		Cursor c = getReadableDatabase().query("blocks", null, "url=?", new String[] { url }, null, null,
				"thread_index");
		try {
			while (c.moveToNext()) {
				DownloadBlock b = new DownloadBlock();
				b.downloadUrl = url;
				b.threadIndex = c.getInt(c.getColumnIndexOrThrow("thread_index"));
				b.appId = c.getInt(c.getColumnIndexOrThrow("app_id"));
				b.savePath = c.getString(c.getColumnIndexOrThrow("save_path"));
				b.totalLength = c.getLong(c.getColumnIndexOrThrow("total"));
				b.downloadedLength = c.getLong(c.getColumnIndexOrThrow("downloaded"));
				b.startPos = c.getLong(c.getColumnIndexOrThrow("start_pos"));
				b.endPos = c.getLong(c.getColumnIndexOrThrow("end_pos"));
				b.status = c.getInt(c.getColumnIndexOrThrow("status"));
				b.appPackage = c.getString(c.getColumnIndexOrThrow("pkg"));
				b.appName = c.getString(c.getColumnIndexOrThrow("app_name"));
				b.sourceType = c.getInt(c.getColumnIndexOrThrow("source_type"));
				b.openTimes = c.getInt(c.getColumnIndexOrThrow("open_times"));
				b.adSid = c.getInt(c.getColumnIndexOrThrow("ad_sid"));
				b.displayType = c.getInt(c.getColumnIndexOrThrow("display_type"));
				list.add(b);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized boolean hasDownloadInfo(String url) {
		return count("blocks", "url=?", url) > 0;
	}

	public synchronized void deleteDownloadInfo(String url) {
		getWritableDatabase().delete("blocks", "url=?", new String[] { url });
	}

	public synchronized void updateFileComplete(int threadIndex, long downloaded, String url) {
		ContentValues v = new ContentValues();
		v.put("downloaded", downloaded);
		getWritableDatabase().update("blocks", v, "url=? AND thread_index=?",
				new String[] { url, String.valueOf(threadIndex) });
	}

	public synchronized void updateFileState(String url, int state) {
		ContentValues v = new ContentValues();
		v.put("status", state);
		getWritableDatabase().update("blocks", v, "url=?", new String[] { url });
	}

	// ---- finished downloads and their activation ----

	public synchronized void saveFinishDownload(DownloadBlock b) {
		ContentValues v = new ContentValues();
		v.put("url", b.downloadUrl);
		v.put("app_id", b.appId);
		v.put("save_path", b.savePath);
		v.put("total", b.totalLength);
		v.put("finish_time", b.finishTime);
		v.put("status", b.status);
		v.put("pkg", b.appPackage);
		v.put("app_name", b.appName);
		v.put("open_times", b.openTimes);
		v.put("ad_sid", b.adSid);
		v.put("display_type", b.displayType);
		getWritableDatabase().insertWithOnConflict("finished", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized boolean hasFinishDownload(String url) {
		return url != null && count("finished", "url=?", url) > 0;
	}

	public synchronized void deleteFinishDownload(String url) {
		getWritableDatabase().delete("finished", "url=?", new String[] { url });
	}

	/**
	 * The newest finished download of the package; priority holds its activated flag and state its
	 * activation count. Null when there is none.
	 */
	public synchronized DownloadBlock queryFinishDownload(String pkg) {
		Cursor c = getReadableDatabase().query("finished", null, "pkg=?", new String[] { pkg }, null, null,
				"finish_time DESC", "1");
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			DownloadBlock b = new DownloadBlock();
			b.downloadUrl = c.getString(c.getColumnIndexOrThrow("url"));
			b.appId = c.getInt(c.getColumnIndexOrThrow("app_id"));
			b.savePath = c.getString(c.getColumnIndexOrThrow("save_path"));
			b.totalLength = c.getLong(c.getColumnIndexOrThrow("total"));
			b.finishTime = c.getLong(c.getColumnIndexOrThrow("finish_time"));
			b.status = c.getInt(c.getColumnIndexOrThrow("status"));
			b.appPackage = pkg;
			b.appName = c.getString(c.getColumnIndexOrThrow("app_name"));
			b.openTimes = c.getInt(c.getColumnIndexOrThrow("open_times"));
			b.adSid = c.getInt(c.getColumnIndexOrThrow("ad_sid"));
			b.displayType = c.getInt(c.getColumnIndexOrThrow("display_type"));
			b.priority = c.getInt(c.getColumnIndexOrThrow("activated"));
			b.state = c.getInt(c.getColumnIndexOrThrow("act_count"));
			return b;
		} finally {
			c.close();
		}
	}

	public synchronized void markActivated(String url) {
		ContentValues v = new ContentValues();
		v.put("activated", 1);
		getWritableDatabase().update("finished", v, "url=?", new String[] { url });
	}

	public synchronized void updateActCount(String pkg, int count) {
		ContentValues v = new ContentValues();
		v.put("act_count", count);
		getWritableDatabase().update("finished", v, "pkg=?", new String[] { pkg });
	}

	// ---- report items ----

	public synchronized void addReportItem(String url) {
		ContentValues v = new ContentValues();
		v.put("url", url);
		getWritableDatabase().insertWithOnConflict("reports", null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized ArrayList queryReportItems() {
		ArrayList list = new ArrayList();
		Cursor c = getReadableDatabase().query("reports", null, "count<?",
				new String[] { String.valueOf(MAX_REPORT_COUNT) }, null, null, "id");
		try {
			while (c.moveToNext()) {
				DownloadItem item = new DownloadItem();
				item.id = c.getInt(c.getColumnIndexOrThrow("id"));
				item.reportUrl = c.getString(c.getColumnIndexOrThrow("url"));
				item.reportCount = c.getInt(c.getColumnIndexOrThrow("count"));
				list.add(item);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void updateReportCount(int id, int count) {
		ContentValues v = new ContentValues();
		v.put("count", count);
		getWritableDatabase().update("reports", v, "id=?", new String[] { String.valueOf(id) });
	}

	private long count(String table, String where, String arg) {
		Cursor c = getReadableDatabase().query(table, new String[] { "COUNT(*)" }, where, new String[] { arg },
				null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
