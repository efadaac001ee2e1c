/*
 * Robolectric tests of the seller sale alert: a page with seller u1 logged in sends an alert
 * config, and sales then come from the page or from a push. They check the stored owner and
 * channel, the notice, the sale views in the window manager and the pending count. They also check
 * Back, the order button, and that nothing plays when alerts are off or another seller is logged
 * in.
 */
package ar.com.lanvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SellerAlertTest {
    /**
     * The sale's JSON members are written without braces so they can be spliced into bridge
     * messages after the type.
     */
    private static final String SALE = "\"order_number\":\"A-12\",\"item_quantity\":2,\"total_ars\":1500,\"url\":\"https://shop.example/ventas/12\"";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private Page seller(String config) throws Exception {
        // Overlay permission is granted first, so a played sale also starts the overlay service.
        ShadowSettings.setCanDrawOverlays(true);
        Page page = new Page().load();
        page.session("u1");
        page.send("{\"type\":\"seller-alert-config\"," + config + "}");
        return page;
    }

    @Test public void settingsAreStoredAndOpenAndroidsScreens() throws Exception {
        Page page = seller("\"sound\":false,\"overlay\":true");
        assertEquals("u1", app.getSharedPreferences("olta-seller-config", 0).getString("owner", ""));
        // Sound false with vibrate unset leads to the silent-vibrate channel, which must have no
        // sound.
        assertNull(notifications.getNotificationChannel("olta-sales-silent-vibrate").getSound());
        page.send("{\"type\":\"seller-overlay-permission\"}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        page.send("{\"type\":\"seller-notification-settings\"}");
        // The notification settings screen opens for the channel now in use.
        assertEquals("olta-sales-silent-vibrate", shadowOf(app).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test public void saleFromThePageShowsOverOtherApps() throws Exception {
        Page page = seller("\"show_amount\":false");
        page.send("{\"type\":\"seller-sale-alert\"," + SALE + "}");
        assertEquals("Nueva venta", notice().extras.getString(Notification.EXTRA_TITLE));
        ServiceController<SellerSaleOverlayService> overlay = overlay();
        View alert = shown();
        // An item_quantity of 2 shows as "2 artículos", and show_amount false hides the total.
        assertTrue(texts(alert).contains("2 artículos"));
        assertFalse(texts(alert).contains("Total de la venta"));
        page.send("{\"type\":\"seller-sale-alert\"," + SALE + "}");
        // The second start goes to the running service, so it raises the pending count instead of
        // adding a view.
        overlay.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(1, alerts().size());
        assertEquals("Y 1 venta más esperando", ((TextView) alert.findViewWithTag("pending-sales-count")).getText().toString());
        alert.requestFocusFromTouch(); // as on a phone, in touch mode
        // Back makes the service stop itself, and destroying the service removes the view.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        overlay.destroy();
        assertTrue(alerts().isEmpty());
        page.send("{\"type\":\"seller-sale-alert\"," + SALE + "}");
        overlay();
        // A later sale starts a fresh service, and its "Ver pedido" button opens the sale's URL in
        // MainActivity.
        find(shown(), "Ver pedido").performClick();
        assertEquals("https://shop.example/ventas/12", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void nothingPlaysWhenDisabledOrForAnotherSeller() throws Exception {
        Page page = seller("\"enabled\":false");
        page.send("{\"type\":\"seller-sale-alert\"," + SALE + "}");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // A config sent while u1 is logged in keeps u1 as the owner, so a sale during u2's session
        // plays neither a notice nor the overlay.
        page.send("{\"type\":\"seller-alert-config\"}");
        page.session("u2");
        page.send("{\"type\":\"seller-sale-alert\"," + SALE + "}");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void pushedSalePlaysTheSameAlert() throws Exception {
        seller("\"show_amount\":true");
        // Push data values are strings, so total_ars arrives as "2500", and show_amount true puts
        // the total on the view.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "seller_sale").putExtra("order_number", "A-13")
                .putExtra("total_ars", "2500").putExtra("url", "https://shop.example/ventas/13");
        Robolectric.buildService(CustomerMessagingService.class, push).create().startCommand(0, 1);
        assertEquals("Nueva venta", notice().extras.getString(Notification.EXTRA_TITLE));
        overlay();
        assertTrue(texts(shown()).contains("Total de la venta"));
    }

    private Notification notice() {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notice must have been posted.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** Starts the overlay service as Android does for the intent that the app sent. */
    private ServiceController<SellerSaleOverlayService> overlay() {
        // This takes the next started service intent, so it must be called after the send that
        // started the service.
        return Robolectric.buildService(SellerSaleOverlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The sale views on screen: what the app's windows hold but its activity's. */
    private List<View> alerts() {
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews());
        // Only ScrollView roots are kept, which leaves out the activity's own window.
        views.removeIf(view -> !(view instanceof ScrollView));
        return views;
    }

    private View shown() { return alerts().get(0); }

    private static String texts(View view) {
        // The walk is depth-first: each TextView's text, buttons included, is followed by a
        // newline.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private static View find(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // This fails with an exception if no view carries the text.
        return found.get(0);
    }
}
