/*
 * Lazy singleton that builds one Retrofit adapter and turns each public method into an
 * asynchronous request on ElnoLinService. It always sets option to com_videotranslation and picks
 * the task name for each call. Results reach the caller's Callback through enqueue. The adapter is
 * held in a static field, which each constructor run replaces.
 */
package org.elnolin.network;

import android.support.annotation.UiThread;

import org.elnolin.model.CallLogItem;
import org.elnolin.model.Language;
import org.elnolin.model.UserData;

import retrofit2.Callback;
import retrofit2.Retrofit;

public class NetworkProvider {
	private static Retrofit mRetrofit;

	private static NetworkProvider instance;

	/**
	 * The instance is created on first use. Calling init directly builds it earlier, and calling
	 * init again replaces both the instance and the adapter.
	 */
	public static NetworkProvider getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	@UiThread
	public static void init() {
		instance = new NetworkProvider();
	}

	private NetworkProvider() {
		// The base address comes from the elnolin.rest system property, with a built-in default
		// when the property is unset.
		mRetrofit = RestAdapterHelper.generateAdapter(System.getProperty("elnolin.rest", "https://interp-service.example/en/"), null, null);
	}

	public void getLanguages(Callback<Language[]> callback) {
		// create builds a fresh service proxy on every request.
		mRetrofit.create(ElnoLinService.class)
				.getLanguages("com_videotranslation", "getlanguageslist").enqueue(callback);
	}

	public void login(String user, String password, Callback<UserData> callback) {
		mRetrofit.create(ElnoLinService.class).login("com_videotranslation", "loginFromApp", user, password)
				.enqueue(callback);
	}

	public void queueEmail(String email, Callback<Object> callback) {
		mRetrofit.create(ElnoLinService.class).queueEmail("com_videotranslation", "queueEmail", email).
				enqueue(callback);
	}

	/**
	 * time is sent as its decimal text, so 95 becomes "95", under the chargeUser task.
	 */
	public void sendStats(long time, String userid, String pair_id, String token, Callback<Object> callback) {
		mRetrofit.create(ElnoLinService.class).sendStats(
				"com_videotranslation",
				"chargeUser",
				userid, "" + time, pair_id, token).enqueue(callback);
	}

	public void getCallLog(String userId, Callback<CallLogItem[]> callback) {
		mRetrofit.create(ElnoLinService.class)
				.getCallLog("com_videotranslation", "showHistory", userId).enqueue(callback);
	}
}
