package mv.sunplay.sunplaytv

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    @Test
    fun finishesAtOnceWithoutChannelUrl() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("channel_name", "News")
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
    }
}
