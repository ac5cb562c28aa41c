/*
 * Thrown by Action.apply when the step cannot be done.
 */
package unnamed;

public class ActionException extends Exception {
}
