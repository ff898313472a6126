/*
 * Declares the one method the graph uses to inject the application object.
 */
package app.bridge;

import flipboard.app.FlipboardApplication;

public interface AppDelegateComponent {
  void injectApplication(FlipboardApplication instance);
}
