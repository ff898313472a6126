package flipboard.gui

/** Marks the app's text views that may show images fetched for their text. */
interface ImageFetcher
