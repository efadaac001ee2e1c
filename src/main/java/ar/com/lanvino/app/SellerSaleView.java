/*
 * Builds, entirely in code, a full-screen alert for a confirmed sale from a JSON object. The alert
 * is a scrolling vertical column with a logo, a check badge, headings, a hidden pending-count
 * label, a summary box of label/value rows and two buttons. create assembles everything: dp
 * converts sizes, bg makes rounded backgrounds, text makes styled labels and row adds a two-column
 * line to the summary. The caller supplies the two Runnables and decides what happens after a tap
 * or Back; the view keeps no state of its own.
 */
package ar.com.lanvino.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

final class SellerSaleView {
  /**
   * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before the
   * truncating cast; e.g. 24 at density 2.75 gives 66.0 + 0.5 → 66, and 7 at 1.5 gives 10.5 + 0.5
   * → 11.
   */
  private static int dp(Context context, int value) {
    return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * A stroke color of 0 means no border, so a fully transparent stroke can't be requested. The
   * corner radius and stroke width are raw pixels, not scaled through dp.
   */
  private static GradientDrawable bg(int fill, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(14f);
    if (stroke != 0) d.setStroke(2, stroke);
    return d;
  }

  /**
   * Label with the shared dark text color, size in sp and 6dp vertical padding; callers override
   * gravity or color afterwards.
   */
  private static TextView text(Context context, String value, int size, boolean bold) {
    TextView t = new TextView(context);
    t.setText(value);
    t.setTextColor(Color.rgb(16, 43, 76));
    t.setTextSize(size);
    if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    t.setPadding(0, dp(context, 6), 0, dp(context, 6));
    return t;
  }

  /**
   * Builds the sale alert. The total row appears only when showAmount is true and total_ars is a
   * number. action runs from "Ver pedido"; dismiss runs from "Cerrar aviso" and from Back.
   */
  static View create(Context context, JSONObject sale, boolean showAmount, Runnable action, Runnable dismiss) {
    ScrollView scroll = new ScrollView(context);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(Color.rgb(248, 250, 252));
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    column.setPadding(dp(context, 24), dp(context, 32), dp(context, 24), dp(context, 24));
    // setFillViewport lets the column stretch to the screen height, which the weighted spacer
    // further down needs to push the buttons to the bottom.
    scroll.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    ImageView logo = new ImageView(context);
    logo.setImageResource(R.drawable.seller_alert_logo);
    logo.setContentDescription("Mercado Olta");
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    column.addView(logo, new LinearLayout.LayoutParams(dp(context, 160), dp(context, 64)));
    TextView check = text(context, "✓", 40, true);
    check.setGravity(Gravity.CENTER);
    check.setBackground(bg(Color.rgb(220, 245, 227), 0));
    LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(dp(context, 72), dp(context, 72));
    checkParams.topMargin = dp(context, 16);
    checkParams.bottomMargin = dp(context, 10);
    column.addView(check, checkParams);
    TextView title = text(context, "Nueva venta", 32, true);
    title.setGravity(Gravity.CENTER);
    column.addView(title);
    TextView status = text(context, "Pago confirmado", 22, true);
    status.setTextColor(Color.rgb(20, 104, 46));
    status.setGravity(Gravity.CENTER);
    column.addView(status);
    TextView hint = text(context, "Prepará el pedido para su retiro.", 16, false);
    hint.setGravity(Gravity.CENTER);
    column.addView(hint);
    // Starts empty and GONE, and nothing in this method fills it; its tag makes it reachable later
    // through findViewWithTag on the returned view.
    TextView pending = text(context, "", 13, false);
    pending.setTag("pending-sales-count");
    pending.setVisibility(View.GONE);
    pending.setGravity(Gravity.CENTER);
    column.addView(pending);
    LinearLayout summary = new LinearLayout(context);
    summary.setOrientation(LinearLayout.VERTICAL);
    summary.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
    summary.setBackground(bg(Color.rgb(241, 245, 249), Color.rgb(225, 232, 240)));
    LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    summaryParams.topMargin = dp(context, 18);
    summaryParams.bottomMargin = dp(context, 18);
    column.addView(summary, summaryParams);
    // A missing merchant_name shows the fallback, but a missing order_number becomes an empty
    // string, so that row still appears with a blank value.
    row(context, summary, "Comercio", sale.optString("merchant_name", "Mi comercio"));
    row(context, summary, "Pedido", sale.optString("order_number"));
    // optInt gives 0 when item_quantity is missing or not numeric, so zero or negative counts show
    // the text "Ver pedido"; 1 gives "1 artículo" and 3 gives "3 artículos".
    int pieces = sale.optInt("item_quantity");
    row(context, summary, "Productos", pieces > 0 ? pieces + (pieces == 1 ? " artículo" : " artículos") : "Ver pedido");
    // optDouble gives NaN when total_ars is missing or not a number; then the row is left out.
    double total = sale.optDouble("total_ars");
    // Uses the es-AR currency format, with dots for thousands and a comma for decimals, so 1234.5
    // shows as pesos with 1.234,50.
    if (showAmount && !Double.isNaN(total)) row(context, summary, "Total de la venta", NumberFormat.getCurrencyInstance(new Locale("es", "AR")).format(total));
    // Zero-height spacer with weight 1 takes all leftover vertical space, keeping the buttons at
    // the bottom when the content is short; when content overflows there is nothing left and it
    // stays at 0.
    column.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1f));
    Button open = new Button(context);
    open.setText("Ver pedido");
    open.setAllCaps(false);
    open.setTextSize(18);
    open.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    open.setTextColor(Color.rgb(16, 43, 76));
    open.setBackground(bg(Color.rgb(249, 115, 22), 0));
    open.setOnClickListener(v -> action.run());
    column.addView(open, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 54)));
    Button cancel = new Button(context);
    cancel.setText("Cerrar aviso");
    cancel.setAllCaps(false);
    cancel.setTextSize(17);
    cancel.setTextColor(Color.rgb(16, 43, 76));
    cancel.setBackground(bg(Color.WHITE, Color.rgb(16, 43, 76)));
    cancel.setOnClickListener(v -> dismiss.run());
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 52));
    cancelParams.topMargin = dp(context, 10);
    column.addView(cancel, cancelParams);
    // Acting only on ACTION_UP runs dismiss once per Back press rather than on both down and up,
    // and returning true consumes the key. A view gets key events only while it has focus, which
    // setFocusableInTouchMode below makes possible.
    scroll.setOnKeyListener((view, key, event) -> {
      if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        dismiss.run();
        return true;
      }
      return false;
    });
    scroll.setFocusableInTouchMode(true);
    return scroll;
  }

  /**
   * The label and the bold, right-aligned value share the width through zero widths with weights 1
   * and 1.3, about 43% to 57%, so a long value wraps inside its own share.
   */
  private static void row(Context context, LinearLayout parent, String label, String value) {
    LinearLayout row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView left = text(context, label, 14, false);
    TextView right = text(context, value, 16, true);
    right.setGravity(Gravity.RIGHT);
    row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    row.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
    parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }
}
