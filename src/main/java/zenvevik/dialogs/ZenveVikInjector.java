/*
 * The Hilt component implements this; ComposeDialogFragment casts its component to it in onAttach.
 */
package zenvevik.dialogs;

/**
 * Injects the dependencies of {@link ZenveVikDialog}.
 */
public interface ZenveVikInjector {
    void injectZenveVik(ZenveVikDialog instance);
}
