/*
 * Tests the launcher's splash screen: it shows a progress dialog with message str_34, then queues
 * Topmenu and finishes. The first test also prints the top menu's title, each button's background
 * resource name and the options menu titles, and checks that the buttons have a size on screen.
 * The second test leaves and reopens the splash while it runs and expects only one Topmenu start.
 */
package com.bribelix

import android.graphics.Rect
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Job 1, and the README's start: the launcher's splash runs into the top menu, which is printed. */
    @Test
    fun splashOpensTopMenu() {
        // Using the package's launch intent checks that the launcher entry leads to the splash.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Openning::class.java, launch).setup().get()
        waitUntil("the progress dialog") { ShadowDialog.getLatestDialog() != null }
        assertEquals(app.getString(R.string.str_34),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.progress_message).text.toString())
        var next: android.content.Intent? = null
        // The intent is kept in a var because the lambda is where it is popped.
        waitUntil("the top menu") { next = nextStarted(splash); next != null }
        assertEquals(Topmenu::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)

        val top = start(Topmenu::class.java, next!!)
        println("Screen: " + top.supportActionBar!!.title)
        for (n in intArrayOf(1, 3, 4, 5, 6, 7, 8, 9, 11)) {
            // Button ids are built from their numbers, the same nine that BrowseTest maps to
            // screens.
            val button = top.findViewById<ImageButton>(top.resources.getIdentifier("top_menu$n", "id", app.packageName))
            println("  button top_menu$n: " + top.resources.getResourceEntryName(shadowOf(button.background).createdFromResId))
        }
        val first = top.findViewById<ImageButton>(R.id.top_menu1)
        // A positive height and a visible rect show the buttons were laid out, not just inflated.
        assertTrue("the buttons are laid out on screen", first.height > 0 && first.getGlobalVisibleRect(Rect()))
        val menu = shadowOf(top).optionsMenu
        for (i in 0 until menu.size()) println("  menu: " + menu.getItem(i).title)
    }

    /** Leaving during the splash and coming back runs it again, into a single top menu. */
    @Test
    fun splashLeftAndResumedOpensTopMenuOnce() {
        val controller = Robolectric.buildActivity(Openning::class.java).setup()
        waitUntil("the progress dialog") { ShadowDialog.getLatestDialog() != null }
        // Leaving and returning while the dialog shows makes the splash run its work again.
        controller.pause().stop().restart().resume()
        val started = mutableListOf<android.content.Intent>()
        waitUntil("the top menu") { nextStarted(controller.get())?.let { started.add(it) }; started.isNotEmpty() }
        // The sleep and one more idle catch a late second start; only one Topmenu intent may
        // appear.
        Thread.sleep(1500)
        waitUntil("a second start") { nextStarted(controller.get())?.let { started.add(it) }; true }
        assertEquals(listOf(Topmenu::class.java.name), started.map { it.component!!.className })
    }
}
