/*
 * Stand-in for android.test.ActivityInstrumentationTestCase2, the device's instrumentation test
 * case. Robolectric is the host here. As on a device, where every test of a run shares one
 * application process, all such tests run one after the other inside a single Robolectric
 * application; getActivity() launches the activity there (created, started and resumed). That
 * application lasts as long as the test process, which pom.xml starts for each test class.
 */
package android.test;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.SandboxClassLoader;

public abstract class ActivityInstrumentationTestCase2<T extends Activity> extends TestCase {

	/** Key, in the system properties, of the queue that hands tests to the instrumented process. */
	private static final String QUEUE = "android.test.instrumentation";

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
	 * Outside the sandbox, hands this test to the instrumented process (started on the first
	 * test) and throws what the test threw there.
	 */
	@Override
	public void runBare() throws Throwable {
		if (getClass().getClassLoader() instanceof SandboxClassLoader) {
			super.runBare();
			return;
		}
		BlockingQueue<Object[]> tests = instrumentation();
		SynchronousQueue<Object> reply = new SynchronousQueue<Object>();
		tests.put(new Object[] { getClass().getName(), getName(), reply });
		Object result = reply.take();
		if (result instanceof Throwable) {
			throw (Throwable) result;
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized BlockingQueue<Object[]> instrumentation() throws Exception {
		BlockingQueue<Object[]> tests = (BlockingQueue<Object[]>) System.getProperties().get(QUEUE);
		if (tests == null) {
			tests = new SynchronousQueue<Object[]>();
			System.getProperties().put(QUEUE, tests);
			final BlockingQueue<Object[]> queue = tests;
			final RobolectricTestRunner runner = new RobolectricTestRunner(Host.class);
			Thread process = new Thread(new Runnable() {
				public void run() {
					// The host only returns if the application could not start: each test then gets why.
					final Throwable[] failure = { new IllegalStateException("instrumentation ended") };
					RunNotifier notifier = new RunNotifier();
					notifier.addListener(new RunListener() {
						@Override
						public void testFailure(Failure f) {
							failure[0] = f.getException();
						}
					});
					runner.run(notifier);
					try {
						while (true) {
							((SynchronousQueue<Object>) queue.take()[2]).put(failure[0]);
						}
					} catch (InterruptedException e) {
						// the test run is over
					}
				}
			}, "instrumentation");
			process.setDaemon(true);
			process.start();
		}
		return tests;
	}

	/** The instrumented process: runs, in one application, each test it is handed. */
	public static class Host {
		@SuppressWarnings("unchecked")
		@Test
		public void run() throws Exception {
			BlockingQueue<Object[]> tests = (BlockingQueue<Object[]>) System.getProperties().get(QUEUE);
			while (true) {
				Object[] test = tests.take();
				Object result = Boolean.TRUE;
				try {
					TestCase testCase = (TestCase) Class.forName((String) test[0]).getDeclaredConstructor().newInstance();
					testCase.setName((String) test[1]);
					testCase.runBare();
				} catch (Throwable t) {
					result = t;
				}
				((SynchronousQueue<Object>) test[2]).put(result);
			}
		}
	}
}
