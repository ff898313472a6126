/*
 * Each function only assigns the indicator property of the same name and does nothing else.
 */
package app.feed.holders

import flipboard.gui.component.PaywallIndicatorView

// The setter forms the holders call on the paywall indicator's properties.

internal fun PaywallIndicatorView.setOverlay(overlay: Boolean) {
    this.overlay = overlay
}

internal fun PaywallIndicatorView.setUseSmallVariant(useSmallVariant: Boolean) {
    this.useSmallVariant = useSmallVariant
}
