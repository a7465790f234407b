/*
 * Readies FishjoyHttp with this activity before the engine is built, then makes the engine's view
 * the activity's whole content.
 */
package demo;

import android.app.Activity;
import android.os.Bundle;

import layaair.game.Market.GameEngine;

/** Starts the game: prepares the request folder, creates the engine and shows its view. */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FishjoyHttp.init(this);
        setContentView(new GameEngine(this).game_plugin_get_view());
    }
}
