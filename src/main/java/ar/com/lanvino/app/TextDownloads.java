/*
 * Saves a page-generated blob as a text or CSV file. begin injects a script that fetches the blob
 * inside the WebView and posts its text back over a message channel. The UTF-8 bytes then wait in
 * pending while the system file picker opens with request code SAVE, and result writes them once
 * the activity passes that result on. A generation counter, bumped by close, turns callbacks from
 * older attempts and the timeout posted to a main-looper handler into no-ops.
 */
package ar.com.lanvino.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class TextDownloads {
  static final int SAVE = 12;
  private static final int MAX_EXPORT_BYTES = 2_000_000;

  private final MainActivity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private byte[] pending;
  private WebMessagePort[] ports;
  private int generation;

  TextDownloads(MainActivity activity) {
    this.activity = activity;
  }

  void begin(WebView view, String url, String mime) {
    // Only blob URLs starting with the home origin are accepted, and only when activity.trusted
    // accepts the view; otherwise a toast is shown and nothing else happens.
    if (!activity.trusted(view) || !url.startsWith("blob:" + MainActivity.HOME)) {
      activity.toast("Descarga no disponible.");
      return;
    }
    // close first bumps the generation and drops any earlier channel and timeout, so only this
    // attempt's callbacks can proceed; startedWith captures the new value.
    close();
    int startedWith = generation;
    String nonce = "olta-export-" + UUID.randomUUID();
    // A null mime, or one without "csv", yields a plain-text file.
    boolean csv = mime != null && mime.contains("csv");
    // Port 0 stays here to receive the reply; port 1 is handed to the page with the nonce message
    // below.
    ports = view.createWebMessageChannel();
    ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override
      public void onMessage(WebMessagePort port, WebMessage message) {
        if (startedWith != generation || !activity.trusted(view)) return;
        String payload = message.getData();
        // The 2,000,000 limit is checked first on the raw message length as a cheap bound, then
        // again on the encoded bytes, because non-ASCII characters take 2 to 4 bytes in UTF-8.
        if (payload == null || payload.length() > MAX_EXPORT_BYTES) {
          failed();
          return;
        }
        try {
          JSONObject result = new JSONObject(payload);
          if (!result.optBoolean("ok")) {
            failed();
            return;
          }
          String text = result.getString("text");
          byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
          if (bytes.length > MAX_EXPORT_BYTES) {
            failed();
            return;
          }
          // Closing before the picker opens bumps the generation, which cancels the timeout and
          // makes later messages on this channel ignored; pending is set after close because close
          // leaves it alone.
          close();
          pending = bytes;
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(csv ? "text/csv" : "text/plain")
              .putExtra(Intent.EXTRA_TITLE, csv ? "Mercado-Olta-informe.csv" : "Mercado-Olta-comprobante.txt");
          activity.startActivityForResult(intent, SAVE);
        } catch (Exception e) {
          failed();
        }
      }
    });
    // Page-side script: waits for the nonce message carrying a port, then fetches the blob and replies over that port.
    String script = "(function(){const signal=" + JSONObject.quote(nonce)
        + ";const timer=setTimeout(()=>window.removeEventListener('message',receive),16000);function receive(e){if(e.source!==window||e.data!==signal||!e.ports.length)return;clearTimeout(timer);window.removeEventListener('message',receive);const p=e.ports[0];fetch("
        + JSONObject.quote(url)
        + ").then(r=>r.blob()).then(b=>{if(b.size>" + MAX_EXPORT_BYTES + ")throw Error();return b.text();}).then(text=>p.postMessage(JSON.stringify({ok:true,text}))).catch(()=>p.postMessage(JSON.stringify({ok:false})));}window.addEventListener('message',receive);return true;})()";
    // The nonce message carrying port 1 is posted only after the listener script has run, and it
    // is addressed to the home origin; the script reacts only to a message equal to the nonce that
    // carries a port.
    view.evaluateJavascript(script, ignored -> {
      if (startedWith != generation || ports == null || !activity.trusted(view)) return;
      view.postWebMessage(new WebMessage(nonce, new WebMessagePort[]{ports[1]}),
          Uri.parse(MainActivity.HOME));
    });
    // The timeout fires at 15 s, a second before the script's own 16 s listener cleanup, and
    // closes the attempt with a toast unless a reply or a newer attempt has already changed the
    // generation.
    handler.postDelayed(() -> {
      if (startedWith == generation) failed();
    }, 15000);
  }

  private void failed() {
    close();
    activity.toast("No se pudo guardar el archivo. Volvé a intentarlo.");
  }

  /**
   * Writes pending to the chosen document only if the picker returned OK with a URI. pending is
   * cleared in every case, so a second result call writes nothing.
   */
  void result(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && pending != null) {
      try (OutputStream out = activity.getContentResolver().openOutputStream(data.getData())) {
        if (out == null) throw new IOException();
        out.write(pending);
        activity.toast("Archivo guardado.");
      } catch (Exception e) {
        activity.toast("No se pudo guardar el archivo.");
      }
    }
    pending = null;
  }

  /**
   * Removes every callback on the handler, which here means the timeout, and swallows any
   * RuntimeException from port.close so the remaining port still gets closed.
   */
  void close() {
    generation++;
    handler.removeCallbacksAndMessages(null);
    if (ports != null) {
      for (WebMessagePort port : ports) {
        try {
          port.close();
        } catch (RuntimeException ignored) {
        }
      }
      ports = null;
    }
  }
}
