/*
 * Reads and writes the user's session values, namely token, balance, user name, password and user
 * id, as strings in one private SharedPreferences file. Each call resolves the file again from the
 * Context given at construction, so the object caches no preference values. Writes use apply,
 * which updates the in-memory values at once and saves to disk in the background. Being signed in
 * depends only on a stored token.
 */
package org.elnolin.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Set;

public class PreferencesHelper {
    private static final String PREF = "org.elnolin.util.PREF";
    private static final String TOKEN_KEY = "org.elnolin.util.TOKEN_KEY";
    private static final String BALANCE_KEY = "org.elnolin.util.BALANCE_KEY";
    private static final String USER_NAME_KEY = "org.elnolin.util.USER_NAME_KEY";
    private static final String PASSWORD_KEY = "org.elnolin.util.PASSWORD_KEY";
    private static final String USER_ID_KEY = "org.elnolin.util.USER_ID_KEY";
    private Context mContext;

    public PreferencesHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Under SharedPreferences rules a null value removes the key, so setToken(null) makes
     * isSignedIn return false.
     */
    private static void put(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    private static void put(Context context, String key, Set<String> value) {
        getEditor(context).putStringSet(key, value).apply();
    }

    private static int get(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    private static String get(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    private static boolean get(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    /**
     * True once any non-null string, even an empty one, has been stored as the token; no expiry is
     * checked.
     */
    public boolean isSignedIn() {
        return get(mContext, TOKEN_KEY, null) != null;
    }

    public void setToken(String token) {
        put(this.mContext, TOKEN_KEY, token);
    }

    public String getToken() {
        return get(mContext, TOKEN_KEY, null);
    }

    public void setBalance(String balance) {
        put(this.mContext, BALANCE_KEY, balance);
    }

    public String getBalance() {
        // A stored "12.50" gives "12.50$" and nothing stored gives "0.00$"; the text is never
        // parsed, so any stored string just gets the sign appended.
        String balance = get(mContext, BALANCE_KEY, null);
        if (balance == null) {
            return "0.00$";
        }

        return String.format(Locale.getDefault(), "%s$", balance);
    }

    public String getUserName() {
        return get(mContext, USER_NAME_KEY, null);
    }

    public void setUserName(String userName) {
        put(this.mContext, USER_NAME_KEY, userName);
    }

    public void setPassword(String password) { put(this.mContext, PASSWORD_KEY, password); }

    public void setUserId(String userId) {
        put(this.mContext, USER_ID_KEY, userId);
    }

    public String getUserId() {
        return get(mContext, USER_ID_KEY, null);
    }

}
