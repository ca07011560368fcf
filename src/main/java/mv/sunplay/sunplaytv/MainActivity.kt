package mv.sunplay.sunplaytv

import android.content.Context
import android.os.Bundle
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

class MainActivity : ComponentActivity() {
    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val deviceId = getOrCreateDeviceId(this)

        setContent {
            // Saved state, so the last focused channel survives activity recreation; the lists,
            // banners and timers below restart from empty and are fetched again.
            var lastFocusedChannelId by rememberSaveable { mutableStateOf<String?>(null) }
            var liveStreams by remember { mutableStateOf(listOf<Channel>()) }
            var rashuTvChannels by remember { mutableStateOf(listOf<Channel>()) }
            var bannerData by remember { mutableStateOf<BannerApiResponse?>(null) }
            val context = LocalContext.current

            var currentImageIndex by remember { mutableStateOf(0) }
            var refreshInterval by remember { mutableIntStateOf(30) }
            val gridState = rememberLazyGridState()

            // Keyed on both list instances, so the grid list is rebuilt whenever either list is
            // replaced. The header is added only when there is at least one RashuTV channel.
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
                // Runs once per composition lifetime. The three requests run one after another, so
                // the live list waits for the banner request and RashuTV waits for both.
                bannerData = fetchBannerAds()
                val liveResponse = fetchLiveStreams()
                refreshInterval = liveResponse.refresh
                liveStreams = liveResponse.streams
                rashuTvChannels = fetchRashuTvIfActive(deviceId)
            }

            // Periodically refresh the channel lists
            LaunchedEffect(refreshInterval) {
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
                    // The duration is in seconds.
                    delay(data.duration * 1000L)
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
     * Generated once and kept in private preferences, so the same id is sent to the RashuTV
     * endpoints across launches.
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

    private suspend fun fetchBannerAds(): BannerApiResponse? = withContext(Dispatchers.IO) {
        try {
            val url = URL("https://api.streamhost.example/api/get_tv_banner_ads")
            val json = url.readText()
            val obj = JSONObject(json)
            val duration = obj.getInt("duration")
            val banners = obj.getJSONArray("banners")
            val bannerList = (0 until banners.length()).map { i ->
                val bannerObj = banners.getJSONObject(i)
                // The API returns a path, which is joined onto the API host here.
                BannerAd(
                    id = bannerObj.getInt("id"),
                    banner_url = "https://api.streamhost.example" + bannerObj.getString("banner_url")
                )
            }
            BannerApiResponse(duration, bannerList)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching banner ads: ${e.message}", e)
            null
        }
    }

    private suspend fun fetchLiveStreams(): LiveStreamsApiResponse = withContext(Dispatchers.IO) {
        return@withContext try {
            val url = URL("https://api.streamhost.example/api/get_tv_live_streams")
            val json = url.readText()
            val obj = JSONObject(json)
            // The refresh interval is in seconds. It defaults to 30 when the field is absent.
            val refresh = obj.optInt("refresh", 30)
            val streams = obj.getJSONArray("streams")
            val seenIds = mutableSetOf<String>()

            val streamsList = (0 until streams.length()).map { i ->
                val streamObj = streams.getJSONObject(i)
                val originalId = streamObj.getString("id")
                // An empty or repeated id is replaced with a random UUID so each channel in the
                // list has a distinct id. Such a replacement differs on every fetch.
                val uniqueId = if (originalId.isEmpty() || seenIds.contains(originalId)) {
                    val newId = UUID.randomUUID().toString()
                    Log.w(TAG, "Duplicate or empty ID found for live stream. Generated new ID: $newId")
                    newId
                } else {
                    originalId
                }
                // The generated id is recorded too, so it takes part in later duplicate checks.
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
            // On failure the live list becomes empty and polling falls back to 30 seconds.
            LiveStreamsApiResponse(30, emptyList())
        }
    }

    private suspend fun fetchRashuTvIfActive(deviceId: String): List<Channel> = withContext(Dispatchers.IO) {
        try {
            val statusUrl = URL("https://api.streamhost.example/api/get-rashutv/$deviceId")
            val statusJson = statusUrl.readText()
            val statusObj = JSONObject(statusJson)
            val status = statusObj.getString("status")
            // Channels are requested only when the status is exactly "active". Otherwise the list
            // is empty.
            if (status == "active") {
                val channelsUrl = URL("https://api.streamhost.example/api/get-rashutv-channels/$deviceId")
                val channelsJson = channelsUrl.readText()
                // This endpoint returns a bare JSON array, not an object.
                val channelsArray = JSONArray(channelsJson)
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
                // The filter runs after id assignment and drops channels named SSTV in any letter
                // case.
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
