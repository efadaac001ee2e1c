/*
 * Hosts the store in a full-screen WebView with a startup layer drawn above it, which shows a
 * brand picture while a page loads and an error with a retry button if the main page fails. Each
 * load takes a token from StartupSession, and the WebView callbacks hand that token back when
 * asking whether to hide the layer or show the error. The bridge is closed whenever a page starts
 * and is connected once a ready page finishes. File chooser, download and permission results go to
 * the upload, download and bridge helpers.
 */
package ar.com.lanvino.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * HOME is also the prefix that decides which URLs count as the store.
     */
    static final String HOME = "https://shop.example/";
    /**
     * The request code for the upload chooser; onActivityResult tests TextDownloads.SAVE first, so
     * this value must differ from it or upload results would go to downloads.
     */
    private static final int UPLOAD = 13;
    private final StartupSession startup = new StartupSession();
    private WebView web; private LinearLayout layer; private ImageView picture; private TextView notice; private Button retry;
    private NativeSessionBridge bridge; private TextDownloads downloads; private UploadChooser uploads;
    /**
     * page holds the last requested URL for the retry button, token names that load to
     * StartupSession, and visible follows resume and pause.
     */
    private String page = HOME; private long token; private boolean visible;

    /** Opens a page of the store in this activity, from a notification or the sale alert. */
    static Intent page(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a notification or a service, which have no activity of their
        // own, start this one. The URL travels as the intent's data, which onCreate and
        // onNewIntent read.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        bridge = new NativeSessionBridge(this); downloads = new TextDownloads(this); uploads = new UploadChooser(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // The bridge is dropped as soon as any page starts, so a new page never gets the
            // connection made for the previous one.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { bridge.close(); }
            @Override public void onPageCommitVisible(WebView view, String url) { if (startup.visible(token)) layer.setVisibility(View.GONE); }
            @Override public void onPageFinished(WebView view, String url) {
                if (startup.ready(token)) layer.setVisibility(View.GONE);
                // The connection depends on the session being ready, not on this load's token.
                if (startup.isReady()) bridge.connect(view);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; the layer turns into the error screen only for
                // a main-frame error whose token StartupSession.fail accepts.
                if (!request.isForMainFrame() || !startup.fail(token)) return;
                picture.setImageResource(R.drawable.startup_empty);
                notice.setText("No pudimos abrir la tienda. Revisá la conexión.");
                notice.setVisibility(View.VISIBLE); retry.setVisibility(View.VISIBLE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true tells the WebView that the callback will be answered later, and
                // the upload helper now owns it.
                uploads.open(params, callback, UPLOAD); return true;
            }
        });
        web.setDownloadListener((url, agent, disposition, mime, length) -> downloads.begin(web, url, mime));
        layer = new LinearLayout(this); layer.setOrientation(LinearLayout.VERTICAL); layer.setGravity(Gravity.CENTER);
        // Because the layer is clickable, it takes taps while it shows, so the WebView beneath
        // can't be used.
        layer.setBackgroundColor(Color.WHITE); layer.setClickable(true);
        // This is 160 dp in pixels: at density 2.0 the picture is 320 by 320 px.
        int size = (int) (160 * getResources().getDisplayMetrics().density);
        picture = new ImageView(this); layer.addView(picture, new LinearLayout.LayoutParams(size, size));
        notice = new TextView(this); notice.setTextColor(Color.rgb(16, 43, 76)); notice.setGravity(Gravity.CENTER); layer.addView(notice);
        // Retry reloads page, the last requested URL.
        retry = new Button(this); retry.setText("Reintentar"); retry.setOnClickListener(v -> load(page)); layer.addView(retry);
        FrameLayout root = new FrameLayout(this);
        // The layer is added after the WebView, so it is drawn on top.
        root.addView(web); root.addView(layer);
        setContentView(root);
        // A launch whose data is missing or is not a store URL opens HOME.
        load(onStore(getIntent().getDataString()) ? getIntent().getDataString() : HOME);
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this newer intent. A URL outside the store is ignored
        // and the current page stays.
        super.onNewIntent(intent); setIntent(intent);
        if (onStore(intent.getDataString())) load(intent.getDataString());
    }

    private static boolean onStore(String url) { return url != null && url.startsWith(HOME); }

    private void load(String url) {
        // A new token is taken before loading, so callbacks still arriving from the earlier load
        // carry an old token.
        page = url; token = startup.begin();
        picture.setImageResource(R.drawable.opening_brand);
        notice.setVisibility(View.GONE); retry.setVisibility(View.GONE); layer.setVisibility(View.VISIBLE);
        web.loadUrl(url);
    }

    boolean trusted(WebView view) { return view == web && onStore(view.getUrl()); }

    boolean visible() { return visible; }

    void openExternal(String url) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }

    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    @Override protected void onResume() { super.onResume(); visible = true; bridge.resumed(); }

    /**
     * visible is cleared before super.onPause and set after super.onResume, so it is true only
     * between the two.
     */
    @Override protected void onPause() { visible = false; super.onPause(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == TextDownloads.SAVE) downloads.result(result, data);
        else if (request == UPLOAD) uploads.result(result, data);
        else super.onActivityResult(request, result, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { bridge.permissionsResult(request); }

    @Override protected void onDestroy() {
        startup.invalidate(); bridge.close(); downloads.close(); uploads.close(); web.destroy();
        super.onDestroy();
    }
}
