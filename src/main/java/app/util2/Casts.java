/*
 * Unchecked cast to the caller's inferred type; mismatches fail later, where used.
 */
package app.util2;

public final class Casts {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj){
        return (T) obj;
    }
}
