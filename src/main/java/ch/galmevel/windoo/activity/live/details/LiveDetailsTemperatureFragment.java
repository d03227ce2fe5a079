/*
 * Shows live temperature readings as a scrolling history graph with a flat average line, plus text
 * for the current value, minimum, maximum, average and wind chill. The fragment observes the
 * WaveAnalysis singleton only between onResume and onPause. Each notified EventDetect of type 3 or
 * 5 is converted from a frequency to a temperature, checked by DataManager's filter, stored there
 * and then drawn. Minimum, maximum and average are kept in raw units and converted to the user's
 * chosen unit only for display. onCreateView must build the plot and series before any update
 * arrives, because update writes to them directly.
 */
package ch.galmevel.windoo.activity.live.details;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class LiveDetailsTemperatureFragment extends Fragment implements Observer {

    static final String TAG = "LiveDetailsTemperatureFragment";
    static final String SUBTAG = "Second";
    /**
     * Upper bound of the fixed x axis. The history series holds at most HISTORY_SIZE + 1 points,
     * so the implicit x indices run 0 to 50 and fill the axis exactly.
     */
    private static final int HISTORY_SIZE = 50;
    /**
     * Margin in user units kept below the lowest and above the highest plotted value.
     */
    private static final int GRAPH_GAP = 1;

    private XYPlot dataHistoryPlot = null;

    private SimpleXYSeries dataHistorySeries = null;

    private SimpleXYSeries avgHistorySeries = null;

    /**
     * Starts at the extreme opposite of max so the first accepted sample sets both min and max.
     * -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not the
     * most negative.
     */
    private double min = Double.MAX_VALUE;
    private double max = -Double.MAX_VALUE;
    /**
     * Running mean in raw units, updated incrementally; avg_iteration counts the samples folded
     * into it.
     */
    private double avg = 0;
    private int avg_iteration = 0;
    private NumberFormat formatter;
    private ProgressDialog dialog;
    private Converter convert;
    /**
     * Shared singleton: the temperature is written with setTempMeasure and read back with the wind
     * speed for the wind chill.
     */
    private DataManager manager = DataManager.getInstance();

    /////////////////////////////////////////////////////////////
    //////// LIFECYCLE METHODS
    /////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.live_details_temp_fragment, container, false);
        initUIComponents(rootView);
        return rootView;
    }

    private void initUIComponents(View view) {
        convert = Converter.getInstance(getActivity().getApplicationContext());
        formatter = NumberFormat.getInstance();
        // Every text value shows exactly one decimal digit in the default locale, e.g. 21.46
        // becomes "21.5".
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        TextView unit = (TextView) view.findViewById(R.id.tempDetailsUnit);
        // Reads the unit from the "temperature" preference, falling back to the default string
        // resource. The same label is reused for the range axis below.
        String unitString = convert.getFriendlyName(prefs.getString("temperature", getString(R.string.settings_temperature_default)));
        unit.setText(unitString);

        ImageView wcInfo = (ImageView) view.findViewById(R.id.wcInfo);
        // The info icon opens a cancelable dialog explaining wind chill; OK simply cancels it.
        wcInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.windchill_title));
                builder.setMessage(getString(R.string.windchill_message));
                builder.setCancelable(true);
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // initialize our XYPlot reference:
        dataHistoryPlot = (XYPlot) view.findViewById(R.id.tempHistoryPlot);
        int backgroundColor = Color.parseColor("#424242");
        int graphColor = Color.parseColor("#0099cc");
        int avgColor = Color.parseColor("#ff8800");
        int lineColor = Color.parseColor("#ffffff");
        dataHistoryPlot.getBackgroundPaint().setColor(backgroundColor);
        dataHistoryPlot.getGraphWidget().getBackgroundPaint().setColor(backgroundColor);
        dataHistoryPlot.getGraphWidget().getGridBackgroundPaint().setColor(backgroundColor);


        // Renders on a separate thread, so the redraw() call in update does not block the UI
        // thread.
        dataHistoryPlot.setRenderMode(Plot.RenderMode.USE_BACKGROUND_THREAD);

        // The x axis stays fixed at 0..HISTORY_SIZE, so new samples scroll the line instead of
        // rescaling the axis.
        dataHistoryPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        dataHistoryPlot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
        dataHistoryPlot.setDomainStepValue(5);
        dataHistoryPlot.setDomainValueFormat(new DecimalFormat("#"));
        // Domain and legend widgets are removed and the domain labels painted transparent, so only
        // the white origin line remains on the x axis.
        dataHistoryPlot.getLayoutManager().remove(dataHistoryPlot.getDomainLabelWidget());
        dataHistoryPlot.getLayoutManager().remove(dataHistoryPlot.getLegendWidget());
        dataHistoryPlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.TRANSPARENT);
        dataHistoryPlot.getGraphWidget().getDomainOriginLinePaint().setColor(lineColor);
        dataHistoryPlot.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);

        // the range is adjusted once the first sample arrives
        dataHistoryPlot.setRangeBoundaries(0, 0, BoundaryMode.FIXED);

        // Only every third range tick is labelled.
        dataHistoryPlot.setTicksPerRangeLabel(3);
        dataHistoryPlot.setRangeLabel(unitString);
        dataHistoryPlot.getRangeLabelWidget().pack();
        dataHistoryPlot.setRangeValueFormat(new DecimalFormat("#.#"));
        dataHistoryPlot.getGraphWidget().getRangeOriginLabelPaint().setColor(lineColor);
        dataHistoryPlot.getGraphWidget().getRangeOriginLinePaint().setColor(lineColor);
        dataHistoryPlot.getGraphWidget().getRangeLabelPaint().setColor(lineColor);


        // setup our temp historyseries so we can plot it:
        dataHistorySeries = new SimpleXYSeries("");
        // Implicit x values are the point indices, so removeFirst shifts the whole line one step
        // left.
        dataHistorySeries.useImplicitXVals();
        dataHistoryPlot.addSeries(dataHistorySeries,
                new LineAndPointFormatter(
                        graphColor, null, null, null));

        // setup our avg temperature so we can plot it:
        avgHistorySeries = new SimpleXYSeries("");
        avgHistorySeries.useImplicitXVals();
        dataHistoryPlot.addSeries(avgHistorySeries,
                new LineAndPointFormatter(
                        avgColor, null, null, null));

    }


    @Override
    public synchronized void update(Observable observable, final Object object) {
        // TODO verify if this method does not need to be ran on the GUI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                EventDetect event = (EventDetect) object;
                Double rawData = null;
                // type 3: temperature sensor, type 5: temperature from the humidity sensor
                if (event.getType() == 3 || event.getType() == 5) {

                    // Type 3 and type 5 use different frequency conversions. Any other event type
                    // is ignored entirely.
                    if (event.getType() == 3) {
                        rawData = convert.frequencyToTemperature((Double) event.getData());
                    } else if (event.getType() == 5) {
                        rawData = convert.frequencyToHumidityTemp((Double) event.getData());
                    }


                    // Readings rejected by the DataManager filter change nothing: not the history,
                    // the statistics or the stored measure.
                    if (rawData != null && manager.filterTemperature(rawData)) {
                        double userData = convert.toUserTemperature(rawData);
                        // get rid the oldest sample in history:
                        if (dataHistorySeries.size() > HISTORY_SIZE) {
                            dataHistorySeries.removeFirst();
                        }

                        // add the latest history sample:
                        dataHistorySeries.addLast(null, userData);

                        // update the save value
                        manager.setTempMeasure(rawData);


                        // The first sample opens the range to userData ± GRAPH_GAP, e.g. 20 gives
                        // 19..21, replacing the empty 0..0 range.
                        if (dataHistorySeries.size() == 1) {
                            dataHistoryPlot.setRangeBoundaries(userData - GRAPH_GAP, userData + GRAPH_GAP, BoundaryMode.FIXED);
                        }
                        // Min and max are compared in raw units, but the bounds are set in user
                        // units. Setting both the min and max of a boundary to one value pins it.
                        // The range only ever widens: a later reading of 23 after 20 moves the top
                        // to 24 and leaves the bottom at 19.
                        if (rawData < min) {
                            min = rawData;
                            dataHistoryPlot.setRangeBottomMin(userData - GRAPH_GAP);
                            dataHistoryPlot.setRangeBottomMax(userData - GRAPH_GAP);
                        }
                        if (rawData > max) {
                            max = rawData;
                            dataHistoryPlot.setRangeTopMin(userData + GRAPH_GAP);
                            dataHistoryPlot.setRangeTopMax(userData + GRAPH_GAP);
                        }
                        // The average can be calculated with no prior history
                        avg = avg + (1 / (double) (avg_iteration + 1)) * (rawData - avg);
                        double userAvg = convert.toUserTemperature(avg);
                        avg_iteration++;

                        // redraw the average as a flat line across the whole history
                        while (avgHistorySeries.size() > 0) {
                            avgHistorySeries.removeFirst();
                        }

                        while (avgHistorySeries.size() < HISTORY_SIZE + 1) {
                            avgHistorySeries.addLast(null, userAvg);
                        }

                        // Min, max and average are converted at display time, so the text shows
                        // the user's unit, as the graph does.
                        double userMin = convert.toUserTemperature(min);
                        double userMax = convert.toUserTemperature(max);

                        // update user interface with retrieved values
                        ((TextView) getActivity().findViewById(R.id.tempAverage)).setText(formatter.format(userAvg));
                        ((TextView) getActivity().findViewById(R.id.tempMin)).setText(formatter.format(userMin));
                        ((TextView) getActivity().findViewById(R.id.tempMax)).setText(formatter.format(userMax));

                        // Redraws only after both series and the range bounds have been updated,
                        // so one frame shows a consistent state.
                        dataHistoryPlot.redraw();

                        //calculate wind chill from manager wind speed and temperature
                        double windChill = convert.toUserWindChill(manager.getWindMeasure(), manager.getTempMeasure());
                        ((TextView) getActivity().findViewById(R.id.tempWc)).setText(formatter.format(windChill));

                        TextView temp = ((TextView) getActivity().findViewById(R.id.tempInstant));
                        // values outside the sensor's range are shown as "less than" / "greater than"
                        if (-25.0 > rawData) {
                            temp.setText(getString(R.string.lessThan) + formatter.format(convert.toUserTemperature(-25.0)));
                            temp.setTextColor(getResources().getColor(R.color.less_great_than_color));
                        } else if (60.0 < rawData) {
                            temp.setText(getString(R.string.greaterThan) + formatter.format(convert.toUserTemperature(60.0)));
                            temp.setTextColor(getResources().getColor(R.color.less_great_than_color));
                        } else {
                            temp.setText(formatter.format(userData));
                            temp.setTextColor(getResources().getColor(R.color.graph_text));
                        }


                    }
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers only while resumed, so no updates are processed while the fragment is paused.
        WaveAnalysis.getInstance().addObserver(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        WaveAnalysis.getInstance().deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        // Clears the plot's series before the fragment is destroyed.
        dataHistoryPlot.clear();
        super.onDestroy();
    }

}
