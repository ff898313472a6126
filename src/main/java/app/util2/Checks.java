/*
 * Guards that throw on null references or false conditions, returning checked references
 * unchanged.
 */
package app.util2;

public  final class Checks {

    /**
     * Throws a NullPointerException if the reference is null.
     */
    public static <T> T requireNonNullObject(T reference) {
        // Calling getClass on null throws NullPointerException with no message.
        reference.getClass();
        return reference;
    }

    public static <T> T requireNonNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static void checkState(boolean expression,
                                  String errorMessageTemplate,
                                  Object... errorMessageArgs) {
        if (!expression) {
            // The message is formatted only when the check fails.
            throw new IllegalStateException(
                    String.format(errorMessageTemplate, errorMessageArgs));
        }
    }
}
