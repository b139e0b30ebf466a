/*
 * Gson-mapped login result. The balance comes from the JSON key amount and is kept as a string.
 */
package org.elnolin.model;

import com.google.gson.annotations.SerializedName;

public class UserData {
	@SerializedName("name")
	public String mName;

	@SerializedName("user_id")
	public String mUserId;

	@SerializedName("token")
	public String mToken;

	@SerializedName("amount")
	public String mBalance;
}
