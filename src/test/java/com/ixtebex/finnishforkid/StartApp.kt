package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import com.ixtebex.server.ReplacementServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start command (README, "Start"), not a test: opens the app's launcher activity from the manifest
 * under Robolectric, as a user opens the app, with the server's replacement running, and prints what the
 * screen shows. `-Dtaps="A,B"` then taps, in turn, the views showing those texts (or with those id names)
 * and prints each screen a tap opens; `id=text` types the text into the field of that id name, and `back` is
 * the device's Back button.
 *
 *     mvn -q test -Dtest=StartApp -Dtaps="Finnish (Suomi),Continue,imgAvatar,Continue,startBtn"
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every activity built, in order; the last unfinished one is the screen under the current one.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    @Test
    fun start() {
        // -DserverVersion=2.0: the server has another version of the app, and the home screen offers the update
        val server = ReplacementServer.start(0, System.getProperty("serverVersion", "1.0"))
        System.setProperty("finnishforkid.server", server.url())
        // the home screen's animations loop for ever: frames run only as the clock is moved on
        ShadowChoreographer.setPaused(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        try {
            // The launcher activity named in the manifest, as a home screen opens it.
            var screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            show(screen)
            // Entries are trimmed and blanks dropped, so with no taps only the first screen
            // prints.
            for (label in System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
                println(">> tap \"$label\"")
                // A dialog that is showing takes the taps before the screen under it.
                val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                    ?: screen.window.decorView
                // "back" is the device's Back button
                if (label == "back") screen.onBackPressed() else {
                    // For "id=text", only the id name before '=' is looked up.
                    val view = find(root, label.substringBefore('=')) ?: error("nothing shows \"$label\"")
                    // Typing needs a TextView; any other view fails the cast.
                    if ('=' in label) (view as TextView).text = label.substringAfter('=') else view.performClick()
                }
                settle()
                val next = shadowOf(screen).nextStartedActivity
                // An intent without a component, such as a chooser or a link, is only printed and
                // the screen stays.
                if (next?.component == null) next?.let { println(">> opens $it") } else screen = open(next)
                // a screen that closes hands back to the one under it, which comes to the front again
                if (screen.isFinishing) {
                    // Drops every finished activity, not just the current one, before going back.
                    opened.removeAll { it.get().isFinishing }
                    // The screen underneath runs through the same steps an activity takes when it
                    // comes back to the front.
                    opened.lastOrNull()?.let { screen = it.pause().stop().restart().start().resume().get(); settle() }
                }
                show(screen)
            }
        } finally {
            server.stop()
        }
    }

    /** Builds the activity an intent names, and follows it on while it hands straight on to another. */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }.get()
        settle()
        val next = shadowOf(activity).nextStartedActivity
        // A screen that finishes as it starts and starts another (the launcher on a first start)
        // is followed, recursively.
        return if (activity.isFinishing && next != null) open(next) else activity
    }

    /** About a second of frames, in real time too, so that the server's replies come in. */
    private fun settle() = repeat(60) { Thread.sleep(16); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun show(screen: Activity) {
        println("== " + screen.javaClass.simpleName)
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        print(dialog?.window?.decorView ?: screen.window.decorView, "  ")
    }

    private fun print(view: View, indent: String) {
        // Invisible or gone views are left out along with all their children.
        if (view.visibility != View.VISIBLE) return
        val name = idName(view)?.let { " #$it" } ?: ""
        when {
            // Tappable views print in brackets with their class and id name; plain texts print
            // only if they are not empty.
            view is TextView && view.isClickable -> println("$indent[${view.javaClass.simpleName}$name] ${view.text}")
            view is TextView -> if (view.text.isNotEmpty()) println("$indent${idName(view)?.let { "$it: " } ?: ""}${view.text}")
            view is ImageView && view.isClickable -> println("$indent[${view.javaClass.simpleName}$name] ${view.contentDescription ?: ""}")
        }
        if (view is AbsListView && view.adapter != null) {
            // Rows come from the adapter, so rows off screen print too.
            for (position in 0 until view.adapter.count) print(view.adapter.getView(position, null, view), "$indent- ")
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
        }
    }

    /** The view that shows the label or has it as id name; list rows are looked up through their adapter, and a row
     *  whose label is in no control of its own is tapped as the list's item. */
    private fun find(view: View, label: String): View? {
        if (view.visibility != View.VISIBLE) return null
        // Texts match without regard to case; id names must match exactly.
        if ((view is TextView && view.text.toString().equals(label, true)) || idName(view) == label) return view
        if (view is AbsListView && view.adapter != null) {
            for (position in 0 until view.adapter.count) {
                val row = view.adapter.getView(position, null, view)
                val found = find(row, label) ?: continue
                // a label inside a row's control taps that control; other labels tap the list's item
                val control = generateSequence(found) { it.parent as? View }.takeWhile { it !== row }.firstOrNull { it.isClickable }
                // The item click happens here, during the search, before the caller acts on the
                // view.
                if (control == null) view.performItemClick(row, position, view.adapter.getItemId(position))
                return control ?: found
            }
        }
        // The first match in child order wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), label)?.let { return it }
        return null
    }

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID) null
        else try { app.resources.getResourceEntryName(view.id) } catch (e: Resources.NotFoundException) { null }
}
