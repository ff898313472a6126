package com.flipboard.bottomsheet;

import android.view.View;

/** Moves or changes the content view as the sheet slides over it. */
public interface ViewTransformer {
    /**
     * @param translation how far the sheet is raised over the bottom of the layout
     * @param maxTranslation the translation of the fully expanded sheet
     * @param peekedTranslation the translation of the peeked sheet
     */
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    /** Alpha of the dim over the content view at this translation. */
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
