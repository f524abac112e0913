package com.bribelix

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale

/** Test helpers: the app's work posts to the main looper from other threads, so tests loop it. */
val app: android.app.Application get() = RuntimeEnvironment.getApplication()

fun waitUntil(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
    Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

fun japanese() {
    RuntimeEnvironment.setQualifiers("ja-rJP")
    Locale.setDefault(Locale.JAPAN)
}

fun english() {
    RuntimeEnvironment.setQualifiers("en-rUS")
    Locale.setDefault(Locale.US)
}

val dbFile: File get() = File(app.applicationInfo.dataDir, "databases/stretch.db")

/** Waits for the extraction that the app started behind its progress dialog. */
fun waitForExtraction() =
    waitUntil("the database extraction") { ShadowDialog.getLatestDialog()?.isShowing == false && dbFile.exists() }

/** The top menu extracts the database on its first start. */
fun installDatabase(): Topmenu = start(Topmenu::class.java).also { waitForExtraction() }

fun tables(): Set<String> = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
    db.rawQuery("select name from sqlite_master where type='table'", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
    }
}

/** Waits for a screen's list to be filled, and returns it. */
fun listView(activity: Activity): ListView =
    activity.findViewById<ListView>(R.id.listview).also { lv ->
        waitUntil("the list") { lv.adapter != null }
        shadowOf(lv).populateItems()
    }

/** The rows of a screen's list, once it is filled. */
fun rows(activity: Activity): List<Map<*, *>> {
    val adapter = listView(activity).adapter
    return (0 until adapter.count).map { adapter.getItem(it) as Map<*, *> }
}

fun titles(activity: Activity): List<Any?> = rows(activity).map { it["title"] }

/** Whether Detail has filled its views from the stretch's record. */
fun Detail.isFilled(): Boolean = findViewById<TextView>(R.id.dt11).text.isNotEmpty()

/** Opens Detail on a stretch and waits until it shows it. */
fun openDetail(stretchid: String): Detail =
    start(Detail::class.java, Intent().putExtra("stretchid", stretchid)).also { waitUntil("the stretch") { it.isFilled() } }
