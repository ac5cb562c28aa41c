/*
 * Stand-in for the video-player plugin's event channel: a player adds events to pending, and flush
 * hands each pending event, in order, to the sink the host set (if any), then clears the list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class EventQueue {

    public final ArrayList<Object> pending = new ArrayList<>();
    public volatile Consumer<Object> sink;

    public synchronized void flush() {
        Consumer<Object> target = sink;
        if (target != null) {
            for (Object event : pending) {
                target.accept(event);
            }
        }
        pending.clear();
    }
}
