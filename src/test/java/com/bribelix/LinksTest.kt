/*
 * Tests the view links into StretchList and Detail, the two web page screens, and the options
 * menus of every screen. link() opens a screen with an ACTION_VIEW intent, waits until it is ready
 * and stops it, so the start, update and end entries written to the two indexing log tags can be
 * read by indexed(). In Japanese each link must log all three; in English none. The web tests feed
 * progress straight into the WebView's chrome client, and the menu test matches each item's title
 * to the screen it should open.
 */
package com.bribelix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Jobs 6 and 7 (their links), 13 (the web pages) and 14 (the options menus). */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * Releases Glide's shared instance after every test.
     */
    @After
    fun tearDown() = Glide.tearDown()

    /**
     * Messages are grouped by tag, not by time: those of the first tag always come before those of
     * the second.
     */
    private fun indexed(): List<String> =
        (ShadowLog.getLogsForTag("FirebaseAppIndex") + ShadowLog.getLogsForTag("FirebaseUserActions")).map { it.msg }

    /** Opens a link as a tap on it does, runs the screen until it is stopped, and returns it. */
    private fun <T : Activity> link(cls: Class<T>, url: String, ready: (T) -> Boolean): T {
        // setClass routes the view intent straight to the screen under test, with the URL still in
        // its data.
        val controller = Robolectric.buildActivity(cls, Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, cls)).setup()
        waitUntil("the linked screen") { ready(controller.get()) }
        // Pausing and stopping lets the screen write its end entry before indexed() reads the log.
        controller.pause().stop()
        return controller.get()
    }

    /**
     * A list link counts as ready once the list has an adapter.
     */
    private val listFilled = { list: StretchList -> list.findViewById<ListView>(R.id.listview).adapter != null }

    @Test
    fun stretchListLinksOpenTheNamedListAndAreIndexedInJapanese() {
        japanese()
        installDatabase()
        // The words may come in either order and be joined by "_" or "-"; all three forms must
        // open the same list.
        for (path in listOf("ストレッチ_腰痛", "腰痛_ストレッチ", "腰痛-ストレッチ")) {
            // Resetting the log lets indexed() see only this link's entries.
            ShadowLog.reset()
            val url = "http://sp.bodycare.example/$path"
            val list = link(StretchList::class.java, url, listFilled)
            assertEquals("腰痛", list.supportActionBar!!.title)
            assertEquals(listOf("太もも裏のストレッチ", "腰のひねりストレッチ"), titles(list))
            assertEquals(listOf("update 腰痛のストレッチ $url", "start view 腰痛のストレッチ $url", "end view 腰痛のストレッチ $url"), indexed())
        }
        // The unknown link is ready once a newer dialog than this one has appeared and been
        // dismissed.
        val before = ShadowDialog.getLatestDialog()
        val unknown = link(StretchList::class.java, "http://sp.bodycare.example/ストレッチ_宇宙") {
            ShadowDialog.getLatestDialog().let { it != before && !it.isShowing }
        }
        // A name with no matching symptom leaves the list with no rows.
        assertEquals(0, unknown.findViewById<ListView>(R.id.listview).count)

        english()
        ShadowLog.reset()
        // The same Japanese path opens English titles under en-rUS and writes no index entries.
        val english = link(StretchList::class.java, "http://sp.bodycare.example/腰痛_ストレッチ", listFilled)
        assertEquals(listOf("Seated hamstring stretch", "Lying spinal twist"), titles(english))
        assertEquals(emptyList<String>(), indexed())
    }

    @Test
    fun detailLinkOpensTheNamedStretchAndIsIndexedInJapanese() {
        japanese()
        installDatabase()
        ShadowLog.reset()
        // The logged title is not the path: the "_" becomes "の".
        val url = "http://sp.bodycare.example/首の横のストレッチ_説明"
        val detail = link(Detail::class.java, url) { it.isFilled() }
        assertEquals("首の側屈", detail.findViewById<TextView>(R.id.dt11).text.toString())
        assertEquals(listOf("update 首の横のストレッチの説明 $url", "start view 首の横のストレッチの説明 $url", "end view 首の横のストレッチの説明 $url"), indexed())

        english()
        ShadowLog.reset()
        // In English the part before "_" is the English stretch title, and dt11 shows that
        // stretch's English sub-title.
        val english = link(Detail::class.java, "http://sp.bodycare.example/Wall calf stretch_説明") { it.isFilled() }
        assertEquals("Wall push", english.findViewById<TextView>(R.id.dt11).text.toString())
        assertEquals(emptyList<String>(), indexed())
    }

    @Test
    fun webPagesLoadTheLocalesPageWithProgressBar() {
        val pages = mapOf(
            SisterAppli::class.java to "https://www.appmaker.example/app/list.cgi?appid=stretch123",
            Privacy::class.java to "https://www.privacy-pages.example/app/pp/pp.php?appid=stretch123")
        // Each page loads under ja-rJP as listed and under en-rUS with "&locale=other" appended.
        for (ja in listOf(true, false)) {
            if (ja) japanese() else english()
            for ((screen, page) in pages) {
                val activity = start(screen)
                val web = activity.findViewById<WebView>(R.id.wv)
                assertEquals(if (ja) page else "$page&locale=other", shadowOf(web).lastLoadedUrl)
                assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
                val wrapper = activity.findViewById<View>(R.id.progress_bar_wrapper)
                // Calling the chrome client directly stands in for page progress: 40 shows the
                // wrapper and sets the bar, 100 hides it with GONE.
                shadowOf(web).webChromeClient.onProgressChanged(web, 40)
                assertEquals(View.VISIBLE, wrapper.visibility)
                assertEquals(40, activity.findViewById<android.widget.ProgressBar>(R.id.progress_bar).progress)
                shadowOf(web).webChromeClient.onProgressChanged(web, 100)
                assertEquals(View.GONE, wrapper.visibility)
            }
        }
    }

    @Test
    fun everyOptionsMenuItemOpensTheScreenItNames() {
        english()
        installDatabase()
        // Keys are string resources turned into text in the current locale, so they match the menu
        // titles as shown.
        val targets = mapOf(
            R.string.str_40 to Topmenu::class.java, R.string.str_41 to Favorite::class.java,
            R.string.str_54 to Rireki::class.java, R.string.str_4 to Stopsetting::class.java
        ).mapKeys { app.getString(it.key) }
        // One intent carries every extra that any of the screens reads.
        val extras = Intent().putExtra("menuid", "1").putExtra("symptomid", "all").putExtra("stretchid", "4")
        // The number of the four titles above that each screen's menu should contain: Detail is
        // expected to have all four, Favorite and Rireki two.
        val screens = mapOf(
            Info::class.java to 3, Symptom::class.java to 3, StretchList::class.java to 3, Detail::class.java to 4,
            Favorite::class.java to 2, Rireki::class.java to 2, Stopsetting::class.java to 3,
            SisterAppli::class.java to 3, Privacy::class.java to 3)
        for ((screen, count) in screens) {
            // Intent(extras) copies the shared intent, so start() setting a class does not change
            // the template.
            val activity = start(screen, Intent(extras))
            val menu = shadowOf(activity).optionsMenu
            var opened = 0
            for (i in 0 until menu.size()) {
                // Items with other titles are skipped and not counted.
                val target = targets[menu.getItem(i).title.toString()] ?: continue
                shadowOf(activity).clickMenuItem(menu.getItem(i).itemId)
                val intent = nextStarted(activity)!!
                assertEquals("${screen.simpleName}: ${menu.getItem(i).title}", target.name, intent.component!!.className)
                // Stopsetting also receives the stretch that Detail was showing.
                if (target == Stopsetting::class.java) assertEquals("4", intent.getStringExtra("stretchid"))
                opened++
            }
            assertEquals(screen.simpleName, count, opened)
        }
    }
}
