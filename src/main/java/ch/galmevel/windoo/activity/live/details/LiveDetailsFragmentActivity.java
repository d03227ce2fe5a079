/*
 * Shows the live measurement detail pages in a swipeable pager and keeps the screen on while it is
 * visible. The page it opens on comes from the launching intent's "type" extra. While resumed it
 * runs GPS, observes both the wave analysis and dongle manager subjects, and registers
 * audio-noise, headset and volume broadcast receivers; onPause undoes all of these. Observer
 * events reach update, which moves onto the UI thread to clear the displayed values and to show or
 * dismiss a calibration progress dialog. Leaving by the back key keeps the dongle's sound analysis
 * running, while any other pause stops it.
 */
package ch.galmevel.windoo.activity.live.details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.live.LiveSaveMeasuresActivity;
import ch.galmevel.windoo.model.DataManager;
import ch.galmevel.windoo.utils.AudioBecomingNoisyReveiver;
import ch.galmevel.windoo.utils.GPSTracker;
import ch.galmevel.windoo.utils.HeadsetReceiver;
import ch.galmevel.windoo.utils.MediaButtonReceiver;
import ch.galmevel.windoo.utils.WindooDongleManager;
import ch.galmevel.windoo.utils.eventDetection.EventDetect;
import ch.galmevel.windoo.utils.io.WaveAnalysis;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Observable;
import java.util.Observer;

/**
 * Live measures details activity
 *
 */
public class LiveDetailsFragmentActivity extends ActionBarActivity implements Observer {

    static final String TAG = "LiveDetailsFragmentActivity";
    private LiveDetailsFragmentAdapter mAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    /**
     * Shared singleton; the capture action reads the latest wind and temperature measures from it.
     */
    private DataManager manager = DataManager.getInstance();
    private WindooDongleManager dongleManager = WindooDongleManager.getInstance();
    /**
     * Calibration dialog created by update; it stays null until the first calibration event and is
     * reused only while it is still showing.
     */
    private ProgressDialog dialog = null;
    /**
     * Decides whether onPause stops the dongle. onResume sets it false and only the back key sets
     * it true, so leaving for any other screen, the save screen included, stops analysis.
     */
    public boolean continueSoundAnalysis;
    /**
     * Obtained in each onResume and stopped in onPause, so onPause relies on onResume having run
     * first.
     */
    private GPSTracker gps;
    // Audio route and volume receivers
    private AudioBecomingNoisyReveiver noisyReveiverInstance;
    private HeadsetReceiver headsetReceiver;
    private MediaButtonReceiver mediaButtonReceiver;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_details_fragment_activity);

        // The adapter sets the page count from the dongle's capabilities, so there can be fewer
        // than four pages.
        mAdapter = new LiveDetailsFragmentAdapter(getSupportFragmentManager(), this);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // There are at most four pages, so a limit of three keeps every page's fragment alive, and
        // the views RAZValues looks up by id stay attached while the user swipes.
        mPager.setOffscreenPageLimit(3);
        // Switch to correct view
        String type = getIntent().getStringExtra("type");
        // Each known type selects a fixed page index: wind 0, temp 1, humidity 2, pressure 3. Any
        // other value leaves the pager on its first page.
        if(type.equals("wind")) {
            mPager.setCurrentItem(0);
        } else if(type.equals("temp")) {
            mPager.setCurrentItem(1);
        } else if(type.equals("humidity")) {
            mPager.setCurrentItem(2);
        } else if(type.equals("pressure")) {
            mPager.setCurrentItem(3);
        }

        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Set always no-sleep
    }

    @Override
    public void onResume() {
        super.onResume();
        gps = GPSTracker.getInstance(this);
        gps.startLocation();
        // Both subjects notify this activity, and update casts every notification to EventDetect,
        // so both must send that type.
        WaveAnalysis.getInstance().addObserver(this);
        dongleManager.addObserver(this);

        // New receivers are made on each resume to pair with the unregister calls in onPause, so
        // they are active only while this screen is in front.
        noisyReveiverInstance = new AudioBecomingNoisyReveiver();
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReveiverInstance, noisyFilter);

        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);

        mediaButtonReceiver = new MediaButtonReceiver();
        IntentFilter mediaFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mediaButtonReceiver, mediaFilter);

        // Reset on every resume, so only a back-key exit during this visit can keep analysis
        // running.
        this.continueSoundAnalysis = false; // Default is stop sound analysis
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registrations in onResume, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(noisyReveiverInstance);
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(mediaButtonReceiver);
        dongleManager.deleteObserver(this);
        WaveAnalysis.getInstance().deleteObserver(this);
        gps.stopLocation();

        // Stops sound analysis if needed
        if (!this.continueSoundAnalysis) {
            // Reached on home, screen-off or when opening the save screen. A back-key exit skips
            // it because onKeyDown set the flag before the activity finished.
            WindooDongleManager.getInstance().stopAll();
            this.continueSoundAnalysis = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A calibrating dialog still showing would outlive the screen, as no event closes it now
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.live_details_menu, menu);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_section1));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Needs a known dongle and both wind and temperature measures; otherwise it shows a
            // toast and reports the item as not handled by returning false.
            case R.id.capture: // Save current measures
                WindooDongleManager donglemanager = WindooDongleManager.getInstance();
                if (donglemanager.dongleIsUNKNOWN()) {
                    Toast.makeText(LiveDetailsFragmentActivity.this, getString(R.string.live_no_dongle), Toast.LENGTH_SHORT).show();
                } else {
                    // Humidity and pressure are not checked, so a capture can go ahead without
                    // them.
                    if (manager.getWindMeasure() != null && manager.getTempMeasure() != null) {
                        Intent intent = new Intent(getApplicationContext(), LiveSaveMeasuresActivity.class);
                        startActivity(intent);
                        result = true;
                    } else {
                        Toast.makeText(LiveDetailsFragmentActivity.this, getString(R.string.live_no_measures), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Set before super.onKeyDown, so the flag is already true when back handling finishes
            // the activity and onPause runs.
            this.continueSoundAnalysis = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Posted to the UI thread so that dialog and view changes happen there, whichever thread
        // called notifyObservers.
        runOnUiThread(new Runnable() {
            public void run() {
                EventDetect event = (EventDetect)data;
                // Type 0 with a false payload clears the values and closes the dialog; a true
                // payload is ignored.
                if (event.getType() == 0) {
                    if(!(Boolean) event.getData()) {
                        RAZValues();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                } else if (event.getType() == 1) {
                    // Type 1 true clears the values and opens the calibrating dialog unless one is
                    // already showing, so repeated true events do not stack dialogs. Type 1 false
                    // only closes it.
                    if ((Boolean) event.getData()) {
                        RAZValues();
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = ProgressDialog.show(LiveDetailsFragmentActivity.this, getString(R.string.live_calibrating_title), getString(R.string.live_calibrating_message), true);
                            dialog.show();
                        }
                    } else {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }
                } else if (event.getType() == 11) {
                    // Type 11 clears the values and closes the dialog whatever its payload is.
                    RAZValues();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Sets every detail field to the "na" text. It uses activity-wide findViewById, which finds
     * views inside whichever pager fragments currently exist. Each group is skipped when its first
     * view is missing.
     */
    private void RAZValues() {
        WindooDongleManager donglemanager = WindooDongleManager.getInstance();
        if (donglemanager.dongleIsUNKNOWN()) return; // Nothing to do if no dongle connected
        // Reset all values
        // Speed #################
        if (findViewById(R.id.speedInstant) != null) {
            ((TextView) findViewById(R.id.speedInstant)).setText(R.string.na);
            ((TextView) findViewById(R.id.speedMin)).setText(R.string.na);
            ((TextView) findViewById(R.id.speedAverage)).setText(R.string.na);
            ((TextView) findViewById(R.id.speedMax)).setText(R.string.na);
        }
        // Temperature #################
        if (findViewById(R.id.tempInstant) != null) {
            ((TextView) findViewById(R.id.tempInstant)).setText(R.string.na);
            ((TextView) findViewById(R.id.tempInstant)).setTextColor(getResources().getColor(R.color.graph_text));
            ((TextView) findViewById(R.id.tempMin)).setText(R.string.na);
            ((TextView) findViewById(R.id.tempMax)).setText(R.string.na);
            ((TextView) findViewById(R.id.tempAverage)).setText(R.string.na);
            ((TextView) findViewById(R.id.tempWc)).setText(R.string.na);
        }
        // Humidity #################
        if (donglemanager.isDongleType(WindooDongleManager.WindooType.WINDOO2)) {
            // Humidity fields are cleared for both WINDOO2 and WINDOO3, and pressure fields only
            // for WINDOO3.
            if (findViewById(R.id.humidityInstant) != null) {
                ((TextView) findViewById(R.id.humidityInstant)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityMin)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityMax)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityAverage)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityDp)).setText(R.string.na);
            }
        }
        // Humidity + Pression
        if (donglemanager.isDongleType(WindooDongleManager.WindooType.WINDOO3)) {
            // Same humidity reset as above, followed by the pressure fields, which only this type
            // clears.
            if (findViewById(R.id.humidityInstant) != null) {
                ((TextView) findViewById(R.id.humidityInstant)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityMin)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityMax)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityAverage)).setText(R.string.na);
                ((TextView) findViewById(R.id.humidityDp)).setText(R.string.na);
            }
            // Pression #################
            if (findViewById(R.id.pressureInstant) != null) {
                ((TextView) findViewById(R.id.pressureInstant)).setText(R.string.na);
                ((TextView) findViewById(R.id.pressureQnh)).setText(R.string.na);
            }
        }
    }
}
