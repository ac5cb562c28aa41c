/*
 * Stand-in for the UI engine's host activity: onCreate makes the engine and lets the subclass
 * configure it, as the engine's own activity does when it starts.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

public class EngineActivity extends Activity {

    public Engine engine;
    public EngineFragment cachedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(Engine flutterEngine) {
    }

    public final FragmentManager fragmentManager() {
        return getFragmentManager();
    }
}
