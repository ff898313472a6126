package features

/** The app's store of switchable features; FlipboardManager holds the one instance (getFeatureStore()). */
class FeatureStore
