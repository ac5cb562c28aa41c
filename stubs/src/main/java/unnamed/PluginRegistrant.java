/*
 * Stand-in for the UI engine's generated plugin registrant: no plugins are bundled with this
 * project, so there is nothing to register on the engine.
 */
package unnamed;

public final class PluginRegistrant {

    private PluginRegistrant() {
    }

    public static void register(Engine engine) {
    }
}
