/*
 * Drives the app under Robolectric: launch pushes activities onto a stack, and each step consumes
 * the service and activity requests the app has made and pops a finished activity. It then sleeps
 * 25 ms of real time and advances the main looper by 25 ms. Tests call start once, wait through
 * until or idle, and end with stop, so no activity or service outlives the test.
 */
package org.elnolin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewRootImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric, which records what the app starts and runs none of it: this
 * runs the services and activities that the app starts or stops, plays its sounds, and lets the
 * main looper run beside the app's network threads.
 */
public class Phone {
	/**
	 * Running services by class name; a repeated start reuses the entry, so create runs once per
	 * service until it is stopped.
	 */
	private static final Map<String, ServiceController<?>> services = new HashMap<>();
	/** The app's activities, the one in front first. */
	public static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Shared by all services, so every startCommand gets a new, larger id.
	 */
	private static int startId;

	/** Starts the manifest's launcher activity, as the phone's home screen does. */
	public static <T extends Activity> T start() throws Exception {
		ShadowLog.stream = System.out;
		// Every sound the app loads gets empty media info, so its players can be prepared and
		// started without real files.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource dataSource) -> new ShadowMediaPlayer.MediaInfo());
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return launch(launcher);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// The front activity is paused before setup() creates, starts and resumes the new one on
		// top of it.
		if (!activities.isEmpty()) {
			activities.peek().pause();
		}
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		activities.push(Robolectric.buildActivity(activity, intent).setup());
		// The window manager's word that the window shows, which views such as Chronometer wait for.
		((ViewRootImpl) activities.peek().get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
		return (T) activities.peek().get();
	}

	/** Closes the app's activities, the front one first, and ends the services it leaves. */
	public static void stop() throws Exception {
		// Each pass finishes the front activity and lets step pop it and resume the next; the
		// extra step afterwards handles services the closing activities stopped.
		while (!activities.isEmpty()) {
			activities.peek().get().finish();
			step();
		}
		step();
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
		services.clear();
	}

	/** Lets the phone run for millis. */
	public static void idle(long millis) throws Exception {
		// Runs millis divided by 25 steps, rounded up: idle(100) is four steps and idle(3500) is
		// 140.
		for (long step = 0; step < millis; step += 25) {
			step();
		}
	}

	/** Lets the phone run until done, for twenty seconds at most. */
	public static void until(Callable<Boolean> done) throws Exception {
		// At most 800 steps of 25 ms, the twenty seconds; done is checked once more after the
		// loop, so the last step still counts.
		for (int step = 0; step < 800 && !done.call(); step++) {
			step();
		}
		if (!done.call()) {
			throw new AssertionError("still waiting after 20 s");
		}
	}

	private static void step() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication phone = shadowOf(app);
		Intent intent;
		// Stops are handled before starts, so a stop followed by a restart in one step leaves a
		// freshly created service.
		while ((intent = phone.getNextStoppedService()) != null) {
			ServiceController<?> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		while ((intent = phone.getNextStartedService()) != null) {
			// The service class comes from resolving the intent, which need not name a component.
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			ServiceController<?> service = services.get(info.serviceInfo.name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), intent).create();
				services.put(info.serviceInfo.name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = phone.getNextStartedActivity()) != null) {
			// Only intents naming a component of this package launch; others are consumed here and
			// ignored.
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				launch(intent);
			}
		}
		// Only the front activity is checked, so at most one activity is popped per step, and the
		// one below it is then resumed.
		if (!activities.isEmpty() && activities.peek().get().isFinishing()) {
			activities.pop().pause().stop().destroy();
			if (!activities.isEmpty()) {
				activities.peek().resume();
			}
		}
		// The real sleep gives network threads time to deliver, and the looper then runs what they
		// posted plus 25 ms of delayed work.
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
	}
}
