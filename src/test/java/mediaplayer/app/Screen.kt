/*
 * Finds the Compose root under an activity's window, reads or taps its semantics tree, and waits
 * for callbacks posted to the main looper. Each read idles the main looper first, so changes
 * caused by earlier taps are composed before texts are read.
 */
package mediaplayer.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Test helper: reads and taps a Compose screen through its semantics tree. */
private fun composeRoot(view: View): ViewRootForTest? =
    view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
    }

/**
 * The merged tree joins a button's text into its clickable node, which tap needs; the unmerged
 * tree keeps every Text apart, which screenTexts uses.
 */
private fun Activity.nodes(merged: Boolean): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idle()
    val owner = composeRoot(window.decorView)!!.semanticsOwner
    return withDescendants(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
}

private fun withDescendants(node: SemanticsNode): List<SemanticsNode> =
    listOf(node) + node.children.flatMap { withDescendants(it) }

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun Activity.screenTexts(): List<String> = nodes(false).flatMap { it.texts() }

fun Activity.tap(text: String) {
    // Picks the first clickable node showing that text and throws if there is none.
    nodes(true).first { text in it.texts() && SemanticsActions.OnClick in it.config }
        .config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs an asynchronous call whose callback comes back on the main looper, and returns its result. */
fun <T> awaitMain(call: ((T) -> Unit) -> Unit): T {
    val results = mutableListOf<T>()
    call { results += it }
    // Polls every 10 ms for up to 10 seconds; single then throws if the callback never came or
    // came more than once.
    val deadline = System.nanoTime() + 10_000_000_000L
    while (results.isEmpty() && System.nanoTime() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return results.single()
}
