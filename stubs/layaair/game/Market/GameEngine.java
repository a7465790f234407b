/*
 * Stand-in for the LayaAir engine, which no registry serves and which is not rebuilt here.
 * It holds only what this project calls: the engine made by the start, the running instance,
 * and the plain view that the engine shows.
 */
package layaair.game.Market;

import android.content.Context;
import android.view.View;

public class GameEngine {
    private static GameEngine instance;

    private final View view;

    public GameEngine(Context context) {
        view = new View(context);
        instance = this;
    }

    public static GameEngine getInstance() {
        return instance;
    }

    public View game_plugin_get_view() {
        return view;
    }
}
