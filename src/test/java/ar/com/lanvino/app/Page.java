package ar.com.lanvino.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

/** MainActivity started as the launcher starts it, and the store's page in it, as the tests play that page. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ViewGroup root;
    final WebView web;

    Page() { this(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ar.com.lanvino.app")); }

    Page(Intent start) {
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
    }

    /** The page's callbacks for a load of the WebView's current URL that succeeds. */
    Page load() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageCommitVisible(web, web.getUrl());
        client.onPageFinished(web, web.getUrl());
        return this;
    }

    /** The page's end of the newest channel that the app opened. */
    RoboWebMessagePort port() {
        List<RoboWebMessagePort[]> created = shadowOf(web).getCreatedPorts();
        return created.get(created.size() - 1)[1];
    }

    /** Posts a message as the page does and returns the app's newest reply. */
    JSONObject send(String message) throws Exception {
        port().postMessage(new WebMessage(message));
        return reply();
    }

    JSONObject reply() throws Exception {
        List<String> received = port().getReceivedMessages();
        return new JSONObject(received.get(received.size() - 1));
    }

    JSONObject session(String userId) throws Exception {
        return send("{\"type\":\"session\",\"accessToken\":\"token-" + userId + "\",\"refreshToken\":\"r\",\"expiresAt\":"
                + (System.currentTimeMillis() / 1000 + 3600) + ",\"userId\":\"" + userId + "\"}");
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
