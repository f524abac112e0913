/*
 * Shows a countdown dialog whose timer starts as soon as it is built, not when it is shown. A
 * daemon Timer fires every second, and each tick is posted to the main looper, so countNum1,
 * timerValue and aTxt are only changed on the UI thread. First countNum1 counts down from 4 to
 * show a pre-start countdown. Then timerValue counts down the seconds until the dialog dismisses
 * itself. The positive button and the back key both cancel the timer before cancelling the dialog,
 * so no ticks continue afterwards.
 */
package com.bribelix

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

//ダイヤログクラス
class ActionAlertDialog (context: Context,private var timerValue: Int): AlertDialog(context),DialogInterface{

//カウントダウン
/*
    private timer: Java.util.Timer,UI操作変数変更するときはHandler（run()のなかにclass外の変数を使わない）
    をUIスレッドに渡してそのなかのrun()に対応させた
*/
    private var timer: Timer?=null
    /**
     * Pre-start counter. At 4, the ticks at 0 s, 1 s and 2 s show 3, 2 and 1. The tick at 3 s
     * reaches 0 and starts the seconds phase.
     */
    internal var countNum1  = 4
    /**
     * Compared as a whole string to "ja_JP", so only that exact locale gets the Japanese pre-start
     * text.
     */
    internal val myLocale = Locale.getDefault().toString()

//ボタンが押されるとtimerを停止しダイヤログを閉じる
    private val onClickListener=DialogInterface.OnClickListener { di, _ ->
        timer!!.cancel()
        di.cancel()
    }

    internal lateinit var aTxt: TextView

    init {
        val inflater= layoutInflater
        val layout:LinearLayout=inflater.inflate(R.layout.alert_d,null) as LinearLayout
        // Assigned before countDown starts, because every tick writes to this view.
        aTxt = layout.findViewById(R.id.alertD_txt)
        setIcon(R.drawable.ic_stopwatch)
        setTitle(context.resources.getString(R.string.str_19))
        // The first tick uses delay 0, so it is posted right after construction.
        countDown(context)     //カウントダウン開始
        val positiveButton= Button(context)
        val pTitle = context.resources.getString(R.string.str_1)
        positiveButton.text =pTitle
        setButton(DialogInterface.BUTTON_POSITIVE, pTitle, onClickListener)
        positiveButton.setOnClickListener {
            onClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
        setView(layout)
    }

    private fun countDown(context: Context){
        timer = Timer(true)
        val handler = Handler(Looper.getMainLooper())
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    countNum1 -= 1                   //カウントダウン実行
                    if (countNum1 < 1)
                    {
                        // With timerValue 3, the ticks at 3 s, 4 s and 5 s leave 2, 1 and 0. At 0
                        // the finish text is shown and the dialog dismisses.
                        timerValue -= 1               //カウント(秒)
                        if( timerValue < 1) {
                            aTxt.text=context.resources.getString(R.string.str_2)
                            dismiss()
                            // Cancelling the Timer stops further ticks and ends its thread.
                            timer!!.cancel()
                        }
                        else {
                            aTxt.text= "$timerValue "+context.resources.getString(R.string.str_3)
                        }
                    }
                    else {
                        aTxt.text= if(myLocale == "ja_JP"){"開始${countNum1}秒前"}else{"-$countNum1"}
                    }
                }
            }
        }, 0, 1000)

    }

  //返却Button押下
    override fun dispatchKeyEvent(ev: KeyEvent): Boolean {
        // Only ACTION_DOWN is consumed by returning true. The matching ACTION_UP and other keys go
        // on to the default handling.
        if (ev.keyCode == KeyEvent.KEYCODE_BACK) {
            when (ev.action) {
                KeyEvent.ACTION_DOWN -> {
                    timer!!.cancel()
                    this.cancel()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(ev)
    }
}
