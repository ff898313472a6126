/*
 * Declares an empty final class that has no fields or methods.
 */
package flipboard.service;

public final class ServiceHelper {
}
