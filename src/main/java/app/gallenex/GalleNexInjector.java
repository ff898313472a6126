/*
 * An injector contract with a single member-injection method for the dialog.
 */
package app.gallenex;

/**
 * Injects the dependencies of {@link GalleNexDialog}.
 */
public interface GalleNexInjector {
    void injectGalleNexDialog(GalleNexDialog instance);
}
