/*
 * Builds the plain-text share intent for a measure: a link to the measure's page on the server,
 * optionally preceded by a sentence listing its readings in the user's chosen units. The
 * constructor caches the activity, a Converter, the default shared preferences and one
 * locale-default NumberFormat. createShareIntent chooses between the long and short message, and
 * it is the only caller of buildSharedMessage.
 */
package ch.galmevel.windoo.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.model.Measure;

import java.text.NumberFormat;
import java.util.ArrayList;

public class WindooSocialManager {

    private static String TAG = "WindooSocialManager";
    private Activity currentActivity;
    private Converter convert;
    private SharedPreferences prefs;
    /**
     * Shared by every value in buildSharedMessage; its fraction digits are reset before each
     * format, so one quantity's settings never carry into the next.
     */
    private NumberFormat numberFormat;

    public WindooSocialManager(Activity currentActivity) {
        this.currentActivity = currentActivity;
        this.convert = Converter.getInstance(currentActivity);
        prefs = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        this.numberFormat = NumberFormat.getInstance();
    }

    public Intent createShareIntent(Measure item) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // The page URL is the server base, the detail path, the measure id and a suffix, each
        // taken from string resources.
        String urlOnline = currentActivity.getString(R.string.url_server) + currentActivity.getString(R.string.url_measures_detail) + item.getId() + currentActivity.getString(R.string.url_measures_detail_extention);
        String normalMessage = currentActivity.getString(R.string.capture_shared_message_short) + " " + urlOnline;

        String shareBody;

        if(item.isMyMeasure()) {
            shareBody = buildSharedMessage(item) + " " + urlOnline;
            Log.i(TAG,shareBody + " " + shareBody.length());
            // 140 characters is the cutoff: a long message of, say, 150 characters including its
            // URL is replaced by the short message with the same URL.
            if(shareBody.length() > 140) {
                shareBody = normalMessage;
            }
        } else {
            shareBody = normalMessage;
        }

        Log.i(TAG,shareBody);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        return sharingIntent;
    }

    private String buildSharedMessage(Measure item) {

        ArrayList<String> formatedValue = new ArrayList<String>();

        int min ;
        int max ;

        String output = currentActivity.getString(R.string.capture_shared_message_long_1) + " ";

        if(item.hasWindSpeed()) {
            // The unit comes from the speed preference, with the resource default as fallback, and
            // its display name also decides the digit count.
            String toUnit = convert.getFriendlyName(prefs.getString("speed", currentActivity.getString(R.string.settings_speed_default)));
            min = convert.getNbDigits(toUnit);
            max = convert.getNbDigits(toUnit);
            numberFormat.setMinimumFractionDigits(min);
            numberFormat.setMaximumFractionDigits(max);
            formatedValue.add(numberFormat.format( convert.toUserWindSpeed(item.getWind())) + toUnit);
        }

        if(item.hasTemperature()) {
            String toUnit = convert.getFriendlyName(prefs.getString("temperature", currentActivity.getString(R.string.settings_temperature_default)));
            min = convert.getNbDigits(toUnit);
            max = convert.getNbDigits(toUnit);
            numberFormat.setMinimumFractionDigits(min);
            numberFormat.setMaximumFractionDigits(max);
            formatedValue.add(numberFormat.format( convert.toUserTemperature(item.getTemperature())) + toUnit);
        }

        if(item.hasHumidity()) {
            // Humidity has no unit preference, so its suffix is a fixed string resource.
            String toUnit = currentActivity.getString(R.string.settings_humidity_rh);
            min = convert.getNbDigits(toUnit);
            max = convert.getNbDigits(toUnit);
            numberFormat.setMinimumFractionDigits(min);
            numberFormat.setMaximumFractionDigits(max);
            formatedValue.add(numberFormat.format( convert.toUserHumidity(item.getHumidity())) + toUnit);
        }

        if(item.hasPressure()) {
            String toUnit = convert.getFriendlyName(prefs.getString("pressure", currentActivity.getString(R.string.settings_pressure_default)));
            min = convert.getNbDigits(toUnit);
            max = convert.getNbDigits(toUnit);
            numberFormat.setMinimumFractionDigits(min);
            numberFormat.setMaximumFractionDigits(max);
            formatedValue.add(numberFormat.format( convert.toUserPressure(item.getPressure())) + toUnit);
        }

        int nbItems = formatedValue.size();
        // Joins the values with commas and a final localized "and": A, B, C gives "A, B and C",
        // two values give "A and B", and one value gets no separator.
        for(int i = 0; i < nbItems; i++) {
            output+= formatedValue.get(i);
            if((nbItems-2) ==  i) {
                output+= " " + currentActivity.getString(R.string.and) + " " ;
            } else if(nbItems > 1 && (i+1) < nbItems) {
                output+= ", ";
            }
        }
        // With no readings present, the result is just the two sentence halves separated by two
        // spaces.
        output += " " + currentActivity.getString(R.string.capture_shared_message_long_2);

        return output;
    }



}
