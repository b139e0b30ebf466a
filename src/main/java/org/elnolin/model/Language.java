/*
 * Gson-mapped language entry that also turns its task value into the socket command strings used
 * to place or cancel a call. The task must equal one of SocketService's four TASK_ID constants.
 * Both command getters throw IllegalStateException for any other value, and also when the task is
 * null or empty.
 */
package org.elnolin.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.elnolin.network.SocketService;

public class Language {
	public static final String ONLINE_CALL_ENGLISH = "online english";
	public static final String CANCEL_CALL_ENGLISH = "answering english";
	private static final String ONLINE_CALL_SIGN = "online sign";
	private static final String CANCEL_CALL_SIGN = "answering sign";
	private static final String ONLINE_CALL_GERMAN = "online german";
	private static final String CANCEL_CALL_GERMAN = "answering german";
	private static final String ONLINE_CALL_FRENCH = "online french";
	private static final String CANCEL_CALL_FRENCH = "answering french";
	@SerializedName("language_id")
	public Integer language_id;
	@SerializedName("language")
	public String mLanguage;
	@SerializedName("icon")
	public String mIcon;
	@SerializedName("authrequired")
	public Boolean authrequired;
	@SerializedName("price")
	public Integer price;
	@SerializedName("price_time")
	public Integer price_time;
	@SerializedName("working_time")
	public String working_time;
	@SerializedName("task")
	public String task;

	private String status;

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Example: a task of CONNECTED_GERMAN_USERS yields the online german string, which
	 * SocketService.makeACall puts in its call broadcast.
	 */
	public String getCallCommand() {
		if (TextUtils.isEmpty(task)) {
			throw new IllegalStateException("task is null");
		}
		// The case labels are compile-time constants from SocketService, so the task text must
		// match them exactly, case included.
		switch (task) {
			case SocketService.TASK_ID_CONNECTED_ENGLISH_USERS:
				return ONLINE_CALL_ENGLISH;
			case SocketService.TASK_ID_CONNECTED_GERMAN_USERS:
				return ONLINE_CALL_GERMAN;
			case SocketService.TASK_ID_CONNECTED_SIGN_USERS:
				return ONLINE_CALL_SIGN;
			case SocketService.TASK_ID_CONNECTED_FRENCH_USERS:
				return ONLINE_CALL_FRENCH;
			default:
				throw new IllegalStateException("No command found for current task: " + task);
		}
	}

	/**
	 * Uses the same task mapping as getCallCommand but returns the answering-prefixed string,
	 * which is meant as the payload of a cancel request.
	 */
	public String getCallCancelCommand() {
		if (TextUtils.isEmpty(task)) {
			throw new IllegalStateException("task is null");
		}
		switch (task) {
			case SocketService.TASK_ID_CONNECTED_ENGLISH_USERS:
				return CANCEL_CALL_ENGLISH;
			case SocketService.TASK_ID_CONNECTED_GERMAN_USERS:
				return CANCEL_CALL_GERMAN;
			case SocketService.TASK_ID_CONNECTED_SIGN_USERS:
				return CANCEL_CALL_SIGN;
			case SocketService.TASK_ID_CONNECTED_FRENCH_USERS:
				return CANCEL_CALL_FRENCH;
			default:
				throw new IllegalStateException("No command found for current task: " + task);
		}
	}

	/**
	 * The value is boxed, so it is null when the JSON has no language_id; makeACall stores it
	 * unchanged.
	 */
	public Integer getLanguageId() {
		return language_id;
	}
}
