package ch.galmevel.windoo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the headset jack's plug state (extra "state": 1 plugged, 0 unplugged) to the dongle
 * manager. The broadcast is sticky, so registering delivers the current state at once.
 */
public class HeadsetReceiver extends BroadcastReceiver {
	final static String TAG = "HeadsetReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		WindooDongleManager.getInstance().checkDongleConnection(context, intent.getIntExtra("state", 0) == 1);
	}
}
