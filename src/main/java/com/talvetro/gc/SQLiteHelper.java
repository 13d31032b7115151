package com.talvetro.gc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's token store. Table tokens keeps its columns in this order, because
 * LoginMode.restoreToken reads access_token and token_secret as columns 3 and 4.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String DBNAME = "dgc_tokens.db";
	private static final int VERSION = 1;
	private static SQLiteHelper sHelper;

	private SQLiteHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	/**
	 * The writable database of one cached helper.
	 */
	public static synchronized SQLiteDatabase getDb(Context context) {
		if (sHelper == null) {
			sHelper = new SQLiteHelper(context.getApplicationContext());
		}
		return sHelper.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS tokens (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "game_pkg TEXT, player_id TEXT, access_token TEXT, token_secret TEXT)");
	}

	/**
	 * Stored tokens only save a login, so an upgrade starts the table over.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS tokens");
		onCreate(db);
	}
}
