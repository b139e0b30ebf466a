/*
 * Retrofit description of the REST calls. Each one is a GET on the same en/ path, and calls are
 * told apart only by the option and task query parameters. Any further values travel as query
 * parameters as well. The email-queue and stats calls are typed Object, so Gson parses their body
 * generically.
 */
package org.elnolin.network;

import org.elnolin.model.CallLogItem;
import org.elnolin.model.Language;
import org.elnolin.model.UserData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ElnoLinService {
	@GET("en/")
	Call<Language[]> getLanguages(
			@Query("option") String component,
			@Query("task") String method);

	@GET("en/")
	Call<UserData> login(
			@Query("option") String component,
			@Query("task") String method,
			@Query("login") String user,
			@Query("password") String pass);

	@GET("en/")
	Call<Object> queueEmail(
			@Query("option") String component,
			@Query("task") String method,
			@Query("email") String email);

	/**
	 * time arrives here already turned into text by NetworkProvider.
	 */
	@GET("en/")
	Call<Object> sendStats(
			@Query("option") String component,
			@Query("task") String method,
			@Query("userid") String userid,
			@Query("time") String time,
			@Query("pair_id") String pair_id,
			@Query("authToken") String authToken);

	@GET("en/")
	Call<CallLogItem[]> getCallLog(
			@Query("option") String component,
			@Query("task") String method,
			@Query("userid") String userid);
}
