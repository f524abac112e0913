/*
 * Tests the stopwatch settings screen and Detail's countdown dialog, with sound and vibration read
 * from Robolectric shadows. Settings are stored through SdManager as music, vibration and seconds,
 * in that order, before a screen opens. countdown() opens Detail for stretch "1" and presses its
 * alarm button, and shown() records each distinct text the dialog displays until a condition
 * holds.
 */
package com.bribelix

import android.content.DialogInterface
import android.content.Intent
import android.media.SoundPool
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 11 and 12: the stopwatch settings and Detail's countdown. */
@RunWith(RobolectricTestRunner::class)
class StopwatchTest {
    /**
     * Reflection reads the activity's private soundPool field, so the shadow can report what was
     * played.
     */
    private fun soundPool(activity: Any): SoundPool =
        activity.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(activity) as SoundPool

    /**
     * The five raw sounds filtered down to those the shadow recorded as played.
     */
    private fun played(activity: Any): List<Int> = listOf(R.raw.bell1, R.raw.bell2, R.raw.bell3, R.raw.pyoro, R.raw.voice)
        .filter { shadowOf(soundPool(activity)).wasResourcePlayed(it) }

    private val vibrator get() = shadowOf((app.getSystemService(VibratorManager::class.java)).defaultVibrator)

    @Test
    fun stopsettingShowsPlaysAndSavesTheSettings() {
        // Lets a Spinner report its choice with its selected view, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        english()
        // Stored "4", "1", "25" are expected to show as music position 4, timer position 1 and
        // vibration on.
        SdManager(app).saveStopSetting("4", "1", "25")
        val setting = start(Stopsetting::class.java, Intent().putExtra("stretchid", "3"))
        val music = setting.findViewById<Spinner>(R.id.musiclist)
        val timer = setting.findViewById<Spinner>(R.id.timerlist)
        val trial = setting.findViewById<Button>(R.id.trial_bt)
        assertEquals(4, music.selectedItemPosition)
        assertEquals(1, timer.selectedItemPosition)
        assertTrue(setting.findViewById<ToggleButton>(R.id.viblist).isChecked)

        trial.performClick()
        // Music choice 4 is expected to play the pyoro sound on trial.
        assertEquals(listOf(R.raw.pyoro), played(setting))
        music.setSelection(0)
        // Choice 0 has no sound, so trial is disabled; choice 3 enables it again.
        waitUntil("the trial button to be disabled") { !trial.isEnabled }
        music.setSelection(3)
        waitUntil("the trial button to be enabled") { trial.isEnabled }
        timer.setSelection(2)
        setting.findViewById<ToggleButton>(R.id.viblist).performClick()
        // One idle lets the selection listeners run before save reads the choices.
        waitUntil("the timer choice") { true }
        setting.findViewById<View>(R.id.save_button).performClick()
        // Music 3, vibration off and timer position 2 are saved as "3", "0", "30".
        assertEquals(listOf("3", "0", "30"), SdManager(app).loadStopSetting()!!.toList())
        val detail = nextStarted(setting)!!
        assertEquals(Detail::class.java.name, detail.component!!.className)
        assertEquals("3", detail.getStringExtra("stretchid"))
        assertTrue(setting.isFinishing)
    }

    /** Opens Detail with the given stored settings and presses its alarm button. */
    private fun countdown(music: String, vib: String, seconds: String): Pair<Detail, ActionAlertDialog> {
        SdManager(app).saveStopSetting(music, vib, seconds)
        val detail = start(Detail::class.java, Intent().putExtra("stretchid", "1"))
        detail.findViewById<View>(R.id.dt16).performClick()
        val dialog = ShadowDialog.getLatestDialog() as ActionAlertDialog
        assertEquals(app.getString(R.string.str_19), shadowOf(dialog).title)
        return detail to dialog
    }

    /**
     * Polls for up to 15 s and adds a text only when it differs from the last one, so each
     * countdown step appears once.
     */
    private fun shown(dialog: ActionAlertDialog, until: () -> Boolean): List<String> {
        val texts = mutableListOf<String>()
        waitUntil("the countdown", 15000) {
            val text = dialog.findViewById<TextView>(R.id.alertD_txt).text.toString()
            if (text.isNotEmpty() && texts.lastOrNull() != text) texts.add(text)
            until()
        }
        return texts
    }

    @Test
    fun countdownEndsWithTheChosenChimeAndVibration() {
        english()
        installDatabase()
        val (detail, dialog) = countdown("2", "1", "1")
        // With "1" second the dialog counts -3 to -1, shows "1 sec", then "Finished"; music 2
        // plays bell2 and vibration 1 vibrates.
        assertEquals(listOf("-3", "-2", "-1", "1 sec", "Finished"), shown(dialog) { !dialog.isShowing })
        waitUntil("the chime") { played(detail) == listOf(R.raw.bell2) }
        assertTrue(vibrator.isVibrating)

        // Music "0" plays nothing; the sleep and the idle after it give a late chime time to show
        // up.
        val (quiet, silent) = countdown("0", "0", "0")
        shown(silent) { !silent.isShowing }
        Thread.sleep(500)
        waitUntil("the end") { true }
        assertEquals(emptyList<Int>(), played(quiet))
    }

    @Test
    fun stopButtonAndBackCancelWithoutChime() {
        japanese()
        installDatabase()
        val (detail, dialog) = countdown("1", "1", "1")
        // A condition of true stops after the first poll, so only the first countdown text is
        // seen.
        assertEquals(listOf("開始3秒前"), shown(dialog) { true })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the dialog to close") { !dialog.isShowing }

        val (backed, back) = countdown("1", "1", "1")
        // The back key is dispatched to the dialog itself.
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil("the dialog to close") { !back.isShowing }
        Thread.sleep(500)
        waitUntil("the end") { true }
        // Neither cancelled countdown reaches its chime or leaves the vibrator running.
        assertEquals(emptyList<Int>(), played(detail) + played(backed))
        assertFalse(vibrator.isVibrating)
    }
}
