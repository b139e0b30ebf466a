/*
 * Runs each test against local servers that StandIns starts once, drives the app through Phone by
 * tapping real views, and checks the outcome on screen and in the lines StandIns.received records
 * for every request and event. Each test begins with MainActivity up and English available, and
 * ends with Phone.stop(). received() counts only lines added since the test began, and withRest
 * points the REST client elsewhere for one block before restoring it.
 */
package org.elnolin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.elnolin.model.Language;
import org.elnolin.network.NetworkProvider;
import org.elnolin.network.SocketService;
import org.elnolin.ui.CallActivity;
import org.elnolin.ui.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import com.github.nkzawa.socketio.client.IO;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of the app, started as its users start it, against the stand-in servers of stubs/; then
 * the rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private MainActivity activity;
	/**
	 * Size of StandIns.received when the test started; received() looks only past this index.
	 */
	private int seen;
	/**
	 * Shadow of the most recently created MediaPlayer, caught by the create listener set in
	 * start().
	 */
	private ShadowMediaPlayer ring;

	@BeforeClass
	public static void startServers() throws IOException {
		// Three distinct free ports, one each for the REST, languages and signaling servers,
		// exported as the elnolin.* properties before any activity starts.
		int rest = freePort(), languages = freePort(), signaling = freePort();
		StandIns.start(rest, languages, signaling);
		System.setProperty("elnolin.rest", "http://127.0.0.1:" + rest + "/en/");
		System.setProperty("elnolin.languages", "http://127.0.0.1:" + languages);
		System.setProperty("elnolin.signaling", "http://127.0.0.1:" + signaling);
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void start() throws Exception {
		seen = StandIns.received.size();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ring = shadow);
		activity = Phone.start();
		// Waits so every test begins with the language list loaded and English shown as available.
		awaitAvailable("English");
	}

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	/** How many of the requests and events since the test began contain part. */
	private int received(String part) {
		int count = 0;
		for (String line : new ArrayList<>(StandIns.received).subList(seen, StandIns.received.size())) {
			count += line.contains(part) ? 1 : 0;
		}
		return count;
	}

	private View row(String language) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_languages_list);
		// Only rows the RecyclerView has laid out are its children, so null means the row is not
		// on screen yet, which the until-loops poll for.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.txt_language).equals(language)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String status(String language) {
		return text(row(language), R.id.txt_status);
	}

	private void awaitAvailable(final String language) throws Exception {
		Phone.until(() -> row(language) != null && status(language).equals("available"));
	}

	private NavigationView drawer() {
		return (NavigationView) activity.findViewById(R.id.nav_view);
	}

	private String header(int id) {
		return text(drawer().getHeaderView(0), id);
	}

	private void select(int item) {
		drawer().getMenu().performIdentifierAction(item, 0);
	}

	private AlertDialog dialog(final String tag) throws Exception {
		// The fragment is found as soon as it is committed, but its dialog exists only after
		// onCreateDialog, so both are awaited.
		Phone.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private void login(String password) throws Exception {
		// Done once exactly one login request with this password has reached the REST server.
		login(password, () -> received("task=loginFromApp&login=maria&password=" + password) == 1);
	}

	private void login(String password, Callable<Boolean> done) throws Exception {
		select(R.id.nav_change_auth_state);
		AlertDialog dialog = dialog("AUTH_DIALOG");
		((EditText) dialog.findViewById(R.id.et_user_name)).setText("maria");
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		// Clicking the real OK button runs the dialog's listener, as a user's tap does.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.until(done);
		// Another 100 ms, four steps, lets the response reach the drawer before the caller
		// asserts.
		Phone.idle(100);
	}

	private interface Steps {
		void run() throws Exception;
	}

	/** Runs steps with the REST server at path on its port, or on a free port where path is null. */
	private static void withRest(String path, Steps steps) throws Exception {
		String rest = System.getProperty("elnolin.rest");
		System.setProperty("elnolin.rest", path == null ? "http://127.0.0.1:" + freePort() + "/en/" : rest.replace("/en/", path));
		try {
			// init rebuilds the network client from the changed property; finally restores and
			// rebuilds it even when steps fail, so later tests see the normal server.
			NetworkProvider.init();
			steps.run();
		} finally {
			System.setProperty("elnolin.rest", rest);
			NetworkProvider.init();
		}
	}

	/** Waits for a toast with text. */
	private static void toast(String text) throws Exception {
		Phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private CallActivity awaitCall() throws Exception {
		// Phone.activities keeps the front activity first, so this waits for the call screen to
		// come to the front.
		Phone.until(() -> Phone.activities.peek().get() instanceof CallActivity);
		return (CallActivity) Phone.activities.peek().get();
	}

	@Test
	public void languagesLoadOnStartRefreshDrawerAndNetwork() throws Exception {
		View english = row("English");
		// Working time and status come with the first list request; the flag image loads later,
		// hence the 250 ms wait.
		assertEquals("08:00 - 20:00", text(english, R.id.txt_working_time));
		assertEquals("not available", status("German"));
		Phone.idle(250);
		assertNotNull(((ImageView) english.findViewById(R.id.iv_flag_icon)).getDrawable());
		assertEquals(1, received("task=getlanguageslist"));

		// Each refresh path, the button, the drawer item and a Wi-Fi connect broadcast, adds
		// exactly one list request: two, three, four.
		activity.findViewById(R.id.fab).performClick();
		Phone.until(() -> received("task=getlanguageslist") == 2);
		select(R.id.nav_languages);
		Phone.until(() -> received("task=getlanguageslist") == 3);
		Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		network.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(network);
		Phone.until(() -> received("task=getlanguageslist") == 4);

		// With REST pointed at /down/, a refresh ends in the error toast.
		withRest("/down/", () -> {
			activity.findViewById(R.id.fab).performClick();
			toast("Unable to get languages list");
		});
	}

	@Test
	public void availabilityFollowsTheInterpretersOnlineUntilThePause() throws Exception {
		awaitAvailable("Sign language");
		assertEquals("available", status("English"));
		assertEquals("not available", status("German"));
		assertEquals("not available", status("French"));

		// Pausing the front activity stops SocketService; the stop is read before any step can
		// consume it.
		Phone.activities.peek().pause();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(SocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Phone.activities.peek().resume();

		String languages = System.getProperty("elnolin.languages");
		// With the languages URL on a port nobody listens on, a full create, start and destroy
		// must leave no gotAnswer listener on the socket for that URL.
		System.setProperty("elnolin.languages", "http://127.0.0.1:" + freePort());
		try {
			Robolectric.buildService(SocketService.class, new Intent(SocketService.COMMAND_START)).create().startCommand(0, 1).destroy();
			assertFalse(IO.socket(System.getProperty("elnolin.languages")).hasListeners("gotAnswer"));
		} finally {
			System.setProperty("elnolin.languages", languages);
		}
	}

	@Test
	public void loginFillsTheDrawerAndLogoutClearsIt() throws Exception {
		// A wrong password still sends one request but leaves the guest header and hides the call
		// log.
		login("wrong");
		assertEquals("Please log in", header(R.id.user_name));
		assertEquals("Balance: sign in to see it", header(R.id.user_balance));
		assertFalse(drawer().getMenu().findItem(R.id.nav_call_log).isVisible());
		// With REST at /down/, the login's done condition is the error toast rather than a request
		// count.
		withRest("/down/", () -> login("secret", () -> "Unable to log in".equals(ShadowToast.getTextOfLatestToast())));

		login("secret");
		assertEquals("Name: Maria", header(R.id.user_name));
		assertEquals("ID: 7", header(R.id.user_id));
		assertEquals("Balance: 12.50$", header(R.id.user_balance));
		assertTrue(drawer().getMenu().findItem(R.id.nav_call_log).isVisible());
		assertEquals("Log out", drawer().getMenu().findItem(R.id.nav_change_auth_state).getTitle().toString());

		// The same menu item, now titled Log out, clears the header back to guest.
		select(R.id.nav_change_auth_state);
		assertEquals("Please log in", header(R.id.user_name));
		assertEquals("ID: guest", header(R.id.user_id));
		assertFalse(drawer().getMenu().findItem(R.id.nav_call_log).isVisible());
	}

	@Test
	public void callingAnAvailableInterpreterRingsUntilTheAnswerOpensTheCall() throws Exception {
		awaitAvailable("Sign language");
		// A click on English opens the login dialog instead of calling, and no progress shows.
		row("English").performClick();
		assertNotNull(dialog("AUTH_DIALOG"));
		assertEquals(View.GONE, activity.findViewById(R.id.lyt_progress).getVisibility());

		// Once SocketService is connected, Sign language rings: progress is shown and the ringtone
		// player is started.
		SocketService.establishConnectionWithServer(activity);
		Phone.idle(100);
		row("Sign language").performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_progress).getVisibility());
		assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());
		CallActivity call = awaitCall();
		// Only the Sign language call command went out, and the call screen gets 3 as its
		// CALL_COMMAND_LID_EXTRA.
		assertEquals(1, received("call online sign"));
		assertEquals(0, received("call online english"));
		assertEquals(3, call.getIntent().getIntExtra(SocketService.CALL_COMMAND_LID_EXTRA, -1));
	}

	@Test
	public void cancellingARingingCallStopsTheRingAndTheAnswer() throws Exception {
		awaitAvailable("Sign language");
		row("Sign language").performClick();
		// Cancel while ringing hides progress, stops the ring and sends the cancel command; 3500
		// ms later, 140 steps, the main screen is still in front, so no call opened.
		activity.findViewById(R.id.disconnect_fab).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.lyt_progress).getVisibility());
		assertEquals(ShadowMediaPlayer.State.STOPPED, ring.getState());
		Phone.until(() -> received("userCancelled answering sign") > 0);
		Phone.idle(3500);
		assertTrue(Phone.activities.peek().get() instanceof MainActivity);
	}

	@Test
	public void noInterpreterOnlineAsksForAnEmail() throws Exception {
		row("German").performClick();
		AlertDialog dialog = dialog("ASK_EMAIL_DIALOG");
		((EditText) dialog.findViewById(R.id.et_email)).setText("ann@example.org");
		// The typed address goes out in one queueEmail request and is confirmed by a toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("Your e-mail is in the queue");
		assertEquals(1, received("task=queueEmail&email=ann"));

		// With nothing listening on the REST port, the same steps end in the network_delayed
		// toast.
		withRest(null, () -> {
			row("German").performClick();
			AlertDialog offline = dialog("ASK_EMAIL_DIALOG");
			((EditText) offline.findViewById(R.id.et_email)).setText("ann@example.org");
			offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			toast(activity.getString(R.string.network_delayed));
		});
	}

	@Test
	public void callLogListsTheChargedCalls() throws Exception {
		login("secret");
		// A callback that ignores the result; only the requests reaching the server matter.
		retrofit2.Callback<Object> ignored = new retrofit2.Callback<Object>() {
			@Override
			public void onResponse(retrofit2.Call<Object> call, retrofit2.Response<Object> response) {
			}

			@Override
			public void onFailure(retrofit2.Call<Object> call, Throwable t) {
			}
		};
		// Two charges for one call, at time 0 and time 30, make the log row show a 30 s duration.
		NetworkProvider.getInstance().sendStats(0, "7", "4", "t-7-maria", ignored);
		Phone.until(() -> received("task=chargeUser&userid=7&time=0&pair_id=4") == 1);
		NetworkProvider.getInstance().sendStats(30, "7", "4", "t-7-maria", ignored);
		Phone.until(() -> received("task=chargeUser&userid=7&time=30&pair_id=4") == 1);

		// A zone where the call began at 14 or 15 o'clock, which a 12-hour clock shows as 02 or 03.
		TimeZone zone = TimeZone.getDefault();
		// An offset of 15 minus the current UTC hour puts local time at 15: at 09 UTC the offset
		// is +6. It always lies between -8 and +15, inside ZoneOffset's ±18 range.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - (int) (System.currentTimeMillis() / 3600000 % 24))));
		try {
			select(R.id.nav_call_log);
			Phone.until(() -> row("German - French") != null);
		} finally {
			TimeZone.setDefault(zone);
		}
		View call = row("German - French");
		assertTrue(text(call, R.id.txt_time_start).matches("Call start: \\d\\d\\.\\d\\d\\.\\d\\d, 1[45]:\\d\\d"));
		assertEquals("(Duration: 30 s)", text(call, R.id.txt_duration));

		withRest("/down/", () -> {
			select(R.id.nav_call_log);
			toast("Unable to get call log");
		});
	}

	@Test
	public void feedbackOpensAnEmailChooserOrSaysThereIsNoEmailApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		select(R.id.nav_send_feedback);
		// The chooser wraps the mail intent, whose data carries the feedback address as its
		// scheme-specific part.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("support@feedback.example",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

		// checkActivities(true) makes startActivity throw for intents nothing resolves, as with no
		// mail app installed, and the app answers with the toast.
		shadowOf(app).checkActivities(true);
		select(R.id.nav_send_feedback);
		assertEquals("There is no e-mail app installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aVideoAnswerTakesTheScreenUntilTheDisconnectButton() throws Exception {
		awaitAvailable("Sign language");
		row("Sign language").performClick();
		CallActivity call = awaitCall();
		Phone.until(() -> call.getFragmentManager().findFragmentById(R.id.call_fragment_container) != null);
		// Renderer 0 is the remote video across the full width of 100; renderer 1 is the local
		// preview at x 72, 25 wide, so it ends at 97.
		VideoRendererGui.YuvImageRenderer remote = VideoRendererGui.renderers.get(0);
		VideoRendererGui.YuvImageRenderer local = VideoRendererGui.renderers.get(1);
		assertEquals(100, remote.width);
		assertEquals(72, local.x);
		assertEquals(25, local.width);
		Phone.idle(100);
		assertEquals("The interpreter's video is on",
				((TextView) ((ViewGroup) call.findViewById(R.id.call_fragment_container)).getChildAt(0)).getText().toString());
		MediaStream again = new MediaStream("ARDAMS");
		again.addTrack(new VideoTrack("ARDAMSv0", null));
		// Removing and re-adding the remote stream at endpoint 1 must still leave a single view in
		// the call container.
		call.onRemoveRemoteStream(1);
		call.onAddRemoteStream(again, 1);
		Phone.idle(100);
		assertEquals(1, ((ViewGroup) call.findViewById(R.id.call_fragment_container)).getChildCount());

		call.findViewById(R.id.disconnect_fab).performClick();
		Phone.until(() -> Phone.activities.peek().get() == activity);
	}

	@Test
	public void anAudioAnswerChargesASignedInUserEveryTenSecondsUntilDisconnected() throws Exception {
		login("secret");
		row("English").performClick();
		CallActivity call = awaitCall();
		// The first charge, at time 0, carries the signed-in token, and the English answer opens
		// no call fragment.
		Phone.until(() -> received("task=chargeUser&userid=7&time=0&pair_id=1&authToken=t-7-maria") == 1);
		assertNull(call.getFragmentManager().findFragmentById(R.id.call_fragment_container));
		// The second charge comes at time 10, and by then exactly two have been sent.
		Phone.until(() -> received("task=chargeUser&userid=7&time=10&pair_id=1") == 1);
		assertEquals(2, received("task=chargeUser"));

		// A DISCONNECTED status closes the call screen and shows the status as a toast.
		call.onStatusChanged("DISCONNECTED");
		Phone.until(() -> Phone.activities.peek().get() == activity);
		assertEquals("DISCONNECTED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speakerIsOnUnlessAWiredHeadsetIsIn() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// With no wired headset the speaker is on; pausing and resuming makes the app check the
		// headset again.
		assertTrue(audio.isSpeakerphoneOn());
		audio.setWiredHeadsetOn(true);
		Phone.activities.peek().pause().resume();
		assertFalse(audio.isSpeakerphoneOn());

		activity.startActivity(new Intent(activity, CallActivity.class).putExtra(SocketService.CALL_COMMAND_LID_EXTRA, 3));
		CallActivity call = awaitCall();
		// Plug broadcasts with state 1 and then 0 turn the speaker off with MODE_IN_CALL, then
		// back on with MODE_IN_COMMUNICATION.
		call.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Phone.idle(100);
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		audio.setWiredHeadsetOn(false);
		call.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Phone.idle(100);
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
	}

	@Test
	public void eachTaskHasItsCallAndCancelCommandsAndOthersHaveNone() {
		String[][] commands = {
				{SocketService.TASK_ID_CONNECTED_ENGLISH_USERS, "online english", "answering english"},
				{SocketService.TASK_ID_CONNECTED_GERMAN_USERS, "online german", "answering german"},
				{SocketService.TASK_ID_CONNECTED_SIGN_USERS, "online sign", "answering sign"},
				{SocketService.TASK_ID_CONNECTED_FRENCH_USERS, "online french", "answering french"}};
		Language language = new Language();
		for (String[] command : commands) {
			// Each of the four tasks maps to its own call and cancel commands.
			language.task = command[0];
			assertEquals(command[1], language.getCallCommand());
			assertEquals(command[2], language.getCallCancelCommand());
		}
		// A null or unknown task makes both methods throw IllegalStateException.
		for (String task : new String[]{null, "CONNECTED_SPANISH_USERS"}) {
			language.task = task;
			try {
				language.getCallCommand();
				fail();
			} catch (IllegalStateException expected) {
			}
			try {
				language.getCallCancelCommand();
				fail();
			} catch (IllegalStateException expected) {
			}
		}
	}

	@Test
	public void onlyASignedInUserIsCharged() throws Exception {
		// A call opened without login: starting the chronometer sets no tick listener, so nothing
		// runs on its ticks.
		activity.startActivity(new Intent(activity, CallActivity.class).putExtra(SocketService.CALL_COMMAND_LID_EXTRA, 1));
		CallActivity call = awaitCall();
		call.startChronometer();
		Phone.idle(100);
		assertNull(((Chronometer) call.findViewById(R.id.chronometer)).getOnChronometerTickListener());
	}
}
