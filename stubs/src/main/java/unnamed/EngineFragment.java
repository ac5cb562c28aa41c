/*
 * Stand-in for the UI engine's fragment: its delegate tells whether the engine was handed in from
 * outside, in which case the host registers no plugins itself.
 */
package unnamed;

import android.app.Fragment;

public class EngineFragment extends Fragment {

    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean engineInjected;
    }
}
