/*
 * Shows a remote list page in a WebView under a toolbar and a banner ad, with an options menu that
 * leads to three other screens. onCreate wires everything up: the ad load, a progress bar driven
 * by the WebView's progress callbacks, a locale-dependent page address and system-bar margins on
 * the root layout. The menu item ids created in onCreateOptionsMenu are matched in
 * onOptionsItemSelected, where each choice logs an analytics event and then starts an activity.
 * The pause, resume and destroy callbacks pass through to the ad view, and onDestroy also walks
 * the whole view tree through cleanupView.
 */
package com.bribelix

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

class SisterAppli : AppCompatActivity() {

    /**
     * adView and wv are lateinit and assigned only in onCreate, so the lifecycle methods below
     * depend on onCreate having run first.
     */
    private lateinit var adView : AdView
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var myLocale : String? = null
    private lateinit var wv: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        //ステータスバー透明化
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sister)

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        // The back arrow finishes this activity rather than starting a parent screen.
        toolbar.setNavigationOnClickListener { v: View? -> finish() }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The result has the language_COUNTRY form, for example "ja_JP", and is compared exactly
        // in the locale check below.
        myLocale = Locale.getDefault().toString()

        // The empty completion callback means the ad request below is made without waiting for
        // initialization to finish.
        MobileAds.initialize(this) {} //Ad広告を初期化 UIスレッドで行う
        adView = findViewById(R.id.adView) //アドビューの取得
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)    //広告のロード

        supportActionBar?.setTitle(resources.getString(R.string.str_101))

        // 読み込みの進捗をプログレスバーに表示する
        wv = findViewById(R.id.wv)
        wv.settings.javaScriptEnabled = true
        wv.webChromeClient = object: WebChromeClient() {
            // newProgress runs from 0 to 100. The wrapper is hidden only at exactly 100, so at 45
            // it stays visible with the bar at 45.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                val progressBarWrapperContainer: View = findViewById(R.id.progress_bar_wrapper)
                val progressBar: ProgressBar = findViewById(R.id.progress_bar)
                progressBar.progress = newProgress
                if(newProgress==100) {
                    progressBarWrapperContainer.visibility = View.GONE
                } else {
                    progressBarWrapperContainer.visibility = View.VISIBLE
                }
            }
        }

        // Only the exact string "ja_JP" gets the plain address. Any other value, such as "ja" or
        // "en_US", adds locale=other.
        if (myLocale != "ja_JP") {
            wv.loadUrl("https://www.appmaker.example/app/list.cgi?appid=stretch123&locale=other")
        } else {
            wv.loadUrl("https://www.appmaker.example/app/list.cgi?appid=stretch123")
        }
        // キャッシュを使わない
        wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // システムバーの分だけrootに上下の余白を設定する
        val root = findViewById<LinearLayout>(R.id.root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The cast throws if root's parent does not give it margin layout params. The margins
            // are replaced by the inset sizes, not added to them.
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = insets.top
            mlp.bottomMargin = insets.bottom
            v.layoutParams = mlp
            // Returning CONSUMED keeps the insets from being dispatched to root's children.
            WindowInsetsCompat.CONSUMED
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        // The ids 1, 2 and 3 must match the branches in onOptionsItemSelected.
        menu.add(0, 1, 0, resources.getString(R.string.str_40)).setIcon(android.R.drawable.ic_menu_revert)
        menu.add(0, 2, 0, resources.getString(R.string.str_41)).setIcon(android.R.drawable.ic_menu_save)
        menu.add(0, 3, 0, resources.getString(R.string.str_54)).setIcon(android.R.drawable.ic_menu_recent_history)
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Ids outside 1 to 3, such as the toolbar's navigation item, match no branch and go
        // straight to the superclass.
        when (item.itemId) {
            1 -> {
                //ログ情報を保存
                val bundle = Bundle()
                bundle.putString("screen_name", this.javaClass.simpleName)
                bundle.putString("button_action", "TOPへ")
                // The !! depends on onCreate having set the analytics instance.
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                startActivity(Intent(applicationContext, Topmenu::class.java))
            }
            2 -> {
                //ログ情報を保存
                val bundle = Bundle()
                bundle.putString("screen_name", this.javaClass.simpleName)
                bundle.putString("button_action", "MYストレッチリスト")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                startActivity(Intent(applicationContext, Favorite::class.java))
            }
            3 -> {
                //ログ情報を保存
                val bundle = Bundle()
                bundle.putString("screen_name", this.javaClass.simpleName)
                bundle.putString("button_action", "閲覧履歴")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                startActivity(Intent(applicationContext, Rireki::class.java))
            }
        }
        // The superclass result is returned even when a branch above has already handled the item.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        adView.pause()
        // 部分的な背景をクリア
        adView.setBackgroundResource(0)
        wv.setBackgroundResource(0)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        adView.destroy()
        myLocale = null

        val root = findViewById<View>(R.id.root)
        // This is where wv is destroyed, since it sits inside root.
        cleanupView(root)
    }

    override fun onRestart() {
        super.onRestart()
    }

    companion object {
        /**
         * Recurses depth first. An ImageView has its image cleared, and a WebView has its cache,
         * including disk files, and its history cleared, then loading stopped and the view
         * destroyed. Because WebView is itself a ViewGroup, its children are still visited after
         * the destroy call.
         */
        fun cleanupView(view: View) {
            when (view) {
                is ImageView -> {
                    view.setImageBitmap(null)
                    view.setImageDrawable(null)
                }
                is WebView -> {
                    view.clearCache(true)
                    view.clearHistory()
                    view.stopLoading()
                    view.destroy()
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    cleanupView(view.getChildAt(i))
                }
            }
        }
    }
}
