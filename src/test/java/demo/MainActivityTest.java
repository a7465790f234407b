/*
 * Checks that starting MainActivity makes the engine's view the first attached child of the
 * content, that FishjoyHttp's directory is fishjoy-http inside the cache folder, and that a later
 * start deletes leftover request files but keeps other files there.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import layaair.game.Market.GameEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsEngineViewAndClearsStaleRequests() throws Exception {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        // getInstance gives the engine built by the latest onCreate.
        View view = GameEngine.getInstance().game_plugin_get_view();
        ViewGroup content = first.findViewById(android.R.id.content);
        assertSame(view, content.getChildAt(0));
        assertTrue(view.isAttachedToWindow());

        File dir = new File(first.getCacheDir(), "fishjoy-http");
        assertEquals(dir.getAbsolutePath(), FishjoyHttp.directory());
        // A 32-hex-digit name ending in .req has the request-file form and is removed on the next
        // start; notes.txt does not and stays.
        File stale = new File(dir, "0123456789abcdef0123456789abcdef.req");
        File notes = new File(dir, "notes.txt");
        assertTrue(stale.createNewFile());
        assertTrue(notes.createNewFile());

        Robolectric.setupActivity(MainActivity.class);
        assertFalse(stale.exists());
        assertTrue(notes.exists());
    }
}
