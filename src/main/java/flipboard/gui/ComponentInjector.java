/*
 * Injection entry point that BaseActivity's inject casts its component to.
 */
package flipboard.gui;

public interface ComponentInjector {
   void inject(MagazineInfoDialog magazineInfoDialog);
}
