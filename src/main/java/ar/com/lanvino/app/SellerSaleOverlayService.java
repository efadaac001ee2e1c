/*
 * Shows one full-screen sale view over other apps for each run of the service. The first start
 * builds the view from the sale JSON and adds it to the window manager; later starts while it is
 * up only raise the pending count in its pending-sales-count text. Opening the order starts
 * MainActivity on the sale's URL and stops the service, and the view's other callback stops it
 * too. onDestroy removes the view.
 */
package ar.com.lanvino.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows the sale alert over other apps; further sales while it shows only raise its pending count. */
public final class SellerSaleOverlayService extends Service {
    /**
     * alert is non-null while the view is attached; pending starts at 0 for each service instance.
     */
    private View alert; private int pending;

    /** Android fixes a channel's sound and vibration once made, so each combination has its own id. */
    static String channel(Context context, boolean sound, boolean vibrate) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // With sound off and vibration on, the id is olta-sales-silent-vibrate; with sound on and
        // vibration off, it is olta-sales-sound.
        String id = "olta-sales-" + (sound ? "sound" : "silent") + (vibrate ? "-vibrate" : "");
        for (String other : new String[]{"olta-sales-sound-vibrate", "olta-sales-sound", "olta-sales-silent-vibrate", "olta-sales-silent"})
            if (!other.equals(id)) notifications.deleteNotificationChannel(other);
        NotificationChannel channel = new NotificationChannel(id, "Ventas", NotificationManager.IMPORTANCE_HIGH);
        // A null sound makes the channel silent; without this call it would keep the default
        // notification sound.
        if (!sound) channel.setSound(null, null);
        channel.enableVibration(vibrate);
        notifications.createNotificationChannel(channel);
        return id;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        JSONObject sale;
        // A sale extra that is not valid JSON is dropped without showing anything.
        try { sale = new JSONObject(intent.getStringExtra("sale")); } catch (JSONException invalid) { return START_NOT_STICKY; }
        if (alert != null) {
            pending++;
            TextView count = alert.findViewWithTag("pending-sales-count");
            // A pending count of 1 gives "Y 1 venta más esperando", and 3 gives "Y 3 ventas más
            // esperando".
            count.setText(pending == 1 ? "Y 1 venta más esperando" : "Y " + pending + " ventas más esperando");
            count.setVisibility(View.VISIBLE);
            return START_NOT_STICKY;
        }
        String url = sale.optString("url", MainActivity.HOME);
        // The amount is shown unless the seller config stores show_amount as false.
        boolean showAmount = getSharedPreferences("olta-seller-config", MODE_PRIVATE).getBoolean("show_amount", true);
        alert = SellerSaleView.create(this, sale, showAmount, () -> { startActivity(MainActivity.page(this, url)); stopSelf(); }, this::stopSelf);
        getSystemService(WindowManager.class).addView(alert, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT));
        // The view asks for focus so that key events such as Back reach it.
        alert.requestFocus();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // The view is removed only if one was added, and is then forgotten.
        if (alert != null) getSystemService(WindowManager.class).removeView(alert);
        alert = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
