package ch.galmevel.windoo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Used to detect any audio change and to check the volume needed by the dongle
 *
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    final static String TAG = "MediaButtonReceiver"; 
    @Override
    public void onReceive(Context context, Intent intent) {
	// checkVolume acts only when the manager last saw the dongle plugged in, whatever the second
	// argument is.
	WindooDongleManager.getInstance().checkVolume(context, false);

    }
}
