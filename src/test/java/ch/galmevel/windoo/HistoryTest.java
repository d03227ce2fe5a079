/*
 * Exercises the History list that MainActivity shows from the drawer, over measures created
 * through saved. One test checks each row's title, relative age, published icon and thumbnail, and
 * that clicking a row starts CaptureViewActivity with that measure. The other long-presses a row
 * into the list's contextual action mode and deletes it. It then checks that the list, the stored
 * rows and the picture file lose it only after the confirmation dialog's positive button is
 * clicked.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.activity.shared.CaptureViewActivity;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.model.MeasuresDataSource;
import ch.galmevel.windoo.utils.WindooFileManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class HistoryTest extends AppTestBase {

	@Test
	public void listsMeasuresNewestFirstAndOpensTheirDetails() throws Exception {
		Measure older = saved(7.2, 27, 120, null);
		Measure latest = saved(36, -5, 5, "abc-1");
		MeasuresDataSource db = new MeasuresDataSource(app);
		db.open();
		// updateMeasure gives only the newest measure an id of 9; the older one never gets one, so
		// only the newest row shows the cloud and the older one's icon is transparent.
		db.updateMeasure(latest.getLocalId(), 9);
		MainActivity main = launch();
		ListView list = history(main);
		// Position 0 is the newest: saved 5 minutes ago comes before 120 minutes ago, which the
		// row shows as 2 hours ago.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("-5.0 °C / 36.0 km/h", text(row, R.id.historyTitle));
		assertEquals("5 minutes ago", text(row, R.id.historyDetails));
		assertEquals(R.drawable.ic_action_cloud, drawn(row, R.id.historyPublished));
		ImageView thumbnail = (ImageView) row.findViewById(R.id.historyImage);
		// The thumbnail appears asynchronously, so the test polls until a bitmap is set; its
		// intrinsic width is then 80.
		waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
		assertEquals(80, thumbnail.getDrawable().getIntrinsicWidth());
		row = list.getAdapter().getView(1, null, list);
		assertEquals("27.0 °C / 7.2 km/h", text(row, R.id.historyTitle));
		assertEquals("2 hours ago", text(row, R.id.historyDetails));
		assertEquals(R.drawable.no_picture, drawn(row, R.id.historyImage));
		assertEquals(android.R.color.transparent, drawn(row, R.id.historyPublished));
		// Position 1 is the older measure; the started intent carries it as the parcelable extra
		// "measure", matched by local id.
		list.performItemClick(row, 1, 1);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureViewActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(older.getLocalId(), ((Measure) details.getParcelableExtra("measure")).getLocalId());
	}

	@Test
	public void longPressSelectsAndDeleteRemovesRowsRecordsAndPhotos() throws Exception {
		Measure older = saved(7.2, 27, 120, null);
		saved(36, -5, 5, "abc-2");
		MainActivity main = launch();
		ListView list = history(main);
		// a long press on the newest row
		View first = list.getChildAt(0);
		// Only ACTION_DOWN is sent, with no UP, so idling the looper for a second lets the press
		// outlast the long-press timeout and the list starts its choice action mode.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first.getWidth() / 2f, first.getHeight() / 2f, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The action mode is read from ListView's private mChoiceActionMode field, since nothing
		// public hands it to the test.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertEquals(app.getString(R.string.one_item_selected), mode.getTitle());
		mode.getMenu().performIdentifierAction(R.id.menu_item_delete, 0);
		// Delete only asks first: the count stays 2 until the dialog is confirmed.
		assertEquals(2, list.getCount());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getCount());
		assertEquals(1, rows().size());
		assertEquals(older.getLocalId(), rows().get(0).getLocalId());
		// The deleted measure's photo, filed under its picture id, is removed too.
		assertFalse(WindooFileManager.getInstance().getFilePicture("abc-2").exists());
	}

	/** The user opens History from the drawer. */
	private ListView history(MainActivity main) throws InterruptedException {
		pick(main, 1);
		return (ListView) main.findViewById(android.R.id.list);
	}

	/**
	 * Resource id of the drawable shown by an image view in a row, through icon.
	 */
	private static int drawn(View row, int id) {
		return icon((ImageView) row.findViewById(id));
	}
}
