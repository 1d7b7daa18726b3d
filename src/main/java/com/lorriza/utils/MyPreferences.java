/*
 * Wraps one private SharedPreferences file with typed getters and setters for login state, tokens,
 * driver identity, help number and notification settings. Every setter commits synchronously, so a
 * read made straight afterwards, even through a new MyPreferences, sees the value. String getters
 * return an empty string, not null, for a missing key.
 */
package com.lorriza.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and login data, kept in SharedPreferences.
 */
public class MyPreferences {

    private static final String PREFS_NAME = "wego_preferences";
    private final SharedPreferences prefs;

    public MyPreferences(Context context) {
        // The name is fixed and the mode is MODE_PRIVATE, so every instance, from any context of
        // the app, reads and writes the same store.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // A missing value shows up as an empty string, never as null.
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        // commit() writes on the calling thread before it returns, unlike apply(); its boolean
        // result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean isLoggedIn() {
        // Defaults to false, so a fresh install counts as logged out.
        return prefs.getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("logged_in", loggedIn);
    }

    public String getAccessToken() {
        return getString("access_token");
    }

    public void setAccessToken(String token) {
        putString("access_token", token);
    }

    public void setRefreshToken(String token) {
        putString("refresh_token", token);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        putString("username", username);
    }

    public String getPersonId() {
        return getString("person_id");
    }

    public void setPersonId(String personId) {
        putString("person_id", personId);
    }

    public String getHelpNumber() {
        return getString("help_number");
    }

    public void setHelpNumber(String number) {
        putString("help_number", number);
    }

    public String getGcmRegistrationToken() {
        return getString("gcm_token");
    }

    public void setGcmRegistrationToken(String token) {
        putString("gcm_token", token);
    }

    public void setRegistrationComplete(boolean complete) {
        putBoolean("registration_complete", complete);
    }

    public void setSendTokenToServer(boolean sent) {
        putBoolean("token_sent_to_server", sent);
    }

    public String getNotificationURL() {
        return getString("notification_url");
    }

    public void setNotificationURL(String url) {
        putString("notification_url", url);
    }

    public void setNotificationID(int id) {
        prefs.edit().putInt("notification_id", id).commit();
    }

    /**
     * Returns the stored string as it is, or "" when unset; no boolean parsing happens here.
     */
    public String isWakeUpAllow() {
        return getString("wake_up_allow");
    }

    public void setWakeUpAllow(String allow) {
        putString("wake_up_allow", allow);
    }

    public void setFirstTimeLoggedin(boolean firstTime) {
        putBoolean("first_time_logged_in", firstTime);
    }
}
