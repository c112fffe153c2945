/*
 * Stores each puzzle's progress in one SQLite table keyed by puzzle number, with row -1 holding
 * the reward and paid hint totals. loadState and saveState read and replace a whole row as a
 * State, and getUsedHints and getDone work over every row. Each method opens the database and
 * closes it through try-with-resources before returning.
 */
package com.teltafen.hexfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Game progress kept between runs: one row per puzzle number. Row -1 holds the reward and paid
 * hint totals.
 */
public class GameState extends SQLiteOpenHelper {

	private static final String DB_NAME = "hexfig.db";
	private static final int DB_VERSION = 1;

	public GameState(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every row has all six columns, and done holds 0 or 1; puzzle rows built with the
		// four-argument constructor carry 0 reward and paid.
		db.execSQL("CREATE TABLE state (num INTEGER PRIMARY KEY, done INTEGER NOT NULL,"
				+ " used INTEGER NOT NULL, info TEXT NOT NULL, reward INTEGER NOT NULL,"
				+ " paid INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** A puzzle never saved gives a fresh state. */
	public State loadState(int num) {
		// Returned unchanged when no row matches, so an unsaved puzzle or totals row reads as not
		// done, with 0 hints and empty info.
		State state = new State(num, false, 0, "");
		try (SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT done, used, info, reward, paid FROM state"
						+ " WHERE num = ?", new String[] { String.valueOf(num) })) {
			if (cursor.moveToFirst()) {
				state = new State(num, cursor.getInt(0) != 0, cursor.getInt(1), cursor.getString(2));
				state.m_reward = cursor.getInt(3);
				state.m_paid = cursor.getInt(4);
			}
		}
		return state;
	}

	public void saveState(State state) {
		ContentValues values = new ContentValues();
		values.put("num", state.m_num);
		values.put("done", state.m_done ? 1 : 0);
		values.put("used", state.m_used);
		values.put("info", state.m_info);
		values.put("reward", state.m_reward);
		values.put("paid", state.m_paid);
		try (SQLiteDatabase db = getWritableDatabase()) {
			// CONFLICT_REPLACE overwrites any row with the same num, so a save replaces every
			// column rather than merging with the old values.
			db.insertWithOnConflict("state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/** The hints used over all the puzzles. */
	public int getUsedHints() {
		try (SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT TOTAL(used) FROM state", null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	/** The numbers of the completed puzzles. */
	public List<Integer> getDone() {
		List<Integer> done = new ArrayList<Integer>();
		// Matches only rows saved with done 1, so the totals row, always saved as not done, is
		// never listed.
		try (SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT num FROM state WHERE done = ?",
						new String[] { "1" })) {
			while (cursor.moveToNext())
				done.add(cursor.getInt(0));
		}
		return done;
	}

	public static boolean isRunningEmulator() {
		// True when the build fingerprint starts with generic or the model name contains either
		// marker string.
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for");
	}

	public static class State {
		private final int m_num;
		private final boolean m_done;
		private final int m_used;
		private final String m_info;
		/**
		 * Not final, so that loadState and the totals constructor can set them after the shared
		 * constructor has run.
		 */
		private int m_reward = 0;
		private int m_paid = 0;

		/** A puzzle's progress: whether it is done, the hints used in it and its saved grid. */
		public State(int num, boolean done, int used, String info) {
			m_num = num;
			m_done = done;
			m_used = used;
			m_info = info;
		}

		/** The hint totals, kept under number -1. */
		public State(int num, int reward, int paid) {
			this(num, false, 0, "");
			m_reward = reward;
			m_paid = paid;
		}

		public boolean isDone() {
			return m_done;
		}

		public String getInfo() {
			return m_info;
		}

		public int getRewardHints() {
			return m_reward;
		}

		public int getPaidHints() {
			return m_paid;
		}
	}
}
