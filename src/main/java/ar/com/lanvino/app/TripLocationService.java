/*
 * Tracks one delivery as a foreground service: a start with a valid order id and a live session
 * registers GPS and network updates. Each fix is sent through NativePush.rpc on a single
 * background thread. Session and trip state live in static volatile fields, so static calls can
 * set the session and read a status snapshot while the service and the sending thread update it. A
 * new start replaces the order and registers the updates again, and onDestroy unregisters them and
 * clears the trip state.
 */
package ar.com.lanvino.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the delivery's location to the backend while a trip runs, in the foreground. */
public final class TripLocationService extends Service implements LocationListener {
    /**
     * One shared thread sends fixes one at a time, in the order they arrive.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static volatile String access = "", order = "", locationStatus = "";
    private static volatile long expiresAt, lastSentAt;

    static void setSession(String token, long expiry, String userId) { access = token; expiresAt = expiry; }

    static void clearSession() { access = ""; expiresAt = 0; }

    /**
     * expiresAt is in seconds and is compared in milliseconds: an expiry one hour from now leaves
     * about 3,600,000 ms. An empty token or an expiresAt of 0 means there is no session.
     */
    static boolean hasSession() { return !access.isEmpty() && expiresAt * 1000 > System.currentTimeMillis(); }

    /**
     * The id must be 1 to 64 letters, digits, underscores or hyphens: A-12 passes, while an empty
     * id or one with a slash fails.
     */
    static boolean validTrip(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,64}"); }

    static JSONObject snapshot() throws JSONException {
        return new JSONObject().put("tracking", !order.isEmpty()).put("orderId", order).put("lastSentAt", lastSentAt).put("locationStatus", locationStatus);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String next = intent == null ? null : intent.getStringExtra("order");
        // A null intent, an invalid order or no live session stops the service before it goes to
        // the foreground.
        if (!hasSession() || !validTrip(next)) { stopSelf(); return START_NOT_STICKY; }
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("olta-trip", "Seguimiento de entregas", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "olta-trip").setSmallIcon(R.drawable.app_icon).setContentTitle("Seguimiento de entrega activo")
                .setContentText("Pedido " + next).setOngoing(true).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        LocationManager locations = getSystemService(LocationManager.class);
        // Earlier updates are removed first, so a repeated start doesn't register this listener
        // twice.
        locations.removeUpdates(this);
        order = next; lastSentAt = 0; locationStatus = "Esperando la ubicación del teléfono…";
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (locations.isProviderEnabled(provider)) locations.requestLocationUpdates(provider, 10000, 10, this);
        return START_NOT_STICKY;
    }

    @Override public void onLocationChanged(Location fix) {
        // The order and token are read when the fix arrives, so a queued send uses the trip and
        // session of its own moment even if a restart changes them.
        String trip = order, token = access;
        sender.execute(() -> {
            try {
                NativePush.rpc("update_delivery_location", new JSONObject().put("p_order_id", trip).put("p_lat", fix.getLatitude())
                        .put("p_lng", fix.getLongitude()).put("p_accuracy", fix.getAccuracy()), token);
                // If the send fails, lastSentAt keeps the time of the previous successful send.
                lastSentAt = fix.getTime(); locationStatus = "Ubicación enviada.";
            } catch (Exception exception) { locationStatus = "No pudimos enviar la ubicación. Reintentamos con la próxima."; }
        });
    }

    @Override public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        order = ""; lastSentAt = 0; locationStatus = "";
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
