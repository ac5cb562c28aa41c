/*
 * How a field is encoded; DEFAULT is the plain encoding.
 */
package unnamed;

public enum FieldPolicy {
    DEFAULT
}
