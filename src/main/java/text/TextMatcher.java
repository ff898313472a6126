package text;

public abstract class TextMatcher {
    protected String name;
    /** The message a field shows when this matcher rejects its text. */
    protected String errorText;
    public TextMatcher(String name) {
        this.name = name;
    }

    /**
     * Returns the name given at construction; it is not null-checked, so it may be null.
     */
    public String getName() { return name; }

    public String getErrorText() { return errorText; }

    /**
     * Reports whether the sequence matches; the flag asks for a comparison that ignores letter
     * case.
     */
    public abstract boolean matches(CharSequence s, boolean caseInsensitive);
    
}
