/*
 * Shows live readings that the wave analysis singleton pushes, and stores the latest values in the
 * shared data manager. When the view is built, the unit labels are filled from saved preferences,
 * and each of the four panels opens the details screen for its measure type. Between onResume and
 * onPause the fragment registers two broadcast receivers and observes the wave analysis. Each
 * notification carries an event detection whose type picks the frequency converter, the data
 * manager setter and the pair of text views to update.
 */
package ch.galmevel.windoo.activity.dev;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.live.details.LiveDetailsFragmentActivity;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.utils.Converter;
import ch.galmevel.windoo.utils.HeadsetReceiver;
import ch.galmevel.windoo.utils.MediaButtonReceiver;
import ch.galmevel.windoo.utils.eventDetection.EventDetect;
import ch.galmevel.windoo.utils.io.WaveAnalysis;

import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Detect WINDOO signal
 */
public class DevFragment extends Fragment implements Observer {
    static final String TAG = "LiveFragment";
    private HeadsetReceiver headsetReceiver;
    private MediaButtonReceiver mediaButtonReceiver;
    private Converter convert;
    /**
     * Shared by every reading in update and set in initUIComponents to at most one decimal with
     * none forced, so 12.34 shows as 12.3 and 12.0 shows as 12, using the locale's separator.
     */
    private NumberFormat formatter;
    private WindooType windooType = WindooType.UNKNOWN;
    private int loopDetection = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dev_fragment, container, false);
        initUIComponents(rootView);
        return rootView;
    }

    private void initUIComponents(View rootView) {
        // The converter and formatter are set here in onCreateView, ahead of onResume where
        // observation starts, because update uses both.
        convert = Converter.getInstance(getActivity().getApplicationContext());
        formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(1);

        // Unit labels are read only here, so a preference change shows only when the view is built
        // again; each lookup falls back to a string resource default when the key is missing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());

        TextView windUnit = (TextView) rootView.findViewById(R.id.windUnit);
        windUnit.setText(convert.getFriendlyName(prefs.getString("speed", getString(R.string.settings_speed_default))));

        LinearLayout windPanel = (LinearLayout) rootView.findViewById(R.id.windPanel);
        windPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each panel opens the same details activity and differs only in the type extra:
                // wind, temp, humidity or pressure.
                Intent i = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
                i.putExtra("type", "wind");
                getActivity().startActivity(i);
            }
        });

        TextView tempUnit = (TextView) rootView.findViewById(R.id.tempUnit);
        tempUnit.setText(convert.getFriendlyName(prefs.getString("temperature", getString(R.string.settings_temperature_default))));

        LinearLayout tempPanel = (LinearLayout) rootView.findViewById(R.id.tempPanel);
        tempPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
                i.putExtra("type", "temp");
                getActivity().startActivity(i);
            }
        });

        TextView humidityUnit = (TextView) rootView.findViewById(R.id.humidityUnit);
        // Humidity has no unit preference, so its label always comes from a fixed string.
        humidityUnit.setText(getString(R.string.settings_humidity_rh));

        LinearLayout humidityPanel = (LinearLayout) rootView.findViewById(R.id.humidityPanel);
        humidityPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
                i.putExtra("type", "humidity");
                getActivity().startActivity(i);
            }
        });

        TextView pressionUnit = (TextView) rootView.findViewById(R.id.pressureUnit);
        pressionUnit.setText(convert.getFriendlyName(prefs.getString("pressure", getString(R.string.settings_pressure_default))));

        LinearLayout pressionPanel = (LinearLayout) rootView.findViewById(R.id.pressurePanel);
        pressionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), LiveDetailsFragmentActivity.class);
                i.putExtra("type", "pressure");
                getActivity().startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // A new receiver is created on each resume and kept in the field so onPause can unregister
        // that same instance; registration and unregistration must stay paired.
        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetReceiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        getActivity().registerReceiver(headsetReceiver, headsetReceiverFilter);
        Log.d(TAG, "RegisterReceiver for ACTION_HEADSET_PLUG");

        mediaButtonReceiver = new MediaButtonReceiver();
        IntentFilter mediaButtonFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        getActivity().registerReceiver(mediaButtonReceiver, mediaButtonFilter);
        Log.d(TAG, "RegisterReceiver for ACTION_MEDIA_BUTTON");

        // Observation is added last here and removed in onPause, so update only arrives while the
        // fragment is resumed.
        WaveAnalysis.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        getActivity().unregisterReceiver(headsetReceiver);
        Log.d(TAG, "UnregisterReceiver for ACTION_HEADSET_PLUG");
        getActivity().unregisterReceiver(mediaButtonReceiver);
        Log.d(TAG, "UnregisterReceiver for ACTION_MEDIA_BUTTON");

        WaveAnalysis.getInstance().deleteObserver(this);
    }

    @Override
    public void update(final Observable observable, final Object object) {
        // Notifications may come on whichever thread the observable notifies from, so all view and
        // data work is posted to the main thread through the activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataManager dataManager = DataManager.getInstance();

                // The payload is cast to an event detection whose data is cast to a Double
                // frequency; a type matching no branch changes nothing.
                EventDetect eventDetect = (EventDetect) object;

                // Event types: 2 wind, 3 temperature, 4 humidity, 5 humidity sensor temperature, 8 pressure
                if (eventDetect.getType() == 2) {
                    // The frequency is first turned into a wind speed, stored in that form, and
                    // only then converted to the user's unit for display.
                    double windMeas = convert.frequencyToWindSpeed((Double) eventDetect.getData());
                    dataManager.setWindMeasure(windMeas);

                    TextView wind = (TextView) getActivity().findViewById(R.id.wind);
                    wind.setText(formatter.format(convert.toUserWindSpeed(windMeas)));

                    TextView windHz = (TextView) getActivity().findViewById(R.id.windHz);
                    // The raw frequency is shown with Double's own text form, for example 523.0
                    // Hz, not with the formatter.
                    windHz.setText(eventDetect.getData() + " Hz");
                } else if (eventDetect.getType() == 3) {
                    double tempMeas = convert.frequencyToTemperature((Double) eventDetect.getData());
                    dataManager.setTempMeasure(tempMeas);

                    TextView temp = (TextView) getActivity().findViewById(R.id.temp);
                    temp.setText(formatter.format(convert.toUserTemperature(tempMeas)));

                    TextView tempHz = (TextView) getActivity().findViewById(R.id.tempHz);
                    tempHz.setText(eventDetect.getData() + " Hz");
                } else if (eventDetect.getType() == 4) {
                    double humidityMeas = convert.frequencyToHumidity((Double) eventDetect.getData());
                    dataManager.setHumidityMeasure(humidityMeas);

                    TextView humidity = (TextView) getActivity().findViewById(R.id.humidity);
                    humidity.setText(formatter.format(convert.toUserHumidity(humidityMeas)));

                    TextView humidityHz = (TextView) getActivity().findViewById(R.id.humidityHz);
                    humidityHz.setText(eventDetect.getData() + " Hz");
                } else if (eventDetect.getType() == 5) {
                    // Type 5 uses its own frequency formula but writes the same temperature
                    // measure and views as type 3, so whichever of the two arrived last is shown
                    // and stored.
                    double tempMeas = convert.frequencyToHumidityTemp((Double) eventDetect.getData());
                    dataManager.setTempMeasure(tempMeas);

                    TextView temp = (TextView) getActivity().findViewById(R.id.temp);
                    temp.setText(formatter.format(convert.toUserTemperature(tempMeas)));

                    TextView tempHz = (TextView) getActivity().findViewById(R.id.tempHz);
                    tempHz.setText(eventDetect.getData() + " Hz");
                } else if (eventDetect.getType() == 8) {
                    double pressureMeas = convert.frequencyToPressure((Double) eventDetect.getData());
                    dataManager.setPressureMeasure(pressureMeas);

                    TextView pression = (TextView) getActivity().findViewById(R.id.pressure);
                    pression.setText(formatter.format(convert.toUserPressure(pressureMeas)));

                    TextView pressionHz = (TextView) getActivity().findViewById(R.id.pressureHz);
                    pressionHz.setText(eventDetect.getData() + " Hz");
                }
            }
        });
    }

    private enum WindooType {
        UNKNOWN, WINDOO1, WINDOO2, WINDOO3
    }
}
