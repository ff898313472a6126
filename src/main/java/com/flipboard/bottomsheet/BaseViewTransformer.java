/*
 * Supplies a default dim that grows linearly up to the peek height and then stays at 0.7.
 */
package com.flipboard.bottomsheet;

import android.view.View;

/** A transformer that dims the content in step with the sheet, up to the peeked position. */
public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        // For example, peek 400 and translation 200 give 0.5 × 0.7 = 0.35; a zero peek dims fully.
        float progress = peekedTranslation == 0 ? 1f : translation / peekedTranslation;
        return Math.max(0f, Math.min(1f, progress)) * MAX_DIM_ALPHA;
    }
}
