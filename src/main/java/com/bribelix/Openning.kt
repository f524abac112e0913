/*
 * Shows a splash screen: each start pops a progress dialog, waits briefly off the main thread,
 * fades in the opening image and, when the fade ends, opens Topmenu and finishes. onCreate builds
 * the dialog and turns system-bar insets into margins on the root layout. onStart launches
 * languageTask as a coroutine held in languageJob, and onStop cancels it and closes the dialog, so
 * progressDialog is shared by all these steps. On destroy, the companion's cleanupView walks the
 * view tree and releases images and web views.
 */
package com.bribelix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Openning : AppCompatActivity() {
    /**
     * Created in onCreate, which always runs before onStart and onStop read it.
     */
    private lateinit var progressDialog :ProgressDialog
    private var languageJob: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.openning)
        val progressDialogMessage = applicationContext.resources.getString(R.string.str_34)

        progressDialog = ProgressDialog.newInstance(progressDialogMessage)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.root)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Margins rather than padding push the root clear of the status and navigation bars;
            // returning CONSUMED keeps the insets from reaching its children.
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = systemBars.top
            params.bottomMargin = systemBars.bottom
            v.layoutParams = params
            WindowInsetsCompat.CONSUMED
        }


    }

    override fun onStart() {
        super.onStart()

        // Starts on every onStart, and onStop ends it. The work runs off the main thread, and each
        // UI step switches back to Main.
        languageJob = CoroutineScope(Dispatchers.Default).launch {
            languageTask()
        }

    }

    override fun onStop() {
        // The splash runs again from onStart, so its task and its dialog end here, before the
        // state is saved.
        languageJob?.cancel()
        if (progressDialog.isAdded) progressDialog.dismiss()
        super.onStop()
    }

    //진행 대화상자를 띄우고 잠시 기다린 뒤 오프닝 이미지를 보여주고 메뉴로 이동한다.
    private suspend fun languageTask() {

        try {

            withContext(Dispatchers.Main) {
                progressDialog.show(supportFragmentManager , "TAG")

            }
            withContext(Dispatchers.IO) {

                // The sleep itself ignores cancellation, so a cancel from onStop takes effect only
                // when this block returns and withContext throws CancellationException.
                Thread.sleep(300)
            }
            withContext(Dispatchers.Main) {

                try{
                    progressDialog.dismiss()

                    // Fades the opening image from fully transparent to opaque over 1000 ms.
                    val animation = AlphaAnimation(0.0f,1.0f)
                    animation.duration = 1000

                    val openimage = findViewById<ImageView>(R.id.openimage)
                    openimage.startAnimation(animation)

                    // Attaching the listener after startAnimation still works, because the
                    // animation only begins on the next frame drawn on this same main thread.
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        //애니메이션 시작할 때 호출
                        override fun onAnimationStart(animation: Animation) {

                        }

                        //애니메이션이 반복될 때 호출
                        override fun onAnimationRepeat(animation: Animation) {

                        }

                        //애니메이션 끝났을 때 호출
                        override fun onAnimationEnd(animation: Animation) {

                            val timer: Timer = Timer(true)
                            val handler: Handler = Handler(Looper.getMainLooper())  // 메인스레드에 post() 하기 위해 생성

                            // A zero delay runs the task at once on the timer's daemon thread, and
                            // handler.post moves the navigation back to the main thread, where
                            // startActivity and finish must run.
                            timer.schedule(object : TimerTask() {
                                override fun run() {

                                        handler.post {

                                            val intent: Intent = Intent(this@Openning, Topmenu::class.java)
                                            startActivity(intent)
                                            finish()

                                        }

                                }
                            }, 0)
                        }

                    })


                }finally {
                    // Runs even if finding the image or starting the animation throws, so the
                    // dialog is closed on either path.
                    progressDialog.dismiss()
                }

            }
        } catch (e: CancellationException) {
            // Cancelled by onStop, which has already closed the dialog.
            throw e
        } catch (e: Exception) {
             // Any other failure closes the dialog and is logged, leaving the screen open without
             // navigating on.
             progressDialog.dismiss()

            Log.e("Error:",e.toString())
        }


    }
    override fun onDestroy() {
        super.onDestroy()
        // Frees the bitmaps and web views under the root once the activity is gone.
        cleanupView(findViewById<View>(R.id.root))
    }

    companion object {
        /**
         * Clears an ImageView's image or clears and destroys a WebView, then, for any ViewGroup,
         * recurses into each child from index 0 to childCount - 1, so every view in the tree is
         * visited.
         */
        fun cleanupView( view : View){
            if (view is ImageView) {
                view.setImageBitmap(null)
                view.setImageDrawable(null)
            }else if (view is WebView) {
                view.run {
                    clearCache(true)
                    clearHistory()
                    stopLoading()
                    destroy()
                }
            }

            if (view is ViewGroup) {
                for( i in 0..<view.childCount) cleanupView(view.getChildAt(i))
            }
        }

    }
}
