package com.bribelix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
