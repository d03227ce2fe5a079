package ch.galmevel.windoo.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.utils.eventDetection.EventDetectAltitude;
import ch.galmevel.windoo.utils.eventDetection.EventDetectLocation;

import java.util.List;
import java.util.Observer;

/**
 * GPSTracker handles the GPS chip. One can handle 2 status: on or off.
 * And 2 different location: the best one or the last one.
 * 
 * To use it, one have to call getInstance with the context, startLocation and then getBestLocation.
 */
public class GPSTracker extends Service implements LocationListener {
	private final static String TAG = "GPSTracker";
	private final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
	/**
	 * 60000 ms. isBetterLocation also uses twice this value, 120000 ms, as its window for a fix
	 * being much newer or much older.
	 */
	private final static long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
    protected LocationManager locationManager;
	private Context mContext;
	private List<String> providerList;
	/**
	 * These fields are static, so the best fix, last fix, altitude and observers are shared by
	 * every GPSTracker and outlive any one instance.
	 */
	private static Location bestLocation = null;
	private static Location lastLocation = null;
	private static Double lastAltitude = null;
	private static ObservableGeneric observable = new ObservableGeneric();
	private boolean refuseActivateLoc = false;
	private boolean dialogShown = false;
	private static GPSTracker instance = null;

	// To Singleton
	protected GPSTracker(Context context) {
		mContext = context;
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A null context returns the existing instance, or null if none exists yet. A non-null context
	 * replaces the stored one, so later dialogs and settings intents use the latest context.
	 */
	public static GPSTracker getInstance(Context context){
		if (instance == null && context != null) {
			instance = new GPSTracker(context);
		}else {
			if (instance != null && context != null) {
				instance.setContext(context);
			}
		}
		return instance;
	}

	public static void addObserver(Observer obs) {
		observable.addObserver(obs);
	}

	public static void deleteObserver(Observer observer) {
		observable.deleteObserver(observer);
	}
	public static Location getBestLocation() {
		return bestLocation;
	}

	public static Location getLastLocation(){
		return lastLocation;
	}
	
	public static Double getLastAltitude() {
		return lastAltitude;
	}

	private void setContext(Context context){
		this.mContext = context;
	}
	
	/**
	 * Try to enable all the available location provider in the phone.
	 * @return true if he succeeded to enable one. Else it returns false.
	 */
	public boolean startLocation() {
		// Every provider is registered, whether enabled or not. If one provider fails to register,
		// that is logged and the loop goes on to the next.
		boolean ret = initLocation();
		if (ret){

			if (locationManager != null) {
				for (int i = 0; i < providerList.size(); ++i) {

					
					try {
						locationManager.requestLocationUpdates(providerList.get(i), MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

					} catch (Exception ex) {
						Log.i(TAG, "fail to update location with provider :" + providerList.get(i), ex);
					}

					if (locationManager != null) {
						// This is overwritten once per provider, so after the loop it holds the
						// last provider's cached fix, which may be null.
						lastLocation = locationManager.getLastKnownLocation(providerList.get(i));
						updateBestLocation(lastLocation);
					}
				}

			}

			// This is true whenever a best fix exists, including one kept in the static field from
			// an earlier run.
			ret = (bestLocation != null) ? true : false;
		}
		return ret;
	}



	/**
	 * Stop the location service
	 */

	public void stopLocation() {
		Log.i(TAG, "Stop Location");
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@SuppressWarnings("deprecation")
	public void checkProvidersGPS() {


		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// The location manager is fetched again from the current context. The prompt appears only
		// while no prompt is showing. Once "no" is chosen, this instance does not prompt again.
		if (!dialogShown && !refuseActivateLoc && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.location_title);
			builder.setMessage(mContext.getApplicationContext().getString(R.string.location_please_turn_on_gps));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					dialogShown = false;
					Intent myIntent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mContext.startActivity(myIntent);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refuseActivateLoc = true;
					dialogShown = false;
				}
			});

			// Back closes it without a button, and the prompt may then be shown again
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialogShown = false;
				}
			});

			Dialog locationActiveDialog = builder.create();
			// Touching outside does not close it.
			locationActiveDialog.setCanceledOnTouchOutside(false);
			locationActiveDialog.show();
			dialogShown = true;

		}
	}


	/**
	 * Try to instantiate the location manager and retrieve all the providers.
	 * @return true if the location manager existed
	 */
	private boolean initLocation() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			providerList = locationManager.getAllProviders();
		}

		return locationManager != null;
	}


	/**
	 * Set the location with the new one
	 * Notify the observers that an event occur
	 * @param location
	 */
	private void setBestLocation(Location location) {

		// Observers get the altitude event before the location event for the same fix.
		if (location != null) {
			if (location.hasAltitude()) {
				lastAltitude = location.getAltitude();
				observable.notifyObservers(new EventDetectAltitude(lastAltitude));
			}
		}

		bestLocation = location;
		observable.notifyObservers(new EventDetectLocation(bestLocation));
	}
	
	/**
	 * 
	 * @param location
	 * @return	location if bestlocation is null
	 * 			location if isBetterLocation(location, bestlocation)
	 * 			bestlocation if not isBetterLocation(location, bestlocation)
	 */
	private Location getBestLocationWith(Location location) {
		// A null location is returned only while no best fix exists, so a null never replaces an
		// existing best fix.
		return (bestLocation == null || (location != null && isBetterLocation(location, bestLocation))) ? location : bestLocation;
	}
	
	/**
	 * Returns true only when the best fix changed. The check compares object identity, not
	 * position.
	 */
	private synchronized boolean updateBestLocation(Location newLoc) {

		// The first altitude seen is published even if this fix does not become the best one.
		if (lastAltitude==null && newLoc!=null) {
			if (newLoc.hasAltitude()) {
				lastAltitude = newLoc.getAltitude();
				observable.notifyObservers(new EventDetectAltitude(lastAltitude));
			}
		}
		Location tmpBestLocation = getBestLocationWith(newLoc);

		if (bestLocation != tmpBestLocation) {
			setBestLocation(tmpBestLocation);
			return true;
		}
		return false;
	}
	
	
	/**
	 * onLocationChanged (overide)
	 * Set the new location as the last location
	 * Call "updateBestLocation" with the new location 
	 * @param location
	 */
	@Override
	public void onLocationChanged(final Location location) {
		// The last location records every fix, whatever its quality.
		lastLocation = location;
		if (updateBestLocation(lastLocation)){

		}
	}

	/**
	 * onProviderDisabled
	 * If the disabled provider is the GPS we want to have, call "checkProvidersGPS"
	 */
	@Override
	public void onProviderDisabled(String provider) {
		// Only losing GPS triggers the prompt. Other providers are ignored here.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			checkProvidersGPS();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	/**
	 * On a status change, we stop the location and we restart it
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Restarting registers all providers again and re-reads their cached fixes, which can
		// change the best fix.
		stopLocation();
		startLocation();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}


	/** Determines whether one Location reading is better than the current Location fix
	  * @param locat  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location locat, Location currentBestLocation) {

		boolean ret = false;
		
		// Example: the new fix is 30 s newer and its accuracy is 150 m against 20 m, a delta of
		// 130. It is less accurate but not by more than 200, so it wins only if it comes from the
		// same provider.
		if (currentBestLocation == null) {
			ret = true;
		}else {

			// Check whether the new location fix is newer or older
			long timeDelta = locat.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = (timeDelta > (2 * MIN_TIME_BW_UPDATES)) ? true : false;
			boolean isSignificantlyOlder = (timeDelta < (- 2 * MIN_TIME_BW_UPDATES)) ? true : false;
			boolean isNewer = (timeDelta > 0) ? true : false;
			
			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				ret = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				ret = false;
			} else {
			
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (locat.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = (accuracyDelta > 0) ? true : false;
				boolean isMoreAccurate = (accuracyDelta < 0) ? true : false;
				boolean isSignificantlyLessAccurate = (accuracyDelta > 200) ? true : false;
				
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(locat.getProvider(), currentBestLocation.getProvider());
				
				// Use the new location if:
				// 1) It's more accurate
				// 2) It's newer and not less accurate
				// 3) It's newer, not significantly less accurate and from the same provider
				if (isMoreAccurate) {
					ret = true;
				} else if (isNewer && !isLessAccurate) {
					ret = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					ret = true;
				}
			
			}
		} 
		return ret;
	}

	/** Checks whether two providers are the same 
	 * @param provider1: the first provider
	 * @param provider2: the second provider
	 * @return true if one equals the other
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	

	/**
	 * The dialog is built on the stored context, so getInstance must last have been given a
	 * context able to show dialogs.
	 */
	public void showSettingsAlert(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		dialog.setTitle(mContext.getString(R.string.activate_location_title));
		dialog.setMessage(mContext.getString(R.string.activate_location_message));

		dialog.setPositiveButton(mContext.getString(R.string.activate_location_settings),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
			}
		});

		dialog.setNegativeButton(mContext.getString(R.string.activate_location_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

}
