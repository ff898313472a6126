/*
 * Bottom-sheet view transformer that, on phones only, shrinks the content behind the sheet, shifts
 * it, and dims the sheet's parent while the sheet is between its resting positions. On tablets
 * transformView does nothing.
 */
package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;

import app.R;
import com.flipboard.bottomsheet.BaseViewTransformer;
import app.util.DimensionUtils;

import flipboard.service.FlipboardManager;

public class ScaleSheetCallback extends BaseViewTransformer {
    @Override
    public void transformView(float targetOffset, float screenHeight, float offset, BottomSheetLayout parent, View target) {

        boolean tabletMode = FlipboardManager.getInstance().isTablet();
        if (!tabletMode) {
            // The ratio is capped at 1: targetOffset 300 over offset 600 gives 0.5.
            offset = Math.min(targetOffset / offset, 1f);
            // Equivalent to 1 - 0.1 × offset, so the scale runs from 1.0 down to 0.9; at 0.5 it is
            // 0.95.
            float scale = 1.0f - offset + 0.9f * offset;
            target.setScaleX(scale);
            target.setScaleY(scale);

            // At either end (offset 0 or the full parent height) the dim is cleared and the layer
            // type is reset; anywhere in between, the parent is dimmed.
            if (targetOffset == 0f || targetOffset == parent.getHeight()) {
                parent.setBackgroundColor(Color.TRANSPARENT);
                DimensionUtils.setLayerType(target, 0);
            } else {
                parent.setBackgroundColor(ContextCompat.getColor(target.getContext(), R.color.sheet_background_dim));
                DimensionUtils.setLayerType(target, 2);
            }

            // Moves the view up by half the height lost to scaling, then down by up to 20 dp: a
            // 1000 px view at 0.95 moves up by 25 px, plus 10 dp.
            float shiftYBy = -(target.getHeight() * (1f - scale)) / 2.0f;
            shiftYBy += offset * 20f * target.getContext().getResources().getDisplayMetrics().density;
            target.setTranslationY(shiftYBy);
        }
    }
}
