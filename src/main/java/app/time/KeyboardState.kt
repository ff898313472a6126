/*
 * The two keyboard states that keyboardAsState reports to composables.
 */
package app.time

enum class KeyboardState { Opened, Closed }
