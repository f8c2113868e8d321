package mediaplayer.app

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Also the README's start command: launches the manifest's launcher and prints its texts. */
    @Test
    fun launcherShowsKeypadScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val texts = Robolectric.buildActivity(launcher, launch).setup().get().screenTexts()
        println("Screen of ${launcher.simpleName}: $texts")
        assertTrue(texts.containsAll((0..9).map { "$it" } + listOf("✓", "⌫", "设置", "退出", "输入")))
    }
}
