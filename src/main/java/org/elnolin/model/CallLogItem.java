/*
 * Gson-mapped record for one call-history entry, as getCallLog returns them. Every field,
 * including the start and end times, is kept as a raw string.
 */
package org.elnolin.model;

import com.google.gson.annotations.SerializedName;

public class CallLogItem {
	@SerializedName("id")
	public String id;

	@SerializedName("pair_id")
	public String pair_id;

	@SerializedName("language1")
	public String language1;

	@SerializedName("language2")
	public String language2;

	@SerializedName("time_start")
	public String time_start;

	@SerializedName("time_end")
	public String time_end;

	@SerializedName("icon")
	public String icon;
}
