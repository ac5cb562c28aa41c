/*
 * Stand-in for the UI engine: only its executor's messenger, which carries channel calls between
 * the engine side and this host.
 */
package unnamed;

public final class Engine {

    public final Executor executor = new Executor();

    public static final class Executor {
        public final Messenger messenger = new Messenger();
    }
}
