/*
 * Shows live wind, temperature, humidity and pressure readings from the dongle and opens a details
 * screen or a save screen on request. While resumed, the fragment observes the dongle manager and
 * the wave analysis singletons. Each EventDetect notification has its frequency converted by
 * Converter and checked by a DataManager filter; accepted values are stored and shown on the UI
 * thread. Calibration, measuring and phone-type events reset the fields to n/a and manage a
 * progress dialog. onResume and onPause register and release the same receivers and observers, and
 * continueSoundAnalysis decides whether pausing stops all dongle processing.
 */
package ch.galmevel.windoo.activity.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.live.details.LiveDetailsFragmentActivity;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.utils.AudioBecomingNoisyReveiver;
import ch.galmevel.windoo.utils.Converter;
import ch.galmevel.windoo.utils.GPSTracker;
import ch.galmevel.windoo.utils.HeadsetReceiver;
import ch.galmevel.windoo.utils.MediaButtonReceiver;
import ch.galmevel.windoo.utils.WindooDongleManager;
import ch.galmevel.windoo.utils.eventDetection.EventDetect;
import ch.galmevel.windoo.utils.io.WaveAnalysis;
import ch.galmevel.windoo.utils.net.GAnalytics;

import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as an Observer in onResume and removed in onPause, so update only runs between those
 * two calls.
 */
public class LiveFragment extends Fragment implements Observer{
	static final String TAG = "LiveFragment";
	
	/**
	 * Screen names sent to GAnalytics: the general one when the view is created, and the
	 * per-measure ones when a panel opens its details screen.
	 */
	static final String STAT_TAG = "Live View";
	static final String STAT_HUMIDITY_TAG = "Live Humidity View";
	static final String STAT_PRESSURE_TAG = "Live Pressure View";
	static final String STAT_TEMP_TAG = "Live Temperature View";
	static final String STAT_WIND_TAG = "Live Wind View";

 	/**
 	 * Shared singleton that holds the last accepted measures. It is read to fill the fields when
 	 * the view is built and written in update whenever a filter accepts a value.
 	 */
 	private DataManager manager  = DataManager.getInstance();
	
	/**
	 * Set in initUIComponents and used by update and the click handlers, so it depends on
	 * onCreateView having run first.
	 */
	private Converter convert;
	/**
	 * Calibration progress dialog, kept so later events can dismiss it and so a second calibration
	 * start does not stack another dialog.
	 */
	private ProgressDialog dialog;
	/**
	 * Each formatter is given the same minimum and maximum fraction digits for its unit, so values
	 * always show a fixed number of decimals.
	 */
	private NumberFormat formatterWind;
	private NumberFormat formatterTemp;
	private NumberFormat formatterPressure;
	private NumberFormat formatterHumidity;
	private View rootView;
	private HeadsetReceiver headsetReceiver;
	
	/**
	 * Set to true when a details panel is tapped, so that onPause keeps the dongle running while
	 * the details screen is open. It is reset to false in every onResume.
	 */
	private boolean continueSoundAnalysis;
	/**
	 * Guards against starting the details activity twice from repeated taps before the fragment
	 * pauses. It is cleared in onResume.
	 */
	private boolean detailsLoadingInProgress;
	/**
	 * Assigned only in onResume; the click handlers and RAZValuesUnused read it from there.
	 */
	private WindooDongleManager dongleManger;
	private AudioBecomingNoisyReveiver noisyReveiverInstance;
	private MediaButtonReceiver mediaButtonReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// view itself. The view is kept for RAZValues and RAZValuesUnused.
		rootView = inflater.inflate(
				R.layout.live_fragment,
				container, false);    
		initUIComponents(rootView);
		
		GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(), STAT_TAG);
	 
		return rootView;
	}

	private void initUIComponents(View view) {
		
		// Unit preferences are read only here, so a unit change shows up only when the view is
		// next created.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());  
		this.convert = Converter.getInstance(getActivity().getApplicationContext());
		formatterPressure = NumberFormat.getInstance();
		formatterWind = NumberFormat.getInstance();
		formatterHumidity = NumberFormat.getInstance();
		formatterTemp = NumberFormat.getInstance();
		
		TextView windUnit = (TextView) view.findViewById(R.id.windUnit);		
		// The stored speed key maps to a display name, and getNbDigits gives its decimals. For
		// example, with 1 digit a value of 3 is formatted as 3.0, with the locale's decimal
		// separator.
		String unitWind = convert.getFriendlyName(prefs.getString("speed", this.getString(R.string.settings_speed_default)));
		formatterWind.setMinimumFractionDigits(convert.getNbDigits(unitWind));
		formatterWind.setMaximumFractionDigits(convert.getNbDigits(unitWind));
		windUnit.setText(unitWind);
		// Shows the last stored measure, if there is one, so a recreated view is not blank until
		// the next event arrives; otherwise the layout text stays.
		if(this.manager.getWindMeasure() != null){
			TextView wind = (TextView) view.findViewById(R.id.wind);
			wind.setText(formatterWind.format(convert.toUserWindSpeed(this.manager.getWindMeasure())));
		}
		
		View windMore = view.findViewById(R.id.windPanel);
		windMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Wind and temperature both need basic-measure capability and share one purchase
				// message. When the check fails, a dialog has already been shown and nothing else
				// happens.
				if(!isDataAvailable(dongleManger.isBasicMeasureCapable(), R.string.live_buy_windoo123)){
					return;
				}
				// Set before the loading check, so a repeat tap still keeps the analysis alive on
				// pause.
				continueSoundAnalysis = true;
				if(!detailsLoadingInProgress){
					detailsLoadingInProgress = true;
					Intent intent = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
					// The "type" extra (wind, temp, humidity or pressure) tells the details
					// activity which measure the tapped panel belongs to.
					intent.putExtra("type", "wind");
					GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(), STAT_WIND_TAG);
					LiveFragment.this.getActivity().startActivity(intent);
				}
			}
		});
		
		
		TextView tempUnit = (TextView) view.findViewById(R.id.tempUnit);
		String unitTemp = convert.getFriendlyName(prefs.getString("temperature", this.getString(R.string.settings_temperature_default)));
		formatterTemp.setMinimumFractionDigits(convert.getNbDigits(unitTemp));
		formatterTemp.setMaximumFractionDigits(convert.getNbDigits(unitTemp));
		tempUnit.setText(unitTemp);
		if(this.manager.getTempMeasure() != null){
			TextView temp = (TextView) view.findViewById(R.id.temp);
			temp.setText(formatterTemp.format(convert.toUserTemperature(this.manager.getTempMeasure())));
		}
		
		View tempMore = view.findViewById(R.id.tempPanel);
		tempMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!isDataAvailable(dongleManger.isBasicMeasureCapable(), R.string.live_buy_windoo123)){
					return;
				}
				continueSoundAnalysis = true;
				if(!detailsLoadingInProgress){
					detailsLoadingInProgress = true;
					Intent intent = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
					intent.putExtra("type", "temp");
					GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(), STAT_TEMP_TAG);
					LiveFragment.this.getActivity().startActivity(intent);
				}
			}
		});
		
		
		TextView humidityUnit = (TextView) view.findViewById(R.id.humidityUnit);		
		// Humidity has no unit preference; the relative humidity string resource is used directly.
		String unitHumidity = this.getString(R.string.settings_humidity_rh);
		formatterHumidity.setMinimumFractionDigits(convert.getNbDigits(unitHumidity));
		formatterHumidity.setMaximumFractionDigits(convert.getNbDigits(unitHumidity));
		humidityUnit.setText(unitHumidity);
		
		if(this.manager.getHumidityMeasure() != null){
			TextView humidity = (TextView) view.findViewById(R.id.humidity);
			humidity.setText(formatterHumidity.format(convert.toUserHumidity(this.manager.getHumidityMeasure())));
		}
		
		View humidityMore = view.findViewById(R.id.humidityPanel);
		humidityMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Humidity panels require humidity capability, which is checked separately from
				// the basic capability used by wind and temperature.
				if(!isDataAvailable(dongleManger.isHumidityMeasureCapable(), R.string.live_buy_windoo23)){
					return;
				}
				continueSoundAnalysis = true;
				if(!detailsLoadingInProgress){
					detailsLoadingInProgress = true;
					Intent intent = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
					intent.putExtra("type", "humidity");
					GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(), STAT_HUMIDITY_TAG);
					LiveFragment.this.getActivity().startActivity(intent);
				}
			}
		});
		
		TextView pressureUnit = (TextView) view.findViewById(R.id.pressureUnit);		
		String unitPressure = convert.getFriendlyName(prefs.getString("pressure", this.getString(R.string.settings_pressure_default)));
		formatterPressure.setMinimumFractionDigits(convert.getNbDigits(unitPressure));
		formatterPressure.setMaximumFractionDigits(convert.getNbDigits(unitPressure));
		pressureUnit.setText(unitPressure);
		
		if(this.manager.getPressureMeasure() != null){
			TextView pressure = (TextView) view.findViewById(R.id.pressure);
			pressure.setText(formatterPressure.format(convert.toUserPressure(this.manager.getPressureMeasure())));
		}
		
		View pressurePart = view.findViewById(R.id.pressurePanel);
		pressurePart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pressure has its own capability check and its own purchase message.
				if(!isDataAvailable(dongleManger.isPressureMeasureCapable(), R.string.live_buy_windoo3)){
					return;
				}
				continueSoundAnalysis = true;
				if(!detailsLoadingInProgress){
					detailsLoadingInProgress = true;
					Intent intent = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
					intent.putExtra("type", "pressure");
					GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(), STAT_PRESSURE_TAG);
					LiveFragment.this.getActivity().startActivity(intent);
				}
			}
		});
		
		// Keeps the display awake while live values are shown. Nothing in this fragment clears the
		// flag, so it stays on the activity window.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	/**
	 * Returns the capability flag unchanged when it is true. When it is false, it shows a
	 * non-blocking dialog whose buy button opens the url_server address with ACTION_VIEW, and
	 * returns false at once without waiting for the user.
	 */
	public boolean isDataAvailable(boolean dongleActive, int message){
		if(!dongleActive){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.live_buy_windoo_title));
			builder.setMessage(getString(message));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.live_buy), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String url = getString(R.string.url_server);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
			    }
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
		return true;
	}
		
	@Override
	public void onResume(){
		super.onResume();
		// Fetched here rather than at construction, and used as the same instance later in onPause
		// for deleteObserver.
		dongleManger = WindooDongleManager.getInstance();
		dongleManger.addObserver(this);
		noisyReveiverInstance = new AudioBecomingNoisyReveiver();
		IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Each receiver registered here is unregistered in onPause. Unregistering a receiver that
		// was never registered throws IllegalArgumentException, so the two methods must stay
		// paired.
		getActivity().registerReceiver(noisyReveiverInstance, noisyFilter);
		
		headsetReceiver = new HeadsetReceiver();
		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(headsetReceiver, headsetFilter);

		mediaButtonReceiver = new MediaButtonReceiver();
		// The volume change action is matched by its literal action string.
		IntentFilter mediaFilter = new IntentFilter ("android.media.VOLUME_CHANGED_ACTION");
		getActivity().registerReceiver(mediaButtonReceiver, mediaFilter);

		
		WaveAnalysis.getInstance().addObserver(this);
		
		// Both flags start fresh on each resume, so returning from the details screen allows a new
		// launch and lets a later pause stop the dongle again.
		continueSoundAnalysis = false;
		detailsLoadingInProgress = false;
		// The return value is discarded, so this call matters only for what getInstance does when
		// given the activity.
		GPSTracker.getInstance(getActivity());
		// Sets to n/a the fields the current dongle type cannot supply. This relies on rootView,
		// which onCreateView sets before onResume.
		RAZValuesUnused();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		getActivity().unregisterReceiver(noisyReveiverInstance);
		getActivity().unregisterReceiver(headsetReceiver);
		getActivity().unregisterReceiver(mediaButtonReceiver);
		dongleManger.deleteObserver(this);
		WaveAnalysis.getInstance().deleteObserver(this);
		// Unless a details panel was opened, pausing stops all dongle processing.
		if(!continueSoundAnalysis){
			WindooDongleManager.getInstance().stopAll();
			continueSoundAnalysis = false;
		}
	}
	
	@Override
	public void update(Observable observable, final Object object) {
		// Observable notifications touch views, so they are posted to the UI thread. The activity
		// check here covers a fragment already detached when the notification arrives, the one
		// inside run a fragment detached before the posted task runs.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() == null){
					return;
				}
				EventDetect event = (EventDetect)object;
				// wind frequency
				if(event.getType() == 2){
					double value = convert.frequencyToWindSpeed((Double)event.getData());
					if(manager.filterWind(value)){
						manager.setWindMeasure(value);
						TextView wind = (TextView) getActivity().findViewById(R.id.wind);
						wind.setText(formatterWind.format(convert.toUserWindSpeed(value)));
					} 
				// temperature frequency; values outside -25..60 are shown as bounds
				} else if(event.getType() == 3){
					double value = convert.frequencyToTemperature((Double)event.getData());
					if(manager.filterTemperature(value)){
						manager.setTempMeasure(value);
						TextView temp = (TextView) getActivity().findViewById(R.id.temp);
						// The stored value is not clamped, only its display. For example, 72.4 is
						// stored as 72.4 but shown as the greaterThan string followed by 60.0
						// converted to the user unit, in the highlight color.
						if(value > 60.0){
							temp.setText(getString(R.string.greaterThan) + formatterTemp.format(convert.toUserTemperature(60.0)));
							temp.setTextColor(getResources().getColor(R.color.less_great_than_color));
						} else if(value < -25.0){
							temp.setText(getString(R.string.lessThan) + formatterTemp.format(convert.toUserTemperature(-25.0)));
							temp.setTextColor(getResources().getColor(R.color.less_great_than_color));
						} else {
							temp.setText(formatterTemp.format(convert.toUserTemperature(value)));
							// Switching back to the normal color is needed because an earlier
							// out-of-range reading may have left the highlight color on.
							temp.setTextColor(getResources().getColor(R.color.graph_text));
						}
					} 
				// temperature frequency from the humidity sensor
				} else if(event.getType() == 5){
					double value = convert.frequencyToHumidityTemp((Double)event.getData());
					// This reading goes through the same temperature filter and field as type 3,
					// so whichever source reports last is the one shown.
					if(manager.filterTemperature(value)){
						manager.setTempMeasure(value);
						TextView temp = (TextView) getActivity().findViewById(R.id.temp);
						if(value > 60.0){
							temp.setText(getString(R.string.greaterThan) + formatterTemp.format(convert.toUserTemperature(60.0)));
							temp.setTextColor(getResources().getColor(R.color.less_great_than_color));
						} else if(value < -25.0){
							temp.setText(getString(R.string.lessThan) + formatterTemp.format(convert.toUserTemperature(-25.0)));
							temp.setTextColor(getResources().getColor(R.color.less_great_than_color));
						} else {
							temp.setText(formatterTemp.format(convert.toUserTemperature(value)));
							temp.setTextColor(getResources().getColor(R.color.graph_text));
						}
					} 
				// humidity frequency
				} else if(event.getType() == 4){
					double value = convert.frequencyToHumidity((Double)event.getData());
					if(manager.filterHumidity(value)){
						manager.setHumidityMeasure(value);
						TextView humidity = (TextView) getActivity().findViewById(R.id.humidity);
						humidity.setText(formatterHumidity.format(convert.toUserHumidity(value)));
					} 
				// pressure frequency
				} else if(event.getType() == 8){	
					double value = convert.frequencyToPressure((Double)event.getData());
					if(manager.filterPressure(value)){
						manager.setPressureMeasure(value);
						TextView pressure = (TextView) getActivity().findViewById(R.id.pressure);
						pressure.setText(formatterPressure.format(convert.toUserPressure(value))); 
						// Long texts get a smaller font. A formatted "1,013.25" has 8 characters
						// and is shown at 40sp, while "1013" has 4 and is shown at 50sp.
						if(pressure.getText().length() > 6){
							pressure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
						} else {
							pressure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
						}
					} 
				// calibration started or finished
				} else if(event.getType() == 1){
					if((Boolean)event.getData()){
						// A calibration start clears the fields and shows an indeterminate dialog,
						// but only if none is showing, so repeated start events open a single
						// dialog.
						if(dialog == null || !dialog.isShowing()){
							RAZValues();
							dialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.live_calibrating_title), getActivity().getString(R.string.live_calibrating_message), true);
							dialog.show();
						}
					} else {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				// measuring started or stopped
				} else if(event.getType() == 0){
					// Only a stop event acts, by clearing the values and closing any calibration
					// dialog. A start event changes nothing here.
					if(!(Boolean)event.getData()){
						RAZValues();
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				// phone type changed
				} else if(event.getType() == 11){
					RAZValues();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Without this call the fragment would not receive onOptionsItemSelected for the capture
	    // item.
	    setHasOptionsMenu(true);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
	   boolean ok = false;
	   switch (item.getItemId()) {
	   	case R.id.capture:  
	   		// Check dongle only WINDOO1 or WINDOO2
	   		WindooDongleManager donglemanager = WindooDongleManager.getInstance();
    		// Saving needs a known dongle type plus stored wind and temperature measures; humidity
    		// and pressure may still be missing.
    		if(donglemanager.dongleIsUNKNOWN()){
    			Toast.makeText(getActivity(), getString(R.string.live_no_dongle), Toast.LENGTH_SHORT).show();
    		} else {
    			// Check data
				if(this.manager.getWindMeasure() != null && this.manager.getTempMeasure() != null){		
					Intent intent = new Intent(this.getActivity(), LiveSaveMeasuresActivity.class);  
			    	this.getActivity().startActivity(intent);
			    	ok = true;
				} else {
					Toast.makeText(getActivity(), getString(R.string.live_no_measures), Toast.LENGTH_SHORT).show();
				}
    		}
	   	
	   	break;      
	   	default:             
	   		// Items other than capture fall through to the default handling, and its result is
	   		// returned.
	   		ok = super.onOptionsItemSelected(item);      
	   	break;  
	  }   
	  return ok;
	 }

	/**
	 * Resets all four fields to n/a and restores the normal temperature color, undoing any
	 * out-of-range highlight. It is skipped when the view does not exist yet.
	 */
	private void RAZValues() {
		if (this.rootView != null) {
			((TextView) this.rootView.findViewById(R.id.wind)).setText(R.string.na);
			((TextView) this.rootView.findViewById(R.id.temp)).setText(R.string.na);
			((TextView) this.rootView.findViewById(R.id.temp)).setTextColor(getResources().getColor(R.color.graph_text));
			((TextView) this.rootView.findViewById(R.id.humidity)).setText(R.string.na);
			((TextView) this.rootView.findViewById(R.id.pressure)).setText(R.string.na);
		}
	}

	/**
	 * Sets to n/a only the fields the dongle type cannot fill: humidity and pressure for WINDOO1,
	 * pressure for WINDOO2, and all four for UNKNOWN. Other types leave the fields unchanged.
	 */
	private void RAZValuesUnused() {
		switch(dongleManger.getDongleType()) {
			case WINDOO1:
				((TextView) this.rootView.findViewById(R.id.humidity)).setText(R.string.na);
				((TextView) this.rootView.findViewById(R.id.pressure)).setText(R.string.na);
				break;
			case WINDOO2:
				((TextView) this.rootView.findViewById(R.id.pressure)).setText(R.string.na);
				break;
			case UNKNOWN:	
				((TextView) this.rootView.findViewById(R.id.wind)).setText(R.string.na);
				((TextView) this.rootView.findViewById(R.id.temp)).setText(R.string.na);
				((TextView) this.rootView.findViewById(R.id.humidity)).setText(R.string.na);
				((TextView) this.rootView.findViewById(R.id.pressure)).setText(R.string.na);
				break;
			default:
				break;
		}
	}

}
