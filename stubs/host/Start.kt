// The start. Android's host here is Robolectric, and this does the host's part and no more: it
// starts the backend stand-in on the sample data and points the app's api.base setting at it,
// launches MainActivity, relays the steps of -Dsteps to the front activity (remote keys such as
// DPAD_DOWN, DPAD_CENTER or BACK; wait:SECONDS lets the app's clock run; intent:Activity,key=value,..
// starts an activity as `am start` would; {base} is the backend's address), launches any activity
// that the app starts by intent, and at the end prints the texts on the front activity's screen and
// writes its screenshot.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import mv.sunplay.sunplaytv.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Lets the app's clock and real time run together for [seconds], in steps of 100 ms of app time,
 * each ending in a frame of the resumed activities' Compose screens, as a display would ask.
 */
fun idle(seconds: Double, sleepMs: Long = 100) = repeat((seconds * 10).toInt()) {
    ShadowChoreographer.setPaused(true) // frames at the clock's pace, so running animations end
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
        .forEach { composeRoots(it.window.decorView).forEach { root -> root.measureAndLayoutForTest() } }
    Thread.sleep(sleepMs)
}

/** The Compose screens in the view tree. */
fun composeRoots(view: View): List<ViewRootForTest> = (if (view is ViewRootForTest) listOf(view) else emptyList()) +
    (if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList())

/**
 * Ends the activities and lets their last frame run: a frame left pending would keep the
 * Choreographer from asking for frames in the next test of this JVM.
 */
fun end(controllers: List<ActivityController<*>>) {
    controllers.forEach { it.pause().stop().destroy() }
    idle(0.1)
}

/** Runs the clocks until [done] holds, for [seconds] at the most; tells whether it held. */
fun until(seconds: Double, sleepMs: Long = 100, done: () -> Boolean): Boolean {
    repeat((seconds * 10).toInt()) { if (done()) return true; idle(0.1, sleepMs) }
    return done()
}

/** The texts on the activity's Compose screens, in order; those inside a focused node marked. */
fun screenTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode, focused: Boolean) {
        val inFocus = focused || node.config.getOrNull(SemanticsProperties.Focused) == true
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += (if (inFocus) "[focused] " else "") + it.text }
        node.children.forEach { walk(it, inFocus) }
    }
    composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, false) }
    return texts
}

/** Relays a remote key, down and up, to the activity's window as the system's input does. */
fun press(activity: Activity, code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
    .forEach { activity.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(it, code)) }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {
    private val activities = ArrayDeque<ActivityController<out Activity>>()

    @Test
    fun run() = Backend().use { backend ->
        System.setProperty("api.base", backend.base)
        launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        for (step in System.getProperty("steps", "").replace("{base}", backend.base).split(' ').filter { it.isNotBlank() }) {
            when {
                step.startsWith("wait:") -> idle(step.substringAfter(':').toDouble())
                step.startsWith("intent:") -> step.substringAfter(':').split(',').let { parts ->
                    launch(Intent().setClassName(RuntimeEnvironment.getApplication(), "mv.sunplay.sunplaytv." + parts[0]).apply {
                        parts.drop(1).forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
                    })
                }
                else -> {
                    press(activities.last().get(), KeyEvent.keyCodeFromString("KEYCODE_$step"))
                    idle(0.5)
                }
            }
            follow()
            println("step $step: ${screenTexts(activities.last().get())}")
        }
        val front = activities.last().get()
        println("screen of ${front.javaClass.simpleName}:")
        screenTexts(front).forEach { println("  $it") }
        val view = front.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap)) // a first frame starts the images' cross-fades
        idle(0.3)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        println("backend served: ${backend.requests.distinct()}")
    }

    private fun launch(intent: Intent) {
        println("launch: ${intent.component?.className} ${intent.extras?.keySet()?.associateWith { intent.getStringExtra(it) } ?: ""}")
        activities.lastOrNull()?.windowFocusChanged(false)?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activities.addLast(Robolectric.buildActivity(type, intent).setup())
        idle(0.1) // the window's first traversal
        if (!activities.last().get().isFinishing) activities.last().windowFocusChanged(true)
        idle(1.0)
    }

    /** Launches what the front activity started, and goes back from the activities that finished. */
    private fun follow() {
        while (true) {
            val front = activities.last().get()
            val started = shadowOf(front).nextStartedActivity
            when {
                started != null -> launch(started)
                front.isFinishing && activities.size > 1 -> {
                    println("finished: ${front.javaClass.simpleName}")
                    activities.removeLast().pause().stop().destroy()
                    activities.last().restart().resume().windowFocusChanged(true)
                }
                else -> return
            }
        }
    }
}
