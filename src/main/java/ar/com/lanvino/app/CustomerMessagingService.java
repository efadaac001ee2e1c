/*
 * Routes each push this phone receives by its data: a message whose type is seller_sale goes to
 * SellerSaleAlerts.play as JSON, and any other becomes a customer notice on the olta-customer
 * channel. show posts a notification whose tap opens a store URL in MainActivity, and the sale
 * alert reuses it with its own channel.
 */
package ar.com.lanvino.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/** Receives this phone's pushes: a sale goes to the seller's alert, anything else is a customer notice. */
public final class CustomerMessagingService extends FirebaseMessagingService {
    /**
     * Creating the channel on every call does no harm, because Android keeps a channel's
     * user-changed settings when the same id is created again.
     */
    static String channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("olta-customer", "Avisos de tus pedidos", NotificationManager.IMPORTANCE_HIGH));
        return "olta-customer";
    }

    @Override public void onNewToken(String token) { NativePush.tokenChanged(getApplicationContext(), token); }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A customer push without a url key opens HOME; a missing title or body is passed on as
        // null.
        if ("seller_sale".equals(data.get("type"))) SellerSaleAlerts.play(this, new JSONObject(data));
        else show(this, channel(this), data.get("title"), data.get("body"), data.getOrDefault("url", MainActivity.HOME));
    }

    /** Posts a notification whose tap opens url in MainActivity. */
    static void show(Context context, String channel, String title, String body, String url) {
        // The request code 0 is shared, but PendingIntents with different data URLs count as
        // different, so notices for different pages keep their own targets; FLAG_UPDATE_CURRENT
        // refreshes an equal one.
        PendingIntent open = PendingIntent.getActivity(context, 0, MainActivity.page(context, url), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The id is the current time cut to an int, so notices posted at least a millisecond apart
        // get different ids and stack instead of replacing each other.
        context.getSystemService(NotificationManager.class).notify((int) System.currentTimeMillis(), new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.app_icon).setContentTitle(title).setContentText(body).setContentIntent(open).setAutoCancel(true).build());
    }
}
