/*
 * Plays one live HLS stream full screen, with optional IMA ads, a status overlay and retries that
 * back off exponentially. onCreate reads the stream URL, channel name and optional ad tag from
 * intent extras and finishes if the URL is missing. Otherwise it composes VideoPlayerScreen, whose
 * DisposableEffect builds the data source, the track selector, the ads loader and the ExoPlayer.
 * It stores the player and the ads loader in activity fields and releases them on dispose. A
 * player listener writes the overlay text and the retry count into remembered Compose state, and
 * onResume and onPause toggle playWhenReady on the same player field.
 */
package mv.sunplay.sunplaytv

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.pow

class VideoPlayerActivity : ComponentActivity() {

    /**
     * Set by the effect in VideoPlayerScreen and nulled in its onDispose, so the lifecycle
     * callbacks and a pending retry do nothing through their safe calls before the player exists
     * or after it is released.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Non-null only when a non-empty ad tag was passed, and replaced each time the effect runs.
     */
    private var adsLoader: ImaAdsLoader? = null

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared again in onDestroy; the PlayerView also sets keepScreenOn on itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val videoUrl = intent?.getStringExtra("channel_url")
        val channelName = intent?.getStringExtra("channel_name") ?: "Unknown Channel"
        val adTagUrl = intent?.getStringExtra("ad_tag_url") // Optional IMA Ad Tag

        // A missing or empty URL finishes the activity before setContent, so no player or view is
        // ever built.
        if (videoUrl.isNullOrEmpty()) {
            Log.e("VideoPlayer", "Video URL is null or empty. Finishing activity.")
            finish()
            return
        }

        setContent {
            VideoPlayerScreen(videoUrl, channelName, adTagUrl)
        }
    }

    @OptIn(UnstableApi::class)
    @Composable
    fun VideoPlayerScreen(videoUrl: String, channelName: String, adTagUrl: String?) {
        // The overlay starts visible with the loading text until the listener's first state change
        // rewrites it.
        var showOverlay by remember { mutableStateOf(true) }
        var overlayText by remember { mutableStateOf("Loading: $channelName") }
        val context = LocalContext.current
        // Remembered across recompositions so the backoff grows over successive failures; it is
        // reset to zero only once playback is ready and meant to play.
        var retryCount by remember { mutableIntStateOf(0) }
        val coroutineScope = rememberCoroutineScope()
        val maxRetries = 5
        
        // One remembered PlayerView is given both to AndroidView's factory and, as ad view
        // provider, to the media source factory, so ads draw over the same view that shows the
        // stream.
        val playerView = remember {
            PlayerView(context).apply {
                useController = true
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                keepScreenOn = true
            }
        }

        // Keyed on videoUrl: a new URL disposes the old player and ads loader and builds fresh
        // ones. The bandwidth meter serves both as the HTTP transfer listener and as the player's
        // meter, so measured throughput feeds adaptive track selection.
        DisposableEffect(videoUrl) {
            // Setup Adaptive Bandwidth Meter
            val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

            // Configure HTTP Data Source Factory with enhanced headers
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android TV) SunPlay/1.0")
                .setTransferListener(bandwidthMeter)
                .setDefaultRequestProperties(
                    mapOf(
                        "Referer" to "https://streaming.example/",
                        "X-SunPlay-Version" to "1.0-tv",
                        "Accept" to "*/*",
                        "Connection" to "keep-alive"
                    )
                )

            // Setup IMA SDK Ads Loader if tag URL provided
            adsLoader = if (!adTagUrl.isNullOrEmpty()) {
                ImaAdsLoader.Builder(context).build()
            } else {
                null
            }

            val mediaSourceFactory = DefaultMediaSourceFactory(context)
                .setDataSourceFactory(httpDataSourceFactory)
                .apply {
                    // The provider lambda reads the adsLoader field each time it is invoked, not a
                    // value captured when the lambda was made.
                    if (adsLoader != null) {
                        setAdsLoaderProvider { adsLoader }
                        setAdViewProvider(playerView)
                    }
                }

            // Set Track Selector allowing multiple adaptive selections
            val trackSelector = DefaultTrackSelector(context).apply {
                // Allowing multiple adaptive selections lets more than one track type, such as
                // video and audio, switch bitrate at once.
                setParameters(buildUponParameters().setAllowMultipleAdaptiveSelections(true))
            }

            // Build MediaItem
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(videoUrl)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(8000)
                        .setMinOffsetMs(3000)
                        .setMaxOffsetMs(60000)
                        .build()
                )

            // The live configuration above targets 8 s behind the live edge, kept between 3 s and
            // 60 s. The ads configuration is added only with a tag, matching the loader created
            // earlier, so ad insertion is set up only when both exist.
            if (!adTagUrl.isNullOrEmpty()) {
                mediaItemBuilder.setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build()
                )
            }
            val mediaItem = mediaItemBuilder.build()

            // Build ExoPlayer
            val loadControl = DefaultLoadControl.Builder()
                .setBackBuffer(60000, false)
                .build()

            // The load control keeps 60 s of already played media as back buffer, not aligned to
            // keyframes.
            exoPlayer = ExoPlayer.Builder(context)
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build()
                .apply {
                    // The ads loader gets its player before prepare, so it can follow playback
                    // from the start.
                    adsLoader?.setPlayer(this)
                    setMediaItem(mediaItem)
                    // Pauses playback when audio output becomes noisy, for example when headphones
                    // are unplugged.
                    setHandleAudioBecomingNoisy(true)
                    prepare()
                    playWhenReady = true
                }

            playerView.player = exoPlayer

            // Local to this run of the effect, so a rebuilt player starts with no pending job.
            var retryJob: Job? = null
            fun retryPlayback(maxRetries: Int, scope: CoroutineScope) {
                // One failure reaches here from both onPlayerError and the move to idle; a reload
                // that is still pending already answers it.
                if (retryJob?.isActive == true) return
                if (retryCount >= maxRetries) {
                    Log.w("VideoPlayer", "Max retries reached. Giving up.")
                    overlayText = "Stream Unavailable"
                    showOverlay = true
                    return
                }

                // Backoff trace: attempt 1 waits 2000 ms, 2 waits 4000 ms, and so on up to 5 at
                // 32000 ms; the next failure reaches the cap and shows "Stream Unavailable".
                retryCount++
                val delayMs = (2.0.pow(retryCount) * 1000).toLong() // Exponential backoff
                Log.d("VideoPlayer", "Playback failed. Retrying in ${delayMs}ms... (Attempt $retryCount/$maxRetries)")

                // The job runs in the composition's coroutine scope. After the delay it reloads
                // whatever item sits at index 0, which is the single item set above, and starts it
                // again.
                retryJob = scope.launch {
                    delay(delayMs)
                    exoPlayer?.apply {
                        val currentItem = if (mediaItemCount > 0) getMediaItemAt(0) else null
                        if (currentItem != null) {
                            setMediaItem(currentItem)
                            prepare()
                            playWhenReady = true
                        }
                    }
                }
            }

            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    updateOverlay()

                    // A ready but paused state does not reset the count, so pausing cannot erase a
                    // run of failures.
                    if (playbackState == Player.STATE_READY && exoPlayer?.playWhenReady == true) {
                        retryCount = 0
                    } else if (playbackState == Player.STATE_IDLE) {
                        // Any move to idle asks for a retry, including the one that follows a
                        // player error; retryPlayback schedules one per failure.
                        retryPlayback(maxRetries, coroutineScope)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e("VideoPlayer", "Player error: ${error.message}", error)
                    overlayText = "Error: Stream unavailable"
                    showOverlay = true
                    
                    // Only HTTP data source failures retry from here; any other error still gets
                    // its retry through the following move to idle.
                    if (error.cause is HttpDataSource.HttpDataSourceException) {
                        retryPlayback(maxRetries, coroutineScope)
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    updateOverlay()
                }

                // The branches are checked in order, so an ad takes priority over everything.
                // Example: READY with playWhenReady false gives "Paused: name", and BUFFERING
                // gives "Buffering: name" whatever playWhenReady is.
                private fun updateOverlay() {
                    val player = exoPlayer ?: return
                    overlayText = when {
                        player.isPlayingAd -> "Advertisement"
                        player.playbackState == Player.STATE_READY && !player.playWhenReady -> "Paused: $channelName"
                        player.playbackState == Player.STATE_READY && player.playWhenReady -> "Now Playing: $channelName"
                        player.playbackState == Player.STATE_BUFFERING -> "Buffering: $channelName"
                        else -> "Loading: $channelName"
                    }
                    // The overlay hides only while main content is actually playing in READY;
                    // paused, buffering, idle and ad states keep it shown.
                    showOverlay = !player.isPlaying || player.isPlayingAd || player.playbackState != Player.STATE_READY
                }
            }

            exoPlayer?.addListener(listener)

            // Nulling the field makes a retry that fires after disposal, and the onResume and
            // onPause calls, skip the released player.
            onDispose {
                adsLoader?.release()
                exoPlayer?.release()
                exoPlayer = null
            }
        }

        // Compose Layout UI
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory returns the remembered view rather than building one, so recomposition
            // keeps the same PlayerView attached to the player.
            AndroidView(
                factory = { playerView },
                modifier = Modifier.fillMaxSize()
            )

            // Driven by showOverlay and overlayText, which only the listener and retryPlayback
            // change once the screen is up.
            if (showOverlay) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xAA000000))
                        .padding(16.dp)
                        .align(Alignment.TopCenter),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = overlayText,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes only if the player exists, that is, while the screen's effect is active.
        exoPlayer?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the player and its buffers; only onDispose releases them.
        exoPlayer?.playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the window flag set in onCreate.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
