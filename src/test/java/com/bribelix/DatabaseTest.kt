package com.bribelix

import android.database.sqlite.SQLiteDatabase
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 2: the database that Topmenu extracts from the asset stretch.zip. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * Makes a file with one table and the given user_version; mkdirs is needed because a fresh app
     * has no databases directory yet.
     */
    private fun writeOldFile(version: Int, table: String) {
        dbFile.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use {
            it.execSQL("create table $table (tid integer)")
            it.version = version
        }
    }

    @Test
    fun firstStartExtractsBehindProgressDialog() {
        installDatabase()
        assertEquals("Loading..",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.progress_message).text.toString())
        assertTrue(tables().containsAll(setOf("stretchtable", "stretchtable_en")))
        // The extracted file carries user_version 4.
        assertEquals(4, SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { it.version })
    }

    @Test
    fun fileBelowVersionFourIsExtractedAgain() {
        // A version of 3 alone triggers extraction again, which brings in the Japanese table this
        // file lacked.
        writeOldFile(3, "stretchtable_en")
        installDatabase()
        assertTrue(tables().contains("stretchtable"))
    }

    @Test
    fun missingLocaleTableIsRebuiltFromMenuButton() {
        english()
        // A version-4 file with only the Japanese table leaves the English table missing.
        writeOldFile(4, "stretchtable")
        val top = start(Topmenu::class.java)
        top.findViewById<android.view.View>(R.id.top_menu3).performClick()
        assertEquals(Topmenu::class.java.name, nextStarted(top)!!.component!!.className)
        // The button restarts Topmenu and finishes the current one instead of opening Symptom,
        // with toast str_17.
        assertTrue(top.isFinishing)
        assertEquals(app.getString(R.string.str_17), ShadowToast.getTextOfLatestToast())
        waitForExtraction()
        assertTrue(tables().contains("stretchtable_en"))
    }
}
