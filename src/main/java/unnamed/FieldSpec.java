/*
 * One field of a message type: its field number and its encoding policy.
 */
package unnamed;

public final class FieldSpec {

    public final int number;
    public final FieldPolicy policy;

    public FieldSpec(int number, FieldPolicy policy) {
        this.number = number;
        this.policy = policy;
    }
}
