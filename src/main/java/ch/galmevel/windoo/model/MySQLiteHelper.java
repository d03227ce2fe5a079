/*
 * Defines the measures table and its column names, which MeasuresDataSource shares as constants,
 * and creates or upgrades the SQLite file through SQLiteOpenHelper. A new file gets the full
 * current schema from onCreate. An older file gets only the timezone column, added in onUpgrade.
 * Any later schema change needs both a new create statement and a new upgrade step.
 */
package ch.galmevel.windoo.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_MEASURES = "measures";
	/**
	 * Declared as an integer primary key autoincrement, so it is the rowid: insert returns it, and
	 * ids of deleted rows are not reused.
	 */
	public static final String COLUMN_LOCALID = "_local_id";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NICKNAME = "nickname";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_PICTURE_GUID = "picture_guid";
	public static final String COLUMN_CREATED_AT = "created_at";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_ACCURACY = "accuracy";
	public static final String COLUMN_SPEED = "speed";
	public static final String COLUMN_ALTITUDE = "altitude";
	public static final String COLUMN_ORIENTATION = "orientation";
	public static final String COLUMN_WIND = "wind";
    public static final String COLUMN_TEMPERATURE = "temperature";
    public static final String COLUMN_HUMIDITY = "humidity";
    public static final String COLUMN_PRESSURE = "pressure";
    public static final String COLUMN_TIMEZONE = "timezone";

	
	private static final String DATABASE_NAME = "windoo.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, passing their stored
	 * version.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_MEASURES + "("
			+ COLUMN_LOCALID + " integer primary key autoincrement, "
			+ COLUMN_ID + " integer null, "
			+ COLUMN_NICKNAME + " text null,"
			+ COLUMN_EMAIL + " text null,"
			+ COLUMN_PICTURE_GUID + " text null,"
			+ COLUMN_CREATED_AT + " text,"
			+ COLUMN_LATITUDE + " real null,"
			+ COLUMN_LONGITUDE + " real null,"
			+ COLUMN_ACCURACY + " real null,"
			+ COLUMN_SPEED + " real null,"
			+ COLUMN_ALTITUDE + " real null,"
			+ COLUMN_ORIENTATION + " real null,"
			+ COLUMN_WIND + " real,"
            + COLUMN_TEMPERATURE + " real,"
            + COLUMN_HUMIDITY + " real null,"
            + COLUMN_PRESSURE + " real null,"
            + COLUMN_TIMEZONE + " integer null"
			+ ");";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the file is first created and gives it every column, timezone included,
		// so onUpgrade never applies to such a file.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion);
		// Runs the ALTER without checking oldVersion, which fits while 1 is the only older
		// version. The column is appended last, matching its place in the create statement.
		db.execSQL(TO_DB_V2);//Add timezone on version 2
	}
	
	private static final String TO_DB_V2 = "ALTER TABLE " + TABLE_MEASURES 
	        + " ADD " + COLUMN_TIMEZONE + " integer null";

}
