/*
 * Keeps the seller's tokens, expiry and user id in private SharedPreferences but hands out only
 * the user id and expiry, so sale alerts can check who is logged in without reading tokens; clear
 * drops every key.
 */
package ar.com.lanvino.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** The seller's session as the page last handed it over, kept so that sale alerts can check their owner. */
final class SellerAlertSession {
    private static SharedPreferences store(Context context) { return context.getSharedPreferences("olta-seller-session", Context.MODE_PRIVATE); }

    static void save(Context context, String access, String refresh, long expiresAt, String userId) {
        store(context).edit().putString("access", access).putString("refresh", refresh).putLong("expiresAt", expiresAt).putString("userId", userId).apply();
    }

    static JSONObject snapshot(Context context) {
        SharedPreferences store = store(context);
        String userId = store.getString("userId", "");
        // There is no session if either the user id or the access token is empty, so a save with
        // an empty access token reads back as null.
        if (userId.isEmpty() || store.getString("access", "").isEmpty()) return null;
        try { return new JSONObject().put("userId", userId).put("expiresAt", store.getLong("expiresAt", 0)); }
        catch (JSONException impossible) { return null; }
    }

    static void clear(Context context) { store(context).edit().clear().apply(); }
}
