/*
 * Shows the details of one weather measurement passed in the launching Intent under "measure":
 * values converted for display, an optional picture and an optional map. The activity also offers
 * menu actions to publish the measurement, share it or delete it. onCreate fills the views and
 * removes panels for data the measurement lacks. onCreateOptionsMenu picks menu items from whether
 * the measurement is the user's own and whether it is published. onOptionsItemSelected asks for
 * confirmation, then either starts SendToWindooTask with this activity as its listener or deletes
 * locally. resultCallback handles the server reply, replaces the shared measure field with the
 * reloaded row, rebuilds the menu and may auto-share.
 */
package ch.galmevel.windoo.activity.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.model.MeasuresDataSource;
import ch.galmevel.windoo.utils.Converter;
import ch.galmevel.windoo.utils.WindooFileManager;
import ch.galmevel.windoo.utils.WindooSocialManager;
import ch.galmevel.windoo.utils.net.CompleteListener;
import ch.galmevel.windoo.utils.net.GAnalytics;
import ch.galmevel.windoo.utils.net.SendToWindooTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CompleteListener so SendToWindooTask, started from the publish dialog, can hand its
 * JSON reply back to resultCallback.
 */
public class CaptureViewActivity extends ActionBarActivity implements CompleteListener {

	private SharedPreferences prefs;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat timeFormatWithTz;
	/**
	 * Set from the launching Intent in onCreate, and replaced in resultCallback by a fresh copy
	 * from the database once the server has assigned an id.
	 */
	private Measure measure;
	/**
	 * Always formats with exactly one fraction digit in the default locale, e.g. 12.34 becomes
	 * "12.3" and 5 becomes "5.0".
	 */
	private NumberFormat formatter;
	/**
	 * Formats whole numbers only; it is used for the wind bearing in degrees.
	 */
	private NumberFormat formatterOrientation;
	/**
	 * Opened only right before a write, in the delete dialog and in resultCallback.
	 */
	private MeasuresDataSource datasource;
	private Converter convert;
	
	private GoogleMap map; 
	
	// Windoo Social Manager
	private WindooSocialManager windooSocialManager;
	
	// Constant
	final static String TAG = "CaptureViewActivity";
	
	/**
	 * Only assigned when the measurement is already published, because only then is the social
	 * share item kept in the menu.
	 */
	private ShareActionProvider mShareActionProvider;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_details);
		// Retrieve Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// init the datasource
		datasource = new MeasuresDataSource(this);
		// init the converter
		convert = Converter.getInstance(getApplicationContext());
		// Number formater
		formatter = NumberFormat.getInstance();
		formatter.setMinimumFractionDigits(1);
		formatter.setMaximumFractionDigits(1);
		formatterOrientation = NumberFormat.getInstance();
		formatterOrientation.setMinimumFractionDigits(0);
		formatterOrientation.setMaximumFractionDigits(0);
		// Retreive the extra data from previous activity
		Intent i = getIntent();
		// Everything below dereferences measure, so the launcher must put a Measure under
		// "measure"; without it the first call on measure throws NullPointerException.
		measure = (Measure) i.getParcelableExtra("measure");
		// Date format
		dateFormat = new SimpleDateFormat(getString(R.string.user_date_format));
		timeFormat = new SimpleDateFormat(getString(R.string.user_time_format));
		timeFormatWithTz = new SimpleDateFormat(getString(R.string.user_time_format_with_tz));
		
		setTitle(getString(R.string.measure_details));
		
		// Image if exists
		ImageView image = (ImageView) findViewById(R.id.capture_view_image);
		// The user's own measurements read the picture from local storage by its GUID, while
		// others are loaded asynchronously from the remote path through ImageLoader.
		if (measure.hasPicture()){
			if(measure.isMyMeasure()){
				File imgFile = WindooFileManager.getInstance().getFilePicture(measure.getPictureGuid());
		    	// If the local file is gone, the image view keeps whatever the layout gives it.
		    	if (imgFile.exists()) 
		    		{
		    		    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    		    image.setImageBitmap(bitmap);
		    		}	
			} else {
				ImageLoader.getInstance().displayImage(WindooFileManager.getInstance().getRemotePath(this, measure.getPictureGuid()), image);
			}
		}
			
		// Get Nickname
		String nickname;
		if(measure.hasNickname()){
			nickname = measure.getNickname();
		} else {
			nickname = getString(R.string.no_nickname);
		}
			
		// Title with nickname
		TextView captureTitle = (TextView) findViewById(R.id.capture_title);
		captureTitle.setText(getString(R.string.measure_by) + " " + nickname);
		
		// Date
		TextView captureSubtitle = (TextView) findViewById(R.id.capture_subtitle);
		
		if(measure.hasTimezone())
		{
			// Here we calculate the difference between the timezone of the measure and the current user timezone
			// because Android doesn't handle automaticaly a user timezone defined by the server.
			// First: get the gmtOffset in second for current user timezone with measure date
	        Calendar calendar = Calendar.getInstance();
	        TimeZone timeZone = calendar.getTimeZone();
	        // The offset is taken at the measurement's instant rather than now, so daylight saving
	        // in force on that date is used.
	        int localOffsetInSec = timeZone.getOffset(measure.getCreatedAt().getTime()) / 1000;
	        // Second: get the gmtOffset in second for measure creaded_at timezone
	        int measureOffsetInSec = measure.getTimezone(); 
	        // then compute difference between the two
	        // 1. initilize calendar with measure date
	        calendar.setTime(measure.getCreatedAt());
	        // 2. remove the local offset, then add the measure offset
	        calendar.add(Calendar.SECOND,-localOffsetInSec);
	        // Worked example: the device is at UTC+1 (3600 s), the measurement offset is 7200 s,
	        // and the measurement was taken at 10:00 UTC. The device would format this as 11:00.
	        // Subtracting 3600 s gives 10:00 and adding 7200 s gives 12:00, which is the
	        // wall-clock time at the measurement's place.
	        calendar.add(Calendar.SECOND,measureOffsetInSec);
	        Date measureDate = calendar.getTime();
	        
	        // Formating timezone
			int hour = measureOffsetInSec / 3600;
			// Java integer division truncates toward zero, so both parts carry the offset's sign:
			// for -12600 s, hour is -3 and min is (-12600 + 10800) / 60 = -30.
			int min = (measureOffsetInSec - hour * 3600) / 60;
			
			StringBuilder result = new StringBuilder();
			result.append(" (GMT");
			// "%03d" counts the minus sign in its width, so -3 prints as "-03". Positive hours get
			// an explicit "+", so 5 prints as "+05". With -12600 s the suffix becomes "
			// (GMT-03:30)".
			if (hour < 0) {
				// Add sign with the number
				result.append(String.format("%03d",hour));
			} else {
				// Add sign as + with the number
				result.append(String.format("+%02d",hour));
			}
			// Whole-hour offsets omit the minutes, e.g. 7200 s gives " (GMT+02)".
			if (min != 0) {
				result.append(":");
				// The sign is already part of the hour
				result.append(String.format("%02d",Math.abs(min)));
			}
			result.append(")");

			captureSubtitle.setText(getString(R.string.measure_date) + " " + dateFormat.format(measureDate) + " " + getString(R.string.measure_at) + " " + timeFormat.format(measureDate) + result.toString());
		}
		else
		{
			// Without timezone, show the date as stored
			captureSubtitle.setText(getString(R.string.measure_date) + " " + dateFormat.format(measure.getCreatedAt()) + " " + getString(R.string.measure_at) + " " + timeFormat.format(measure.getCreatedAt()));
		}
		
		// Temperature
		TextView temp = (TextView) findViewById(R.id.capture_view_temp);
		// The value is converted by Converter, and the unit label is read from the "temperature"
		// preference, falling back to the default string resource when it is unset.
		temp.setText(formatter.format(convert.toUserTemperature(measure.getTemperature())));
		TextView tempUnit = (TextView) findViewById(R.id.tempUnit);
		tempUnit.setText(convert.getFriendlyName(prefs.getString("temperature", getString(R.string.settings_temperature_default))));
		// Wind
		TextView wind = (TextView) findViewById(R.id.capture_view_wind);
		wind.setText(formatter.format(convert.toUserWindSpeed(measure.getWind())));
		TextView windUnit = (TextView) findViewById(R.id.windUnit);
		windUnit.setText(convert.getFriendlyName(prefs.getString("speed", getString(R.string.settings_speed_default))));
		// Wind direction
		TextView windDiection = (TextView) findViewById(R.id.capture_view_wind_direction);
		// intValue drops any fraction of the stored orientation before the bearing is normalised.
		int degrees = measure.getOrientation().intValue();
		// Negative bearings are mapped into the positive range, e.g. -90 becomes 360 - 90 = 270.
		if (degrees < 0 ) {
			degrees = 360 - Math.abs(degrees);
		}
		windDiection.setText(convert.windDirection(degrees) + " - " + formatterOrientation.format(degrees) + "°");
		// Windchill
		TextView windChill = (TextView) findViewById(R.id.capture_view_windchill);
		// The wind chill is derived from both wind and temperature and shown without its own unit
		// label here.
		Double windChillValue = convert.toUserWindChill(measure.getWind(), measure.getTemperature());
		
		windChill.setText(formatter.format(windChillValue));
		
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.capture_layout);
		
		// Relative humidity
		TextView humidityUnit = (TextView) findViewById(R.id.humidityUnit);
		// The unit label is set even without humidity, because only the dew point panel is removed
		// in that case.
		humidityUnit.setText(getString(R.string.settings_humidity_rh));
		if (measure.hasHumidity())
		{
			TextView humidity = (TextView) findViewById(R.id.capture_view_humidity);
			humidity.setText(formatter.format(convert.toUserHumidity(measure.getHumidity())));
			// Dew point
			TextView dewPoint = (TextView) findViewById(R.id.capture_view_dewpoint);
			// The dew point needs humidity, so it is computed only in this branch, and the
			// temperature unit label is appended directly to the number.
			Double dewPointValue = convert.toUserDewPoint(measure.getHumidity(), measure.getTemperature());
			dewPoint.setText(formatter.format(dewPointValue) + convert.getFriendlyName(prefs.getString("temperature", getString(R.string.settings_temperature_default))));			
		}
		else
		{
			// Remove the panel
			LinearLayout humidityPanel = (LinearLayout) findViewById(R.id.humidityPanel);
			humidityPanel.removeView(findViewById(R.id.dewpointPanel));
		}
		
		// Pressure
		TextView pressureUnit = (TextView) findViewById(R.id.pressureUnit);
		pressureUnit.setText(convert.getFriendlyName(prefs.getString("pressure", getString(R.string.settings_pressure_default))));
		// The QNH needs pressure, so both QNH and altitude are shown only when pressure and
		// altitude are both present. If either is missing, the two panels are removed.
		if (measure.hasPressure())
		{
			TextView pressure = (TextView) findViewById(R.id.capture_view_pressure);
			pressure.setText(formatter.format(convert.toUserPressure(measure.getPressure())));
			// Altimeter
			if (measure.hasAltitude()) {
				
				String metricUnit = convert.getFriendlyName(prefs.getString("metric", getString(R.string.settings_metric_default)));
				
				TextView qnh = (TextView) findViewById(R.id.capture_view_qnh);
				Double qnhValue = convert.toUserQnh(measure.getPressure(), measure.getAltitude());
				qnh.setText(formatter.format(qnhValue));
				
				TextView alt = (TextView) findViewById(R.id.capture_view_altitude);
				// The cast truncates toward zero, so 1234.9 is shown as 1234.
				int altValue = (int)convert.toUserMetric(measure.getAltitude());
				alt.setText(""+altValue+" "+metricUnit);
			} else {
				// Remove altimeter and QNH panel
				LinearLayout pressurePanel = (LinearLayout) findViewById(R.id.pressurePanel);
				pressurePanel.removeView(findViewById(R.id.qnhPanel));
				pressurePanel.removeView(findViewById(R.id.altitudePanel));
			}
		} else {
			LinearLayout pressurePanel = (LinearLayout) findViewById(R.id.pressurePanel);
			pressurePanel.removeView(findViewById(R.id.qnhPanel));
			pressurePanel.removeView(findViewById(R.id.altitudePanel));
		}

		// Location
		if(measure.hasLocation()){
			// Without a location the whole map layout is removed, so initilizeMap runs only when
			// coordinates exist.
			initilizeMap(measure);
		} else {
			// If no localion don't show the map
			mainLayout.removeView(findViewById(R.id.map_layout));
		}
	}

	/**
	 * Puts an arrow marker at the measurement's coordinates with its anchor at the bottom centre,
	 * so the arrow's tip sits on the point. The camera first jumps to zoom 15, then animates out
	 * to zoom 10 over 2000 ms.
	 */
	private void initilizeMap(Measure measure) {
            map = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();
            if (map != null) {
            	// Init map
            	map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
            	
            	LatLng measurePosition = new LatLng(measure.getLatitude(), measure.getLongitude());
                map.addMarker(new MarkerOptions()
                .position(measurePosition)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.arrow))
                .anchor(0.5f, 1f));
                
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(measurePosition, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                
                // A transparent image lies over the map. Its touch listener stops the surrounding
                // ScrollView from taking over vertical drags, so the map can be panned.
                final ScrollView mainScrollView = (ScrollView) findViewById(R.id.scrollView);
                ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
                
                transparentImageView.setOnTouchListener(new ImageView.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                        // Returning false on DOWN and MOVE leaves these events unconsumed, so they
                        // reach the map beneath while scroll interception is blocked.
                        case MotionEvent.ACTION_DOWN:
                        	// Disallow ScrollView to intercept touch events.
                        	mainScrollView.requestDisallowInterceptTouchEvent(true);
                        	// Disable touch on transparent view
                        	return false;

                            // On UP the ScrollView may intercept again, and the event is consumed.
                            case MotionEvent.ACTION_UP:
                                // Allow ScrollView to intercept touch events.
                            	mainScrollView.requestDisallowInterceptTouchEvent(false);
                            	return true;

                            case MotionEvent.ACTION_MOVE:
                            	mainScrollView.requestDisallowInterceptTouchEvent(true);
                            	return false;

                        // Any other action, such as ACTION_CANCEL, is consumed without changing
                        // the intercept flag.
                        default: 
                        return true;
                        } 
                    }
                });
             } else {
            	 // The play service need to be updated
         		 Toast.makeText(this, getString(R.string.googleplayservice_outdated), Toast.LENGTH_LONG).show();
			}
	}
	
	/**
	 * Also runs again after invalidateOptionsMenu in resultCallback, so the items follow the
	 * refreshed measure's published state.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_menu, menu);
		
		// Delete is offered only for the user's own measurements.
		if(!measure.isMyMeasure()){
			// remove delete button
			menu.removeItem(R.id.menu_item_delete);
		}
		
		// Publishing and social sharing exclude each other: an unpublished measurement keeps only
		// the publish item, and a published one keeps only the share item.
		if(!measure.isPublished()){
			// We didn't publish the meausre on windoo
			menu.removeItem(R.id.menu_item_share_on_social);
		} else {
			menu.removeItem(R.id.menu_item_share_on_windoo);
			
			// Initialize the WindooSocialManager object
			windooSocialManager = new WindooSocialManager(this);
			
			// Get the ShareActionProvider
			MenuItem item = menu.findItem(R.id.menu_item_share_on_social);
	        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
	        // getActionProvider can return null when the item has no action provider, in which
	        // case no share intent is attached.
	        if (mShareActionProvider != null) {
	            mShareActionProvider.setShareIntent(windooSocialManager.createShareIntent(measure));
	        } 
		}
	        
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Both actions only open a confirmation dialog, and the real work happens in the dialog
	 * listener. The method always returns the superclass result.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_share_on_windoo) {
			// Show share dialog
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Connectivity is checked when the user confirms, not when the menu item
						// is tapped.
						if(isOnline()) {
							// The activity is passed both as context and as the CompleteListener,
							// so the reply arrives in resultCallback.
							new SendToWindooTask(CaptureViewActivity.this, CaptureViewActivity.this, null).execute(measure);
						} else {
							Toast.makeText(CaptureViewActivity.this, getString(R.string.history_publish_measure_error), Toast.LENGTH_LONG).show();
						}
					break;
		
					// No action is needed for No, since the dialog dismisses itself.
					case DialogInterface.BUTTON_NEGATIVE:
		
					break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.share_measure_title));
			builder.setMessage(getString(R.string.share_measure_message));
			builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
			builder.setNegativeButton(getString(R.string.no), dialogClickListener);
			builder.show();
		} else if (item.getItemId() == R.id.menu_item_delete) {
			// Show delete dialog
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// delete the measure
						// Delete also picture
						if(measure.hasPicture()){
							File file = WindooFileManager.getInstance().getFilePicture(measure.getPictureGuid());
							if(file.exists()){
								file.delete();
							}
						}
						// Delete measure
						datasource.open();
						datasource.deleteMeasure(measure);
						// Record action in Google Analytics
						GAnalytics.getInstance().analyticsEvent(CaptureViewActivity.this.getApplication(), measure, "deleted");
						// end this Activity
						finish();
					break;
		
					case DialogInterface.BUTTON_NEGATIVE:
		
					break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.delete_measure_title));
			builder.setMessage(getString(R.string.delete_measure_message));
			builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
			builder.setNegativeButton(getString(R.string.no), dialogClickListener);
			builder.show();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void resultCallback(String json) {
		// A null reply stands for a failed request and only triggers an error toast.
		if (json == null) {
			Toast.makeText(this, getString(R.string.loading_error), Toast.LENGTH_LONG).show();
		} else {
			try {
				JSONObject obj = new JSONObject(json);
				// The reply must hold a "measurement" object whose "id" is an Integer. A missing
				// key raises JSONException, which is handled below.
				JSONObject jsonM = (JSONObject) obj.get("measurement");
				measure.setId((Integer)jsonM.get("id"));
				// Update local
				datasource.open();
				// Links the local row, identified by its local id, to the id assigned by the
				// server.
				datasource.updateMeasure(measure.getLocalId(), measure.getId());
				
				Toast.makeText(this, getString(R.string.live_save_measures_sent), Toast.LENGTH_LONG).show();
				
				// Refresh the measure
				measure = datasource.getMeasure(measure.getLocalId());
				
				// Redraw the menu
				invalidateOptionsMenu();
				
				// Check for auto share
				if (prefs.getBoolean("shareOnFacebook", true)) {
					// Share on facebook
					share("facebook");
				}
				if (prefs.getBoolean("shareOnTwitter", true)) {
					// Share on twitter
					share("twitter");
				}
			} catch (JSONException e) {
				// Logs the parse error and shows the same toast as a failed request.
				Log.e(TAG, e.getMessage().toString());
				Toast.makeText(this, getString(R.string.loading_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Check if the device has an internet connection.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Sends the share intent straight to the first activity whose package or class name,
	 * lowercased, contains nameApp. nameApp must be lowercase to match, as "facebook" and
	 * "twitter" are. When nothing matches, nothing is started.
	 */
	void share(String nameApp){
		WindooSocialManager windooSocialManager = new WindooSocialManager(this);
		
        boolean found = false;

        // Create the share Intent
        Intent sharingIntent = windooSocialManager.createShareIntent(measure);

        final PackageManager pm = getPackageManager();

        // Get all apps that can handle the share intent
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfo) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().contains(
            		nameApp)
                    || resolveInfo.activityInfo.name.toLowerCase().contains(
                    		nameApp)) {
                // Setting the class name makes the intent explicit, so no chooser is shown.
                sharingIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                found = true;
                // The loop stops at the first match, in the order PackageManager returned the
                // activities.
                break;
            }
        }
        if (found) {
            startActivity(sharingIntent);
        }
	}
}
