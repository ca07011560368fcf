/*
 * Runs VideoPlayerActivity under Robolectric against a Backend on the default data, starting it
 * through play with the channel_url, channel_name and optional ad_tag_url extras. Each controller
 * is kept so that stop can end the activities before the server closes. The overlay is read from
 * the screen texts, and an empty list counts as playing.
 */
package mv.sunplay.sunplaytv

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubs.Backend
import stubs.end
import stubs.idle
import stubs.screenTexts
import stubs.until
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    /**
     * A fresh server per test instance, serving the default data file.
     */
    private val backend = Backend()
    private val controllers = mutableListOf<ActivityController<VideoPlayerActivity>>()

    @After
    fun stop() {
        end(controllers)
        backend.close()
    }

    private fun play(path: String, adTagUrl: String? = null): VideoPlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("channel_url", backend.base + path).putExtra("channel_name", "News")
            .putExtra("ad_tag_url", adTagUrl)
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().also { controllers += it }.get()
    }

    /**
     * Playing means the overlay shows no text; waits up to 10 s for that.
     */
    private fun playing(activity: VideoPlayerActivity) = until(10.0) { screenTexts(activity).isEmpty() }

    @Test
    fun finishesAtOnceWithoutChannelUrl() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("channel_name", "News")
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun overlayShowsLoadingThenHidesWhileTheStreamPlays() {
        // A closed gate holds every server answer, so the player stays loading until countDown.
        backend.gate = CountDownLatch(1)
        val activity = play("/hls/stream.m3u8")
        idle(0.5)
        assertEquals(listOf("Loading: News"), screenTexts(activity))
        backend.gate.countDown()
        assertTrue(playing(activity))
    }

    @Test
    fun pauseShowsPausedAndResumePlaysOn() {
        val activity = play("/hls/stream.m3u8")
        assertTrue(playing(activity))
        controllers.last().pause()
        idle(0.3)
        assertEquals(listOf("Paused: News"), screenTexts(activity))
        controllers.last().resume()
        assertTrue(playing(activity))
    }

    @Test
    fun failingStreamIsReloadedThenGivenUp() {
        val activity = play("/hls/offline.m3u8")
        // Counts the messages with that start that are logged under the VideoPlayer tag.
        fun logs(start: String) = ShadowLog.getLogsForTag("VideoPlayer").count { it.msg.startsWith(start) }
        // The reloads wait 2, 4, 8, 16 and 32 s of real time, and each load takes a few seconds to fail.
        assertTrue(until(150.0) { logs("Max retries reached") > 0 })
        // The first load and five reloads, one per failure, each of them failing.
        assertEquals(6, logs("Player error"))
        // Lets the overlay catch up with the give-up before its text is read.
        idle(0.5)
        assertEquals(listOf("Stream Unavailable"), screenTexts(activity))
    }

    @Test
    fun contentStillPlaysWithAnAdTag() {
        // The ad tag points at this backend; the content must still play with it set.
        assertTrue(playing(play("/hls/stream.m3u8", adTagUrl = backend.base + "/ads/tag.xml")))
    }
}
