/*
 * Stores sleep tracking through SQLiteOpenHelper. A night row is inserted at bedtime and later
 * filled in with its wake-up time, duration and calculation factor, and interval rows are added
 * under its sleep_id. Every read goes through query, which returns a raw Cursor the caller must
 * close. All night reads filter on FINISHED, so a night still open stays invisible to them.
 * Deletions remove interval rows before night rows, because the interval delete finds its ids
 * through the night table.
 */
package com.elmebex.wl_api12;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The sleep tracker's records: one row per night in TABLE_SLEEP and one row per 5-minute interval
 * of a night in TABLE_SLEEP_DETAIL. Times are "yyyy-MM-dd HH:mm:ss" strings, durations minutes.
 * A night still being tracked has no wake-up time yet; the night queries leave it out.
 */
public class SleepDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sleep.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_SLEEP = "sleep";
	private static final String TABLE_SLEEP_DETAIL = "sleep_detail";

	/**
	 * The leading and trailing spaces let this clause sit between AND or WHERE and ORDER BY;
	 * without them keywords would run together, as in ANDwake_up_time.
	 */
	private static final String FINISHED = " wake_up_time IS NOT NULL ";

	public SleepDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// sleep_id in the detail table is not declared as a foreign key, so the schema never
		// removes intervals with their night; deleteSleepRecord and deleteAllRecords do that
		// themselves.
		db.execSQL("CREATE TABLE " + TABLE_SLEEP + " (sleep_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sleep_time TEXT, wake_up_time TEXT, duration INTEGER DEFAULT 0, calculation_factor INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + TABLE_SLEEP_DETAIL + " (sleep_id INTEGER, interval_index INTEGER, "
				+ "threshold INTEGER, threshold_half INTEGER, threshold_quarter INTEGER, threshold_eighth INTEGER, "
				+ "sample_count INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the new sleep_id, which callers pass to updateSleepRecord and addSleepDetailRecord;
	 * SQLiteDatabase.insert returns -1 on failure. wake_up_time stays NULL here, so the night
	 * counts as unfinished.
	 */
	public long addSleepRecord(String sleepTime) {
		ContentValues values = new ContentValues();
		values.put("sleep_time", sleepTime);
		return getWritableDatabase().insert(TABLE_SLEEP, null, values);
	}

	public void updateSleepRecord(int sleepId, String wakeUpTime, int duration, int calculationFactor) {
		ContentValues values = new ContentValues();
		values.put("wake_up_time", wakeUpTime);
		values.put("duration", duration);
		values.put("calculation_factor", calculationFactor);
		// Setting wake_up_time makes the night pass FINISHED; an unknown sleepId updates no row.
		getWritableDatabase().update(TABLE_SLEEP, values, "sleep_id = ?", new String[] { "" + sleepId });
	}

	/**
	 * Deletes the nights that began on the given day ("yyyy-MM-dd") with their intervals.
	 */
	public void deleteSleepRecord(String date) {
		SQLiteDatabase db = getWritableDatabase();
		// The trailing % turns LIKE into a prefix match, so the day string matches every
		// sleep_time that begins with it, whatever its clock part.
		String[] args = new String[] { date + "%" };
		// Must run before the next delete: the subquery finds the interval rows through the nights
		// that the next line removes.
		db.delete(TABLE_SLEEP_DETAIL, "sleep_id IN (SELECT sleep_id FROM " + TABLE_SLEEP + " WHERE sleep_time LIKE ?)", args);
		db.delete(TABLE_SLEEP, "sleep_time LIKE ?", args);
	}

	public void deleteAllRecords() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_SLEEP_DETAIL, null, null);
		db.delete(TABLE_SLEEP, null, null);
	}

	public void addSleepDetailRecord(int sleepId, int intervalIndex, int threshold, int thresholdHalf,
			int thresholdQuarter, int thresholdEighth, int sampleCount) {
		ContentValues values = new ContentValues();
		values.put("sleep_id", sleepId);
		values.put("interval_index", intervalIndex);
		values.put("threshold", threshold);
		values.put("threshold_half", thresholdHalf);
		values.put("threshold_quarter", thresholdQuarter);
		values.put("threshold_eighth", thresholdEighth);
		values.put("sample_count", sampleCount);
		getWritableDatabase().insert(TABLE_SLEEP_DETAIL, null, values);
	}

	/**
	 * Gives one row with one column, the number of interval rows stored for the night.
	 */
	public Cursor getSleepDetailRecordCount(int sleepId) {
		return query("SELECT COUNT(*) FROM " + TABLE_SLEEP_DETAIL + " WHERE sleep_id = ?", "" + sleepId);
	}

	public Cursor getSleepDetailRecord(int sleepId) {
		return query("SELECT * FROM " + TABLE_SLEEP_DETAIL + " WHERE sleep_id = ? ORDER BY interval_index", "" + sleepId);
	}

	public Cursor getSleepRecord(int sleepId) {
		// A night still being tracked gives an empty cursor, even when asked for by its own id.
		return query("SELECT * FROM " + TABLE_SLEEP + " WHERE sleep_id = ? AND" + FINISHED, "" + sleepId);
	}

	/**
	 * The night that began on the given day, "yyyy-MM-dd".
	 */
	public Cursor getSleepRecord(String date) {
		// Several finished nights may start on one day; the highest id comes first.
		return query("SELECT * FROM " + TABLE_SLEEP + " WHERE sleep_time LIKE ? AND" + FINISHED + "ORDER BY sleep_id DESC", date + "%");
	}

	/**
	 * The night after (direction 1) or before (direction -1) the given one.
	 */
	public Cursor getSleepRecord(int sleepId, int direction) {
		// A direction of zero or below takes the earlier branch. Example: with finished ids 3, 5
		// and 8, id 5 gives 8 for direction 1 and 3 for -1; gaps and unfinished nights are
		// skipped.
		if (direction > 0) {
			return query("SELECT * FROM " + TABLE_SLEEP + " WHERE sleep_id > ? AND" + FINISHED + "ORDER BY sleep_id LIMIT 1", "" + sleepId);
		}
		return query("SELECT * FROM " + TABLE_SLEEP + " WHERE sleep_id < ? AND" + FINISHED + "ORDER BY sleep_id DESC LIMIT 1", "" + sleepId);
	}

	/**
	 * The last night (highest id) when last is true, else the first.
	 */
	public Cursor getSleepRecord(boolean last) {
		return query("SELECT * FROM " + TABLE_SLEEP + " WHERE" + FINISHED + "ORDER BY sleep_id " + (last ? "DESC" : "ASC") + " LIMIT 1");
	}

	public Cursor getSleepRecordCount() {
		return query("SELECT COUNT(*) FROM " + TABLE_SLEEP + " WHERE" + FINISHED);
	}

	/**
	 * SQL SUM gives NULL rather than 0 when no night is finished.
	 */
	public Cursor getSleepRecordDurationSum() {
		return query("SELECT SUM(duration) FROM " + TABLE_SLEEP + " WHERE" + FINISHED);
	}

	/**
	 * rawQuery binds its arguments as strings, which is why callers pass "" + sleepId.
	 */
	private Cursor query(String sql, String... args) {
		return getReadableDatabase().rawQuery(sql, args);
	}
}
