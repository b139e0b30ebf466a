/*
 * Assembles one Retrofit instance from a base URL, with Gson as its only converter.
 */
package org.elnolin.network;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit adapter with the Gson converter; a null client or gson keeps Retrofit's own.
 */
public class RestAdapterHelper {
	public static Retrofit generateAdapter(String baseUrl, OkHttpClient client, Gson gson) {
		// Retrofit refuses a base URL whose path lacks a trailing slash, so callers pass ones like
		// .../en/.
		Retrofit.Builder builder = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.addConverterFactory(gson == null ? GsonConverterFactory.create() : GsonConverterFactory.create(gson));
		if (client != null) {
			builder.client(client);
		}
		return builder.build();
	}
}
