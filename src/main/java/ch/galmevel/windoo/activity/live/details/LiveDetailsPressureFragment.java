/*
 * Shows live pressure readings as a rolling line graph of recent samples, the current value in the
 * user's pressure unit, the altitude, and a QNH value once an altitude is known. Between onResume
 * and onPause the fragment observes WaveAnalysis and GPSTracker, and update() hands each event to
 * the UI thread. There, pressure events (type 8) are converted, filtered, stored in DataManager,
 * plotted and copied into a circular buffer, while altitude events (type 10) refresh lastAltitude.
 * initUIComponents, run from onCreateView, must finish before events arrive, because it creates
 * the converter, formatters, series and buffer that update() uses. centerRange refits the Y axis
 * around the tracked min and max, and once the series is full findAndSetMinMax recomputes them
 * from the buffer.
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
import ch.galmevel.windoo.utils.GPSTracker;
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
 * Fragment with the pressure details.
 */
public class LiveDetailsPressureFragment extends Fragment implements Observer {

    static final String TAG = "LiveDetailsPressureFragment";
    static final String SUBTAG = "Fourth";

    /**
     * Number of samples displayed on the graph.
     */
    private static final int HISTORY_SIZE = 50;

    /**
     * Number of labels used to divide the range of the graph.
     */
    private static final int NB_LABELS_RANGE = 3;

    private static final int RANGE_OCCUPATION = 75;

    /** Graph for displaying the most recent values. */
    private XYPlot dataHistoryPlot = null;
    private SimpleXYSeries dataHistorySeries = null;
    private double graphGap = 1;
    /**
     * Lowest and highest displayed values that the Y axis is fitted to; they are reset from the
     * first accepted sample.
     */
    private double min = Double.MAX_VALUE;
    private double max = Double.MIN_VALUE;
    private int actualDataSize = 0;

    /**
     * Latest known altitude, either from an altitude event or read from GPSTracker in onResume.
     * While it is null, the QNH text is not updated.
     */
    private Double lastAltitude;

    private DataManager manager = DataManager.getInstance();

    private Converter convert;

    private GPSTracker gps;

    private int nbDigits;
    private double graphGapDigit;

    private ProgressDialog dialog;

    // Circular buffer of the last samples
    private double[] sortedArray;

    /**
     * Index of the next sortedArray slot to overwrite; it goes back to 0 after 49.
     */
    private int cursor;

    private NumberFormat formatter;
    private NumberFormat formatterDigits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.live_details_pression_fragment, container, false);

        initUIComponents(rootView);

        return rootView;
    }

    private void initUIComponents(View view) {
        convert = Converter.getInstance(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(view.getContext());
        // The "pressure" preference picks the unit label, and its digit count drives the instant
        // value format, the Y step and the rounding of plotted values.
        String unitString = convert.getFriendlyName(prefs.getString(
                "pressure",
                getString(R.string.settings_pressure_default)));
        nbDigits = convert.getNbDigits(unitString);

        formatter = NumberFormat.getInstance();
        // One fixed decimal, used for the QNH text.
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        formatterDigits = NumberFormat.getInstance();
        formatterDigits.setMinimumFractionDigits(nbDigits);
        formatterDigits.setMaximumFractionDigits(nbDigits);

        // Rename unit
        TextView unit = (TextView) view.findViewById(R.id.pressureDetailsUnit);
        unit.setText(unitString);

        ImageView qnhInfo = (ImageView) view.findViewById(R.id.qnhInfo);
        qnhInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(getString(R.string.qnh_title));
                builder.setMessage(getString(R.string.qnh_message));
                builder.setCancelable(true);
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // setup the pressure history plot:
        dataHistoryPlot = (XYPlot) view.findViewById(R.id.pressureHistoryPlot);

        // Same background colour for the plot, its graph widget and its grid, so the chart reads
        // as one dark panel.
        int background = Color.parseColor("#424242");
        int instant = Color.parseColor("#0099cc");
        int text = Color.parseColor("#ffffff");

        dataHistoryPlot.getBackgroundPaint().setColor(background);
        dataHistoryPlot.getGraphWidget().getBackgroundPaint().setColor(background);
        dataHistoryPlot.getGraphWidget().getGridBackgroundPaint().setColor(background);

        dataHistoryPlot.setRenderMode(Plot.RenderMode.USE_BACKGROUND_THREAD);

        // Domain
        dataHistoryPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        dataHistoryPlot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
        dataHistoryPlot.setDomainStepValue(5);
        dataHistoryPlot.setDomainValueFormat(new DecimalFormat("#"));
        // removes domain label
        dataHistoryPlot.getLayoutManager().remove(
                dataHistoryPlot.getDomainLabelWidget());

        // removes legend
        dataHistoryPlot.getLayoutManager().remove(
                dataHistoryPlot.getLegendWidget());

        // X axis color
        dataHistoryPlot.getGraphWidget().getDomainOriginLabelPaint()
                .setColor(Color.TRANSPARENT);
        dataHistoryPlot.getGraphWidget().getDomainOriginLinePaint()
                .setColor(text);
        dataHistoryPlot.getGraphWidget().getDomainLabelPaint()
                .setColor(Color.TRANSPARENT);

        // Range
        dataHistoryPlot.setRangeBoundaries(0, 0, BoundaryMode.FIXED);

        // Smallest displayable step, 10^-nbDigits; for example, nbDigits 2 gives 0.01, and
        // nbDigits 0 gives 1.
        graphGapDigit = Math.pow(10, nbDigits * -1);
        dataHistoryPlot.setRangeStepMode(XYStepMode.INCREMENT_BY_VAL);
        dataHistoryPlot.setRangeStepValue(graphGapDigit);
        dataHistoryPlot.setTicksPerRangeLabel(1);

        dataHistoryPlot.setRangeLabel(unitString);
        dataHistoryPlot.getRangeLabelWidget().pack();

        dataHistoryPlot
                .setRangeValueFormat(new DecimalFormat(
                        "#.###"));

        // Y axis color
        dataHistoryPlot.getGraphWidget().getRangeOriginLabelPaint()
                .setColor(text);
        dataHistoryPlot.getGraphWidget().getRangeOriginLinePaint()
                .setColor(text);
        dataHistoryPlot.getGraphWidget().getRangeLabelPaint().setColor(text);

        // Default line
        dataHistorySeries = new SimpleXYSeries("");

        // use the sample index as X value
        dataHistorySeries.useImplicitXVals();
        dataHistoryPlot.addSeries(dataHistorySeries, new LineAndPointFormatter(
                instant, null, null, null));

        sortedArray = new double[HISTORY_SIZE];
        cursor = 0;
    }

    @Override
    public synchronized void update(Observable observable, final Object object) {
        // Observable callbacks may arrive off the UI thread, so all view and series changes are
        // posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                EventDetect event = (EventDetect) object;
                switch (event.getType()) {
                case 8: // pressure event

                    // The size is read before the new point is added, so 0 here means this is the
                    // first accepted sample.
                    actualDataSize = dataHistorySeries.size();
                    double newData = convert.frequencyToPressure((Double) event.getData());

                    // Samples rejected by filterPressure leave the graph, buffer, min/max and
                    // stored measure untouched.
                    if(manager.filterPressure(newData)) {
                        // The measure is stored in the converter's internal units, before
                        // toUserPressure, and the QNH computation below reads it back.
                        manager.setPressureMeasure(newData);

                        // Once the series already holds more than 50 points, the oldest is dropped
                        // before adding, so it stays at 51 points.
                        if (actualDataSize > HISTORY_SIZE) {
                            dataHistorySeries.removeFirst();
                        }

                        // Protect against any roundings
                        double lastData = convert.roundDoubleDecimal(
                                nbDigits, convert.toUserPressure(newData));

                        // X is null because the series uses implicit X values (the sample index).
                        dataHistorySeries.addLast(null,
                                lastData);

                        // Mirrors the plotted values into a fixed 50-slot buffer, so
                        // findAndSetMinMax can rescan them after old points leave the series.
                        sortedArray[cursor] = lastData;
                        cursor = (cursor + 1) % HISTORY_SIZE;

                        // The first sample pins min and max to itself. Until the series is full,
                        // min and max only widen. After that, old extremes can drop out, so they
                        // are recomputed from the buffer.
                        if (actualDataSize == 0) {
                            min = max = lastData;
                            // Edit scale !
                            centerRange();

                        } else if (actualDataSize <= HISTORY_SIZE) {
                            if (min > lastData) {
                                min = lastData;
                                centerRange();
                            }
                            if (max < lastData) {
                                max = lastData;
                                centerRange();
                            }

                        } else {
                            // Fetching min/max is long
                            if (findAndSetMinMax()) {
                                // Relayout happens only when the rescan actually moved min or max.
                                centerRange();
                            }
                        }

                        // redraw the Plot:
                        dataHistoryPlot.redraw();

                        // Instant pressure
                        TextView instantText = (TextView) getActivity()
                                .findViewById(R.id.pressureInstant);
                        instantText.setText(formatterDigits.format(lastData));

                        if (lastAltitude != null) {
                            TextView qnhText = (TextView) getActivity()
                                    .findViewById(R.id.pressureQnh);
                            // QNH is derived from the stored measure and the last altitude, then
                            // shown with one decimal.
                            qnhText.setText(formatter.format(convert.toUserQnh(
                                    manager.getPressureMeasure(),
                                    lastAltitude)));
                        }
                    }
                    break;
                case 10: // altitude event
                    // Only the altitude is recorded here; the QNH text refreshes on the next
                    // accepted pressure sample.
                    lastAltitude = (Double) event.getData();
                    setAltitudeView(lastAltitude);
                    break;
                default:
                    // Bad case
                    break;
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // add ourselves to the Wave Analysis object
        WaveAnalysis.getInstance().addObserver(this);

        // If no tracker instance is returned, no GPS observer is added and lastAltitude keeps its
        // previous value.
        gps = GPSTracker.getInstance(null);

        if (gps != null) {
            GPSTracker.addObserver(this);

            // Set altitude if possible
            lastAltitude = GPSTracker.getLastAltitude();
            if (lastAltitude != null) {
                setAltitudeView(lastAltitude);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove ourselves from the Wave Analysis object
        WaveAnalysis.getInstance().deleteObserver(this);

        // Unregistering from both sources stops update() from touching views while the fragment is
        // not resumed.
        GPSTracker.deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        dataHistoryPlot.clear();

        super.onDestroy();
    }

    private void setAltitudeView(double altitude) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        String unitString = convert.getFriendlyName(prefs.getString(
                "metric",
                getString(R.string.settings_metric_default)));

        TextView altitudeView = (TextView) getActivity().findViewById(
                R.id.altitude);

        // The altitude is converted to the user's unit and truncated toward zero by the int cast,
        // so 452.9 becomes 452.
        altitudeView.setText((int) (convert.toUserMetric(altitude)) + " "
                + unitString);
    }

    /**
     * Center the range in the view. Also define the range.
     */
    private void centerRange() {

        // The padding above and below the data is 12% of the span, passed through
        // roundDoubleDecimal with nbDigits; for a span of 10 this is 1.2 before rounding.
        graphGap = convert.roundDoubleDecimal(
                nbDigits,
                (Math.abs(max - min)) / 100.0 * 12.0);

        // With a single value the span is zero. The bounds are widened by graphGapDigit below and
        // twice that above, so the line is not drawn on an edge; for 1013 with nbDigits 0 they are
        // 1013-(g+1) and 1013+(g+2).
        if (min == max) {
            // Graph limits
            dataHistoryPlot.setRangeBoundaries(min - (graphGap + graphGapDigit),
                    max + (graphGap + 2 * graphGapDigit), BoundaryMode.FIXED);

            // Only one step
            dataHistoryPlot.setRangeStepValue(graphGapDigit);

        } else {
            // Graph limits
            dataHistoryPlot.setRangeBoundaries(min - (graphGap + graphGapDigit),
                    max + (graphGap + graphGapDigit), BoundaryMode.FIXED);

            // Edit steps
            int nbTraits = (int) ((max - min) / graphGapDigit);
            // Keeps roughly NB_LABELS_RANGE labels. For min 1000, max 1010 and step 1, there are
            // 10 traits, 10/3+1 = 4 steps, so the label step is 4.
            int nbSteps = (nbTraits / NB_LABELS_RANGE) + 1;
            dataHistoryPlot.setRangeStepValue(nbSteps * graphGapDigit);
        }
    }

    /**
     * Find min and max in the dataset of 50 samples.
     *
     * @return True if changes. False if no change.
     */
    private boolean findAndSetMinMax() {
        // When this runs, more than 50 samples have been accepted, so every buffer slot holds a
        // real value.
        double minTmp = Double.MAX_VALUE;
        double maxTmp = Double.MIN_VALUE;

        for (int i = 0; i < HISTORY_SIZE; i++) {
            if (sortedArray[i] < minTmp) {
                minTmp = sortedArray[i];
            } if (sortedArray[i] > maxTmp) {
                maxTmp = sortedArray[i];
            }
        }

        // Returns false when both extremes are unchanged, so the caller skips centerRange.
        boolean changed = true;

        // Nochange
        if(min == minTmp && max == maxTmp) {
            changed = false;
        } else {
            min = minTmp;
            max = maxTmp;
        }
        return changed;
    }
}
