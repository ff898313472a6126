/*
 * Draws one row of a mention suggestion list: a 32 dp avatar from the mention's URL beside its
 * display name and "@username". Both lines use the given colour, which defaults to the
 * text_primary resource. Tapping anywhere in the box passes this mention to onMentionSelected.
 */
package mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.R as CoreR
import images.AvatarImage
import model.Mention
import androidx.compose.ui.text.font.FontWeight

@Composable
 fun  MentionItem(
    modifier: Modifier,
     mention:Mention,
     onMentionSelected: (Mention) -> Unit,
     color: Color = colorResource(CoreR.color.text_primary),
 ){

    // The click sits on the caller's modifier, so the tap area is whatever size the caller gives
    // the box.
    Box(
        modifier = modifier.clickable {
            onMentionSelected(mention)
        }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            AvatarImage(imageSize = 32.dp, contentDescription = mention.displayName, imageUrl = mention.avatarUrl, modifier = Modifier.align(Alignment.CenterVertically).padding(16.dp))
            // weight(1f) gives the text column all the width left after the padded avatar.
            Column(
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start){
                Text(
                    text = mention.displayName,
                    modifier = Modifier,
                    color = color,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "@"+mention.username,
                    modifier = Modifier,
                    color = color,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}
