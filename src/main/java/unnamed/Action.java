/*
 * One reversible step handed in by the caller: apply does it (or fails with ActionException),
 * rollback undoes an applied one.
 */
package unnamed;

public interface Action {
    void apply() throws ActionException;

    void rollback();
}
