/*
 * Supplier fixed to Object, adding no methods of its own.
 */
package app.util2;

public interface ObjectSupplier extends Supplier<Object> {
}
