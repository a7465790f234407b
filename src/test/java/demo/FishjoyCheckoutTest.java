/*
 * Tests FishjoyCheckout.open, which accepts a checkout URL at once but launches it only when the
 * main looper runs. Status moves from opening to opened, or to failed when no activity takes the
 * intent, and unsafe URLs or a detached view are refused.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FishjoyCheckoutTest {
    private static final String URL = "https://pay.example.com/checkout?order=7";

    @Test
    public void openLaunchesBrowsableViewIntentOnMainThread() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(FishjoyCheckout.open(URL));
        // The launch is only queued, so status stays opening until the looper is idled.
        assertEquals("opening", FishjoyCheckout.status());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("opened", FishjoyCheckout.status());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void openRefusesUnsafeUrlsAndDetachedView() {
        Robolectric.setupActivity(MainActivity.class);
        // Refused in turn: plain http, a localhost host, user info, a non-default port, an
        // over-long path, and null.
        String[] refused = {"http://pay.example.com/", "https://localhost/", "https://ann@pay.example.com/",
            "https://pay.example.com:8443/", "https://pay.example.com/" + "a".repeat(2048), null};
        for (String url : refused) assertFalse(url, FishjoyCheckout.open(url));
        // This activity is created but never started, so the newest engine's view is not attached
        // and even the good URL is refused.
        Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(FishjoyCheckout.open(URL));
    }

    @Test
    public void openReportsFailedWhenNoActivityHandlesIt() {
        Robolectric.setupActivity(MainActivity.class);
        // Makes startActivity throw when nothing resolves the intent; open still returns true
        // because that failure only shows once the queued launch runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(FishjoyCheckout.open(URL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", FishjoyCheckout.status());
    }
}
