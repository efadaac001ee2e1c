/*
 * Links a trusted WebView page to native features over a WebMessage channel. connect hands one
 * port to the page, and JSON messages arriving on the other port are dispatched by their "type" in
 * handle. Session data is passed to SellerAlertSession, TripLocationService and NativePush.
 * Permission prompts started here resume in permissionsResult, which the activity has to call.
 * Most paths end in reply, which posts a combined state object back to the page.
 */
package ar.com.lanvino.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;

final class NativeSessionBridge {
    /**
     * These request codes tell permissionsResult which flow to resume.
     */
    private static final int TRIP_PERMISSIONS = 14, NOTICE_PERMISSION = 15;
    private final MainActivity activity;
    /**
     * owner is the view whose channel is open; pendingTrip is the order waiting on a trip
     * permission result.
     */
    private WebView owner; private WebMessagePort[] ports; private String pendingTrip;

    NativeSessionBridge(MainActivity activity) { this.activity = activity; }

    /**
     * Does nothing if this view already has a channel; otherwise the old ports are closed first.
     * An untrusted view gets no channel, so reply then does nothing. ports[1] is posted only to a
     * page at MainActivity.HOME.
     */
    void connect(WebView view) {
        if (owner == view && ports != null) return;
        close();
        if (!activity.trusted(view)) return;
        owner = view;
        ports = view.createWebMessageChannel();
        ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // Checked on every message because the view may have been replaced or navigated
                // away since connect.
                if (owner != view || !activity.trusted(view)) return;
                String data = message.getData();
                // Null or oversized payloads are dropped without a reply.
                if (data == null || data.length() > 32768) return;
                try { handle(new JSONObject(data)); }
                catch (Exception ignored) { reply("No pudimos completar la acción. Volvé a intentarlo."); }
            }
        });
        view.postWebMessage(new WebMessage("olta-native-v1", new WebMessagePort[]{ports[1]}), Uri.parse(MainActivity.HOME));
    }

    private void handle(JSONObject message) {
        String type = message.optString("type");
        if ("session".equals(type)) {
            // If a different account signs in, the overlay service is stopped and notifications
            // are cleared first. A null previous session skips this.
            JSONObject previous = SellerAlertSession.snapshot(activity);
            if (previous != null && !previous.optString("userId").equals(message.optString("userId"))) {
                activity.stopService(new Intent(activity, SellerSaleOverlayService.class));
                ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
            SellerAlertSession.save(activity, message.optString("accessToken"), message.optString("refreshToken"), message.optLong("expiresAt"), message.optString("userId"));
            TripLocationService.setSession(message.optString("accessToken"), message.optLong("expiresAt"), message.optString("userId"));
            // The application context is used because NativePush uses it later from its executor.
            NativePush.session(activity.getApplicationContext(), message.optString("accessToken"), message.optLong("expiresAt"), message.optString("userId"));
        } else if ("logout".equals(type)) {
            SellerAlertSession.clear(activity);
            activity.stopService(new Intent(activity, SellerSaleOverlayService.class));
            activity.getSharedPreferences("olta-seller-config", Context.MODE_PRIVATE).edit().clear().apply();
            pendingTrip = null; NativePush.logout(activity.getApplicationContext(), true);
            TripLocationService.clearSession(); activity.stopService(new Intent(activity, TripLocationService.class));
        } else if ("seller-alert-config".equals(type) && activity.visible()) {
            JSONObject session = SellerAlertSession.snapshot(activity);
            if (session != null) {
                String owner = session.optString("userId");
                SharedPreferences settings = activity.getSharedPreferences("olta-seller-config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit().putString("owner", owner);
                // Each flag defaults to true when absent from the message.
                for (String id : new String[]{"enabled", "sound", "vibrate", "overlay", "show_amount"}) editor.putBoolean(id, message.optBoolean(id, true));
                // The permission prompt appears only on the first config that enables alerts. With
                // enabled=true and the permission denied, the first message prompts; later ones
                // don't, because asked-notifications is saved every time.
                boolean firstNotificationRequest = message.optBoolean("enabled", true) && !settings.getBoolean("asked-notifications", false);
                editor.putBoolean("asked-notifications", true).apply();
                if (message.optBoolean("enabled", true)) {
                    SellerSaleOverlayService.channel(activity, message.optBoolean("sound", true), message.optBoolean("vibrate", true));
                    // Below Android 13 there is no runtime notification permission, so push is
                    // enabled directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                        if (firstNotificationRequest) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTICE_PERMISSION);
                    } else NativePush.enable(activity.getApplicationContext());
                } else activity.stopService(new Intent(activity, SellerSaleOverlayService.class));
            }
        } else if ("seller-overlay-permission".equals(type) && activity.visible()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
        } else if ("seller-notification-settings".equals(type) && activity.visible()) {
            SharedPreferences settings = activity.getSharedPreferences("olta-seller-config", Context.MODE_PRIVATE);
            // The returned id names the channel for the current sound and vibrate choices, and
            // opens that channel's settings.
            String channel = SellerSaleOverlayService.channel(activity, settings.getBoolean("sound", true), settings.getBoolean("vibrate", true));
            activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, channel));
        } else if ("seller-sale-alert".equals(type) && activity.visible()) {
            SellerSaleAlerts.play(activity, message);
        }
        else if ("notifications-native".equals(type) && activity.visible()) {
            // Unlike the config path, this prompts on every request while the permission is
            // missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTICE_PERMISSION);
            else NativePush.enable(activity.getApplicationContext());
        }
        else if ("notifications-disable".equals(type)) NativePush.logout(activity.getApplicationContext(), false);
        else if ("notifications-browser".equals(type) && activity.visible()) activity.openExternal("https://shop.example/?notice=1");
        else if ("start".equals(type) && activity.visible()) { startTrip(message.optString("orderId"), true); return; }
        else if ("stop".equals(type)) { pendingTrip = null; activity.stopService(new Intent(activity, TripLocationService.class)); }
        // Unknown types and branches skipped for visibility also get an empty-message state reply.
        reply("");
    }

    private boolean granted(String permission) { return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    /**
     * Either fine or coarse location suffices. When a permission is missing and prompting is
     * allowed, the order is remembered and only the missing permissions are requested, with no
     * reply yet.
     */
    private void startTrip(String order, boolean requestIfDenied) {
        if (!activity.visible() || !TripLocationService.validTrip(order) || !TripLocationService.hasSession()) {
            reply("Abrí tu entrega e iniciá sesión para activar el GPS."); return;
        }
        boolean location = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS);
        if (location && notifications) {
            try {
                activity.startForegroundService(new Intent(activity, TripLocationService.class).putExtra("order", order));
                reply("Iniciando seguimiento Android…");
            } catch (RuntimeException exception) { reply("No pudimos iniciar el seguimiento. Mantené la app abierta y reintentá."); }
        } else if (requestIfDenied) {
            pendingTrip = order; ArrayList<String> permissions = new ArrayList<>();
            if (!location) { permissions.add(Manifest.permission.ACCESS_FINE_LOCATION); permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION); }
            if (!notifications) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            activity.requestPermissions(permissions.toArray(new String[0]), TRIP_PERMISSIONS);
        } else reply("Habilitá ubicación y notificaciones para iniciar el seguimiento.");
    }

    /**
     * Returns whether the code belonged to this bridge. A notice result replies even when denied,
     * so the page refreshes. A trip result retries without prompting, so a second denial gives a
     * message instead of looping.
     */
    boolean permissionsResult(int request) {
        if (request == NOTICE_PERMISSION) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS)) NativePush.enable(activity.getApplicationContext()); reply(""); return true; }
        if (request != TRIP_PERMISSIONS) return false;
        String order = pendingTrip; pendingTrip = null; if (order != null) startTrip(order, false); return true;
    }

    private void reply(String message) {
        if (ports == null) return;
        // Starts from the trip snapshot and adds capability flags, push status, overlay permission
        // and seller session; any failure is dropped silently.
        try { JSONObject result = TripLocationService.snapshot(); result.put("message", message); result.put("nativeCustomerPush", true); result.put("sellerSaleAlerts", true); result.put("pushStatus", NativePush.status); result.put("sellerOverlayAvailable", true); result.put("sellerOverlayAllowed", Settings.canDrawOverlays(activity)); result.put("nativeSellerSession", SellerAlertSession.snapshot(activity)); ports[0].postMessage(new WebMessage(result.toString())); } catch (Exception ignored) {}
    }

    void resumed() { reply(""); }

    void close() {
        // Cleared first, so callbacks still queued on the old channel fail the owner check.
        owner = null;
        if (ports == null) return;
        for (WebMessagePort port : ports) {
            try { port.close(); } catch (RuntimeException ignored) {}
        }
        ports = null;
    }
}
