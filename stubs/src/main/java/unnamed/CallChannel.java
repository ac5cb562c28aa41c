/*
 * Stand-in for the UI engine's method channel: a named channel on a messenger, a call (method
 * name and arguments) and the three ways to answer it.
 */
package unnamed;

import java.util.Map;

public final class CallChannel {

    private final Messenger messenger;
    private final String name;

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }

    public interface Handler {
        void onCall(Call call, Result result);
    }

    public interface Result {
        void success(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public static final class Call {
        public final String method;
        private final Map<String, Object> arguments;

        public Call(String method, Map<String, Object> arguments) {
            this.method = method;
            this.arguments = arguments;
        }

        public Object argument(String key) {
            return arguments.get(key);
        }
    }
}
