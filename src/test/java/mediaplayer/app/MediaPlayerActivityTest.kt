/*
 * Starts MediaPlayerActivity with the same extras MainActivity sends and checks each of its three
 * layouts under Robolectric. ShadowMediaPlayer makes every medium one minute long, so durations
 * and time texts are fixed; the video's prepared callback is fired by hand, while audio is
 * advanced by running the main looper. Saved progress is read back from the "play_state"
 * preferences.
 */
package mediaplayer.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MediaPlayerActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val playState get() = context.getSharedPreferences("play_state", Context.MODE_PRIVATE)

    @Before
    fun everyMediaLastsOneMinute() {
        // 60_000 ms with no preparation delay, which formatTime shows as "01:00".
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /**
     * -1 matches the activity's default and means no resume.
     */
    private fun play(file: File, type: MediaType, resumePosition: Int = -1) =
        Robolectric.buildActivity(MediaPlayerActivity::class.java, Intent(context, MediaPlayerActivity::class.java)
            .putExtra("extra_file_path", file.path)
            .putExtra("extra_file_type", type.name)
            .putExtra("EXTRA_FILE_NAME", file.name)
            .putExtra("resume_position", resumePosition)).setup().get()

    @Test
    fun videoPlaysFromResumePositionWithWorkingControls() {
        val file = File(context.filesDir, "clip.mp4").apply { writeText("video") }
        val activity = play(file, MediaType.VIDEO, resumePosition = 5_000)
        val video = activity.requireViewById<VideoView>(R.id.video_view)
        val playPause = activity.requireViewById<Button>(R.id.btn_play_pause)
        assertEquals("clip.mp4", activity.requireViewById<TextView>(R.id.tv_file_name).text)
        // The VideoView was given the file path wrapped as a file URI.
        assertEquals(file.toURI().path, shadowOf(video).videoURIString.removePrefix("file://"))

        // Robolectric's VideoView does not prepare itself, so a prepared player is built and
        // handed to the stored listener directly.
        val player = MediaPlayer().apply { setDataSource(file.path); prepare() }
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertTrue(video.isPlaying)
        // The resume position of 5_000 was applied before playback started.
        assertEquals(5_000, video.currentPosition)
        assertEquals("01:00", activity.requireViewById<TextView>(R.id.tv_total_time).text)
        assertEquals("暂停", playPause.text)

        val seekBar = activity.requireViewById<SeekBar>(R.id.seek_bar)
        // A user drag to 30_000 seeks the video and shows "00:30".
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30_000, true)
        assertEquals(30_000, video.currentPosition)
        assertEquals("00:30", activity.requireViewById<TextView>(R.id.tv_current_time).text)

        // Pausing saves the position at once: 30_000 of 60_000.
        playPause.performClick()
        assertEquals("播放", playPause.text)
        assertEquals(30_000, playState.getInt("last_position", -1))
        assertEquals(60_000, playState.getInt("last_duration", -1))

        activity.requireViewById<Button>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun audioPlaysAndSavesProgress() {
        val file = File(context.filesDir, "song.mp3").apply { writeText("audio") }
        val activity = play(file, MediaType.AUDIO)
        assertEquals("song.mp3", activity.requireViewById<TextView>(R.id.audio_title).text)
        // Advancing the looper one second lets prepareAsync finish and the first progress tick
        // save state.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(60_000, playState.getInt("last_duration", -1))
        assertTrue(playState.getInt("last_position", -1) >= 0)

        activity.requireViewById<Button>(R.id.audio_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the image is decoded by the real ImageDecoder
    fun imageIsShown() {
        val file = File(context.filesDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = play(file, MediaType.IMAGE)
        assertNotNull(activity.requireViewById<ImageView>(R.id.image_view).drawable)

        activity.requireViewById<Button>(R.id.image_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
