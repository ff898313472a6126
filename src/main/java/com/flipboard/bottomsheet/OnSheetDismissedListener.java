/*
 * Callback that BottomSheetLayout runs once a dismissed sheet has been removed and hidden.
 */
package com.flipboard.bottomsheet;

/** Told when a sheet has been dismissed and removed from its layout. */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
