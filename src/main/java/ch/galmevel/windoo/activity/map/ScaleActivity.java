/*
 * Builds the map legend as a sectioned list: one wind section and one temperature section, each
 * with four bands. Every band label is the band's bound converted to the user's preferred unit,
 * formatted to one decimal and paired with the same drawable the map uses for markers in that
 * band. The public static bounds are also read by WindMapFragment, so the legend and the marker
 * icons share one set of thresholds.
 */
package ch.galmevel.windoo.activity.map;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.utils.Converter;
import ch.galmevel.windoo.utils.net.GAnalytics;

import java.text.NumberFormat;

public class ScaleActivity extends ListActivity {

    static final String STAT_TAG = "Map Legend View";

    private ScaleAdapter mAdapter;

    /**
     * Band bounds in the units Converter's toUser methods take as input. WindMapFragment tests
     * them with a strict "<", so a reading equal to a bound falls in the next band up, which
     * matches the "<" and ">=" labels here.
     */
    public static double WIND1 = 37.5;
    public static double WIND2 = 75.0;
    public static double WIND3 = 112.5;
    /**
     * These sums give -3.75, 17.5 and 38.75.
     */
    public static double TEMP1 = 25 - 28.75;
    public static double TEMP2 = 25 - 7.5;
    public static double TEMP3 = 25 + 13.75;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GAnalytics.getInstance().analyticsScreenView(getApplication(),STAT_TAG);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Converter convert = Converter.getInstance(this);

        // Minimum and maximum are both 1, so a converted bound of 40 prints as "40.0". The decimal
        // separator follows the default locale.
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        mAdapter = new ScaleAdapter(this);

        // The stored unit preference, or the default string resource when none is set, is turned
        // into a display name for the labels.
        String windUnit = convert.getFriendlyName(prefs.getString("speed",
                getString(R.string.settings_speed_default)));

        mAdapter.addSectionHeaderItem(new ScaleAdapter.Data(getString(R.string.map_scale_wind)));
        mAdapter.addItem(new ScaleAdapter.Data("< " + formatter.format(convert.toUserWindSpeed(WIND1)) +" "+windUnit, R.drawable.wind1));
        mAdapter.addItem(new ScaleAdapter.Data("< " + formatter.format(convert.toUserWindSpeed(WIND2)) +" "+windUnit, R.drawable.wind2));
        mAdapter.addItem(new ScaleAdapter.Data("< " + formatter.format(convert.toUserWindSpeed(WIND3)) +" "+windUnit, R.drawable.wind3));
        // The top band is open-ended, so it reuses WIND3 with ">=" instead of a fourth bound.
        mAdapter.addItem(new ScaleAdapter.Data(">= " + formatter.format(convert.toUserWindSpeed(WIND3))+" "+windUnit, R.drawable.wind4));


        String tempUnit = convert.getFriendlyName(prefs.getString("temperature",
                getString(R.string.settings_temperature_default)));

        mAdapter.addSectionHeaderItem(new ScaleAdapter.Data(getString(R.string.map_scale_temp)));
        mAdapter.addItem(new ScaleAdapter.Data("< " +
                formatter.format(convert.toUserTemperature(TEMP1))+ " "+ tempUnit,
                R.drawable.temp1));
        mAdapter.addItem(new ScaleAdapter.Data("< " +
                formatter.format(convert.toUserTemperature(TEMP2))+ " "+ tempUnit,
                R.drawable.temp2));
        mAdapter.addItem(new ScaleAdapter.Data("< " +
                formatter.format(convert.toUserTemperature(TEMP3))+ " "+ tempUnit,
                R.drawable.temp3));
        mAdapter.addItem(new ScaleAdapter.Data(">= " +
                formatter.format(convert.toUserTemperature(TEMP3))+ " "+ tempUnit,
                R.drawable.temp4));

        // The adapter is attached only after all ten rows, headers included, have been added.
        setListAdapter(mAdapter);
    }

}
