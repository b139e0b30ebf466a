/*
 * Started service that holds one socket.io connection and bridges it to the rest of the app. A
 * COMMAND_START intent creates and connects the socket, attaches event listeners and registers
 * local broadcast receivers. makeACall and cancelACall post local broadcasts, and those receivers
 * turn them into call and userCancelled emits. Status events for the four language tasks are
 * rebroadcast as ACTION_USER_STATE_CHANGED, and a gotAnswer event opens CallActivity. COMMAND_STOP
 * or disconnectFromServer ends the service, and onDestroy then releases the socket and the
 * receivers.
 */
package org.elnolin.network;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import org.elnolin.model.Language;
import org.elnolin.ui.CallActivity;

public class SocketService extends Service {

	private static final String TAG = "SOCKET_SERVICE";

	/**
	 * COMMAND_START and COMMAND_STOP are intent actions read by onStartCommand.
	 * ACTION_CALL_TO_USER and ACTION_CALL_CANCEL are local broadcast actions.
	 */
	public static final String COMMAND_START = "START_SOCKET_SERVICE";
	public static final String COMMAND_STOP = "STOP_SOCKET_SERVICE";
	public static final String CALL_COMMAND_EXTRA = "CALL_COMMAND_EXTRA";
	public static final String CALL_COMMAND_LID_EXTRA = "LANGUAGE_ID";
	public static final String ACTION_CALL_TO_USER = "ACTION_CALL_TO_USER";
	public static final String ACTION_CALL_CANCEL = "ACTION_CALL_CANCEL";
	public static final String EXTRA_MESSAGE = "org.elnolin.MESSAGE";
	public static final String USER_STATUS = "org.elnolin.ui.USER_STATUS";
	public static final String USER_LANGUAGE_ID = "org.elnolin.ui.USER_LANGUAGE";

	/**
	 * These ids serve both as socket event names in connectToNode and as the task values that
	 * Language matches.
	 */
	public static final String TASK_ID_CONNECTED_ENGLISH_USERS = "CONNECTED_ENGLISH_USERS";
	public static final String TASK_ID_CONNECTED_GERMAN_USERS = "CONNECTED_GERMAN_USERS";
	public static final String TASK_ID_CONNECTED_SIGN_USERS = "CONNECTED_SIGN_USERS";
	public static final String TASK_ID_CONNECTED_FRENCH_USERS = "CONNECTED_FRENCH_USERS";

	public static final String ACTION_USER_STATE_CHANGED = "org.elnolin.ui.ACTION_USER_STATE_CHANGED";

	private Socket mSocket;
	/**
	 * Static so that makeACall, which runs without a service instance, can store the language id
	 * that a later gotAnswer passes to CallActivity; it may be null.
	 */
	public static Integer sCurrentLanguageId;
	/**
	 * Time in milliseconds of the last accepted answer. The start value of -1 always lets the
	 * first answer through.
	 */
	private static long sLastConnectedInterpreter = -1;

	/**
	 * Runs on every connect event: it joins the visitor room and requests its id, and mOnGotId
	 * only logs the reply.
	 */
	private Emitter.Listener socketConnected = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, "socketConnected ");
			mSocket.emit("switchRoom", "visitor");
			mSocket.emit("getMyId");
		}
	};

	/**
	 * Binding is unsupported, so the service is driven only through startService and stopService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {

		// off() removes every listener before disconnecting, so no handler runs during teardown. A
		// socket that is still connecting or reconnecting is closed too.
		if (mSocket != null) {
			mSocket.off();
			mSocket.disconnect();
			mSocket.close();
			mSocket = null;
		}

		// Undoes the registrations made in openSocketConnection so that no receiver outlives the
		// service.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(mCallCommandListener);
		localBroadcastManager.unregisterReceiver(mCallCancelListener);

		super.onDestroy();
	}

	/**
	 * START_STICKY lets the system restart a killed service with a null intent. The null check
	 * skips that intent, so no socket is built until another COMMAND_START arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "+onStartCommand : " + intent);

		if (intent != null) {
			if (COMMAND_START.equals(intent.getAction())) {
				Log.d(TAG, "+onStartCommand : " + "COMMAND_START_TRACKING");
				if (mSocket == null)
					establishConnectionWithServer();
			} else if (COMMAND_STOP.equals(intent.getAction())) {
				Log.d(TAG, "-onStartCommand : " + "COMMAND_STOP_TRACKING");
				stopTracking();
			}
		}

		return START_STICKY;
	}

	/**
	 * stop calls stopSelf, and the teardown itself happens in onDestroy.
	 */
	private void stopTracking() {
		stop();
	}

	/**
	 * Addresses the service by action name within this package, unlike disconnectFromServer, which
	 * names the class.
	 */
	public static void establishConnectionWithServer(Context context) {
		Intent intent = new Intent(COMMAND_START);
		intent.setPackage(context.getPackageName());

		context.startService(intent);
	}

	/**
	 * Stopping the service leads to onDestroy, the same end point that COMMAND_STOP reaches.
	 */
	public static void disconnectFromServer(Context context) {
		Log.d(TAG, "disconnectFromServer");

		Intent intent = new Intent(context, SocketService.class);
		intent.setPackage(context.getPackageName());

		context.stopService(intent);
	}

	/**
	 * The first COMMAND_START builds the socket and registers the listeners and receivers; later
	 * ones find the socket and leave it.
	 */
	private void establishConnectionWithServer() {
		try {
			// The address comes from the elnolin.languages system property, or a built-in default
			// when the property is unset.
			mSocket = IO.socket(System.getProperty("elnolin.languages", "https://languages.interp-service.example"));
		} catch (URISyntaxException e) {
		}
		openSocketConnection();
	}

	private void openSocketConnection() {
		Log.d(TAG, "Open socket");
		connectToNode();

		// The receivers listen on the in-process local bus, so they get the LocalBroadcastManager
		// posts from makeACall and cancelACall.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(mCallCommandListener, new IntentFilter(ACTION_CALL_TO_USER));
		localBroadcastManager.registerReceiver(mCallCancelListener, new IntentFilter(ACTION_CALL_CANCEL));
	}

	public void connectToNode() {
		Log.d(TAG, "connectToNode");

		// Listeners are attached before connect() so that events arriving right after the
		// connection are handled.
		mSocket.on(Socket.EVENT_CONNECT, socketConnected);
		mSocket.on(TASK_ID_CONNECTED_ENGLISH_USERS, mOnConnectedEnglishUsers);
		mSocket.on(TASK_ID_CONNECTED_GERMAN_USERS, mOnConnectedGermanUsers);
		mSocket.on(TASK_ID_CONNECTED_SIGN_USERS, mOnConnectedSignUsers);
		mSocket.on(TASK_ID_CONNECTED_FRENCH_USERS, mOnConnectedFrenchUsers);

		mSocket.on("gotAnswer", mOnGotCallAnswer);
		mSocket.on("id", mOnGotId);

		mSocket.connect();
	}

	/**
	 * The four language listeners differ only in the task id they pass along, which tells
	 * receivers which language args[0]'s status belongs to.
	 */
	private final Emitter.Listener mOnConnectedEnglishUsers = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d("###", "mOnConnectedEnglishUsers " + args[0]);
			sendUserStatusChangedBroadcast(args[0], TASK_ID_CONNECTED_ENGLISH_USERS);
		}
	};

	private final Emitter.Listener mOnConnectedGermanUsers = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d("###", "mOnConnectedGermanUsers " + args[0]);
			sendUserStatusChangedBroadcast(args[0], TASK_ID_CONNECTED_GERMAN_USERS);
		}
	};

	private final Emitter.Listener mOnConnectedSignUsers = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d("###", "mOnConnectedSignUsers " + args[0]);
			sendUserStatusChangedBroadcast(args[0], TASK_ID_CONNECTED_SIGN_USERS);
		}
	};

	private final Emitter.Listener mOnConnectedFrenchUsers = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d("###", "mOnConnectedFrenchUsers " + args[0]);
			sendUserStatusChangedBroadcast(args[0], TASK_ID_CONNECTED_FRENCH_USERS);
		}
	};

	/**
	 * Sent with the context's sendBroadcast rather than LocalBroadcastManager, so only receivers
	 * registered through a Context get it. The status is sent as text.
	 */
	private void sendUserStatusChangedBroadcast(Object status, String taskId) {
		Intent intent = new Intent(ACTION_USER_STATE_CHANGED);
		intent.putExtra(USER_LANGUAGE_ID, taskId);
		intent.putExtra(USER_STATUS, status.toString());
		sendBroadcast(intent);
	}

	private final Emitter.Listener mOnGotCallAnswer = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			// Ignore repeated answers arriving within two seconds
			if (System.currentTimeMillis() - sLastConnectedInterpreter < 2000) {
				Log.d("###", "Prevent spam answers");
				return;
			}

			// Example: answers at 10000 and 11500 ms mean the second is dropped (1500 < 2000). A
			// third at 12100 passes because 2100 ≥ 2000, and it resets the mark.
			sLastConnectedInterpreter = System.currentTimeMillis();

			Log.d("### mOnGotCallAnswer", "" + args[0]);
			Intent intent = new Intent(SocketService.this, CallActivity.class);
			// A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The answer payload travels as text, next to the language id saved by the last
			// makeACall.
			intent.putExtra(EXTRA_MESSAGE, args[0].toString());
			intent.putExtra(CALL_COMMAND_LID_EXTRA, sCurrentLanguageId);
			startActivity(intent);
		}
	};

	private final Emitter.Listener mOnGotId = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d("### mOnGotId", "" + args[0]);
		}
	};

	/**
	 * Relays the command from a makeACall broadcast as the payload of a call emit.
	 */
	private BroadcastReceiver mCallCommandListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String commandToCall = intent.getStringExtra(CALL_COMMAND_EXTRA);

			mSocket.emit("call", commandToCall);
		}
	};

	/**
	 * Relays the command from a cancelACall broadcast as the payload of a userCancelled emit.
	 */
	private BroadcastReceiver mCallCancelListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String commandToCall = intent.getStringExtra(CALL_COMMAND_EXTRA);

			mSocket.emit("userCancelled", commandToCall);
		}
	};

	/**
	 * stopSelf ends the service whatever start requests are pending.
	 */
	@UiThread
	public void stop() {
		stopSelf();
	}


	/**
	 * getCallCommand throws before anything is stored or sent when the task is unknown. Otherwise
	 * the id is stored, then the broadcast is posted. Nothing is emitted unless the service has
	 * been started, since only then is the receiver registered.
	 */
	public static void makeACall(Language language, Context context) {
		Intent callIntent = new Intent(ACTION_CALL_TO_USER);
		callIntent.putExtra(CALL_COMMAND_EXTRA, language.getCallCommand());
		sCurrentLanguageId = language.getLanguageId();

		LocalBroadcastManager.getInstance(context).sendBroadcast(callIntent);

	}

	/**
	 * The command is sent as given; Language.getCallCancelCommand produces a matching value for a
	 * language.
	 */
	public static void cancelACall(String command, Context context) {
		Intent callIntent = new Intent(ACTION_CALL_CANCEL);
		callIntent.putExtra(CALL_COMMAND_EXTRA, command);
		LocalBroadcastManager.getInstance(context).sendBroadcast(callIntent);

	}
}
