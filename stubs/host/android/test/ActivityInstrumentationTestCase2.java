/*
 * Stand-in for android.test.ActivityInstrumentationTestCase2, the device's instrumentation test
 * case. Robolectric is the host here: each test method runs inside a Robolectric sandbox, and
 * getActivity() launches the activity there (created, started and resumed).
 */
package android.test;

import android.app.Activity;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.SandboxClassLoader;

public abstract class ActivityInstrumentationTestCase2<T extends Activity> extends TestCase {

	private static final String TEST_PROPERTY = "android.test.instrumented";

	private final Class<T> activityClass;
	private T activity;

	public ActivityInstrumentationTestCase2(Class<T> activityClass) {
		this.activityClass = activityClass;
	}

	public T getActivity() {
		if (activity == null) {
			activity = Robolectric.buildActivity(activityClass).setup().get();
		}
		return activity;
	}

	/**
	 * Outside the sandbox, hands this test to Robolectric, which runs it again inside one and
	 * reports its failure back here.
	 */
	@Override
	public void runBare() throws Throwable {
		if (getClass().getClassLoader() instanceof SandboxClassLoader) {
			super.runBare();
			return;
		}
		System.setProperty(TEST_PROPERTY, getClass().getName() + "#" + getName());
		final Throwable[] failure = new Throwable[1];
		RunNotifier notifier = new RunNotifier();
		notifier.addListener(new RunListener() {
			@Override
			public void testFailure(Failure f) {
				failure[0] = f.getException();
			}
		});
		new RobolectricTestRunner(Host.class).run(notifier);
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Runs, inside the sandbox, the test named by the system property. */
	public static class Host {
		@Test
		public void run() throws Throwable {
			String[] test = System.getProperty(TEST_PROPERTY).split("#");
			TestCase testCase = (TestCase) Class.forName(test[0]).getDeclaredConstructor().newInstance();
			testCase.setName(test[1]);
			testCase.runBare();
		}
	}
}
