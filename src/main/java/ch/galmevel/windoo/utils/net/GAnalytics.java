/*
 * Sends analytics hits through the application's tracker: event hits that summarise a measure's
 * readings, and screen-view hits. A single instance, created lazily, holds a number formatter
 * fixed at two fraction digits that every event label reuses.
 */
package ch.galmevel.windoo.utils.net;

import android.content.Context;

import ch.galmevel.windoo.activity.main.MyApplication;
import ch.galmevel.windoo.model.Measure;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;

public class GAnalytics {

	static final String STAT_CATEGORY_TAG = "Measurements";
	private static GAnalytics instance = null;
	private NumberFormat formatter;
	
	public static GAnalytics getInstance() {
		if(instance==null) {
			instance = new GAnalytics();
		}
		return instance;
	}

	private GAnalytics() {
		formatter = NumberFormat.getInstance();
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
	}
	
	/**
	 * Builds the label from wind and temperature, adding humidity and pressure only when present;
	 * for example, wind 3.5 and temperature 12 give W:3.50|T:12.00 in a locale that uses a dot
	 * separator.
	 */
	public void analyticsEvent(Context context, Measure mes, String actionTag) {
		String labelTag = "";
		labelTag += "W:"+formatter.format(mes.getWind());
		labelTag += "|T:"+formatter.format(mes.getTemperature());
		if(mes.hasHumidity()) labelTag += "|H:"+formatter.format(mes.getHumidity());
		if(mes.hasPressure()) labelTag += "|P:"+formatter.format(mes.getPressure());
		

		// The context must be the MyApplication instance, or the cast throws.
		Tracker tracker = ((MyApplication) context).getTracker();
		tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory(STAT_CATEGORY_TAG)
	    	.setAction(actionTag)
	    	.setLabel(labelTag)
	    	.build());		
	}
	
	public void analyticsScreenView(Context context, String screenName) {
	    Tracker tracker = ((MyApplication) context).getTracker();
	    tracker.setScreenName(screenName);
	    tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
