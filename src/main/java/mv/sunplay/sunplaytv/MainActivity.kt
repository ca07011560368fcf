/*
 * Builds the TV home screen: a rotating banner, the device id, and a grid of live-stream cards
 * followed by an optional RashuTV section. MainActivity fetches JSON on the IO dispatcher in three
 * calls (banners, live streams, RashuTV), keeps the results in Compose state, and re-runs the
 * channel fetches on a timer whose length comes from the server. MainScreenGrid turns that state
 * into grid items, and ChannelCell wraps each card to track focus, give focus back to the last
 * focused channel and launch VideoPlayerActivity with the channel's url and name. The card
 * composables draw the cards, and MarqueeText scrolls long names on the focused card.
 */
package mv.sunplay.sunplaytv

import android.content.Context
import android.os.Bundle
import android.content.Intent
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.RectangleShape
import androidx.tv.material3.Surface
import mv.sunplay.sunplaytv.ui.theme.SunPlayTVTheme
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Holds the device id, the network fetches and the Compose state that ties them to the screen.
 */
class MainActivity : ComponentActivity() {
    private val TAG = "MainActivity"
    // The API host; the JVM property api.base points the app at another server.
    private val apiBase = System.getProperty("api.base", "https://api.streamhost.example")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once per onCreate, before any composition, so every fetch and the on-screen label
        // share the same id.
        val deviceId = getOrCreateDeviceId(this)

        setContent {
            // Only this value uses rememberSaveable, so the focused channel survives activity
            // recreation. The lists and banner data reset and are fetched again.
            var lastFocusedChannelId by rememberSaveable { mutableStateOf<String?>(null) }
            var liveStreams by remember { mutableStateOf(listOf<Channel>()) }
            var rashuTvChannels by remember { mutableStateOf(listOf<Channel>()) }
            var bannerData by remember { mutableStateOf<BannerApiResponse?>(null) }
            val context = LocalContext.current

            var currentImageIndex by remember { mutableStateOf(0) }
            // Starts at 30 seconds until the first live-streams response supplies its own refresh
            // value.
            var refreshInterval by remember { mutableIntStateOf(30) }
            val gridState = rememberLazyGridState()

            // Live cards come first, and the header and RashuTV rows are added only when that list
            // is non-empty. For example, 3 streams and 2 RashuTV channels give 6 items: 3 cards, 1
            // header and 2 rows. It is rebuilt whenever either list changes.
            val combinedGridItems by remember(liveStreams, rashuTvChannels) {
                mutableStateOf(buildList {
                    addAll(liveStreams.map { MainScreenItem.LiveStreamChannelItem(it) })
                    if (rashuTvChannels.isNotEmpty()) {
                        add(MainScreenItem.Header("RashuTV Channels"))
                        addAll(rashuTvChannels.map { MainScreenItem.RashuTvChannelItem(it) })
                    }
                })
            }

            // Initial load of banners, live streams and RashuTV channels
            LaunchedEffect(Unit) {
                // The three fetches run one after another, so the banner request finishes before
                // the streams are requested. Each fetch returns a fallback value instead of
                // throwing.
                bannerData = fetchBannerAds()
                val liveResponse = fetchLiveStreams()
                refreshInterval = liveResponse.refresh
                liveStreams = liveResponse.streams
                rashuTvChannels = fetchRashuTvIfActive(deviceId)
            }

            // Periodically refresh the channel lists
            LaunchedEffect(refreshInterval) {
                // Assigning a new refreshInterval inside the loop changes this effect's key, so
                // Compose cancels the loop and starts it again with the new delay. An unchanged
                // value lets the loop continue.
                while (true) {
                    delay(refreshInterval * 1000L)
                    val liveResponse = fetchLiveStreams()
                    refreshInterval = liveResponse.refresh
                    liveStreams = liveResponse.streams
                    rashuTvChannels = fetchRashuTvIfActive(deviceId)
                }
            }

            // Advance to the next banner after its display duration
            LaunchedEffect(bannerData, currentImageIndex) {
                val data = bannerData
                if (data != null && data.banners.isNotEmpty()) {
                    delay(data.duration * 1000L)
                    // Keying on currentImageIndex restarts the effect after each step, so every
                    // banner waits a full duration. With 3 banners the index goes 0, 1, 2, 0.
                    currentImageIndex = (currentImageIndex + 1) % data.banners.size
                }
            }

            SunPlayTVTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RectangleShape
                ) {
                    MainScreenGrid(
                        gridState = gridState,
                        combinedGridItems = combinedGridItems,
                        lastFocusedChannelId = lastFocusedChannelId,
                        setLastFocusedChannelId = { lastFocusedChannelId = it },
                        context = context,
                        deviceId = deviceId,
                        bannerData = bannerData,
                        currentImageIndex = currentImageIndex
                    )
                }
            }
        }
    }

    /**
     * Returns a random UUID that is stored in the private "app_prefs" file on first run and read
     * back on later runs. apply() writes asynchronously, but the value is returned at once either
     * way.
     */
    private fun getOrCreateDeviceId(context: Context): String {
        val sharedPref = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        var id = sharedPref.getString("device_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            sharedPref.edit().putString("device_id", id).apply()
        }
        return id
    }

    /**
     * Returns null on any network or parse error, and the grid then shows no banner.
     */
    private suspend fun fetchBannerAds(): BannerApiResponse? = withContext(Dispatchers.IO) {
        try {
            val url = URL("$apiBase/api/get_tv_banner_ads")
            val json = url.readText()
            val obj = JSONObject(json)
            val duration = obj.getInt("duration")
            val banners = obj.getJSONArray("banners")
            val bannerList = (0 until banners.length()).map { i ->
                val bannerObj = banners.getJSONObject(i)
                BannerAd(
                    id = bannerObj.getInt("id"),
                    bannerUrl = apiBase + bannerObj.getString("banner_url")
                )
            }
            BannerApiResponse(duration, bannerList)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching banner ads: ${e.message}", e)
            null
        }
    }

    /**
     * On failure it returns a 30-second refresh and an empty list, which clears the live cards
     * until the next successful refresh.
     */
    private suspend fun fetchLiveStreams(): LiveStreamsApiResponse = withContext(Dispatchers.IO) {
        try {
            val url = URL("$apiBase/api/get_tv_live_streams")
            val json = url.readText()
            val obj = JSONObject(json)
            // A missing refresh field falls back to 30 seconds.
            val refresh = obj.optInt("refresh", 30)
            val streams = obj.getJSONArray("streams")
            val seenIds = mutableSetOf<String>()

            val streamsList = (0 until streams.length()).map { i ->
                val streamObj = streams.getJSONObject(i)
                val originalId = streamObj.getString("id")
                // Grid keys must be unique. An empty or repeated id is therefore replaced with a
                // random UUID, so ids "a", "a", "" become "a" plus two new UUIDs. A replaced id
                // changes on every fetch, so that card cannot keep focus across refreshes.
                val uniqueId = if (originalId.isEmpty() || seenIds.contains(originalId)) {
                    val newId = UUID.randomUUID().toString()
                    Log.w(TAG, "Duplicate or empty ID found for live stream. Generated new ID: $newId")
                    newId
                } else {
                    originalId
                }
                seenIds.add(uniqueId)

                Channel(
                    id = uniqueId,
                    name = streamObj.getString("title_short"),
                    streamKey = if (streamObj.has("stream_key") && !streamObj.isNull("stream_key")) {
                        streamObj.getString("stream_key")
                    } else {
                        null
                    },
                    group = streamObj.optString("category", "Live"),
                    url = streamObj.getString("video_url"),
                    logo = if (streamObj.has("video_poster") && !streamObj.isNull("video_poster")) {
                        "https://s3-ap-southeast-1.amazonaws.com/media-assets/${streamObj.getString("video_poster")}"
                    } else {
                        null
                    }
                )
            }
            LiveStreamsApiResponse(refresh, streamsList)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching live streams: ${e.message}", e)
            LiveStreamsApiResponse(30, emptyList())
        }
    }

    /**
     * Two requests are made: a status check for this device, then the channel list only when the
     * status is "active". Any other status, or any error, gives an empty list, which also removes
     * the RashuTV header.
     */
    private suspend fun fetchRashuTvIfActive(deviceId: String): List<Channel> = withContext(Dispatchers.IO) {
        try {
            val statusUrl = URL("$apiBase/api/get-rashutv/$deviceId")
            val statusJson = statusUrl.readText()
            val statusObj = JSONObject(statusJson)
            val status = statusObj.getString("status")
            if (status == "active") {
                val channelsUrl = URL("$apiBase/api/get-rashutv-channels/$deviceId")
                val channelsJson = channelsUrl.readText()
                val channelsArray = JSONArray(channelsJson)
                // This set is separate from the live-stream one. That is enough because
                // MainScreenGrid prefixes keys with "live:" or "rashutv:", so the two lists cannot
                // clash.
                val seenIds = mutableSetOf<String>()
                val channels = (0 until channelsArray.length()).map { i ->
                    val obj = channelsArray.getJSONObject(i)
                    val originalId = obj.getString("id")
                    val uniqueId = if (originalId.isEmpty() || seenIds.contains(originalId)) {
                        val newId = UUID.randomUUID().toString()
                        Log.w(TAG, "Duplicate or empty ID found for RashuTV stream. Generated new ID: $newId")
                        newId
                    } else {
                        originalId
                    }
                    seenIds.add(uniqueId)

                    Channel(
                        id = uniqueId,
                        name = obj.getString("name"),
                        streamKey = if (obj.has("stream_key") && !obj.isNull("stream_key")) {
                            obj.getString("stream_key")
                        } else {
                            null
                        },
                        group = obj.optString("group", "RashuTV"),
                        url = obj.getString("url"),
                        logo = if (obj.has("logo") && !obj.isNull("logo")) {
                            obj.getString("logo")
                        } else {
                            null
                        }
                    )
                }
                // Channels named SSTV in any letter case are dropped after the ids are made
                // unique.
                channels.filter { !it.name.equals("SSTV", ignoreCase = true) }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching RashuTV data: ${e.message}", e)
            emptyList()
        }
    }
}

/**
 * The main screen's body: the current banner, the device id (the RashuTV endpoints key on it, so a
 * user reads it off the screen), then the channel grid.
 */
@Composable
fun MainScreenGrid(
    gridState: LazyGridState,
    combinedGridItems: List<MainScreenItem>,
    lastFocusedChannelId: String?,
    setLastFocusedChannelId: (String) -> Unit,
    context: Context,
    deviceId: String,
    bannerData: BannerApiResponse?,
    currentImageIndex: Int
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        if (bannerData != null && bannerData.banners.isNotEmpty()) {
            // The modulo keeps the index in range when a later response has fewer banners than the
            // current index expects.
            FadedImageBox(bannerData.banners[currentImageIndex % bannerData.banners.size].bannerUrl)
        }
        Text(text = "Device ID: $deviceId", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        // Keys name the kind and the channel id, so a refresh keeps the focused card.
        LazyVerticalGrid(columns = GridCells.Adaptive(230.dp), state = gridState) {
            // The span lambda gives each live card one adaptive column, at least 230dp wide.
            // Headers and RashuTV rows take the whole line, so the RashuTV section reads as a list
            // under the card grid.
            items(
                combinedGridItems,
                key = { item ->
                    when (item) {
                        is MainScreenItem.Header -> "header:${item.title}"
                        is MainScreenItem.LiveStreamChannelItem -> "live:${item.channel.id}"
                        is MainScreenItem.RashuTvChannelItem -> "rashutv:${item.channel.id}"
                    }
                },
                span = { item -> GridItemSpan(if (item is MainScreenItem.LiveStreamChannelItem) 1 else maxLineSpan) }
            ) { item ->
                when (item) {
                    is MainScreenItem.Header -> MainScreenHeaderItem(item)
                    is MainScreenItem.LiveStreamChannelItem ->
                        ChannelCell(item.channel, lastFocusedChannelId, setLastFocusedChannelId, context) { focused, onFocusChanged, onClick ->
                            ChannelGridItem(item.channel, focused, onFocusChanged, onClick)
                        }
                    is MainScreenItem.RashuTvChannelItem ->
                        ChannelCell(item.channel, lastFocusedChannelId, setLastFocusedChannelId, context) { focused, onFocusChanged, onClick ->
                            RashuTvChannelItem(item.channel, focused, onFocusChanged, onClick)
                        }
                }
            }
        }
    }
}

/**
 * Keeps a card's focus, reports it as the last focused channel, gives focus back to that channel
 * when it is shown again, and opens the player on a click.
 */
@Composable
private fun ChannelCell(
    channel: Channel,
    lastFocusedChannelId: String?,
    setLastFocusedChannelId: (String) -> Unit,
    context: Context,
    card: @Composable (focused: Boolean, onFocusChanged: (Boolean) -> Unit, onClick: () -> Unit) -> Unit
) {
    // Focus state lives here rather than in the card, so the wrapper decides both the highlight
    // and the last-focused report.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    Box(modifier = Modifier.focusRequester(focusRequester)) {
        // Only gaining focus updates lastFocusedChannelId. Losing focus changes just the local
        // highlight.
        card(focused, { focused = it; if (it) setLastFocusedChannelId(channel.id) }) {
            context.startActivity(
                Intent(context, VideoPlayerActivity::class.java)
                    .putExtra("channel_url", channel.url)
                    .putExtra("channel_name", channel.name)
            )
        }
    }
    // This runs once when the cell first enters composition, for example after recreation or when
    // it scrolls back into view. Only the cell whose id matches the saved id asks for focus.
    LaunchedEffect(Unit) {
        if (channel.id == lastFocusedChannelId) focusRequester.requestFocus()
    }
}

/**
 * Draws a live channel card with a fixed-size logo and the name below it. The border and
 * background change with the focused flag supplied by ChannelCell.
 */
@Composable
fun ChannelGridItem(channel: Channel, focused: Boolean, onFocusChanged: (Boolean) -> Unit, onClick: () -> Unit) {
    val gradient = if (focused) Brush.horizontalGradient(listOf(Color(0xFFFFA726), Color(0xFFFFCC80)))
    else SolidColor(Color.DarkGray)
    val interactionSource = remember { MutableInteractionSource() }
    // onFocusChanged is placed before clickable, the card's one focus target, so it sees that
    // node's focus (a second focusable would take the centre key as a move into the card). The
    // first padding sits outside the border as a gap between items, and the last padding insets
    // the content.
    Box(
        modifier = Modifier
            .padding(8.dp)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .border(if (focused) 2.dp else 1.dp, gradient, RoundedCornerShape(16.dp))
            .background(if (focused) Color(0xFF1A1A1A) else Color(0xFF0D0D0D), shape = RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A fixed placeholder image URL stands in when the channel has no logo.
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

/**
 * Draws a full-width 60dp row for a RashuTV channel, with the logo on the left and a narrower
 * marquee name on the right. Focus and click handling are wired the same way as in
 * ChannelGridItem.
 */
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

    // A fixed height, not content, sets the row's size, so rows line up whatever the logo's shape.
    Box(
        modifier = Modifier
            .padding(4.dp)
            .onFocusChanged { onFocusChanged(it.isFocused) }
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
            AsyncImage(
                model = channel.logo,
                contentDescription = channel.name,
                modifier = Modifier
                    .size(64.dp)
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The narrower 150dp box and the lower threshold of 20 characters make shorter names
            // scroll here than in the cards.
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
    // The measured width of the doubled text, in pixels. It stays 0 until the scrolling row has
    // been laid out.
    var textWidth by remember { mutableStateOf(0f) }
    val density = LocalDensity.current.density
    // A name scrolls only when it is long enough. With the default of 26, a 30-character name
    // scrolls and a 20-character name stays centred.
    val shouldScroll = text.length >= minScrollLength
    // Repeating the text with a separator lets the tail of one copy be followed by the start of
    // the next while it slides.
    val scrollingText = if (shouldScroll) "$text   -   $text" else text

    val infiniteTransition = rememberInfiniteTransition(label = "MarqueeTransition")
    // The transition runs even when the text is static, but the offset is read only in the
    // scrolling branch.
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

    // clipToBounds hides the part of the unbounded text that lies outside the fixed-width box.
    Box(
        modifier = Modifier
            .width(width)
            .height(24.dp)
            .clipToBounds(),
        contentAlignment = if (shouldScroll) Alignment.CenterStart else Alignment.Center
    ) {
        // Both conditions are needed: long names on cards without focus stay still, left-aligned
        // and dimmer.
        if (shouldScroll && focused) {
            // Measure text width after layout so scroll length is perfect
            Row(
                modifier = Modifier
                    .onGloballyPositioned { layoutCoordinates -> textWidth = layoutCoordinates.size.width.toFloat() }
                    .graphicsLayer {
                        // width.value * density converts the box width from dp to pixels. For
                        // example, 600px of text in a 180dp box at density 2 (360px) slides from 0
                        // to -240px over each cycle and then jumps back to 0.
                        translationX = animatedX * (textWidth - width.value * density)
                    }
                    .align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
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


/**
 * Shows one banner image cropped to a fixed 770x170dp box, crossfading when the URL changes.
 */
@Composable
fun FadedImageBox(imageUrl: String) {

    // The context is needed to build the Coil ImageRequest that turns on crossfade.
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .size(width = 770.dp, height = 170.dp)
            .clip(RectangleShape)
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
