/*
 * Keeps this phone's push token registered on the backend for the signed-in customer account, and
 * tracks a user-facing status message. The entry points are session, enable, tokenChanged and
 * logout. They queue their work on one single-thread executor, and Firebase callbacks come back
 * through tokenChanged or that executor. A generation counter and the resetting flag make
 * callbacks from superseded token requests or deletions do nothing. The "enabled" and "owner"
 * preferences persist across restarts.
 */
package ar.com.lanvino.app;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class NativePush {
    /**
     * access, owner, token, saved and expiry are only read and written inside tasks on this
     * thread, so their updates never interleave.
     */
    private static final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors
            .newSingleThreadExecutor();
    // Bumped to discard callbacks from superseded token requests.
    private static final AtomicInteger generation = new AtomicInteger();
    /**
     * True from the start of a token deletion until its matching completion; while set, fetch and
     * tokenChanged drop their work so a pre-deletion token is never registered.
     */
    private static volatile boolean resetting;
    /**
     * access is the bearer token, owner the account id, token the current push token, and saved
     * the owner+token pair last registered successfully.
     */
    private static String access = "", owner = "", token = "", saved = "";
    /**
     * Seconds since the epoch; tokenChanged multiplies by 1000 before comparing with
     * currentTimeMillis.
     */
    private static long expiry;
    /**
     * Volatile because the bridge reads it from the UI thread while the executor writes it.
     */
    static volatile String status = "Activá los avisos Android para registrar este teléfono.";

    /**
     * When the account id differs from the stored one, the previous registration is dropped and
     * the push token is deleted so the new account gets a fresh one. With stored "" and owner
     * "u1", there is no unregister call, but the reset still runs. After a reset, the fetch below
     * returns at once; the reset's completion fetches instead.
     */
    static void session(Context context, String token, long expiry, String owner) {
        worker.execute(() -> {
            String stored = context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE).getString("owner", "");
            if (!stored.equals(owner)) {
                // Runs before access is replaced, so the unregister call still carries the old
                // account's bearer token.
                if (!stored.isEmpty()) disable(context);
                saved = "";
                NativePush.token = "";
                resetToken(context);
            }
            context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE).edit()
                    .putString("owner", owner).apply();
            access = token;
            NativePush.expiry = expiry;
            NativePush.owner = owner;
            if (!context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE)
                    .getBoolean("enabled", false)) status = "Activá los avisos Android para registrar este teléfono.";
            if (context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE)
                    .getBoolean("enabled", false)) fetch(context);
        });
    }

    /**
     * The system notification switch is checked on the caller's thread. If it is off, nothing is
     * persisted and only status changes.
     */
    static void enable(Context context) {
        CustomerMessagingService.channel(context);
        if (!((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled()) {
            status = "Habilitá las notificaciones en los ajustes de Android.";
            return;
        }
        worker.execute(() -> {
            context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", true).apply();
            if (!resetting) {
                fetch(context);
            }
        });
    }

    /**
     * The generation is captured now, so a logout or reset that bumps it before Firebase answers
     * makes the result ignored.
     */
    private static void fetch(Context context) {
        if (resetting) return;
        int current = generation.get();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(completed -> {
            if (current != generation.get()) {
                return;
            }
            if (!completed.isSuccessful()) {
                status = "No se pudo conectar con Firebase. Revisá la conexión y reintentá.";
                return;
            }
            tokenChanged(context, completed.getResult());
        });
    }

    /**
     * The token is stored even while disabled, so a later disable can still unregister it.
     */
    static void tokenChanged(Context context, String newToken) {
        worker.execute(() -> {
            if (resetting) {
                return;
            }
            token = newToken;
            if (!context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE)
                    .getBoolean("enabled", false)) return;
            // An expiry of 0, as logout leaves it, counts as expired.
            if (access.isEmpty() || expiry * 1000 <= System.currentTimeMillis()) {
                status = "Ingresá a Mercado Olta para registrar los avisos de tu cuenta.";
                return;
            }
            // Skips the call when this exact owner and token pair is already registered.
            if ((owner + token).equals(saved)) return;
            try {
                rpc("register_customer_fcm", new JSONObject().put("p_token", token), access);
                // Set only after success, so a failed call is retried on the next token or
                // session.
                saved = owner + token;
                status = "Teléfono registrado para recibir avisos Android. Revisá que el sonido esté habilitado en los ajustes del teléfono.";
            } catch (Exception ignored) {
                status = "No se pudo registrar este teléfono. Abrí Mercado Olta con conexión y reintentá.";
            }
        });
    }

    /**
     * These steps take effect at once: the generation bump voids pending fetch and reset
     * callbacks. The queued task then unregisters while access is still set, and clears
     * credentials only when the user signed out.
     */
    static void logout(Context context, boolean signedOut) {
        status = "Avisos Android desactivados en este teléfono.";
        generation.incrementAndGet();
        context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", false).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        worker.execute(() -> {
            disable(context);
            saved = token = "";
            if (signedOut) { access = owner = ""; expiry = 0; }
            resetToken(context);
        });
    }

    /**
     * Only the completion carrying this generation clears resetting, and it fetches again only if
     * a session exists and alerts are enabled.
     */
    private static void resetToken(Context context) {
        int current = generation.incrementAndGet();
        resetting = true;
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(deleted ->
                worker.execute(() -> {
                    if (current != generation.get()) return;
                    resetting = false;
                    if (!deleted.isSuccessful()) {
                        status = "No se pudo renovar el registro de avisos. Reintentá con conexión.";
                    } else if (!access.isEmpty() && context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE)
                            .getBoolean("enabled", false)) {
                        fetch(context);
                    }
                }));
    }

    /**
     * Unregister failures are swallowed; the preference is turned off regardless.
     */
    private static void disable(Context context) {
        if (!token.isEmpty() && !access.isEmpty()) {
            try { rpc("unregister_customer_fcm", new JSONObject().put("p_token", token), access); }
            catch (Exception ignored) {}
        }
        context.getSharedPreferences("olta-customer-push", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", false).apply();
    }

    /**
     * POSTs the JSON arguments to /rest/v1/rpc/<name> under the base URL from the "olta.api"
     * system property. Any non-2xx answer throws, which callers treat as failure.
     */
    static void rpc(String name, JSONObject arguments, String bearer) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                System.getProperty("olta.api", "https://project.supabase.example") + "/rest/v1/rpc/" + name).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY");
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            try (java.io.OutputStream output = connection.getOutputStream()) {
                output.write(arguments.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) throw new java.io.IOException("registration");
        } finally {
            // Runs on both the success and the throwing path, releasing the connection.
            connection.disconnect();
        }
    }
}
