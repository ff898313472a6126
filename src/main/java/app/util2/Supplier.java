/*
 * Single-method supplier: get2 returns a value of type T.
 */
package app.util2;

public interface Supplier<T> {

    T get2();
}
