/*
 * Handles each broadcast it receives by asking the shared dongle manager to recheck the dongle
 * connection, passing false.
 */
package ch.galmevel.windoo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioBecomingNoisyReveiver extends BroadcastReceiver {

	static final String TAG = "AudioBecomingNoisyReveiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WindooDongleManager.getInstance().checkDongleConnection(context, false);
	}

}
