/*
 * Takes one snapshot of the current weather readings, position and compass heading as a Measure,
 * lets the user attach a photo, then stores the measure in the local database and, when enabled
 * and online, sends it to the server and hands it to social apps. Control runs from onCreate
 * through initSnapshotMeasure to the photo dialog, then onActivityResult, then saveMeasure, which
 * a first-run settings prompt can hold back, then saveMeasureInLocal, shareYourMeasure,
 * SendToWindooTask, resultCallback and share. The single measure field is shared by all of these
 * steps, and the sensor callback adds the heading to it separately. shareYourMeasure and
 * resultCallback both end in finish.
 */
package ch.galmevel.windoo.activity.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.main.MyApplication;
import ch.galmevel.windoo.activity.settings.SettingsLightActivity;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.model.MeasuresDataSource;
import ch.galmevel.windoo.utils.GPSTracker;
import ch.galmevel.windoo.utils.ImageCheck;
import ch.galmevel.windoo.utils.WindooFileManager;
import ch.galmevel.windoo.utils.WindooSocialManager;
import ch.galmevel.windoo.utils.net.CompleteListener;
import ch.galmevel.windoo.utils.net.GAnalytics;
import ch.galmevel.windoo.utils.net.SendToWindooTask;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveSaveMeasuresActivity extends FragmentActivity implements SensorEventListener, CompleteListener {
	/**
	 * Preference flag, read with a default of true, that makes saveMeasure stop and show the
	 * first-capture dialog until the user has gone through it once.
	 */
	private static final String PREF_USER_FIRST_CAPTURE = "this_is_my_first_capture";
	
	private WindooFileManager fileManager;
	private String picturePath;
	
	private ProgressDialog dialogWait;
	
	private MeasuresDataSource datasource;
	private SharedPreferences prefs;

	private Measure measure;

	private SensorManager mSensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	static final int SHOW_SETTINGS = 10;
	static final String TAG = "LiveSaveMeasuresActivity";
	
	private ImageCheck imgCheck;
	/**
	 * Created with zero permits in processImageCheck for each picture; the same object goes to
	 * ImageCheck and later to SendToWindooTask, and it stays null when no picture was processed.
	 */
	private Semaphore semImageProcess;
	
	/**
	 * Request codes for startActivityForResult; SHOW_SETTINGS above is the third one, and
	 * onActivityResult tests it before looking at the result code.
	 */
	private final int SELECT_FILE = 1;
	private final int REQUEST_CAMERA = 0;
	private final int MAX_IMAGE_SIZE = 800;

	/**
	 * Latest accelerometer and magnetic readings; onSensorChanged computes a heading only once
	 * both are non-null.
	 */
	float[] mGravity;
	float[] mGeomagnetic;

	/**
	 * Both stay null when GPSTracker has nothing, and initSnapshotMeasure then leaves the matching
	 * measure fields unset.
	 */
	private Double altitude = null;
	private Location location = null;
	private DataManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_save_measures_activity);
		setTitle(R.string.title_section1);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Listeners are registered before initSnapshotMeasure creates measure; with no Handler
		// given, events arrive through the main looper, so the first one cannot run before
		// onCreate returns and measure exists.
		mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

		datasource = new MeasuresDataSource(this);
		datasource.open();

		manager = DataManager.getInstance();
		fileManager = WindooFileManager.getInstance();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Read before initSnapshotMeasure because the snapshot copies these two fields into the
		// measure.
		location = GPSTracker.getBestLocation();
		altitude = GPSTracker.getLastAltitude();

		// Obtain a snapshot of all sensors values
		initSnapshotMeasure();

		/* Create the storage folders */
		String folderPath = fileManager.getFolderPath();
		// A failure to create either folder is only logged, and onCreate goes on to the photo
		// dialog.
		try {
			File folder = new File(folderPath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error when creating folder " + folderPath + " : " + e.toString());
		}

		String folderTmpPath = fileManager.getFolderTmpPath();
		try {
			File folder = new File(folderTmpPath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error when creating folder " + folderTmpPath + " : " + e.toString());
		}

		// On lance la demande d'image
		doYouWantToUseAPicture();
	}

	/***********************************/
	/***** PICTURE CAPTURE METHODS *****/
	/***********************************/

	// Affiche le menu de choix de l'image
	private void doYouWantToUseAPicture() {
		// Choices are matched back by comparing the clicked text with the same string resources,
		// so the order of this array does not matter to onClick.
		final CharSequence[] items = { getString(R.string.capture_takePhoto), getString(R.string.capture_chooseFromLibrary), getString(R.string.capture_noPhoto),
				getString(R.string.capture_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.capture_photoDialogTitle));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getString(R.string.capture_takePhoto))) {
					dialog.dismiss();
					String tmpFilePath = fileManager.getTmpFilePath();
					
					File f = new File(tmpFilePath);
					// The temporary path is kept in the Application object, which outlives this
					// activity, and onActivityResult reads it back from there to find the camera's
					// output.
					MyApplication myApplication = (MyApplication) getApplication();
					myApplication.setPath(tmpFilePath);
					
					if (f != null) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(f));
						// The camera is started only when some installed app resolves the intent.
						if (intent.resolveActivity(getPackageManager()) != null) {
							 startActivityForResult(intent, REQUEST_CAMERA);
						 }
					} else {
						Log.i(TAG, "Error creation image file");
					}
				} else if (items[item].equals(getString(R.string.capture_chooseFromLibrary))) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.capture_chooseFromLibrary)), SELECT_FILE);
				} else if (items[item].equals(getString(R.string.capture_noPhoto))) {
					dialog.dismiss();
					// No picture goes straight to saveMeasure without any image work.
					saveMeasure();
				} else if (items[item].equals(getString(R.string.capture_cancel))) {
					GAnalytics.getInstance().analyticsEvent(getApplication(), measure,
							"canceled");
					dialog.dismiss();
					finish();
				}
			}
		});
		AlertDialog mDialog = builder.create();
		// Returning true consumes every key while the dialog shows; only back has an effect,
		// closing the whole activity, and touches outside are ignored as well, so the user has to
		// pick one of the four items.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					dialog.dismiss();
				}
				return true;
			}
		});
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	// Handles the results of the settings, camera and gallery activities
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked before resultCode, so returning from settings reloads name and email from
		// preferences and retries the save whatever result the settings screen gave.
		if (requestCode == SHOW_SETTINGS) {
			measure.setNickname(prefs.getString("username", null));
			measure.setEmail(prefs.getString("email", null));

			// New try to save measure
			saveMeasure();
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				MyApplication myApplication = (MyApplication) getApplication();
				File tmpFile = null;
				try {
					tmpFile = new File(myApplication.getPath());
				} catch(Exception e) {
					Log.i(TAG, "error in new File() " + e);
				}
				
				if (tmpFile != null) {
					// A fresh random UUID names the destination file through getNewFilePath and is
					// stored on the measure as its picture GUID, linking the database row to the
					// image file.
					String uuid = UUID.randomUUID().toString();
					measure.setPictureGuid(uuid);

					picturePath = fileManager.getNewFilePath(uuid);
					File destFile = new File(picturePath);

					// Process image check
					processImageCheck(2, tmpFile.getAbsolutePath(),
							destFile.getAbsolutePath());
				} else {
					Log.i(TAG, "Error in get image captured");
				}
			} else if (requestCode == SELECT_FILE) {
				// getPath resolves the content URI to a file-system path through the media store;
				// on a null path only a toast is shown and no picture GUID is set.
				Uri selectedImageUri = data.getData();
				String selectedFilePath = getPath(selectedImageUri, this);

				if (selectedFilePath != null) {
					Log.i(TAG, selectedFilePath);
					
					File srcFile = new File(selectedFilePath);
					String uuid = UUID.randomUUID().toString();
					measure.setPictureGuid(uuid);
					picturePath = fileManager.getNewFilePath(uuid);
					File destFile = new File(picturePath);
	
					processImageCheck(1, srcFile.getAbsolutePath(),
							destFile.getAbsolutePath());
				} else {
					Toast.makeText(this,
							"Erreur lors de la s\u00e9lection de l'image",
							Toast.LENGTH_LONG).show();
				}
			}

			// Image have been process, try to continue (can be impact by
			// onRetunResult in Settings Activity
			saveMeasure();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Backing out of the camera or gallery shows the photo choice again instead of
			// closing.
			doYouWantToUseAPicture();
		}
	}
	
	// Function to save measure in local sqlite table
	private void saveMeasureInLocal() {
		// Save measure in table
		datasource.open();
		// The returned object replaces the field, and resultCallback later reads getLocalId from
		// it to update the same row; open is repeated because onPause may have closed the
		// datasource.
		measure = datasource.createMeasure(measure);
	}
	
	// Function to share the measure on Windoo
	private void shareYourMeasure() {
		// Both preference reads default to true, so sending to the server is on until switched
		// off; offline, the measure stays only in the local table and the screen closes.
		if (prefs.getBoolean("shareOnWindoo", true)) {
			// Sync measure to the Windoo server
			if (isOnline()) {
				// The activity is both the context and the CompleteListener, so the task's answer
				// comes back through resultCallback.
				new SendToWindooTask(this, this, semImageProcess)
						.execute(new Measure[] { measure });
			} else {
				Toast.makeText(
						LiveSaveMeasuresActivity.this,
						getString(R.string.live_save_measures_not_connected),
						Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(LiveSaveMeasuresActivity.this,
					getString(R.string.live_save_measures_saved),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	// Handles the server response after sending the measure, then shares it on Facebook/Twitter
	@Override
	public void resultCallback(String result) {
		if (result == null) {
			Toast.makeText(LiveSaveMeasuresActivity.this, getString(R.string.loading_error), Toast.LENGTH_LONG).show();
		} else {
			try {
				// Expects an object holding a "measurement" object with an integer "id"; for
				// example {"measurement":{"id":42}} sets id 42, which updateMeasure then stores
				// against the local row.
				JSONObject json = new JSONObject(result);
				JSONObject jsonM = (JSONObject) json.get("measurement");
				// Add the returned ID to the measure and update record in table
				measure.setId((Integer) jsonM.get("id"));

				// Reopened because the reply can arrive after onPause closed the datasource.
				datasource.open();
				datasource.updateMeasure(measure.getLocalId(), measure.getId());

				// Inform the user
				Toast.makeText(LiveSaveMeasuresActivity.this,
								getString(R.string.live_save_measures_sent),
								Toast.LENGTH_LONG).show();

				// Social sharing only follows a parsed server reply; a null or unparsable reply
				// shows the error toast and skips it.
				if (prefs.getBoolean("shareOnFacebook", true)) {
					share("facebook");
				}
				if (prefs.getBoolean("shareOnTwitter", true)) {
					share("twitter");
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage().toString());
				Toast.makeText(LiveSaveMeasuresActivity.this, getString(R.string.loading_error), Toast.LENGTH_LONG).show();
			}
		}

		// Reached after every kind of reply, so the screen closes once the upload answer is
		// handled.
		finish();
	}

	@Override
	protected void onPause() {
		// Paired with open in onResume; code that runs between them opens the datasource again
		// itself.
		datasource.close();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The listeners registered in onCreate are still there when the screen closes before both
		// sensors reported, or on a phone without one of them.
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		datasource.open();
		super.onResume();
		
		if(fileManager == null) {
			fileManager = WindooFileManager.getInstance();
		}
		
		// getInstance is called with this context before each static read of GPSTracker.
		GPSTracker.getInstance(this);
		location = GPSTracker.getBestLocation();

		GPSTracker.getInstance(this);
		altitude = GPSTracker.getLastAltitude();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values;
		}
		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);

				float azimut = orientation[0];
				// Unregistered after the first successful rotation matrix, so the heading is taken
				// once; if getRotationMatrix reports failure, both arrays are kept and the next
				// event tries again.
				mSensorManager.unregisterListener(this);

				// Example: an azimuth of -1.5708 rad gives -90 degrees, which becomes 360 - 90 =
				// 270; 0.5 rad gives 28.65, rounded to 29. Since getOrientation yields -π to π,
				// the stored heading runs from 0 to 359 after rounding.
				float degrees = (float) (Math.round((float) Math.toDegrees(azimut)));
				if (degrees < 0) {
					degrees = 360 - Math.abs(degrees);
				}
				measure.setOrientation(degrees);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		// Reads the file-system path from the first row of the media query. The caller treats a
		// null path, as given for no cursor, no such column or no row, as a failed selection.
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		return (column_index < 0) ? null : cursor.getString(column_index);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/** Shares the measure with the social app matching the given name **/
	void share(String nameApp) {
		WindooSocialManager windooSocialManager = new WindooSocialManager(this);

		Intent sharingIntent = windooSocialManager.createShareIntent(measure);

		// Search for the good app
		List<ResolveInfo> resolvedInfoList = getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean resolved = false;
		for (ResolveInfo resolveInfo : resolvedInfoList) {
			if (resolveInfo.activityInfo.packageName.toLowerCase().contains(nameApp) || resolveInfo.activityInfo.name.toLowerCase().contains(nameApp)) {
				sharingIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
				resolved = true;
				break;
			}
		}
		if (resolved) {
			startActivity(sharingIntent);
		}
	}
	
	// Display an option to set first time the username or email
	private boolean firstTimeSettings() {
		// Returns true while the flag is unset or true, which tells saveMeasure to stop; the
		// dialog cannot be dismissed, so its button is the only way on. The flag is cleared before
		// settings open, so the retry from onActivityResult passes this check.
		boolean firstTime = prefs.getBoolean(PREF_USER_FIRST_CAPTURE, true);
		if(firstTime) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.capture_first_title));
			alert.setMessage(getString(R.string.capture_first_message));

			alert.setPositiveButton(getString(R.string.capture_first_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Remove the flas who bypass the retrun value if onActivityResult
					prefs.edit().putBoolean(PREF_USER_FIRST_CAPTURE, false).apply();
					Intent i = new Intent(LiveSaveMeasuresActivity.this, SettingsLightActivity.class);
					startActivityForResult(i, LiveSaveMeasuresActivity.SHOW_SETTINGS);
				}
			});
			alert.setCancelable(false);
			alert.show();
		}
		return firstTime;
	}
	
	private void processImageCheck(int type, String inputPath, String outputPath) {
		Log.i(TAG, "in processImageCheck");
		
		// A new zero-permit semaphore per picture replaces the field, so shareYourMeasure passes
		// the one made for the latest picture.
		semImageProcess = new Semaphore(0);
		Log.i(TAG, "Sem init");
		
		try {
			imgCheck = new ImageCheck(type, inputPath, outputPath,
					(float)MAX_IMAGE_SIZE, semImageProcess);
			Log.i(TAG, "imgCheck init");
		} catch (Exception e) {
			Log.e(TAG, "ImageCheck error on creation " + e.toString());
		}
		
		// start runs only when an ImageCheck object is in the field.
		if(imgCheck != null) {
			imgCheck.start();
			Log.i(TAG, "imgCheck start");
		} else {
			Log.e(TAG, "Error imgCheck NULL !");
		}
	}
	
	// Try to save the measure to local but also to remote server
	private void saveMeasure() {
		// Returns early while the first-run dialog is showing; the settings result calls this
		// method again.
		if( ! firstTimeSettings()) {
			String action_tag;
			if (measure.hasPicture()) {
				action_tag = "saved-with-picture";
			} else {
				action_tag = "saved-without-picture";
			}
			
			GAnalytics.getInstance().analyticsEvent(getApplication(), measure, action_tag);
	
			saveMeasureInLocal();
			shareYourMeasure();
		}
	}
	
	private void initSnapshotMeasure() {
		// Inits measure object with data at this time
		measure = new Measure();
		measure.setWind(manager.getWindMeasure());
		measure.setTemperature(manager.getTempMeasure());
		measure.setHumidity(manager.getHumidityMeasure());
		measure.setPressure(manager.getPressureMeasure());
		measure.setCreatedAt(new Date());
		measure.setNickname(prefs.getString("username", null));
		measure.setEmail(prefs.getString("email", null));
		// getOffset gives the zone offset in milliseconds at the capture instant, daylight saving
		// included, stored here in seconds; for example 7,200,000 ms becomes 7200.
		measure.setTimezone(Calendar.getInstance().getTimeZone().getOffset(measure.getCreatedAt().getTime()) / 1000);
		
		if (location != null) {
			measure.setLatitude(location.getLatitude());
			measure.setLongitude(location.getLongitude());
			measure.setAccuracy(location.getAccuracy());
			measure.setSpeed(location.getSpeed());
		}

		if (altitude != null) {
			measure.setAltitude(altitude);
		}
	}
}
