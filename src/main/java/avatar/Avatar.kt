/*
 * Draws a circular grey avatar showing the image from the URL, loaded by Coil, or else a white
 * initial sized at half the diameter.
 */
package avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** A round avatar of [size]: the image at [imageUrl], or the first letter of [name] without one. */
@Composable
fun Avatar(size: Dp, name: String, imageUrl: String?) {
    // Clipping comes before the background so both the grey fill and the image stay inside the
    // circle.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(Color.LightGray),
        contentAlignment = Alignment.Center,
    ) {
        if (imageUrl != null) {
            AsyncImage(model = imageUrl, contentDescription = name, contentScale = ContentScale.Crop, modifier = Modifier.size(size))
        } else {
            // A 40 dp avatar gets a 20 sp letter; an empty name shows no letter.
            Text(text = name.take(1).uppercase(), color = Color.White, fontSize = (size.value / 2).sp)
        }
    }
}
