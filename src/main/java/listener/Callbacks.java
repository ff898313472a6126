/*
 * Listener with argument-free prepare and release notifications.
 */
package listener;

public interface Callbacks {
    void onPrepare();
    void onRelease();
}
