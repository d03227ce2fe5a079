/*
 * Application subclass that keeps a settable path string and hands out one shared analytics
 * tracker, which is created on first request.
 */
package ch.galmevel.windoo.activity.main;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Instance of Application used to manage the Google Analytics Tracker
 */
public class MyApplication extends Application {

	private String path;

	public MyApplication() {
		super();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	Tracker tracker;

	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	/**
	 * Synchronized so concurrent first calls build only one tracker; every later call returns that
	 * same instance.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(PROPERTY_ID);
		}
		return tracker;
	}

}
