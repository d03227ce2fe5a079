package ch.galmevel.windoo.activity.live.details;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.utils.Converter;
import ch.galmevel.windoo.utils.eventDetection.EventDetect;
import ch.galmevel.windoo.utils.io.WaveAnalysis;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment used to display detailed wind information
 */
public class LiveDetailsWindFragment extends Fragment implements Observer,
		SensorEventListener {

	// ************************************ Different tags for LOG
	// *************************

	static final String TAG = "LiveDetailsWindFragment";
	static final String SUBTAG = "First";

	// ************************** Settings used to draw the wind graph

	/**
	 * size of the arrays which store the values
	 */
	private static final int HISTORY_SIZE = 50;

	/**
	 * gap between last value and max wind
	 */
	private static final int GRAPH_GAP = 2;

	// ********************************* widgets **********************************

	/**
	 * progressDialog widget (loading wait for ex..)
	 */
	private ProgressDialog dialog;

	private NumberFormat formatter;
	private NumberFormat formatterOrientation;

	private SensorManager mSensorManager;
	private ImageView orientationImage;
	private TextView orientationText;

	// ********************************** graph ************************************
	// **** data history

	/**
	 * graph where data are plotted
	 */
	private XYPlot dataHistoryPlot = null;

	/**
	 * used to plot instant values on the wind graph
	 */
	private SimpleXYSeries dataHistorySeries = null;

	/**
	 * used to plot average values on the wind graph
	 */
	private SimpleXYSeries avgHistorySeries = null;

	/**
	 * min wind value detected since the view was created
	 */
	private double min = Double.MAX_VALUE;

	/**
	 * max wind value detected since the view was created
	 */
	private double max = Double.MIN_VALUE;

	/**
	 * average value
	 */
	private double avg = 0;

	/**
	 * the iteration number when calculating the average value (calcul : avg =
	 * avg + 1/(iteration+1) * (new - avg))
	 */
	private int avg_iteration = 0;

	// Unit converter
	private Converter convert;

	// Data Manager
	private DataManager manager = DataManager.getInstance();

	// *********************************** orientation
	// ************************************

	float[] Rot = null;
	float[] I = null;
	/**
	 * Smoothed sensor readings, updated in place by lowPass.
	 */
	float[] accels = new float[3];
	float[] mags = new float[3];
	/**
	 * Azimuth, pitch and roll in radians, written by getOrientation.
	 */
	float[] values = new float[3];

	/**
	 * Weight of a new reading in lowPass. Lower values smooth more but react slower.
	 */
	final static float ALPHA = 0.25f;

	// *********************************** Android Events
	// ************************************

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Get the view from live_details_wind_fragment.xml
		View rootView = inflater.inflate(R.layout.live_details_wind_fragment,
				container, false);
		// Must run before onResume, which uses mSensorManager set up here.
		initUIComponents(rootView);
		return rootView;

	}

	// *********************************** Init methods
	// *********************************

	/**
	 * Initiates all the UI Components
	 * 
	 * @param view
	 */
	private void initUIComponents(View view) {
		// get parameter
		convert = Converter.getInstance(getActivity().getApplicationContext());
		// One decimal digit in the default locale, so 3.456 is shown as "3.5" (or "3,5").
		formatter = NumberFormat.getInstance();
		formatter.setMinimumFractionDigits(1);
		formatter.setMaximumFractionDigits(1);

		formatterOrientation = NumberFormat.getInstance();
		formatterOrientation.setMinimumFractionDigits(0);
		formatterOrientation.setMaximumFractionDigits(0);

		// get preferences
		SharedPreferences parameters = PreferenceManager
				.getDefaultSharedPreferences(view.getContext());
		// speed unit
		TextView unit = (TextView) view.findViewById(R.id.windDetailsUnit);
		// The unit comes from the "speed" preference, or the default speed string when that
		// preference is not set.
		String unitString = convert.getFriendlyName(parameters.getString(
				"speed", getString(R.string.settings_speed_default)));
		unit.setText(unitString);

		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		orientationImage = (ImageView) view
				.findViewById(R.id.windDetailsOrientationImage);

		// // **** data history
		// get plot
		dataHistoryPlot = (XYPlot) view.findViewById(R.id.windHistoryPlot);

		// get colors
		int grey = Color.parseColor("#424242");
		int blueLight = Color.parseColor("#0099cc");
		int orangeLight = Color.parseColor("#ff8800");
		int white = Color.parseColor("#ffffff");

		// set plot parameters
		dataHistoryPlot.getBackgroundPaint().setColor(grey);
		dataHistoryPlot.getGraphWidget().getBackgroundPaint().setColor(grey);
		dataHistoryPlot.getGraphWidget().getGridBackgroundPaint().setColor(grey);

		// Rendering runs off the UI thread, so redraw() in update only requests a repaint.
		dataHistoryPlot.setRenderMode(Plot.RenderMode.USE_BACKGROUND_THREAD);

		// set domain
		dataHistoryPlot.setDomainBoundaries(0, HISTORY_SIZE,
				BoundaryMode.FIXED);
		// With a domain of 0 to HISTORY_SIZE, this puts grid steps at 0, 5, ..., 50.
		dataHistoryPlot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
		dataHistoryPlot.setDomainStepValue(5);
		dataHistoryPlot.setDomainValueFormat(new DecimalFormat("#"));
		dataHistoryPlot.getLayoutManager().remove(
				dataHistoryPlot.getDomainLabelWidget());
		// hide legend
		dataHistoryPlot.getLayoutManager().remove(
				dataHistoryPlot.getLegendWidget());
		// hide origin
		dataHistoryPlot.getGraphWidget().getDomainOriginLabelPaint()
				.setColor(Color.TRANSPARENT);
		dataHistoryPlot.getGraphWidget().getDomainOriginLinePaint()
				.setColor(white);
		dataHistoryPlot.getGraphWidget().getDomainLabelPaint()
				.setColor(Color.TRANSPARENT);

		// set range
		dataHistoryPlot.setRangeBoundaries(0, 0, BoundaryMode.FIXED);
		dataHistoryPlot.setTicksPerRangeLabel(3);
		dataHistoryPlot.setRangeLabel(unitString);
		dataHistoryPlot.getRangeLabelWidget().pack();
		dataHistoryPlot.setRangeValueFormat(new DecimalFormat("#.#"));
		dataHistoryPlot.getGraphWidget().getRangeOriginLabelPaint()
				.setColor(white);
		dataHistoryPlot.getGraphWidget().getRangeOriginLinePaint()
				.setColor(white);
		dataHistoryPlot.getGraphWidget().getRangeLabelPaint().setColor(white);

		// instant data
		dataHistorySeries = new SimpleXYSeries("");
		// Implicit x values make each point's x its index, so addLast passes null for x.
		dataHistorySeries.useImplicitXVals();
		dataHistoryPlot.addSeries(dataHistorySeries,
				new LineAndPointFormatter(blueLight, null, null, null));

		// average data
		avgHistorySeries = new SimpleXYSeries("");
		avgHistorySeries.useImplicitXVals();
		dataHistoryPlot.addSeries(avgHistorySeries,
				new LineAndPointFormatter(orangeLight, null, null, null));

	}

	// ************************************* Wind events
	// *************************************

	@Override
	public synchronized void update(Observable observable, final Object object) {
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				EventDetect event = (EventDetect) object;
				// wind event
				if (event.getType() == 2) {
					// plot instant wind
					double value = convert.frequencyToWindSpeed((Double) event
							.getData());
					// detect false positive
					if (manager.filterWind(value)) {
						double windSpeedUser = convert.toUserWindSpeed(value);

						// Only an accepted sample drops the oldest point once the series holds
						// more than HISTORY_SIZE. At most HISTORY_SIZE + 1 points (indices 0 to 50)
						// remain, filling the fixed domain.
						if (dataHistorySeries.size() > HISTORY_SIZE) {
							dataHistorySeries.removeFirst();
						}

						// min, max and avg stay in the raw speed unit; only plotted and displayed
						// values are converted.
						dataHistorySeries.addLast(null, windSpeedUser);

						// store the wind measure
						manager.setWindMeasure(value);

						// set graph range size according to first received
						// data
						if (dataHistorySeries.size() == 1) {
							// The range starts from 0 to first value plus GRAPH_GAP, e.g. 3.0
							// gives 0 to 5.0.
							dataHistoryPlot.setRangeBoundaries(0,
									GRAPH_GAP + windSpeedUser,
									BoundaryMode.FIXED);
						}

						// get min/max
						if (value < min) {
							min = value;
						}
						// Each new maximum pins the range top at maximum plus GRAPH_GAP, so the
						// top only ever grows.
						if (value > max) {
							max = value;
							// set range and offset top
							dataHistoryPlot.setRangeTopMin(GRAPH_GAP
									+ windSpeedUser);
							dataHistoryPlot.setRangeTopMax(GRAPH_GAP
									+ windSpeedUser);
						}

						// calculate and plot average
						avg = avg + (1 / ((double) (avg_iteration + 1)))
								* (value - avg);

						double avgUser = convert.toUserWindSpeed(avg);

						// Incremented after the average update, so the n-th sample gets weight
						// 1/n. With avg 4 after one sample, a second sample of 6 gives 4 + (6 - 4)
						// / 2 = 5.
						avg_iteration++;

						// delete old value plot on graph
						while (avgHistorySeries.size() > 0) {
							// The average line is rebuilt every accepted sample with the new
							// average at every x.
							avgHistorySeries.removeFirst();
						}
						// fill all x values with the average so the line
						// goes through the whole x axis
						while (avgHistorySeries.size() < HISTORY_SIZE + 1) {
							// HISTORY_SIZE + 1 points match the longest instant series, so the
							// line spans the whole axis.
							avgHistorySeries.addLast(null, avgUser);
						}

						// get min/max in user unit
						double minUser = convert.toUserWindSpeed(min);
						double maxUser = convert.toUserWindSpeed(max);

						// redraw the plot
						dataHistoryPlot.redraw();

						// Update Text field with wind data
						((TextView) getActivity().findViewById(
								R.id.speedInstant)).setText(formatter
								.format(windSpeedUser));
						((TextView) getActivity().findViewById(
								R.id.speedAverage))
								.setText(formatter.format(avgUser));
						((TextView) getActivity().findViewById(R.id.speedMin))
								.setText(formatter.format(minUser));
						((TextView) getActivity().findViewById(R.id.speedMax))
								.setText(formatter.format(maxUser));
					}
				}
			}
		});
	}

	// ************************************* Android Events
	// *************************************

	@Override
	public void onResume() {
		// Wind updates and compass sensors are active only between onResume and onPause.
		super.onResume();

		// Add the Observer to wave analysis classes
		WaveAnalysis.getInstance().addObserver(this);

		// start the compass
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Called when the fragment activity is paused, unregisters the observable
	 * classes
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Delete the Observer
		WaveAnalysis.getInstance().deleteObserver(this);

		// stop the compass sensor
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		// clear plot
		dataHistoryPlot.clear();
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// A copy is passed so the stored state never shares the event's array, which lowPass
			// would return as is when the state is null.
			accels = lowPass(event.values.clone(), accels);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mags = lowPass(event.values.clone(), mags);
			break;
		}

		// Both arrays start as zeros and lowPass always returns them, so the first readings are
		// blended up from zero.
		if (mags != null && accels != null) {
			Rot = new float[9];
			I = new float[9];
			SensorManager.getRotationMatrix(Rot, I, accels, mags);

			float[] outR = new float[9];
			// The X and Z axes are remapped so the azimuth is taken with the device held upright.
			SensorManager.remapCoordinateSystem(Rot,
					SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
			SensorManager.getOrientation(outR, values);

			// display the compass
			float azimut = values[0]; // orientation
			// The azimuth is in radians from -pi to pi, so degrees ranges from 0 to 360. An
			// azimuth of 0 gives 180.
			float degrees = (float) Math.toDegrees(azimut)+180;
			orientationImage.setRotation(degrees);

		}
	}

	/**
	 * Exponential smoothing in place: with output 10, input 14 and ALPHA 0.25, output becomes 11.
	 * When output is null, the input array itself becomes the state.
	 */
	protected float[] lowPass(float[] input, float[] output) {
		if (output != null) {
			for (int i = 0; i < input.length; i++) {
				output[i] = output[i] + ALPHA * (input[i] - output[i]);
			}
			return output;
		}
		return input;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
