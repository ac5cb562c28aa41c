/*
 * Stand-in for the UI engine's binary messenger: keeps one handler per channel name, and send is
 * how the engine side delivers a call on a channel; a channel with no handler answers
 * notImplemented, as the engine does.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {

    private final Map<String, CallChannel.Handler> handlers = new HashMap<>();

    public void setHandler(String channel, CallChannel.Handler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, CallChannel.Call call, CallChannel.Result result) {
        CallChannel.Handler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onCall(call, result);
        }
    }
}
