/*
 * Shows the privacy policy page in a WebView under a toolbar whose back arrow closes the screen.
 * onCreate picks the page variant from the default locale, drives a progress bar from
 * WebChromeClient callbacks, and moves the root layout's margins by the system bar insets so
 * content stays clear of the bars while drawing edge to edge. The options menu offers three
 * destinations, and each selection is logged to Firebase Analytics before the matching activity
 * starts. On destroy, cleanupView walks the view tree from the root, releasing images and
 * destroying the WebView, so wv must not be used afterwards.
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
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

class Privacy : AppCompatActivity() {
    private var myLocale: String? = null
    private lateinit var wv: WebView //webViewの変数
    private var mFirebaseAnalytics: FirebaseAnalytics? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // enableEdgeToEdge runs before super.onCreate and setContentView so the window draws
        // behind the system bars; the insets listener below then keeps the content clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sister)

        //ActionBarの設定
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { finish() }
        // The analytics instance is assigned only here, and onOptionsItemSelected dereferences it
        // with !!, so that code relies on onCreate having run first.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //言語選択
        myLocale = Locale.getDefault().toString()

        //Actionbar
        val ab = supportActionBar
        if (ab != null) {
            ab.title = resources.getString(R.string.str_105)
        }

        wv = findViewById(R.id.wv)
        wv.webChromeClient = object : WebChromeClient() {
            // This is called repeatedly while the page loads, with newProgress from 0 to 100. Any
            // value below 100, such as 45, keeps the wrapper visible, and it is hidden only at
            // exactly 100.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                val progressBarWrapper = findViewById<View>(R.id.progress_bar_wrapper)
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)

                progressBar.progress = newProgress

                if (newProgress == 100) {
                    progressBarWrapper.visibility = View.GONE
                } else {
                    progressBarWrapper.visibility = View.VISIBLE
                }
            }
        }

        //読み込み
        wv.loadUrl("https://www.privacy-pages.example/app/pp/pp.php?appid=stretch123")

        // Locale.toString gives language_COUNTRY, so only exactly ja_JP loads the default page; a
        // device set to plain ja, or to en_US, gets the variant for other locales.
        if (myLocale != "ja_JP") {
            wv.loadUrl("https://www.privacy-pages.example/app/pp/pp.php?appid=stretch123&locale=other")
        }else {
            wv.loadUrl("https://www.privacy-pages.example/app/pp/pp.php?appid=stretch123")
        }
        // キャッシュを使わない
        wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        /**
         * Insetsのオフセット値をPaddingではなくMarginに適用する
         */
        val rootView = findViewById<LinearLayout>(R.id.root)
        // リスナーを登録する
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // ViewのLayoutParamsを取得し、MarginのLayoutParamsにキャストする
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            // InsetsのtopとbottomのオフセットをMarginに適用する
            mlp.topMargin = systemBars.top
            // Only the top and bottom insets are copied into margins; left and right insets are
            // not applied.
            mlp.bottomMargin = systemBars.bottom
            // LayoutParamsを書き戻す
            v.layoutParams = mlp

            // 呼び出し元には消費済みのInsetsを返す
            WindowInsetsCompat.CONSUMED
        }
    }

    //メニュー実装OnCreate
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The base result is returned unchanged, and the three items are added whatever it is.
        val result = super.onCreateOptionsMenu(menu)

        // Item ids come from the companion constants and must stay distinct for the when in
        // onOptionsItemSelected to route them; all share group 0 and order 0, so they appear in
        // the order added.
        menu.add(0, MENU_RETURN, 0, resources.getString(R.string.str_40)).setIcon(android.R.drawable.ic_menu_revert)
        menu.add(0, MENU_SAVE, 0, resources.getString(R.string.str_41)).setIcon(android.R.drawable.ic_menu_save)
        menu.add(0, MENU_RIREKI, 0, resources.getString(R.string.str_54)).setIcon(android.R.drawable.ic_menu_recent_history)

        return result
    }

    //メニュー実装
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 選択されたメニューの種類で処理を分岐する
        when (item.itemId) {
            // Each branch puts the screen's class name and a button label into a Bundle, logs it
            // under the shared event name and starts the target activity from the application
            // context. Every case, matched or not, then falls through to
            // super.onOptionsItemSelected, whose result is returned.
            MENU_RETURN -> {
                val params = Bundle()
                params.putString("screen_name", javaClass.simpleName)
                params.putString("button_action", "TOPへ")
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                startActivity(Intent(applicationContext, Topmenu::class.java))
            }
            MENU_SAVE -> {

                val params = Bundle()
                params.putString("screen_name", javaClass.simpleName)
                params.putString("button_action", "MYストレッチリスト")
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                startActivity(Intent(applicationContext, Favorite::class.java))
            }
            MENU_RIREKI -> {
                val params = Bundle()
                params.putString("screen_name", javaClass.simpleName)
                params.putString("button_action", "閲覧履歴")
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                startActivity(Intent(applicationContext, Rireki::class.java))
            }
        }
        // 選択されたメニューの種類を返す
        return super.onOptionsItemSelected(item)
    }

    /**
     * Passing 0 to setBackgroundResource removes the WebView's background drawable while the
     * screen is not in front.
     */
    override fun onPause() {
        super.onPause()

        //  activityがviewを保持しないようにする
        wv.setBackgroundResource(0)
    }


    /**
     * onPause touches wv, so the cleanup that destroys the WebView belongs here, after the last
     * onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
        myLocale = null

        val rootView = findViewById<View>(R.id.root)
        cleanupView(rootView)

    }

    public override fun onRestart() {
        super.onRestart()
    }

    companion object {
        /**
         * Menu.FIRST is 1, so the three ids are 1, 2 and 3.
         */
        private const val MENU_RETURN = Menu.FIRST
        private const val MENU_SAVE = Menu.FIRST + 1
        private const val MENU_RIREKI = Menu.FIRST + 2

        /**
         * 指定されたViewを再帰的に走査して、メモリリークしないようにクリーンアップする
         *
         * @param view クリーンアップしたいView
         */
        fun cleanupView(view: View) {
            // ImageViewの場合
            if (view is ImageView) {
                // Both the bitmap and the drawable are cleared so the ImageView keeps no reference
                // to its image.
                view.setImageBitmap(null)
                view.setImageDrawable(null)
            }
            // WebViewの場合
            else if (view is WebView) {
                // clearCache with true also removes disk files; history is then cleared, loading
                // is stopped, and destroy releases the WebView, which must not be used again.
                view.clearCache(true)
                view.clearHistory()
                view.stopLoading()
                view.destroy()
            }

            // 処理を終えたらViewGroupでもあれば再帰的に走査する
            if (view is ViewGroup) {
                (0 until view.childCount).forEach { i ->
                    val childView = view.getChildAt(i)
                    // Any ViewGroup is descended into after its own handling, including a WebView,
                    // which subclasses ViewGroup; leaf views end the recursion.
                    cleanupView(childView)
                }
            }
        }
    }

}
