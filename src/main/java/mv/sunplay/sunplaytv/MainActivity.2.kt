package mv.sunplay.sunplaytv

import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun ChannelGridItem(channel: Channel, focused: Boolean, onFocusChanged: (Boolean) -> Unit, onClick: () -> Unit) {
    val gradient = if (focused) Brush.horizontalGradient(listOf(Color(0xFFFFA726), Color(0xFFFFCC80)))
    else SolidColor(Color.DarkGray)
    // There is no click indication, so focus is shown only by the border width, the gradient and
    // the background shade.
    val interactionSource = remember { MutableInteractionSource() }
    // onFocusChanged is placed before focusable so it sees that node's focus. The first padding
    // sits outside the border as a gap between items, and the last padding insets the content.
    Box(
        modifier = Modifier
            .padding(8.dp)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .focusable(true)
            .border(if (focused) 2.dp else 1.dp, gradient, RoundedCornerShape(16.dp))
            .background(if (focused) Color(0xFF1A1A1A) else Color(0xFF0D0D0D), shape = RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(
                model = channel.logo ?: "https://via.placeholder.com/160x90.png?text=No+Logo",
                contentDescription = channel.name,
                modifier = Modifier
                    .size(width = 180.dp, height = 100.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(8.dp))
            MarqueeText(channel.name, focused)
        }
    }
}

@Composable
fun RashuTvChannelItem(
    channel: Channel,
    focused: Boolean,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    val gradient = if (focused) Brush.horizontalGradient(listOf(Color(0xFFFFA726), Color(0xFFFFCC80)))
    else SolidColor(Color.DarkGray)
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .padding(4.dp)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .focusable(true)
            .border(if (focused) 2.dp else 1.dp, gradient, RoundedCornerShape(8.dp))
            .background(if (focused) Color(0xFF383838) else Color(0xFF1A1A1A), RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .height(60.dp)
            .fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Debug logging, see logcat for tag "RashuTvLogoDebug"
            Log.d("RashuTvLogoDebug", "Loading logo for ${channel.name}: ${channel.logo ?: "https://via.placeholder.com/80x45.png?text=No+Logo"}")
            // channel.logo is passed here without the fallback URL that the log line prints.
            AsyncImage(
                model = channel.logo,
                contentDescription = channel.name,
                modifier = Modifier
                    .size(64.dp)
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The lower threshold of 20 matches the narrower 150 dp label.
            MarqueeText(
                text = channel.name,
                focused = focused,
                width = 150.dp,
                minScrollLength = 20
            )
        }
    }
}

/**
 * Single-line text that scrolls horizontally when focused and long enough.
 */
@Composable
fun MarqueeText(
    text: String,
    focused: Boolean,
    width: Dp = 180.dp,
    minScrollLength: Int = 26 // If the string < this, no marquee.
) {
    var textWidth by remember { mutableStateOf(0f) }
    val density = LocalDensity.current.density
    // The scroll decision counts characters, not measured width, so a short string of wide glyphs
    // can still overflow without scrolling.
    val shouldScroll = text.length >= minScrollLength
    // The text is doubled with a separator, so the scroll distance is based on the doubled string.
    val scrollingText = if (shouldScroll) "$text   -   $text" else text

    // The transition runs whether or not the text is focused. Its offset only takes effect in the
    // focused, scrolling branch.
    val infiniteTransition = rememberInfiniteTransition(label = "MarqueeTransition")
    val animatedX by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -1f, // 0 = start, -1 = full scroll left
        animationSpec = infiniteRepeatable(
            animation = tween(
                // Each character = ~200ms scroll, min 5 seconds
                durationMillis = (text.length * 200).coerceAtLeast(5000),
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "MarqueeOffset"
    )

    Box(
        modifier = Modifier
            .width(width)
            .height(24.dp)
            .clipToBounds(),
        contentAlignment = if (shouldScroll) Alignment.CenterStart else Alignment.Center
    ) {
        if (shouldScroll && focused) {
            // Measure text width after layout so scroll length is perfect
            Row(
                modifier = Modifier
                    .onGloballyPositioned { layoutCoordinates -> textWidth = layoutCoordinates.size.width.toFloat() }
                    .graphicsLayer {
                        // Slides the row left by its overflow: animatedX runs 0 to -1, so the
                        // shift ends when the text's right edge meets the box's right edge. With
                        // textWidth 600 px, width 150 dp and density 2, the box is 300 px and the
                        // shift runs from 0 to -300 px. textWidth stays 0 until the first layout
                        // callback.
                        translationX = animatedX * (textWidth - width.value * density)
                    }
                    .align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Unbounded width lets the text measure wider than the box, so textWidth is the
                // full text width rather than the clipped box width.
                Text(
                    text = scrollingText,
                    modifier = Modifier.wrapContentWidth(unbounded = true),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1
                )
            }
        } else {
            // Static text when not scrolling
            Text(
                text = text,
                modifier = Modifier.align(if (shouldScroll) Alignment.CenterStart else Alignment.Center),
                color = Color(0xFFCCCCCC),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}


@Composable
fun FadedImageBox(imageUrl: String) {

    // The context is required to build the ImageRequest that enables the crossfade.
    val context = LocalContext.current

    // The box has a fixed 770×170 dp size, and Crop fills it by trimming whichever side of the
    // image overflows.
    Box(
        modifier = Modifier
            .size(width = 770.dp, height = 170.dp)
            .clip(RoundedCornerShape(0.dp))         // Square corners
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart

    ) {

        // The image fills the whole box, cropped to fit
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(true)
                .build(),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )

    }

}
