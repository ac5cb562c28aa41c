/*
 * The run failed: the server answered with an unexpected status, or the request or reply failed.
 */
package unnamed;

public final class WorkError extends WorkResult {
}
