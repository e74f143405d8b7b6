/*
 * Opens the app's SQLite database and creates its schema by running the create_tables raw SQL
 * script statement by statement. Any version change drops the program and channel tables and
 * rebuilds them from that same script, so their stored rows are not kept across upgrades.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.StreamUtil;

public class DbOpenHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes existing databases go through onUpgrade, which drops the program
	 * and channel tables.
	 */
	public static final int	DB_VERSION	= 9;

	private final Context			mContext;

	public DbOpenHelper(Context context, String DB_NAME) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		DebugLog.d("Create DB...");
		executeSqlScript(sqLiteDatabase, R.raw.create_tables);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		DebugLog.d("Upgrading DB from " + oldVersion + " to " + newVersion);
		try {
			sqLiteDatabase.beginTransaction();
			sqLiteDatabase.execSQL("DROP TABLE program");
			sqLiteDatabase.execSQL("DROP TABLE channel");
			executeSqlScript(sqLiteDatabase, R.raw.create_tables);
			sqLiteDatabase.setTransactionSuccessful();
			DebugLog.d("Recreate DB...");
			executeSqlScript(sqLiteDatabase, R.raw.create_tables);
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}

	private void executeSqlScript(SQLiteDatabase sqLiteDatabase, int resId) {
		Resources res = mContext.getResources();
		String sql = StreamUtil.streamToString(res.openRawResource(resId));
		// strip block comments before splitting into statements
		sql = sql.replaceAll("\\/\\*.*?\\*/", "").trim();
		for (String cmd : sql.split(";")) {
			sqLiteDatabase.execSQL(cmd);
		}
	}

}
