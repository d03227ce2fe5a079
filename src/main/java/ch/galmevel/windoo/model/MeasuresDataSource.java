/*
 * Stores Measures in the local SQLite measures table and reads them back, using a database opened
 * through MySQLiteHelper. open must run before any other call, since every method uses the
 * database field it sets, and close releases the database. Every read goes through allColumnsRead
 * and cursorToMeasure, which map columns by position, so the array order and those indices must
 * change together. Dates are written as text in the zoned pattern Measure uses, and read back in
 * that pattern or, as a fallback, without the zone.
 */
package ch.galmevel.windoo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MeasuresDataSource {

        static final String TAG = "MeasuresDataSource";

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	
	/**
	 * Column order fixes the indices cursorToMeasure reads: 0 is the local id, 1 the remote id, 5
	 * created_at, 12 wind, 13 temperature and 16 timezone. Reordering or inserting an entry here
	 * shifts every index after it.
	 */
	private String[] allColumnsRead = { MySQLiteHelper.COLUMN_LOCALID,
			MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_NICKNAME, MySQLiteHelper.COLUMN_EMAIL, MySQLiteHelper.COLUMN_PICTURE_GUID,
			MySQLiteHelper.COLUMN_CREATED_AT, MySQLiteHelper.COLUMN_LATITUDE, MySQLiteHelper.COLUMN_LONGITUDE, MySQLiteHelper.COLUMN_ACCURACY, MySQLiteHelper.COLUMN_SPEED,
			MySQLiteHelper.COLUMN_ALTITUDE, MySQLiteHelper.COLUMN_ORIENTATION, MySQLiteHelper.COLUMN_WIND, MySQLiteHelper.COLUMN_TEMPERATURE,
			MySQLiteHelper.COLUMN_HUMIDITY, MySQLiteHelper.COLUMN_PRESSURE, MySQLiteHelper.COLUMN_TIMEZONE };
    /**
     * Reads back created_at values stored without an offset, interpreting them in the device's
     * default zone.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat dateFormatFull;//With timezone
	
	public MeasuresDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//Without timezone
		dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	}

	/**
	 * Must be called before any query or write, because until then the database field is null.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Create a measure in SQLite database
	 * @param newMeasure
	 * @return newMeasure entity with its local Id
	 */
	public Measure createMeasure(Measure newMeasure) {
		// The local id is not put, so SQLite assigns it, and the remote id is not stored here
		// either; createdAt must be set, or format throws.
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_NICKNAME, newMeasure.getNickname());
		values.put(MySQLiteHelper.COLUMN_EMAIL, newMeasure.getEmail());
		values.put(MySQLiteHelper.COLUMN_PICTURE_GUID, newMeasure.getPictureGuid());
		values.put(MySQLiteHelper.COLUMN_CREATED_AT, dateFormatFull.format(newMeasure.getCreatedAt()) );
		values.put(MySQLiteHelper.COLUMN_LATITUDE, newMeasure.getLatitude());
		values.put(MySQLiteHelper.COLUMN_LONGITUDE, newMeasure.getLongitude());
		values.put(MySQLiteHelper.COLUMN_ACCURACY, newMeasure.getAccuracy());
		values.put(MySQLiteHelper.COLUMN_SPEED, newMeasure.getSpeed());
		values.put(MySQLiteHelper.COLUMN_ALTITUDE, newMeasure.getAltitude());
		values.put(MySQLiteHelper.COLUMN_ORIENTATION, newMeasure.getOrientation());
		values.put(MySQLiteHelper.COLUMN_WIND, newMeasure.getWind());
        values.put(MySQLiteHelper.COLUMN_TEMPERATURE, newMeasure.getTemperature());
        values.put(MySQLiteHelper.COLUMN_HUMIDITY, newMeasure.getHumidity());
        values.put(MySQLiteHelper.COLUMN_PRESSURE, newMeasure.getPressure());
        values.put(MySQLiteHelper.COLUMN_TIMEZONE, newMeasure.getTimezone());
		
		// insert returns the new rowid, which is the _local_id value because that column is an
		// integer primary key.
		long insertId = database.insert(MySQLiteHelper.TABLE_MEASURES, null, values);
		// Reading the row back returns a new Measure rather than the argument; it carries the
		// assigned local id and the values exactly as stored.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_MEASURES,
				allColumnsRead, MySQLiteHelper.COLUMN_LOCALID + " = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		newMeasure = cursorToMeasure(cursor);
		cursor.close();
		return newMeasure;
	}
	
	/**
	 * Select a specific measure
	 * @param localid
	 * @return the measure with this local Id
	 */
	public Measure getMeasure(int localid) {
		Cursor cursor = database.query(MySQLiteHelper.TABLE_MEASURES,
				allColumnsRead, MySQLiteHelper.COLUMN_LOCALID
						+ " = " + localid, null, null, null, null);
		cursor.moveToFirst();
		 Measure measure = cursorToMeasure(cursor);
		cursor.close();
		return measure;
	}
	
	/**
	 * Update remote Id of a local Measure
	 * @param localid
	 * @param remoteid
	 * @return the number of rows updated
	 */
	public int updateMeasure(int localid, int remoteid) {
		// Changes only the remote id; a local id that matches no row updates nothing, so the
		// method returns 0.
		String strFilter = MySQLiteHelper.COLUMN_LOCALID + " = " + localid;
		ContentValues args = new ContentValues();
		args.put(MySQLiteHelper.COLUMN_ID, remoteid);
		return database.update(MySQLiteHelper.TABLE_MEASURES, args, strFilter, null);
	}
	
	/**
	 * Delete a Measure in local database
	 * @param measure
	 */
	public void deleteMeasure(Measure measure) {
		// Only the local id is used, so the measure must come from this store, where that id is
		// set.
		long localid = measure.getLocalId();
		database.delete(MySQLiteHelper.TABLE_MEASURES, MySQLiteHelper.COLUMN_LOCALID
				+ " = " + localid, null);
	}

	/**
	 * @return List<Measure> an unlimited list of user's Measures 
	 */
	public List<Measure> getAllMeasures() {
		List<Measure> comments = new ArrayList<Measure>();
		// Newest inserts come first, because autoincrement local ids only grow.
		String orderBy = MySQLiteHelper.COLUMN_LOCALID + " DESC";
		Cursor cursor = database.query(MySQLiteHelper.TABLE_MEASURES,
				allColumnsRead, null, null, null, null, orderBy);
		// On an empty table moveToFirst fails and isAfterLast is true, so the loop never runs and
		// an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Measure comment = cursorToMeasure(cursor);
			comments.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return comments;
	}

	/**
	 * Expects a cursor positioned on a row whose columns follow allColumnsRead. Nullable columns
	 * are checked with getType, so an SQL NULL becomes a null field instead of 0.
	 */
	private Measure cursorToMeasure(Cursor cursor) {
		Measure measure = new Measure();
		measure.setLocalId(cursor.getInt(0));
		
		// Wind and temperature are read directly, without the getType check that the nullable
		// columns below receive.
		measure.setWind(cursor.getDouble(12));
        measure.setTemperature(cursor.getDouble(13));
		
        if(cursor.getType(1) == Cursor.FIELD_TYPE_NULL){
            measure.setId(null);
        } else {
            measure.setId(cursor.getInt(1));
        }
        if(cursor.getType(2) == Cursor.FIELD_TYPE_NULL){
            measure.setNickname(null);
        } else {
            measure.setNickname(cursor.getString(2));
        }
        if(cursor.getType(3) == Cursor.FIELD_TYPE_NULL){
            measure.setEmail(null);
        } else {
            measure.setEmail(cursor.getString(3));
        }
        if(cursor.getType(4) == Cursor.FIELD_TYPE_NULL){
            measure.setPictureGuid(null);
        } else {
            measure.setPictureGuid(cursor.getString(4));
        }
        
        // Tries the zoned pattern first. A value without an offset fails it and is parsed by
        // dateFormat in the device's zone; if both attempts fail, the error is logged and
        // createdAt stays null.
        try {
        	measure.setCreatedAt(dateFormatFull.parse(cursor.getString(5)));
        } catch (ParseException e) {
        	try {
				measure.setCreatedAt(dateFormat.parse(cursor.getString(5))); //Fallback for dates stored without timezone
			} catch (ParseException e1) {
				Log.e(TAG, e1.toString());
			}
        }
        if(cursor.getType(6) == Cursor.FIELD_TYPE_NULL){
            measure.setLatitude(null);
        } else {
            measure.setLatitude(cursor.getDouble(6));
        }
        if(cursor.getType(7) == Cursor.FIELD_TYPE_NULL){
            measure.setLongitude(null);
        } else {
            measure.setLongitude(cursor.getDouble(7));
        }
        if(cursor.getType(8) == Cursor.FIELD_TYPE_NULL){
            measure.setAccuracy(null);
        } else {
            measure.setAccuracy(cursor.getFloat(8));
        }
        if(cursor.getType(9) == Cursor.FIELD_TYPE_NULL){
            measure.setSpeed(null);
        } else {
            measure.setSpeed(cursor.getFloat(9));
        }
        if(cursor.getType(10) == Cursor.FIELD_TYPE_NULL){
            measure.setAltitude(null);
        } else {
            measure.setAltitude(cursor.getDouble(10));
        }
        if(cursor.getType(11) == Cursor.FIELD_TYPE_NULL){
        	measure.setOrientation(null);
        } else {
        	measure.setOrientation(cursor.getFloat(11));
        }
        if(cursor.getType(14) == Cursor.FIELD_TYPE_NULL){
            measure.setHumidity(null);
        } else {
            measure.setHumidity(cursor.getDouble(14));
        }
        if(cursor.getType(15) == Cursor.FIELD_TYPE_NULL){
            measure.setPressure(null);
        } else {
            measure.setPressure(cursor.getDouble(15));
        }
        if(cursor.getType(16) == Cursor.FIELD_TYPE_NULL){
            measure.setTimezone(null);
        } else {
            measure.setTimezone(cursor.getInt(16));
        }
		
		return measure;
	}
}
