/*
 * Plots live relative humidity and shows its instant, average, minimum, maximum and dew point
 * values. While resumed it observes the wave analysis subject. Each type 4 event carries a
 * frequency, which is converted to humidity, filtered, stored in the shared data manager and
 * appended to a rolling history plot. The plot's range starts around the first sample and widens
 * as new extremes arrive. A second series draws the running average as a flat line across the
 * graph.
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

/**
 * Live measures details Humidity fragment part
 *
 */
@SuppressWarnings("deprecation")
public class LiveDetailsHumidityFragment extends Fragment implements Observer {

    static final String SUBTAG = "Third";
    static final String TAG = "LiveDetailsHumidityFragment";
    private static final int HISTORY_SIZE = 50;            // number of points to plot in history
    /**
     * Margin, in display units, kept above the highest and below the lowest plotted value; for
     * example, a first reading of 45.0 gives a range of 44.0 to 46.0.
     */
    private static final int GRAPH_GAP = 1;
    private XYPlot dataHistoryPlot = null;
    private SimpleXYSeries dataHistorySeries = null;
    private SimpleXYSeries avgHistorySeries = null;
    private NumberFormat formatter;
    /**
     * Extremes and average are kept in raw humidity and converted for display on each update. Only
     * update changes them, so they cover every accepted sample since this fragment was created.
     */
    private double min = Double.MAX_VALUE;
    private double max = Double.MIN_VALUE;
    private double avg = 0;
    /**
     * Number of samples already folded into avg.
     */
    private int avg_iteration = 0;
    private DataManager manager = DataManager.getInstance();
    private Converter convert;
    private ProgressDialog dialog;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.live_details_humidity_fragment, container, false);
        // Read later for the temperature unit shown after the dew point.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        initUIComponents(rootView);
        return rootView;
    }

    private void initUIComponents(View view) {
        convert = Converter.getInstance(getActivity().getApplicationContext());

        //Setup number format
        formatter = NumberFormat.getInstance();
        // One decimal place for all displayed values; for example, 45.26 shows as 45.3 in the
        // default locale's format.
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        TextView unit = (TextView) view.findViewById(R.id.humidityDetailsUnit);
        String unitString = getString(R.string.settings_humidity_rh);
        unit.setText(unitString);

        // Dew point info button
        ImageView dpInfo = (ImageView) view.findViewById(R.id.dpInfo);
        // Opens a cancelable dialog that explains dew point; its OK button only cancels it.
        dpInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dp_title));
                builder.setMessage(getString(R.string.dp_message));
                builder.setCancelable(true);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // ### Graph
        // initialize our XYPlot reference:
        dataHistoryPlot = (XYPlot) view.findViewById(R.id.humidityHistoryPlot);
        //Colors
        int backColor = Color.parseColor("#424242");
        int plotColor = Color.parseColor("#0099cc");
        int avgColor = Color.parseColor("#ff8800");

        int whiteColor = Color.parseColor("#ffffff");
        dataHistoryPlot.getBackgroundPaint().setColor(backColor);
        dataHistoryPlot.getGraphWidget().getBackgroundPaint().setColor(backColor);
        dataHistoryPlot.getGraphWidget().getGridBackgroundPaint().setColor(backColor);
        // Rendering on a background thread keeps frequent redraws from blocking the UI thread.
        dataHistoryPlot.setRenderMode(Plot.RenderMode.USE_BACKGROUND_THREAD);
        // A fixed x axis from 0 to HISTORY_SIZE matches the implicit x indexes of a series holding
        // up to HISTORY_SIZE + 1 points.
        dataHistoryPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        dataHistoryPlot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
        dataHistoryPlot.setDomainStepValue(5);
        dataHistoryPlot.setDomainValueFormat(new DecimalFormat("#"));
        // The domain label and legend are removed and domain tick labels made transparent, so only
        // the y axis is labelled.
        dataHistoryPlot.getLayoutManager().remove(dataHistoryPlot.getDomainLabelWidget());
        dataHistoryPlot.getLayoutManager().remove(dataHistoryPlot.getLegendWidget());
        dataHistoryPlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.TRANSPARENT);
        dataHistoryPlot.getGraphWidget().getDomainOriginLinePaint().setColor(whiteColor);
        dataHistoryPlot.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);
        // A range of 0 to 0 is a placeholder until the first sample sets real bounds in update.
        dataHistoryPlot.setRangeBoundaries(0, 0, BoundaryMode.FIXED);
        dataHistoryPlot.setTicksPerRangeLabel(3);
        dataHistoryPlot.setRangeLabel(unitString);
        dataHistoryPlot.getRangeLabelWidget().pack();
        dataHistoryPlot.setRangeValueFormat(new DecimalFormat("#.#"));
        dataHistoryPlot.getGraphWidget().getRangeOriginLabelPaint().setColor(whiteColor);
        dataHistoryPlot.getGraphWidget().getRangeOriginLinePaint().setColor(whiteColor);
        dataHistoryPlot.getGraphWidget().getRangeLabelPaint().setColor(whiteColor);
        // Both series use implicit x values, so each point's x is its index; the first series
        // holds readings and the second the running average.
        dataHistorySeries = new SimpleXYSeries("");
        dataHistorySeries.useImplicitXVals();
        dataHistoryPlot.addSeries(dataHistorySeries, new LineAndPointFormatter(plotColor, null, null, null));
        avgHistorySeries = new SimpleXYSeries("");
        avgHistorySeries.useImplicitXVals();
        dataHistoryPlot.addSeries(avgHistorySeries, new LineAndPointFormatter(avgColor, null, null, null));
    }

    /**
     * Update the UI depending on the receiver event
     */
    @Override
    public synchronized void update(Observable observable, final Object data) {
        // The lock covers only posting the runnable; history, extremes and average are changed
        // inside it on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                EventDetect event = (EventDetect)data;
                // Only type 4 events are handled, and their payload must be a Double frequency.
                if (event.getType() == 4) {
                    double rawData = convert.frequencyToHumidity((Double)event.getData());
                    // Simple filter to remove outlayers
                    if (manager.filterHumidity(rawData)) {
                        // A sample rejected by the data manager's filter changes nothing: no
                        // history point, no stored measure, no statistics.
                        final double userData = convert.toUserHumidity(rawData);
                        // get rid the oldest sample in history:
                        if (dataHistorySeries.size() > HISTORY_SIZE) {
                            // Removing before adding caps the series at HISTORY_SIZE + 1 points,
                            // that is 51, spanning x from 0 to 50.
                            dataHistorySeries.removeFirst();
                        }
                        // add the latest history sample:
                        dataHistorySeries.addLast(null, userData);
                        // Stored in raw units; the dew point below reads it back from the manager.
                        manager.setHumidityMeasure(rawData);

                        if (dataHistorySeries.size() == 1 ) {
                            // Only the first sample sets both bounds; later samples only push a
                            // bound outward.
                            dataHistoryPlot.setRangeBoundaries(userData - GRAPH_GAP, userData + GRAPH_GAP, BoundaryMode.FIXED);
                        }
                        // Min
                        if (rawData < min) {
                            // A new raw minimum pins the bottom bound at the converted value minus
                            // GRAPH_GAP, because both bottom limits are set to the same value. A
                            // new maximum does the same for the top bound.
                            min = rawData;
                            dataHistoryPlot.setRangeBottomMin(userData - GRAPH_GAP);
                            dataHistoryPlot.setRangeBottomMax(userData - GRAPH_GAP);
                        }
                        // Max
                        if (rawData > max) {
                            max = rawData;
                            dataHistoryPlot.setRangeTopMin(userData + GRAPH_GAP);
                            dataHistoryPlot.setRangeTopMax(userData + GRAPH_GAP);
                        }

                        // Calculate average
                        // mean = mean + (1.0/nbLoops) * (data - mean)
                        avg = avg + (1.0 / (avg_iteration + 1)) * (rawData - avg);
                        // Incremental mean, avg += (x - avg) / (n + 1). For example, with avg 40.0
                        // after one sample, a new reading of 50.0 gives 40 + 0.5 × 10 = 45.0.
                        double userAvg = convert.toUserHumidity(avg);
                        // After counting, the average series is rebuilt as HISTORY_SIZE + 1 copies
                        // of the newest average, which draws a flat line across the whole graph.
                        avg_iteration++;

                        //MAIS AUSSI REPLACER VALEUR PAR LA DERNIERE MOYENNE
                        while (avgHistorySeries.size() > 0) avgHistorySeries.removeFirst();//vider collection precedente
                        while (avgHistorySeries.size() < HISTORY_SIZE + 1) avgHistorySeries.addLast(null, userAvg);

                        final double userMin = convert.toUserHumidity(min);
                        final double userMax = convert.toUserHumidity(max);

                        // Redraws after both series change. The text fields are then found through
                        // the activity, and the dew point is computed from the manager's stored
                        // humidity and temperature, followed by the name of the temperature unit
                        // preference.
                        dataHistoryPlot.redraw();
                        ((TextView) getActivity().findViewById(R.id.humidityInstant)).setText(formatter.format(userData));
                        ((TextView) getActivity().findViewById(R.id.humidityAverage)).setText(formatter.format(userAvg));
                        ((TextView) getActivity().findViewById(R.id.humidityMin)).setText(formatter.format(userMin));
                        ((TextView) getActivity().findViewById(R.id.humidityMax)).setText(formatter.format(userMax));
                        // Dew point
                        ((TextView) getActivity().findViewById(R.id.humidityDp)).setText(formatter.format(convert.toUserDewPoint(manager.getHumidityMeasure(), manager.getTempMeasure()))+ " " + convert.getFriendlyName(prefs.getString("temperature", getString(R.string.settings_temperature_default))));
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observing only while resumed means readings that arrive while paused are neither plotted
        // nor counted.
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
