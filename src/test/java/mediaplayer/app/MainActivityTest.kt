/*
 * Drives MainActivity under Robolectric through its Compose semantics: the keypad, the lookup of a
 * typed number in the saved mapping, the continue button and the settings and exit buttons.
 * Mappings are written with the real FileNumberMapper before any taps, and results are read from
 * the started intents, the "play_state" preferences and the latest toast. The lookup answers
 * through a callback on the main looper, so confirming a number must be followed by idling before
 * asserting.
 */
package mediaplayer.app

import android.app.Activity
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun mapFiles(vararg files: File) {
        // Each file is mapped as UNKNOWN, yet the test below expects AUDIO for song.mp3, so the
        // launched type is taken from the file name, not from this field.
        val media = files.map { MediaFile(0, it.name, it.path, MediaType.UNKNOWN, it.length()) }
        assertTrue(awaitMain { FileNumberMapper(context).generateAndSaveMapping(media, it) })
    }

    /** Taps the keys of a number and confirm, and waits for the mapping lookup to answer. */
    private fun Activity.enter(number: String) {
        number.forEach { tap("$it") }
        tap("✓")
        // Up to 20 rounds of a 10 ms sleep with the main looper idled each time, about 200 ms for
        // the lookup's answer to arrive.
        repeat(20) { Thread.sleep(10); ShadowLooper.idleMainLooper() }
    }

    /** Also the README's start command: launches the manifest's launcher and prints its texts. */
    @Test
    fun launcherShowsKeypadScreen() {
        // Starts whatever activity the manifest marks as launcher rather than MainActivity by
        // name, so the manifest entry is checked too.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val texts = Robolectric.buildActivity(launcher, launch).setup().get().screenTexts()
        println("Screen of ${launcher.simpleName}: $texts")
        assertTrue(texts.containsAll((0..9).map { "$it" } + listOf("✓", "⌫", "设置", "退出", "输入")))
    }

    @Test
    fun playByNumberStartsPlayerAndRecordsState() {
        val song = File(context.filesDir, "song.mp3").apply { writeText("audio") }
        mapFiles(File(context.filesDir, "clip.mp4").apply { writeText("video") }, song)
        val activity = launch()
        // Tapping 3 and then ⌫ removes it again, so the confirmed number is 2, the second mapped
        // file, song.mp3.
        activity.tap("3")
        activity.tap("⌫")
        activity.enter("2")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(song.path, started.getStringExtra("extra_file_path"))
        assertEquals("AUDIO", started.getStringExtra("extra_file_type"))
        assertEquals("song.mp3", started.getStringExtra("EXTRA_FILE_NAME"))
        val state = context.getSharedPreferences("play_state", Context.MODE_PRIVATE)
        assertEquals(song.path, state.getString("last_file_path", null))
        assertEquals("AUDIO", state.getString("last_file_type", null))
        // After the launch exactly one node reads "输入".
        assertEquals(listOf("输入"), activity.screenTexts().filter { it == "输入" })

        val uri = "content://mediaplayer.app.test.documents/document/song.flac" // from a tree scan
        // Replacing the mapping with one entry makes number 1 a content URI; its type still comes
        // out AUDIO from the .flac name.
        assertTrue(awaitMain { FileNumberMapper(context).generateAndSaveMapping(listOf(MediaFile(0, "song.flac", uri, MediaType.AUDIO, 5)), it) })
        activity.enter("1")
        assertEquals("AUDIO", shadowOf(activity).nextStartedActivity.getStringExtra("extra_file_type"))
        assertEquals("AUDIO", state.getString("last_file_type", null))
    }

    @Test
    fun playByNumberRefusesEmptyMissingAndUnknownNumbers() {
        val activity = launch()
        // Confirming with nothing typed does nothing, not even a toast.
        activity.enter("")
        assertNull(ShadowToast.getTextOfLatestToast())
        // With no mapping file yet, any number gives the scan-first toast.
        activity.enter("1")
        assertEquals("映射文件不存在，请先扫描媒体文件", ShadowToast.getTextOfLatestToast())
        mapFiles(File(context.filesDir, "clip.mp4").apply { writeText("video") })
        // Only number 1 exists now, so 7 gives the not-found toast and no activity starts.
        activity.enter("7")
        assertEquals("未找到编号为 7 的媒体文件\n请先扫描媒体文件并生成序号映射", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun continueButtonResumesLastFile() {
        // commit writes synchronously so the launch below reads it; no type is stored, so VIDEO
        // has to come from the upper-case .MP4 name.
        context.getSharedPreferences("play_state", Context.MODE_PRIVATE).edit()
            .putString("last_file_path", "/m/clip.MP4").putString("last_file_name", "clip.MP4")
            .putInt("last_position", 4200).commit()
        val activity = launch()
        activity.tap("继续播放")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("/m/clip.MP4", started.getStringExtra("extra_file_path"))
        assertEquals("VIDEO", started.getStringExtra("extra_file_type"))
        assertEquals(4200, started.getIntExtra("resume_position", -1))
    }

    @Test
    fun settingsOpensOnDoubleTapOnlyAndExitFinishes() {
        val activity = launch()
        // Fresh preferences hold no last file, so no continue button is shown.
        assertFalse("继续播放" in activity.screenTexts())
        activity.tap("设置")
        // Taps 400 ms apart count as two single taps and open nothing; the third tap, right after
        // the second, makes the double tap.
        Thread.sleep(400)
        activity.tap("设置")
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.tap("设置")
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.tap("退出")
        assertTrue(activity.isFinishing)
    }
}
