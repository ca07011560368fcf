/*
 * Runs MainActivity under Robolectric against a Backend HTTP server that serves a per-test copy of
 * the sample data, with the banner duration cut to 3 s and the live refresh cut to 2 s. Each test
 * launches through launch, which keeps the controller so that stopBackend can end the activities
 * before the server closes. Results are read from the Compose semantics texts, where a "[focused]
 * " prefix marks focus. The fetch methods are also called on their own, by reflection, through
 * call.
 */
package mv.sunplay.sunplaytv

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.Backend
import stubs.idle
import stubs.end
import stubs.press
import stubs.screenTexts
import stubs.until
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1600dp")
class MainActivityTest {
    /**
     * A new test instance, and so a new temporary file, is made for each test; stopBackend deletes
     * it.
     */
    private val data = File.createTempFile("data", ".json")
    private lateinit var backend: Backend
    private val liveNames = listOf("Island News", "Atoll Sports Extra Live Coverage", "Kids Corner", "Music Hits",
        "Music Classics", "Lagoon Documentary", "Offline Channel")

    @Before
    fun startBackend() {
        // The sample data with short banner and refresh intervals.
        val json = JSONObject(File("stubs/backend/data.json").readText())
        // nextBannerFollowsAfterItsDuration waits only 5 s for the second banner, so this 3 s
        // duration must stay below that.
        json.getJSONObject("/api/get_tv_banner_ads").put("duration", 3)
        // With a 2 s refresh, the edited data in changedDataShowsAfterTheRefreshInterval shows
        // within the 10 s wait of shows.
        json.getJSONObject("/api/get_tv_live_streams").put("refresh", 2)
        data.writeText(json.toString())
        backend = Backend(data)
        System.setProperty("api.base", backend.base)
    }

    @After
    fun stopBackend() {
        end(controllers)
        backend.close()
        data.delete()
    }

    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() runs create, start and resume, restoring from state when one is given; the 0.1 s
     * idle lets the first frame run.
     */
    private fun launch(state: Bundle? = null) = Robolectric.buildActivity(MainActivity::class.java)
        .apply { if (state == null) setup() else setup(state) }.also { controllers += it; idle(0.1) }

    /**
     * Waits up to 10 s for every given text, with the focus marker stripped so that focused cards
     * still match; false if they never all appear.
     */
    private fun shows(activity: MainActivity, vararg texts: String) =
        until(10.0) { screenTexts(activity).map { it.removePrefix("[focused] ") }.containsAll(texts.toList()) }

    @Test
    fun showsLiveChannelsFromTheApi() {
        val activity = launch().get()
        assertTrue(shows(activity, *liveNames.toTypedArray()))
        assertFalse("RashuTV Channels" in screenTexts(activity))
    }

    @Test
    fun activatedDeviceGetsRashuTvChannelsWithoutSstv() {
        // Storing the id first makes the activity use "tv-1", which the backend treats as active
        // once it is in activeDevices.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("device_id", "tv-1").commit()
        backend.activeDevices += "tv-1"
        val activity = launch().get()
        assertTrue(shows(activity, "Offline Channel", "RashuTV Channels", "Rashu One", "Rashu Two"))
        val texts = screenTexts(activity)
        assertTrue(texts.indexOf("Offline Channel") < texts.indexOf("RashuTV Channels"))
        assertFalse("SSTV" in texts)
    }

    @Test
    fun nextBannerFollowsAfterItsDuration() {
        launch()
        // Red is asked for first and blue not yet; blue must follow within 5 s, after the 3 s
        // duration.
        assertTrue(until(10.0) { "/banners/red.png" in backend.requests })
        assertFalse("/banners/blue.png" in backend.requests)
        assertTrue(until(5.0) { "/banners/blue.png" in backend.requests })
    }

    @Test
    fun changedDataShowsAfterTheRefreshInterval() {
        val activity = launch().get()
        assertTrue(shows(activity, "Island News"))
        // The backend reads the file on every request, so the new name appears at the next
        // refresh.
        data.writeText(data.readText().replace("Island News", "Island News Live"))
        assertTrue(shows(activity, "Island News Live"))
    }

    @Test
    fun deviceIdStaysTheSameOnTheNextLaunch() {
        // Both launches share the app's SharedPreferences; launch idles only 0.1 s, so first
        // throws if the Device ID text is not shown by then.
        val first = screenTexts(launch().get()).first { it.startsWith("Device ID: ") }
        val second = screenTexts(launch().get()).first { it.startsWith("Device ID: ") }
        assertEquals(first, second)
    }

    @Test
    fun centreKeyOnAFocusedCardOpensThePlayer() {
        val controller = launch()
        assertTrue(shows(controller.get(), "Island News"))
        controller.windowFocusChanged(true)
        press(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN)
        // Down then right leaves focus on the second live card, Atoll Sports Extra Live Coverage,
        // as the next assertion checks.
        press(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT)
        idle(0.3)
        assertTrue("[focused] Atoll Sports Extra Live Coverage   -   Atoll Sports Extra Live Coverage" in screenTexts(controller.get()))
        press(controller.get(), KeyEvent.KEYCODE_DPAD_CENTER)
        idle(0.3)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component?.className)
        assertEquals("${backend.base}/hls/stream.m3u8", intent.getStringExtra("channel_url"))
        assertEquals("Atoll Sports Extra Live Coverage", intent.getStringExtra("channel_name"))
    }

    @Test
    fun focusedChannelGetsFocusBackAfterRecreation() {
        val controller = launch()
        assertTrue(shows(controller.get(), "Music Hits"))
        controller.windowFocusChanged(true)
        // Down and three rights step along Island News, Atoll Sports and Kids Corner to the fourth
        // card, Music Hits.
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
            .forEach { press(controller.get(), it) }
        idle(0.3)
        assertTrue("[focused] Music Hits" in screenTexts(controller.get()))
        val state = Bundle()
        // The saved Bundle is handed to a new activity, which must put focus back on Music Hits.
        controller.saveInstanceState(state)
        val recreated = launch(state).windowFocusChanged(true)
        assertTrue(until(10.0) { "[focused] Music Hits" in screenTexts(recreated.get()) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> call(name: String, vararg args: Any): T = runBlocking {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val method = MainActivity::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }
        suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> method.invoke(activity, *args, continuation) } as T
    }

    @Test
    fun liveStreamsParseRules() {
        // Removing the refresh key, written here as "refresh":2, in the compact JSON, makes the
        // parser fall back to 30.
        data.writeText(data.readText().replace("\"refresh\":2,", ""))
        val response = call<LiveStreamsApiResponse>("fetchLiveStreams")
        assertEquals(30, response.refresh)
        val channels = response.streams.associateBy { it.name }
        assertEquals(liveNames, response.streams.map { it.name })
        // Empty and repeated ids replaced, so that every id is distinct; the first of a pair keeps its id.
        assertEquals(7, response.streams.map { it.id }.filter { it.isNotEmpty() }.toSet().size)
        assertEquals("104", channels.getValue("Music Hits").id)
        assertEquals("Live", channels.getValue("Lagoon Documentary").group)
        assertEquals("News", channels.getValue("Island News").group)
        assertEquals("https://s3-ap-southeast-1.amazonaws.com/media-assets/posters/news.png", channels.getValue("Island News").logo)
        assertNull(channels.getValue("Kids Corner").logo)
        assertEquals("news", channels.getValue("Island News").streamKey)
        assertNull(channels.getValue("Atoll Sports Extra Live Coverage").streamKey)
    }

    @Test
    fun bannerPathsAreJoinedOntoTheApiHost() {
        val banners = call<BannerApiResponse?>("fetchBannerAds")!!
        assertEquals(3, banners.duration)
        assertEquals("${backend.base}/banners/red.png", banners.banners.first().bannerUrl)
    }

    @Test
    fun backendDownGivesEmptyLists() {
        // With the server stopped, every request fails, and each fetch must still answer with its
        // empty value.
        backend.close()
        assertNull(call<BannerApiResponse?>("fetchBannerAds"))
        assertEquals(LiveStreamsApiResponse(30, emptyList()), call<LiveStreamsApiResponse>("fetchLiveStreams"))
        assertEquals(emptyList<Channel>(), call<List<Channel>>("fetchRashuTvIfActive", "tv-1"))
    }
}
