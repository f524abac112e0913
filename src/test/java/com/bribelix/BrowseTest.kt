/*
 * Robolectric tests that walk the browsing screens over the database the top menu extracts, in the
 * locale each test sets with japanese() or english(). A test starts a screen with start(), taps a
 * button, list row or menu item, and pops the intent that the tap queued with nextStarted() to
 * check the target class and its extras. List contents are read through rows() and titles(), which
 * first wait for the adapter, and Detail through openDetail(), which waits until it is filled. The
 * last test rebuilds each loading screen while its background task runs and then checks for a
 * filled screen, no showing dialog, no error log and no uncaught exception.
 */
package com.bribelix

import android.content.Intent
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Jobs 3 to 7: the top menu, Info, Symptom, StretchList and Detail, over the shipped database. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Glide keeps one shared instance per process; tearing it down after each test keeps one
     * test's image loads out of the next.
     */
    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun topMenuButtonsAndOptionsOpenTheirScreens() {
        // The returned Topmenu already has the database in place, so every button it opens below
        // finds its tables.
        val top = installDatabase()
        // mapOf keeps insertion order, so the three Symptom buttons are clicked as top_menu3, 4
        // and 5, and their menuid extras arrive as "1", "2", "3".
        val expected = mapOf(
            R.id.top_menu1 to Info::class.java, R.id.top_menu3 to Symptom::class.java,
            R.id.top_menu4 to Symptom::class.java, R.id.top_menu5 to Symptom::class.java,
            R.id.top_menu6 to StretchList::class.java, R.id.top_menu7 to Favorite::class.java,
            R.id.top_menu8 to Rireki::class.java, R.id.top_menu9 to SisterAppli::class.java,
            R.id.top_menu11 to Privacy::class.java)
        val menuids = mutableListOf<String?>()
        for ((id, screen) in expected) {
            // Each click queues one intent on the shadow, and nextStarted pops it, so every pass
            // sees only its own button's intent.
            top.findViewById<View>(id).performClick()
            val intent = nextStarted(top)!!
            assertEquals(screen.name, intent.component!!.className)
            if (screen == Symptom::class.java) menuids.add(intent.getStringExtra("menuid"))
            if (screen == StretchList::class.java) {
                assertEquals("all", intent.getStringExtra("symptomid"))
                assertEquals(app.getString(R.string.str_18), intent.getStringExtra("sympname"))
            }
        }
        // The three Symptom buttons differ only in the menuid extra they send.
        assertEquals(listOf("1", "2", "3"), menuids)
        // Menu.FIRST and Menu.FIRST + 1 are the item ids the top menu's options menu is expected
        // to give Favorite and Rireki.
        shadowOf(top).clickMenuItem(Menu.FIRST)
        assertEquals(Favorite::class.java.name, nextStarted(top)!!.component!!.className)
        shadowOf(top).clickMenuItem(Menu.FIRST + 1)
        assertEquals(Rireki::class.java.name, nextStarted(top)!!.component!!.className)
    }

    @Test
    fun infoIsJapaneseForJaJpOnly() {
        // The disclaimer text is checked by prefix only, first under en-rUS and then under ja-rJP.
        english()
        assertTrue(start(Info::class.java).findViewById<TextView>(R.id.menseki_txt).text.startsWith("EXAMPLE SOFTWARE"))
        japanese()
        val info = start(Info::class.java)
        assertTrue(info.findViewById<TextView>(R.id.menseki_txt).text.startsWith("株式会社"))
        assertTrue(info.findViewById<TextView>(R.id.info1).text.startsWith("【身体を温めて"))
        assertTrue(info.findViewById<TextView>(R.id.info2).text.startsWith("ストレッチとは"))
        assertEquals("必ずお読み下さい", info.supportActionBar!!.title)
    }

    @Test
    fun symptomListsOpenStretchListOfTheTappedCategory() {
        japanese()
        // Each menuid fills Symptom with a different category list: 9, 16 and 14 rows for "1", "2"
        // and "3".
        for ((menuid, count) in listOf("1" to 9, "2" to 16, "3" to 14)) {
            assertEquals(count, rows(start(Symptom::class.java, Intent().putExtra("menuid", menuid))).size)
        }
        val symptom = start(Symptom::class.java, Intent().putExtra("menuid", "2"))
        assertEquals("部位別ストレッチ", symptom.supportActionBar!!.title)
        val names = titles(symptom)
        assertEquals("首", names.first())
        assertEquals("その他（指、目）", names.last())
        // Row 1 is the second row, so the intent should carry that row's id "2" and its title as
        // sympname.
        shadowOf(listView(symptom)).performItemClick(1)
        val intent = nextStarted(symptom)!!
        assertEquals(StretchList::class.java.name, intent.component!!.className)
        assertEquals("2", intent.getStringExtra("symptomid"))
        assertEquals("肩", intent.getStringExtra("sympname"))
    }

    @Test
    fun stretchListShowsTheLocaleTableInSortOrder() {
        english()
        installDatabase()
        val all = start(StretchList::class.java, Intent().putExtra("symptomid", "all").putExtra("sympname", "All"))
        val rows = rows(all)
        // The "all" list comes from the English table sorted by its order column rather than by
        // stid, so row 0 is stid 2.
        assertEquals(listOf("2", "4", "1", "6", "3", "5"), rows.map { it["stid"] })
        assertEquals("Cross-body shoulder stretch", rows[0]["title"])
        // The photo field holds a drawable resource id, which the row image is set from.
        assertEquals(R.drawable.stretch_002, rows[0]["photo"])
        // getView builds row 4 straight from the adapter, so the title2 view can be read for a
        // stretch that has no second title.
        val row = listView(all).adapter.getView(4, null, listView(all))
        assertEquals("Lying spinal twist", row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("", row.findViewById<TextView>(R.id.title2).text.toString())
        shadowOf(listView(all)).performItemClick(0)
        val intent = nextStarted(all)!!
        assertEquals(Detail::class.java.name, intent.component!!.className)
        // Tapping row 0 passes that row's stid, "2", as stretchid.
        assertEquals("2", intent.getStringExtra("stretchid"))

        japanese()
        val lowBack = start(StretchList::class.java, Intent().putExtra("symptomid", "18").putExtra("sympname", "腰痛"))
        assertEquals(listOf("太もも裏のストレッチ", "腰のひねりストレッチ"), titles(lowBack))
        assertEquals("腰痛", lowBack.supportActionBar!!.title)
        val hangover = start(StretchList::class.java, Intent().putExtra("symptomid", "22").putExtra("sympname", "二日酔い"))
        // rows() waits for a non-null adapter, so a symptom with no stretches must still get an
        // adapter, one with zero rows.
        assertEquals(0, rows(hangover).size)
    }

    /**
     * A view that is not VISIBLE gives null, so a null below means Detail hid that field, not that
     * it left it empty.
     */
    private fun Detail.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun detailShowsTheStretchAndRecordsIt() {
        japanese()
        installDatabase()
        // openDetail returns only once dt11 has text, so every field below has been filled.
        val detail = openDetail("6")
        assertEquals("手首と指のストレッチ", detail.supportActionBar!!.title)
        assertEquals("手首の背屈", detail.text(R.id.dt11))
        assertEquals("てくびのはいくつ", detail.text(R.id.dt13))
        assertEquals("前腕・手首・その他（指、目）", detail.text(R.id.dt3))
        assertEquals("ストレス", detail.text(R.id.dt5))
        assertEquals("サイクリング\nテニス\nバレー", detail.text(R.id.dt7))
        assertEquals(null, detail.text(R.id.dt8))
        assertEquals(null, detail.text(R.id.dt9))
        // createdFromResId names the drawable resource that the image view was loaded from.
        assertEquals(R.drawable.stretch_006, shadowOf(detail.findViewById<ImageView>(R.id.dt15).drawable).createdFromResId)
        // Opening Detail also saves the stretch in the history.
        assertEquals(listOf("6"), RirekiManager().loadRirekiList(app)!!.toList())

        english()
        val neck = openDetail("1")
        assertEquals("Neck", neck.text(R.id.dt3))
        assertEquals("Stiff shoulders\nHeadache\nStress", neck.text(R.id.dt5))
        assertEquals(null, neck.text(R.id.dt6))
        assertEquals(null, neck.text(R.id.dt7))
        assertEquals("Relax your shoulders and tilt your head slowly to the side.", neck.text(R.id.dt9))
        // The history now holds both stretches; compared as a set because this test does not check
        // their order.
        assertEquals(setOf("1", "6"), RirekiManager().loadRirekiList(app)!!.toSet())
    }

    /** A loading screen that is turned (recreated) is left filled, with no loading dialog, and its old task ends quietly. */
    @Test
    fun screensTurnedWhileLoadingEndUpFilledWithNoDialog() {
        english()
        installDatabase()
        // The favourite and history entries give Favorite and Rireki rows to load, so both show
        // their progress dialog.
        FavoriteManager().saveFavorite(app, "2")
        RirekiManager().saveRireki(app, "1")
        val screens = listOf(Symptom::class.java to Intent().putExtra("menuid", "1"),
            StretchList::class.java to Intent().putExtra("symptomid", "all").putExtra("sympname", "All"),
            Favorite::class.java to Intent(), Rireki::class.java to Intent(), Detail::class.java to Intent().putExtra("stretchid", "1"))
        // Exceptions from the screens' worker threads reach the default handler off the test
        // thread, so the list is synchronized.
        val crashes = java.util.Collections.synchronizedList(mutableListOf<String>())
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e.toString()) }
        try {
            for ((cls, intent) in screens) {
                // Resetting the log per screen ties any "Error:" entry to the screen that wrote
                // it.
                ShadowLog.reset()
                @Suppress("UNCHECKED_CAST")
                val controller = Robolectric.buildActivity(cls as Class<AppCompatActivity>, intent.setClass(app, cls)).setup()
                // Waiting for the dialog makes recreate() happen while the screen's task is still
                // running.
                waitUntil("the progress dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
                // recreate() destroys the activity and builds a new one, which controller.get()
                // then returns.
                controller.recreate()
                // The sleep lets the old task finish on its thread; the following idle runs
                // whatever it posted to the main looper.
                Thread.sleep(1000)
                waitUntil("both tasks") { true }
                val screen = controller.get()
                // Detail counts as filled by its dt11 text, the list screens by having an adapter.
                assertTrue(cls.simpleName, if (screen is Detail) screen.isFilled() else screen.findViewById<ListView>(R.id.listview).adapter != null)
                // Each attached fragment is treated as a DialogFragment, and none of them may
                // still show its dialog.
                assertEquals(cls.simpleName, emptyList<Any>(),
                    screen.supportFragmentManager.fragments.filter { (it as DialogFragment).dialog?.isShowing == true })
                // Logged errors and caught crashes are joined into one list so both must be empty.
                assertEquals(cls.simpleName, emptyList<String>(), ShadowLog.getLogsForTag("Error:").map { it.msg } + crashes)
            }
        } finally {
            // Restoring the handler in finally keeps this test's handler from catching exceptions
            // in later tests.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }
}
