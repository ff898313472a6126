/*
 * Draws one lazy-list item that holds the composer: a top spacer, then a row with the current
 * user's avatar, a mentions text field and a trailing spacer. The field's hint is chosen from the
 * UiState given at construction. Its callbacks are the small handler classes in this package, each
 * bound to the same dialog, so typed text, mention mode, the current mention text and edit-text
 * setup all flow back into the dialog's two view models.
 */
package zenvevik.dialogs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.typography.TypographyStyles
import mentions.TextFieldWithMentions
import app.state.UiState
import app.R.string as StringIds
import ui.images.UserAvatar

internal class ContentItemLambda(
    private val dialog: ZenveVikDialog, private val item: UiState
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope, p2: Composer, p3: Int
    ) {
        drawItem(p1, p2, p3)
    }

    fun drawItem(
        p1: LazyItemScope, p2: Composer, p3: Int
    ) {
        p2.call {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(
                    size = 40.dp,
                    userDisplayName = dialog.zenveVikViewModel.currentUserName().orEmpty(),
                    imageUrl = dialog.zenveVikViewModel.currentAvatarUrl
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Hint text of the input depends on the processing state
                val hint: Int = when (item) {
                    is UiState.Idle -> {
                        StringIds.idleStatus
                    }

                    is UiState.FlipArticle, is UiState.UploadingImage, is UiState.Loading -> {
                        // Flipping an article, uploading an image and generic loading share one
                        // hint.
                        StringIds.loadingStatus
                    }

                    is UiState.UploadFailed, is UiState.Error -> {
                        // Both failure states share failedStatus.
                        StringIds.failedStatus
                    }

                    else -> {
                        // Every state not matched above, such as StatusPreview, shows readyStatus.
                        StringIds.readyStatus
                    }
                }
                // maxLines 20 limits how many lines the field shows, and the handlers are built
                // anew each time this content runs, each holding the dialog.
                TextFieldWithMentions(
                    modifier = Modifier.fillMaxWidth(),
                    imageLoader = dialog.imageLoader,
                    hint = stringResource(id = hint),
                    maxLines = 20,
                    textStyle = TypographyStyles.LabelStyles.captionRegular,
                    getCurrentMentionString = ContentStateSupplier(dialog),
                    onValueChange = ContentTextChangeHandler(dialog),
                    onMentionUpdated = ContentToggleHandler(dialog),
                    onEditTextCreated = ContentFocusHandler(dialog),
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
    }
}
