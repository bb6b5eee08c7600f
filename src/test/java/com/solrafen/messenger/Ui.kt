/*
 * Finds every Compose root under the activity's decor view and its showing dialogs, flattens their
 * unmerged semantics trees, and reads or acts on nodes by their text. Each read or action first
 * idles the main looper. waitFor also forces measure and layout between polls, because no frames
 * are drawn. Dialog roots come after the activity's, so taking the last match prefers a dialog's
 * node.
 */
package com.solrafen.messenger

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Reads and drives the Compose screens of [activity] (and its latest dialog) through semantics. */
class Ui(private val activity: Activity) {
    /**
     * A dialog counts when it is showing and its owner is this activity or it has no owner. With
     * no owner the let gives null, and null != false passes.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity?.let { a -> a == activity } != false }
        .mapNotNull { it.window?.decorView }

    /**
     * Walks the whole view tree depth first, since a Compose root can sit anywhere under a decor
     * view.
     */
    private fun composeRoots(views: List<View> = listOf(activity.window.decorView) + dialogs()): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun find(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        views.forEach(::find)
        return out
    }

    private fun nodes(views: List<View>? = null): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        (if (views == null) composeRoots() else composeRoots(views)).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Joins text, editable text and content description into one string. For example, a field
     * holding "ab" with description "x" gives "abx".
     */
    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "") +
            (n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("") ?: "")

    /**
     * Runs three rounds because work run in one round can post more work or write state that needs
     * another announcement.
     */
    fun idle(ms: Long = 50) = repeat(3) {
        // Compose's global snapshot observer can be lost with an earlier test's looper tasks, so
        // state written outside composition is announced here.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Nodes with no text are dropped, so the list holds only nodes that carry text.
     */
    fun texts(): List<String> { idle(); return nodes().map(::textOf).filter { it.isNotEmpty() } }

    /** Waits (idling the main looper) until some text contains [text]. */
    fun waitFor(text: String, timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        // Matches by substring, so waitFor("Bob") also passes on "Bob 🔕".
        while (texts().none { text in it }) {
            // The failure message lists every current text.
            check(System.currentTimeMillis() < end) { "no \"$text\" in ${texts()}" }
            layout()
            Thread.sleep(50)
        }
    }

    /**
     * Robolectric draws no frames: runs the measure and layout pass a device's next frame would, so
     * a lazy list whose items changed shows its current rows (the next [idle] runs what it posts).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout() = composeRoots().forEach { it.measureAndLayoutForTest() }

    fun click(text: String) = act(text, SemanticsActions.OnClick)

    fun longClick(text: String) = act(text, SemanticsActions.OnLongClick)

    /** Runs [action] of the node showing [text] (or the nearest ancestor that has it). */
    private fun act(text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        idle()
        // An exact match wins over a substring match. Among equal matches the last one is taken,
        // which is the deepest node or the one in a dialog.
        var node: SemanticsNode? = nodes().lastOrNull { textOf(it) == text } ?: nodes().lastOrNull { text in textOf(it) }
        // Climbs to the nearest ancestor that has the action, because the clickable node is often
        // the parent of its label.
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        checkNotNull(node) { "nothing to ${action.name} named \"$text\" in ${texts()}" }.config[action].action!!.invoke()
        idle()
    }

    /** A real long press (down, hold, up) on the node showing [text], for gesture detectors. */
    fun press(text: String) {
        idle()
        val views = mutableListOf<View>()
        fun find(v: View) {
            if (v is ViewRootForTest) views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        (listOf(activity.window.decorView) + dialogs()).forEach(::find)
        for (view in views) {
            val out = mutableListOf<SemanticsNode>()
            fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
            walk((view as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
            val node = out.lastOrNull { textOf(it) == text } ?: continue
            // The press lands at the node's center in root coordinates, which is what
            // dispatchTouchEvent on that root view expects.
            val c = node.boundsInRoot.center
            val t = android.os.SystemClock.uptimeMillis()
            // Every event keeps the down time t while its event time is read fresh, so the up
            // event spans the real hold.
            fun touch(action: Int) = android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), action, c.x, c.y, 0)
                .apply { source = android.view.InputDevice.SOURCE_TOUCHSCREEN }.also { view.dispatchTouchEvent(it) }
            touch(android.view.MotionEvent.ACTION_DOWN)
            // Compose times the press on the real clock.
            repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            touch(android.view.MotionEvent.ACTION_UP)
            idle()
            // Only the first root holding an exact match is pressed.
            return
        }
        error("nothing named \"$text\" to press")
    }

    /** Types into the [index]th text field of the open dialog, or of the screen when none is open. */
    fun type(value: String, index: Int = 0) {
        idle()
        fun fieldsIn(view: View) = nodes(listOf(view)).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // The newest showing dialog with any text field wins, otherwise the activity's fields are
        // used. An index out of range throws.
        val fields = dialogs().reversed().map(::fieldsIn).firstOrNull { it.isNotEmpty() } ?: fieldsIn(activity.window.decorView)
        // SetText replaces the field's whole content rather than appending to it.
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
