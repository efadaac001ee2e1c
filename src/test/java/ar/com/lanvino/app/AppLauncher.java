package ar.com.lanvino.app;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host and prints what it shows (README: "Start"); its name keeps it out of the test run. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void launch() throws Exception {
        Page page = new Page();
        View layer = page.root.getChildAt(1);
        System.out.println("app: MainActivity opened " + page.web.getUrl() + "; startup screen shown: " + (layer.getVisibility() == View.VISIBLE));
        page.load();
        System.out.println("app: page loaded; startup screen shown: " + (layer.getVisibility() == View.VISIBLE) + "; bridge reply: " + page.send("{}"));
    }
}
