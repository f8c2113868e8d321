/*
 * Runs SettingsActivity under Robolectric with the chosen folder preset in the "settings"
 * preferences, then taps its buttons and checks the intents it starts, the saved folder, the scan
 * dialog or toast and the mapping file written. Tree URIs come from FolderDocumentsProvider, which
 * also records whether a scan queried it on the main thread.
 */
package mediaplayer.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun launch(directory: String? = null): Activity {
        // Gives the environment one external volume, as a device has.
        ShadowEnvironment.addExternalDir("emulated/0") // a device has one external storage volume
        // Putting null removes the key, so the default launch has no folder chosen.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("selected_directory", directory).commit()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun mediaFolder() = File(context.filesDir, "media").apply {
        mkdirs()
        File(this, "b.mp3").writeText("audio")
        File(this, "a.mp4").writeText("video")
        File(this, "readme.txt").writeText("text")
    }

    @Test
    fun permissionButtonAsksForAllFilesAccess() {
        val activity = launch()
        // Drops anything started during setup so the next intent is the one from the tap.
        shadowOf(activity).clearNextStartedActivities()
        activity.tap("申请存储权限")
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        // The request names this app as a package: URI.
        assertEquals("package:mediaplayer.app", asked.dataString)
    }

    @Test
    fun pickedFolderIsRememberedAndShown() {
        val activity = launch()
        assertTrue("未选择目录" in activity.screenTexts())
        activity.tap("选择媒体目录")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)

        val tree = FolderDocumentsProvider.treeUriOf(mediaFolder())
        // Returns the tree URI as the picker would; the activity must save it and show it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        val saved = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("selected_directory", null)
        assertEquals(tree.toString(), saved)
        assertTrue("当前目录: $tree" in activity.screenTexts())
    }

    @Test
    fun scanOfChosenTreeWritesMappingAndShowsDialog() {
        val activity = launch(FolderDocumentsProvider.treeUriOf(mediaFolder()).toString())
        // The flag is static and outlives earlier scans, so it is cleared right before this one.
        FolderDocumentsProvider.queriedOnMainThread = false
        activity.tap("扫描媒体文件")
        // Waits up to 50 rounds of 10 ms for the background scan to post its dialog.
        repeat(50) { if (ShadowAlertDialog.getLatestAlertDialog() == null) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }

        assertEquals("扫描完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Comment lines starting with # and blank lines are skipped before checking entries.
        val lines = File(context.filesDir, "media_file_mapping.txt").readLines().filter { !it.startsWith("#") && it.isNotEmpty() }
        assertEquals(listOf("1|a.mp4", "2|b.mp3"), lines.map { it.substringBeforeLast('|').substringBeforeLast('|') })
        assertTrue(lines.all { it.split("|")[2].startsWith("content://") })
        assertFalse("the scan listed the folder on the main thread", FolderDocumentsProvider.queriedOnMainThread)
    }

    @Test
    fun scanOfFolderWithoutMediaGivesToast() {
        val empty = File(context.filesDir, "empty").apply { mkdirs(); File(this, "a.txt").writeText("text") }
        // A plain folder path is passed; with only a text file the scan ends in a toast and writes
        // no mapping.
        launch(empty.path).tap("扫描媒体文件")
        repeat(50) { if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未找到媒体文件"))
        assertTrue(!File(context.filesDir, "media_file_mapping.txt").exists())
    }
}
