// Stands in for the phone: with the measures server running and the dongle plugged in, it starts
// the app from its launcher intent, lets it run a few seconds, then prints the readings the Live
// screen shows and writes the screen to target/live.png. A start, not a test: it asserts nothing.
// Run: mvn -q test -Dtest=Phone
package ch.galmevel.windoo.standins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import ch.galmevel.windoo.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MeasuresServer server = new MeasuresServer(context.getString(R.string.url_server));
		server.start();
		new Dongle(990.0, 1000.0, 8000.0, 10000.0).plugIn(context);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		int[][] readings = { { R.id.wind, R.id.windUnit }, { R.id.temp, R.id.tempUnit },
				{ R.id.humidity, R.id.humidityUnit }, { R.id.pressure, R.id.pressureUnit } };
		for (int[] reading : readings) {
			System.out.println(context.getResources().getResourceEntryName(reading[0]) + ": "
					+ ((TextView) activity.findViewById(reading[0])).getText() + " "
					+ ((TextView) activity.findViewById(reading[1])).getText());
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/live.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screen: target/live.png");
		activity.finish();
		server.stop();
	}
}
