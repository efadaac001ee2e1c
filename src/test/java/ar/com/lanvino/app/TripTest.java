/*
 * Runs the trip-tracking flow end to end under Robolectric. JSON messages sent through Page start
 * or stop tracking, TripLocationService is built from the intent the app started, and simulated
 * GPS fixes are expected to reach a local StoreBackend. Each test gets a fresh backend and a
 * freshly loaded page. The olta.api system property is set before the page loads so that the app's
 * calls go to that backend.
 */
package ar.com.lanvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import backend.StoreBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreBackend backend;
    private Page page;

    @Before public void start() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reads back for the olta.api
        // URL.
        backend = new StoreBackend(0);
        System.setProperty("olta.api", "http://127.0.0.1:" + backend.port());
        page = new Page().load();
    }

    @After public void stop() { backend.stop(); }

    /**
     * Only latitude and time vary; longitude is -58.38 and accuracy 5. Elapsed realtime is the
     * time in milliseconds scaled to nanoseconds, so time 1000 gives 1,000,000,000 ns.
     */
    private static Location fix(double latitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude); fix.setLongitude(-58.38); fix.setAccuracy(5); fix.setTime(time); fix.setElapsedRealtimeNanos(time * 1000000);
        return fix;
    }

    @Test public void tripSendsEachFixToTheBackend() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.session("u1");
        assertEquals("Iniciando seguimiento Android…", page.send("{\"type\":\"start\",\"orderId\":\"ord-1\"}").getString("message"));
        // The service is built from the intent the app actually started, so it runs with whatever
        // extras the start message produced.
        ServiceController<TripLocationService> service = Robolectric.buildService(TripLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(-34.6, 1000));
        // Polls until the first fix, at time 1000, is recorded as sent, before checking what the
        // backend stored.
        Page.await(() -> TripLocationService.snapshot().getLong("lastSentAt") == 1000);
        // The backend keeps the last "lat,lng,accuracy" per order id, so -34.6 with accuracy 5
        // becomes "-34.6,-58.38,5".
        assertEquals("-34.6,-58.38,5", backend.locations.get("ord-1"));
        JSONObject state = page.send("{}");
        assertTrue(state.getBoolean("tracking"));
        assertEquals("Ubicación enviada.", state.getString("locationStatus"));
        // Prefixing the path with /closed means requests no longer match the backend's
        // /rest/v1/rpc/ context, so the next send fails.
        System.setProperty("olta.api", "http://127.0.0.1:" + backend.port() + "/closed");
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(-34.7, 60000));
        Page.await(() -> TripLocationService.snapshot().getString("locationStatus").startsWith("No pudimos enviar"));
        // After the failed send, lastSentAt still holds the earlier time 1000 rather than 60000.
        assertEquals(1000, page.send("{}").getLong("lastSentAt"));
        page.send("{\"type\":\"stop\"}");
        assertEquals(TripLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(page.send("{}").getBoolean("tracking"));
    }

    @Test public void badOrderOrNoSessionIsRefused() throws Exception {
        page.session("u1");
        String refused = "Abrí tu entrega e iniciá sesión para activar el GPS.";
        // An order id with a space gets the same refusal as a missing session.
        assertEquals(refused, page.send("{\"type\":\"start\",\"orderId\":\"ord 1\"}").getString("message"));
        page.send("{\"type\":\"logout\"}");
        assertEquals(refused, page.send("{\"type\":\"start\",\"orderId\":\"ord-1\"}").getString("message"));
        // The service is started directly with an order but no session, and it is expected to stop
        // itself.
        ServiceController<TripLocationService> service = Robolectric.buildService(TripLocationService.class,
                new Intent(app, TripLocationService.class).putExtra("order", "ord-1")).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void deniedPermissionsAreAskedForThenReported() throws Exception {
        page.session("u1");
        page.send("{\"type\":\"start\",\"orderId\":\"ord-2\"}");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        page.activity.onRequestPermissionsResult(shadowOf(page.activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Habilitá ubicación y notificaciones para iniciar el seguimiento.", page.reply().getString("message"));
    }
}
