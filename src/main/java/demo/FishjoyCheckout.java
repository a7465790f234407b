/*
 * Checks that a URL string is an https address on a dotted host, with no user info and no port
 * other than 443, and then hands it to an external browser through the game engine's view. open
 * returns false for rejected input, a missing engine or a detached view. Otherwise it posts the
 * launch to the view's thread, and launchState records its progress for status to report.
 */
package demo;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.net.URI;

import layaair.game.Market.GameEngine;

/** Opens an https checkout page in an external browser from the game view. */
public final class FishjoyCheckout {
    /**
     * Stays empty until the first accepted open; it is written both by the caller's thread and by
     * the posted runnable.
     */
    private static volatile String launchState = "";

    private FishjoyCheckout() {
    }

    public static String status() {
        return launchState;
    }

    public static boolean open(String urlValue) {
        if (urlValue == null || urlValue.length() > 2048) {
            return false;
        }
        try {
            URI url = new URI(urlValue);
            // getPort returns -1 when no port is written, so both an implicit and an explicit 443
            // pass, while a dotless host such as localhost fails.
            if (!"https".equalsIgnoreCase(url.getScheme())
                    || url.getHost() == null
                    || !url.getHost().contains(".")
                    || url.getUserInfo() != null
                    || (url.getPort() != -1 && url.getPort() != 443)) {
                return false;
            }
            GameEngine engine = GameEngine.getInstance();
            View view = engine == null ? null : engine.game_plugin_get_view();
            if (view == null || !view.isAttachedToWindow()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlValue));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            launchState = "opening";
            // The return value only says whether the runnable was queued; launchState then moves
            // from opening to opened or failed when it runs.
            return view.post(() -> {
                try {
                    view.getContext().startActivity(intent);
                    launchState = "opened";
                } catch (RuntimeException ignored) {
                    launchState = "failed";
                }
            });
        } catch (Exception ignored) {
            return false;
        }
    }
}
