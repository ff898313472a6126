/*
 * A one-method contract, handed the dialog instance itself and returning nothing.
 */
package zenvevik.dialogs;

/**
 * Injects the dependencies of {@link ZenveVikMagazinePickerDialog}.
 */
public interface ZenveVikMagazinePickerInjector {
    void injectZenveVikMagazinePickerDialog(ZenveVikMagazinePickerDialog instance);
}
