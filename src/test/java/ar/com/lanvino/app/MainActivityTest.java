/*
 * Robolectric tests that drive MainActivity through Page, playing WebView callbacks and bridge
 * messages by hand. They check the startup layer, the stored seller session, the hand-off to the
 * browser, exports and uploads. Page builds the activity from the launch intent, so each test
 * starts on HOME.
 */
package ar.com.lanvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startupLayerHidesOnLoadAndRetriesAFailedOne() {
        Page page = new Page();
        ViewGroup layer = (ViewGroup) page.root.getChildAt(1);
        assertEquals("https://shop.example/", shadowOf(page.web).getLastLoadedUrl());
        assertEquals(R.drawable.opening_brand, shadowOf(((android.widget.ImageView) layer.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // This proxy answers true to every call, so isForMainFrame() is true; the error passed is
        // null, and MainActivity never reads it.
        WebResourceRequest main = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true);
        shadowOf(page.web).getWebViewClient().onReceivedError(page.web, main, null);
        assertEquals(R.drawable.startup_empty, shadowOf(((android.widget.ImageView) layer.getChildAt(0)).getDrawable()).getCreatedFromResId());
        View retry = layer.getChildAt(2);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Callbacks of a successful load that come after the failure leave the layer up, because
        // their load already failed.
        page.load();
        assertEquals("a failed load stays failed", View.VISIBLE, layer.getVisibility());
        // Retry calls load, which takes a new token and hides the error controls, so the next
        // successful callbacks hide the layer.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        page.load();
        assertEquals(View.GONE, layer.getVisibility());
        page.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/pedido/7")));
        assertEquals("https://shop.example/pedido/7", shadowOf(page.web).getLastLoadedUrl());
        // A URL outside the store is ignored, so the last loaded URL is still the order page.
        page.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
        assertEquals("https://shop.example/pedido/7", shadowOf(page.web).getLastLoadedUrl());
    }

    @Test public void sessionAndLogoutAreStoredAndAnswered() throws Exception {
        Page page = new Page().load();
        // The session message is answered with the native seller session and is also saved where
        // SellerAlertSession reads it.
        assertEquals("u1", page.session("u1").getJSONObject("nativeSellerSession").getString("userId"));
        assertEquals("u1", SellerAlertSession.snapshot(page.activity).getString("userId"));
        // Logout removes the session from both the reply and the store.
        assertFalse(page.send("{\"type\":\"logout\"}").has("nativeSellerSession"));
        assertNull(SellerAlertSession.snapshot(page.activity));
    }

    @Test public void noticePageOpensInTheBrowser() throws Exception {
        Page page = new Page().load();
        // The reply's message is empty, and the browser is asked to open HOME with notice=1.
        assertEquals("", page.send("{\"type\":\"notifications-browser\"}").getString("message"));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/?notice=1", opened.getDataString());
    }

    @Test public void exportIsSavedWhereThePickerSays() throws Exception {
        Page page = new Page().load();
        // A blob from another origin is refused with a toast.
        shadowOf(page.web).getDownloadListener().onDownloadStart("blob:https://evil.example/1", "", "", "text/csv", 3);
        assertEquals("Descarga no disponible.", ShadowToast.getTextOfLatestToast());
        shadowOf(page.web).getDownloadListener().onDownloadStart("blob:https://shop.example/1", "", "", "text/csv", 3);
        // The steps follow the export's order: the script's result says true, then the page posts
        // the file text, and only then is the save picker started.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        page.port().postMessage(new WebMessage("{\"ok\":true,\"text\":\"a,b\"}"));
        Intent picker = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri target = Uri.parse("content://documents/informe.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(target, saved);
        // The picker's answer points at a stream registered by the test, which must end up holding
        // the page's text.
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("Archivo guardado.", ShadowToast.getTextOfLatestToast());
        assertEquals("a,b", saved.toString());
    }

    @Test public void pickedFilesComeBackThroughTheAppsProvider() throws Exception {
        Page page = new Page().load();
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        // Two picked files come back as two copies, and the copy at index 1 holds "file 1".
        assertEquals(2, pick(page, 2, answer).length);
        Uri copy = answer.get()[1];
        assertEquals("ar.com.lanvino.app.uploads", copy.getAuthority());
        assertEquals("file 1", new String(page.activity.getContentResolver().openInputStream(copy).readAllBytes()));
        // Five files are over the limit of four, so the callback gets null and a toast explains
        // why.
        assertNull(pick(page, 5, answer));
        assertEquals("No se pudo recibir el archivo: Elegí hasta 4 fotos por vez", ShadowToast.getTextOfLatestToast());
    }

    private static Uri[] pick(Page page, int files, AtomicReference<Uri[]> answer) throws Exception {
        // An empty array means "not answered yet", since the callback gets either null or a
        // non-empty array.
        answer.set(new Uri[0]);
        ValueCallback<Uri[]> callback = answer::set;
        shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"text/plain"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (int i = 0; i < files; i++) {
            Uri uri = Uri.parse("content://documents/" + i);
            shadowOf(page.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(("file " + i).getBytes()));
            // The first URI creates the ClipData and later ones are added as items, so the result
            // lists all files in order.
            if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        // Waits, idling the main looper, until the callback has received null or a non-empty
        // array.
        Page.await(() -> answer.get() == null || answer.get().length > 0);
        return answer.get();
    }
}
