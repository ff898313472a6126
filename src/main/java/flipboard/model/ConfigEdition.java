/*
 * Public-field holder of one edition's names and locale.
 */
package flipboard.model;

/** A regional edition of the content guide. */
public class ConfigEdition {
    public String displayName;
    public String locale;
    public String language;
    public boolean currentEdition;
}
