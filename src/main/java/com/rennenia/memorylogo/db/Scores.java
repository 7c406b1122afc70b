/*
 * Keeps eleven integer best scores in a one-table SQLite database, reached through a single helper
 * that getInstance creates once for the whole process. onCreate builds the table and seeds every
 * slot with 0, so the UPDATE in updateScore always finds its row. getScores reads all rows into an
 * array indexed by slot.
 */
package com.rennenia.memorylogo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Best scores, kept on the device. Slot 0 is the challenge's best total, slots 1 to 10 the single
 * player's best score for board sizes 1 to 10. Every slot starts at 0.
 */
public class Scores extends SQLiteOpenHelper {

	private static final int SLOTS = 11;
	private static Scores instance;

	public static synchronized Scores getInstance(Context context) {
		if ( instance == null )
			instance = new Scores( context.getApplicationContext() );
		return instance;
	}

	private Scores(Context context) {
		super( context, "scores.db", null, 1 );
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL( "CREATE TABLE scores (slot INTEGER PRIMARY KEY, points INTEGER NOT NULL)" );
		for ( int slot = 0; slot < SLOTS; slot++ )
			db.execSQL( "INSERT INTO scores (slot, points) VALUES (?, 0)", new Object[] { slot } );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int[] getScores() {
		int[] scores = new int[SLOTS];
		Cursor cursor = getReadableDatabase().rawQuery( "SELECT slot, points FROM scores", null );
		while ( cursor.moveToNext() )
			scores[cursor.getInt( 0 )] = cursor.getInt( 1 );
		cursor.close();
		return scores;
	}

	/**
	 * Reads every slot and returns one of them; a slot outside 0 to 10 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getScore(int slot) {
		return getScores()[slot];
	}

	/**
	 * Nothing is compared with the stored value, so a lower score replaces a higher one.
	 */
	public void updateScore(int slot, int points) {
		getWritableDatabase().execSQL( "UPDATE scores SET points = ? WHERE slot = ?", new Object[] { points, slot } );
	}

	public void clearScores() {
		getWritableDatabase().execSQL( "UPDATE scores SET points = 0" );
	}
}
