/*
 * Same shape for the URL picker: one void method taking the dialog instance.
 */
package zenvevik.dialogs;

/**
 * Injects the dependencies of {@link ZenveVikUrlPickerDialog}.
 */
public interface ZenveVikUrlPickerInjector {
    void injectZenveVikUrlPickerDialog(ZenveVikUrlPickerDialog instance);
}
