/*
 * Robolectric tests of push registration and received notices against a local StoreBackend. Each
 * test points olta.api at that backend, grants the notification permission and opens the store
 * page. It then sends bridge messages and waits on the backend's token set.
 */
package ar.com.lanvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import backend.StoreBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StoreBackend backend;
    private Page page;

    @Before public void start() throws Exception {
        backend = new StoreBackend(0);
        // The address uses the port the backend reports, not the 0 it was built with.
        System.setProperty("olta.api", "http://127.0.0.1:" + backend.port());
        // POST_NOTIFICATIONS is granted up front so that notices can be posted during the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page = new Page().load();
    }

    @After public void stop() { backend.stop(); }

    @Test public void phoneRegistersAndUnregistersItsToken() throws Exception {
        page.session("u1");
        page.send("{\"type\":\"notifications-native\"}");
        // Registration runs off the test thread, so the test waits until the backend holds one
        // token.
        Page.await(() -> backend.tokens.size() == 1);
        assertTrue(page.send("{}").getString("pushStatus").startsWith("Teléfono registrado"));
        page.send("{\"type\":\"notifications-disable\"}");
        // Disabling removes the token from the backend, and turning notices on again registers one
        // anew.
        Page.await(() -> backend.tokens.isEmpty());
        page.send("{\"type\":\"notifications-native\"}");
        Page.await(() -> backend.tokens.size() == 1);
    }

    @Test public void noticesTurnedOnWhileLoggedOutRegisterAtLogin() throws Exception {
        // Notices are turned on with no session, and the token reaches the backend only once a
        // session arrives.
        page.send("{\"type\":\"logout\"}");
        page.send("{\"type\":\"notifications-native\"}");
        page.session("u1");
        Page.await(() -> backend.tokens.size() == 1);
    }

    @Test public void refusedRegistrationIsReported() throws Exception {
        // The /closed path makes the backend refuse registration. status is emptied so that a
        // value left by another test can't satisfy the wait.
        System.setProperty("olta.api", "http://127.0.0.1:" + backend.port() + "/closed");
        NativePush.status = "";
        page.session("u1");
        page.send("{\"type\":\"notifications-native\"}");
        Page.await(() -> NativePush.status.startsWith("No se pudo registrar"));
        assertTrue(page.send("{}").getString("pushStatus").startsWith("No se pudo registrar"));
    }

    @Test public void anotherUsersSessionRegistersANewToken() throws Exception {
        page.session("u1");
        page.send("{\"type\":\"notifications-native\"}");
        Page.await(() -> backend.tokens.size() == 1);
        String first = backend.tokens.iterator().next();
        page.session("u2");
        page.send("{\"type\":\"notifications-native\"}");
        // Logging in as u2 replaces u1's token: there is still one token, and it is not the first.
        Page.await(() -> backend.tokens.size() == 1 && !backend.tokens.contains(first));
    }

    @Test public void receivedPushShowsANoticeThatOpensItsPage() throws Exception {
        // The extras of a MESSAGING_EVENT intent reach onMessageReceived as the message's data
        // map.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Tu pedido salió")
                .putExtra("body", "Llega hoy").putExtra("url", "https://shop.example/pedido/9");
        Robolectric.buildService(CustomerMessagingService.class, push).create().startCommand(0, 1);
        Notification notice = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Tu pedido salió", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("olta-customer", notice.getChannelId());
        // Sending the content intent plays the tap, and the activity it starts must load the
        // pushed URL.
        notice.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://shop.example/pedido/9", shadowOf(new Page(tap).web).getLastLoadedUrl());
    }
}
