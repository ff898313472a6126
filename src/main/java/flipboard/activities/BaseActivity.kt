package flipboard.activities

/**
 * The app's activity base, [FlipboardActivity], under the name most callers use. Nested types are
 * reached through FlipboardActivity (a type alias can't qualify them).
 */
typealias BaseActivity = FlipboardActivity
