/*
 * Plays a sale alert only if a stored seller session has the owner's user id and alerts are
 * enabled. It then posts a notice on the sales channel that matches the sound and vibration
 * settings. If overlays are allowed, it also starts the overlay service with the sale as JSON.
 */
package ar.com.lanvino.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;

/** Plays a sale alert for the seller whose settings are stored, from the page or from a push. */
final class SellerSaleAlerts {
    static void play(Context context, JSONObject sale) {
        SharedPreferences settings = context.getSharedPreferences("olta-seller-config", Context.MODE_PRIVATE);
        JSONObject session = SellerAlertSession.snapshot(context);
        // With no owner stored, the user id is compared with null and never matches, so nothing
        // plays. enabled, sound, vibrate and overlay count as true when unset.
        if (session == null || !session.optString("userId").equals(settings.getString("owner", null)) || !settings.getBoolean("enabled", true)) return;
        String channel = SellerSaleOverlayService.channel(context, settings.getBoolean("sound", true), settings.getBoolean("vibrate", true));
        CustomerMessagingService.show(context, channel, "Nueva venta", "Pedido " + sale.optString("order_number") + ": pago confirmado.", sale.optString("url", MainActivity.HOME));
        if (settings.getBoolean("overlay", true) && Settings.canDrawOverlays(context))
            context.startService(new Intent(context, SellerSaleOverlayService.class).putExtra("sale", sale.toString()));
    }
}
