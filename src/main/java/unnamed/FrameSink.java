/*
 * Where a loader delivers what it loads; handed in by the caller.
 */
package unnamed;

public interface FrameSink {
}
