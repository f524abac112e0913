/*
 * Tests the favourite toggle on Detail, the Favorite list built from it, and the history shown by
 * Rireki. toggle() opens a new Detail each time, so its checked state reflects what is stored, and
 * seedHistory() writes history rows straight into the database with rising timestamps. deleteAll()
 * drives the menu's delete-all dialog through to the screen reopening itself.
 */
package com.bribelix

import android.content.DialogInterface
import android.widget.ToggleButton
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 8 to 10: the favourite toggle, My stretch list (Favorite) and the history (Rireki). */
@RunWith(RobolectricTestRunner::class)
class MyListTest {
    @After
    fun tearDown() = Glide.tearDown()

    /**
     * Each call builds a new Detail and waits for it to be filled.
     */
    private fun toggle(stretchid: String): ToggleButton = openDetail(stretchid).findViewById(R.id.dt18)

    /** Chooses the menu's delete-all, checks its question and answers OK. */
    private fun deleteAll(activity: android.app.Activity, question: Int) {
        // Item id 3 is the one the screens' options menus are expected to use for delete-all.
        shadowOf(activity).clickMenuItem(3)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(question), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The screen restarts itself after the deletion and finishes, so the intent it queued can
        // then be checked.
        waitUntil("the screen to reopen") { activity.isFinishing }
        assertEquals(activity.javaClass.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun toggleStoresAndFavoriteListsInSavedOrder() {
        english()
        installDatabase()
        val shoulder = toggle("2")
        assertFalse(shoulder.isChecked)
        // Trace: "2" unchecked, tap adds it (str_36); "5" added; a new Detail shows "2" checked;
        // tap removes it (str_38); tap adds it again at the end, giving ["5", "2"].
        shoulder.performClick()
        assertEquals(app.getString(R.string.str_36), ShadowToast.getTextOfLatestToast())
        toggle("5").performClick()
        val again = toggle("2")
        assertTrue(again.isChecked)
        again.performClick()
        assertEquals(app.getString(R.string.str_38), ShadowToast.getTextOfLatestToast())
        toggle("2").performClick()
        assertEquals(listOf("5", "2"), FavoriteManager().loadList(app).toList())

        val favorite = start(Favorite::class.java)
        assertEquals(listOf("Wall calf stretch", "Cross-body shoulder stretch"), titles(favorite))
        // Favorite lists in saved order, so row 1 is stretch "2".
        shadowOf(listView(favorite)).performItemClick(1)
        assertEquals("2", nextStarted(favorite)!!.getStringExtra("stretchid"))
        deleteAll(favorite, R.string.str_44)
        assertEquals(0, FavoriteManager().loadList(app).size)
        start(Favorite::class.java)
        // The empty-list toast comes after the list loads, so the test waits for it.
        waitUntil("the empty list's toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.str_42) }
    }

    private fun seedHistory(vararg tids: String) {
        // The seconds field is the index, "00" to "09", so each later id is newer.
        RirekiManager().DBHelper(app).writableDatabase.use { db ->
            tids.forEachIndexed { i, tid ->
                db.execSQL("insert into rirekitable(tid,dtime) values(?,?)", arrayOf(tid, "2020-01-01 00:00:%02d".format(i)))
            }
        }
    }

    @Test
    fun historyKeepsTheTenNewestAndMovesAReviewedOneUp() {
        // Ten entries a0 to a9, with a9 the newest.
        seedHistory(*Array(10) { "a$it" })
        // Saving an id already present moves it to the top instead of adding a second row.
        RirekiManager().saveRireki(app, "a2")
        assertEquals(listOf("a2", "a9", "a8"), RirekiManager().loadRirekiList(app)!!.take(3))
        // An eleventh id pushes out the oldest, a0, keeping ten; a2 and "new" are compared as a
        // set since their order is not checked.
        RirekiManager().saveRireki(app, "new")
        val history = RirekiManager().loadRirekiList(app)!!.toList()
        assertEquals(10, history.size)
        assertEquals(setOf("a2", "new"), history.take(2).toSet())
        assertEquals(listOf("a9", "a8", "a7", "a6", "a5", "a4", "a3", "a1"), history.drop(2))
    }

    @Test
    fun rirekiListsNewestFirstAndDeletesAll() {
        english()
        installDatabase()
        // "5" is written after "1", so it is newer and listed first.
        seedHistory("1", "5")
        val rireki = start(Rireki::class.java)
        assertEquals(listOf("Wall calf stretch", "Neck side stretch"), titles(rireki))
        shadowOf(listView(rireki)).performItemClick(0)
        assertEquals("5", nextStarted(rireki)!!.getStringExtra("stretchid"))
        deleteAll(rireki, R.string.str_47)
        assertEquals(0, RirekiManager().loadRirekiList(app)!!.size)
        start(Rireki::class.java)
        waitUntil("the empty history's toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.str_45) }
    }
}
