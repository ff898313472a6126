/*
 * Formats a service id for display by trimming it and upper-casing only its first character. The
 * rest of the id is left as typed.
 */
package util;

import java.util.Locale;

/** Service ids as shown to people. */
public final class ServiceUtils {
    private ServiceUtils() {
    }

    /** The service id with its first letter capitalised ("twitter" gives "Twitter"); "" for none. */
    public static String normalizeServiceName(String service) {
        if (service == null || service.trim().isEmpty()) {
            return "";
        }
        String name = service.trim();
        // Locale.US keeps the first-letter mapping the same whatever the device language is.
        return name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
    }
}
