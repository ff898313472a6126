/*
 * Holds ready-made composable lambdas that each draw one localized string with Text. Five take a
 * RowScope receiver and use the medium label style, so they fit row-shaped slots such as menu item
 * content. The other four take no receiver and no style. Because they are vals on an object, each
 * lambda is built once and shared by every caller.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R.string as StringIds
import app.ui.typography.TypographyStyles

/** Shared composable lambdas for the status item's menu entries and texts. */
internal object StatusItemComposables {
    /**
     * The RowScope receiver limits use to slots that supply a row scope. stringResource is read
     * during each composition, so a locale change shows up on recomposition.
     */
    val dropdownItemContent1: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.dropdownItemLabel1),
            style = TypographyStyles.LabelStyles.mediumLabel
        )
    }
    val dropdownItemContent2: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.dropdownItemLabel2),
            style = TypographyStyles.LabelStyles.mediumLabel
        )
    }
    val dropdownItemContent3: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.dropdownItemLabel3),
            style = TypographyStyles.LabelStyles.mediumLabel
        )
    }
    val dropdownItemContent4: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.dropdownItemLabel4),
            style = TypographyStyles.LabelStyles.mediumLabel
        )
    }
    val dropdownItemContent5: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.dropdownItemLabel5),
            style = TypographyStyles.LabelStyles.mediumLabel
        )
    }
    /**
     * With no explicit style, Text takes the ambient text style from the caller's surrounding
     * theme or provider.
     */
    val composableContent6: @Composable () -> Unit = {
        Text(stringResource(StringIds.contentLabel6))
    }
    val composableContent7: @Composable () -> Unit = {
        Text(stringResource(StringIds.contentLabel7))
    }
    val composableContent8: @Composable () -> Unit = {
        Text(stringResource(StringIds.contentLabel8))
    }
    val composableContent9: @Composable () -> Unit = {
        Text(stringResource(StringIds.contentLabel9))
    }
}
