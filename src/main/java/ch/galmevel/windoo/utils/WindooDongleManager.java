/*
 * Tracks whether the audio-jack dongle is plugged in and whether media volume is at its maximum,
 * and starts or stops WaveAnalysis and WaveGenerator to match, prompting the user with dialogs
 * when needed. It is a lazily created singleton that also observes WaveAnalysis; those events
 * upgrade the dongle type, which the capability checks read. On each plug report,
 * checkDongleConnection notifies its own observers, then either raises the volume and calls
 * checkVolume, or resets the type, stops communication and shows the plug dialog. The active flag
 * keeps start and stop from being repeated.
 */
package ch.galmevel.windoo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.utils.eventDetection.EventDetect;
import ch.galmevel.windoo.utils.eventDetection.EventDetectPlugDongle;
import ch.galmevel.windoo.utils.eventDetection.EventDetectVolumeTooLow;
import ch.galmevel.windoo.utils.io.WaveAnalysis;
import ch.galmevel.windoo.utils.io.WaveGenerator;

import java.util.Observable;
import java.util.Observer;

/**
 * The Windoo Dongle Manager
 * Used to handle the plug / unplug action with the associate actions and also to initiate the Windoo Dongle type.
 */
public class WindooDongleManager extends Observable implements Observer {
    final static String TAG = "WindooDongleManager";
    private static WindooDongleManager instance = null;
    private AlertDialog plugJackDialog;
    private AlertDialog volumeUpDialog;
    private WindooType windooType = WindooType.UNKNOWN;
    /**
     * Remembers the last plug state so the unplugged-to-plugged edge can be detected; checkVolume
     * does nothing while it is false.
     */
    private boolean headsetWasConnected = false;
    /**
     * True only between startDongleCommunication and stopDongleCommunication, so callers check it
     * before starting or stopping again.
     */
    private boolean active = false;

    private WindooDongleManager() {
	// Registering here means update receives every WaveAnalysis notification from the moment the
	// singleton exists.
	WaveAnalysis.getInstance().addObserver(this);
    }

    public static WindooDongleManager getInstance() {
	if (instance == null) {
	    instance = new WindooDongleManager();
	}
	return instance;
    }


    /**
     * Used to check if the dongle is plugged
     * If it is not plugged, it will show the dialog
     * @param headsetConnected the plug state of the dongle
     */
    public void checkDongleConnection(Context context, boolean headsetConnected) {
	// A plain Observable drops notifyObservers unless setChanged is called first.
	setChanged();
	notifyObservers(new EventDetectPlugDongle(headsetConnected));

	if (headsetConnected) {
	    if (!headsetWasConnected) {
		//changed edge from unplugged to plugged
		headsetWasConnected = true;
		dismissPlugDialog();
	    }
	    //anyways, turn the volume up and check it
	    soundVolumeUp(context);
	    // headsetWasConnected is already true here, so checkVolume either starts communication at
	    // full volume or shows the volume dialog.
	    checkVolume(context, true);

	} else {

	    // After an unplug every capability check returns false until new WaveAnalysis events raise
	    // the type again.
	    setDongleType(WindooType.UNKNOWN);
	    if (active){
		stopDongleCommunication();
	    }
	    if (headsetWasConnected) {
		//changed edge from plugged to unplugged
		headsetWasConnected = false;
	    }
	    // Only one plug dialog is shown at a time.
	    if (plugJackDialog == null || !plugJackDialog.isShowing()) {
		showPlugDialog(context);
	    }
	    dismissVolumeDialog();

	}

    }

    private void soundVolumeUp(Context context) {
	AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	int lvl = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	int lvlBefore = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	int lvlAfter = -1;
	// Raises one step per pass and stops at the maximum or when a raise leaves the level
	// unchanged; lvlAfter starts at -1 so the first pass always runs. With max 15 and level 12, it
	// loops three times.
	while (audio.getStreamVolume(AudioManager.STREAM_MUSIC)<lvl && lvlBefore!=lvlAfter) {
	    lvlBefore = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
	    lvlAfter = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
    }

    public void checkVolume(Context context, boolean headsetConnected) {
	if (headsetWasConnected) {
	    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    // Any level below maximum counts as too low, so 14 of 15 still stops communication.
	    if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
		if (active) stopDongleCommunication();
		setChanged();
		notifyObservers(new EventDetectVolumeTooLow(true));
		if(volumeUpDialog == null || !volumeUpDialog.isShowing()){
		    showVolumeDialog(context);
		    // The empty sound starts only when a new volume dialog is shown, not on repeated
		    // checks.
		    WaveGenerator.getInstance().startEmptySound();
		}

	    }else {
		if (!active) {
		    startDongleCommunication();
		}
		dismissVolumeDialog();
	    }
	}
    }

    @Override
    public void update(Observable observable, Object object) {

	// Any notification object that is not an EventDetect throws a ClassCastException here.
	EventDetect event = (EventDetect) object;
	// event type 1 resets the dongle type, the others can only upgrade it
	if (event.getType() == 1) {
	    setDongleType(WindooType.UNKNOWN);
	} else {

	    // The type only moves upward: at UNKNOWN, type 4 gives WINDOO2; a later type 2 leaves
	    // WINDOO2 unchanged, and only type 1 brings it back to UNKNOWN.
	    switch (getDongleType()) {
	    case UNKNOWN:
		if (event.getType() == 2 || event.getType() == 3) {
		    setDongleType(WindooType.WINDOO1);
		} else if (event.getType() == 4) {
		    setDongleType(WindooType.WINDOO2);
		} else if (event.getType() == 8) {
		    setDongleType(WindooType.WINDOO3);
		}
		break;
	    case WINDOO1:
		if (event.getType() == 4) {
		    setDongleType(WindooType.WINDOO2);
		} else if (event.getType() == 8) {
		    setDongleType(WindooType.WINDOO3);
		}
		break;
	    case WINDOO2:
		if (event.getType() == 8) {
		    setDongleType(WindooType.WINDOO3);
		}
		break;
	    case WINDOO3:
	    default:
		break;
	    }
	}
    }

    /**
     * Return the dongle type
     * @return return the dongle type
     */
    public synchronized WindooType getDongleType() {
	return windooType;
    }

    public synchronized boolean isDongleType(WindooType windooType) {
	return this.windooType==windooType;
    }

    /**
     * Set the dongle type
     * @param windooType
     */
    public synchronized void setDongleType(WindooType windooType) {
	this.windooType = windooType;
    }

    /**
     * Check if the dongle is UNKNOWN or not
     * @return	true if the dongle is UNKNOWN
     * 			false else
     */
    public synchronized boolean dongleIsUNKNOWN() {
	return this.windooType == WindooType.UNKNOWN;
    }

    /**
     * Pressure needs WINDOO3, humidity WINDOO2 or WINDOO3, and basic measures any known type.
     */
    public boolean isPressureMeasureCapable() {
	return this.windooType==WindooType.WINDOO3;
    }

    public boolean isHumidityMeasureCapable() {
	return this.windooType==WindooType.WINDOO3 || this.windooType==WindooType.WINDOO2;
    }

    public boolean isBasicMeasureCapable() {
	return this.windooType==WindooType.WINDOO3 || this.windooType==WindooType.WINDOO2 || this.windooType==WindooType.WINDOO1;
    }

    private void startDongleCommunication() {
	active = true;
	WaveAnalysis.getInstance().start();
	WaveGenerator.getInstance().start();
    }

    private void stopDongleCommunication() {
	active = false;
	WaveAnalysis.getInstance().stop();
	WaveGenerator.getInstance().stop();
    }

    public void stopAll() {
	// Stops both streams and clears active whatever its current value.
	stopDongleCommunication();
    }

    @SuppressWarnings("deprecation")
    private void showVolumeDialog(Context context) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setTitle(context.getApplicationContext().getString(R.string.alert_sound_title));
	builder.setMessage(context.getApplicationContext().getString(R.string.alert_sound_message));
	volumeUpDialog = builder.create();
	// Touching outside does not close it; dismissVolumeDialog closes it once checkVolume finds the
	// volume at maximum.
	volumeUpDialog.setCanceledOnTouchOutside(false);
	volumeUpDialog.show();
    }

    @SuppressWarnings("deprecation")
    private void showPlugDialog(Context context) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setTitle(context.getApplicationContext().getString(R.string.alert_dongle_title));
	builder.setMessage(context.getApplicationContext().getString(R.string.alert_dongle_message));
	plugJackDialog = builder.create();
	plugJackDialog.show();
    }

    public void dismissVolumeDialog() {
	if(volumeUpDialog != null && volumeUpDialog.isShowing()){
	    volumeUpDialog.cancel();
	}
    }

    public void dismissPlugDialog() {
	if (plugJackDialog != null && plugJackDialog.isShowing()) {
	    plugJackDialog.cancel();
	}
    }

    public enum WindooType {
	UNKNOWN, WINDOO1, WINDOO2, WINDOO3
    }

}
