/*
 * Shows the app's top menu: onCreate sets up the toolbar, analytics, the stretch database and a
 * banner ad, then wires each image button to log an analytics event and open another screen. The
 * buttons that open stretch data first ask DataManager whether its table exists, and if not they
 * rebuild the database and relaunch this screen. onResume and onPause put the button backgrounds
 * back and clear them again, and resume or pause the ad. onDestroy unhooks the listeners and walks
 * the view tree through cleanupView. onStart and onStop bracket an App Indexing view action, only
 * for the ja_JP locale that onCreate stores in myLocale.
 */
package com.bribelix

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions

import java.io.IOException
import java.util.Locale

/**
 * The lateinit button fields are bound in onCreate, and onResume, onPause and onDestroy
 * dereference them, so they depend on setContentView and every findViewById in onCreate having
 * succeeded first.
 */
class Topmenu : AppCompatActivity() {
    /**
     * Holds Locale.toString() output such as ja_JP; it is null until onCreate runs, and onStart
     * and onStop compare it exactly against ja_JP.
     */
    private var myLocale: String? = null
    /**
     * Replaced by a new DataBaseHelper on every setDatabase call and used only inside that method.
     */
    private var mDbHelper: DataBaseHelper? = null   //SQLite
    private lateinit var bt1: ImageButton
    private lateinit var bt3: ImageButton
    private lateinit var bt4: ImageButton
    private lateinit var bt5: ImageButton
    private lateinit var bt6: ImageButton
    private lateinit var bt7: ImageButton
    private lateinit var bt8: ImageButton
    private lateinit var bt9: ImageButton
    private lateinit var bt11: ImageButton
    private lateinit var adView: AdView
    /**
     * Nullable, but it is assigned in onCreate before any listener is attached, which is what the
     * !! in each click handler relies on.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    // Web検索
    private val title = "ストレッチ方法を覚えるならストレッチ1.2.3"
    /**
     * Used with title both in the Indexable built in onStart and in the view action that onStart
     * starts and onStop ends; onStop rebuilds that action from these same two values.
     */
    private val webUrl = "https://www.site.example/"

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the window draws under the system bars; the inset listener
        // at the end of onCreate then pushes the root's margins clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.topmenu)

        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)  //Toolbar を Activity に設定する
        toolbar.setNavigationIcon(R.drawable.icon)
        supportActionBar?.setTitle(this.resources.getString(R.string.app_name))

        // AnalyticsTrackerの初期化
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //データベース作成
        setDatabase()

        // 広告の読み込み
        MobileAds.initialize(this) { }
        // The initialization callback is empty, so the ad request below is sent without waiting
        // for initialization to finish.
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // 端末の言語環境
        myLocale = Locale.getDefault().toString()

        // Each id must name an ImageButton in the topmenu layout; there is no top_menu2 or
        // top_menu10, and the nine fields are reused by the lifecycle methods below.
        bt1 = findViewById(R.id.top_menu1)
        bt3 = findViewById(R.id.top_menu3)
        bt4 = findViewById(R.id.top_menu4)
        bt5 = findViewById(R.id.top_menu5)
        bt6 = findViewById(R.id.top_menu6)
        bt7 = findViewById(R.id.top_menu7)
        bt8 = findViewById(R.id.top_menu8)
        bt9 = findViewById(R.id.top_menu9)
        bt11 = findViewById(R.id.top_menu11)

        // Each handler logs an eventlog event whose screen name is this activity's simple class
        // name and whose button_action labels the button, then starts the target screen.
        bt1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // GA 計測
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                    putString("button_action", "必ずお読み下さい")
                }
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                val intent = Intent(applicationContext, Info::class.java)
                startActivity(intent)
            }
        })

        bt3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The table is checked on every click; only when chkTable reports it missing does
                // the recovery branch run, otherwise the click goes straight to logging and
                // navigation.
                val dataManager = DataManager(applicationContext)
                //スとレッチDBが無い場合は作成する
                if (!dataManager.chkTable()) {
                    // Rebuilds the database, then blocks the calling thread (the main thread,
                    // inside a click) for 2000 ms before closing this screen.
                    setDatabase()
                    // 2秒待つ→SQliteの接続待ち
                    val ms: Long = 2000
                    android.os.SystemClock.sleep(ms)
                    finish() //アプリを閉じる
                    // Inside this branch intent is the activity's own launch intent, not a new
                    // one, so this reopens Topmenu after finish; the str_17 toast uses the
                    // application context, which outlives the finished activity.
                    startActivity(intent) //再度起動
                    Toast.makeText(
                        applicationContext,
                        applicationContext.resources.getString(R.string.str_17),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // GA 計測
                    val params = Bundle().apply {
                        putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                        putString("button_action", "効果別ストレッチ")
                    }
                    mFirebaseAnalytics!!.logEvent("eventlog", params)
                    // The three Symptom buttons differ only in the menuid string they pass: 1
                    // here, 2 from bt4 and 3 from bt5.
                    val intent = Intent(applicationContext, Symptom::class.java).putExtra("menuid", "1")
                    startActivity(intent)
                }
            }
        })
        // Same check-or-recover flow as bt3; only the analytics label and menuid 2 differ.
        bt4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val dataManager = DataManager(applicationContext)
                //スとレッチDBが無い場合は作成する
                if (!dataManager.chkTable()) {
                    setDatabase()
                    // 2秒待つ→SQliteの接続待ち
                    val ms: Long = 2000
                    android.os.SystemClock.sleep(ms)
                    finish() //アプリを閉じる
                    startActivity(intent) //再度起動
                    Toast.makeText(
                        applicationContext,
                        applicationContext.resources.getString(R.string.str_17),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // GA 計測
                    val params = Bundle().apply {
                        putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                        putString("button_action", "部位別ストレッチ")
                    }
                    mFirebaseAnalytics!!.logEvent("eventlog", params)
                    val intent = Intent(applicationContext, Symptom::class.java).putExtra("menuid", "2")
                    startActivity(intent)
                }
            }
        })
        // Same flow again, with its own label and menuid 3.
        bt5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val dataManager = DataManager(applicationContext)
                //スとレッチDBが無い場合は作成する
                if (!dataManager.chkTable()) {
                    setDatabase()
                    // 2秒待つ→SQliteの接続待ち
                    val ms: Long = 2000
                    android.os.SystemClock.sleep(ms)
                    finish() //アプリを閉じる
                    startActivity(intent) //再度起動
                    Toast.makeText(
                        applicationContext,
                        applicationContext.resources.getString(R.string.str_17),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // GA 計測
                    val params = Bundle().apply {
                        putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                        putString("button_action", "スポーツ別ストレッチ")
                    }
                    mFirebaseAnalytics!!.logEvent("eventlog", params)
                    val intent = Intent(applicationContext, Symptom::class.java).putExtra("menuid", "3")
                    startActivity(intent)
                }
            }
        })
        // Same table check, but on success it opens StretchList with symptomid all and the str_18
        // text as sympname, instead of opening Symptom.
        bt6.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val dataManager = DataManager(applicationContext)
                //スとレッチDBが無い場合は作成する
                if (!dataManager.chkTable()) {
                    setDatabase()
                    // 2秒待つ→SQliteの接続待ち
                    val ms: Long = 2000
                    android.os.SystemClock.sleep(ms)
                    finish() //アプリを閉じる
                    startActivity(intent) //再度起動
                    Toast.makeText(
                        applicationContext,
                        applicationContext.resources.getString(R.string.str_17),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // GA 計測
                    val params = Bundle().apply {
                        putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                        putString("button_action", "ストレッチ一覧")
                    }
                    mFirebaseAnalytics!!.logEvent("eventlog", params)
                    val intent = Intent(applicationContext, StretchList::class.java)
                        .putExtra("symptomid", "all").putExtra("sympname", applicationContext.resources.getString(R.string.str_18))
                    startActivity(intent)
                }
            }
        })
        // bt7 through bt11 skip the table check and go straight to logging and navigation.
        bt7.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // GA 計測
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                    putString("button_action", "MYストレッチリスト")
                }
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                val intent = Intent(applicationContext, Favorite::class.java)
                startActivity(intent)
            }
        })
        // Logs the same button_action label as the second options-menu item, so both ways into
        // Rireki are counted under one name; bt7 and the first menu item share a label the same
        // way.
        bt8.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // GA 計測
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                    putString("button_action", "閲覧履歴")
                }
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                val intent = Intent(applicationContext, Rireki::class.java)
                startActivity(intent)
            }
        })
        bt9.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // GA 計測
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                    putString("button_action", "姉妹アプリ紹介")
                }
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                val intent = Intent(applicationContext, SisterAppli::class.java)
                startActivity(intent)
            }
        })
        // プライバシーポリシー
        bt11.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // GA 計測
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                    putString("button_action", "プライバシーポリシー")
                }
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                val intent = Intent(applicationContext, Privacy::class.java)
                startActivity(intent)
            }
        })

        //edge-to-edge/インセット修正
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.root)) { v, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The cast requires the root's parent to supply MarginLayoutParams; for example, a 24
            // px status bar and a 48 px navigation bar give topMargin 24 and bottomMargin 48,
            // while side insets are ignored.
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = bars.top
            mlp.bottomMargin = bars.bottom
            v.layoutParams = mlp

            // Returning CONSUMED stops the insets from reaching the root's children, so no child
            // applies them a second time.
            WindowInsetsCompat.CONSUMED
        }
    }
    /**
     * Puts back the nine drawables that onPause set to 0; this also runs on first display, right
     * after onStart.
     */
    override fun onResume() {
        super.onResume()
        adView.resume()
        // ボタン背景の復元
        bt1.setBackgroundResource(R.drawable.topbt1)
        bt3.setBackgroundResource(R.drawable.topbt3)
        bt4.setBackgroundResource(R.drawable.topbt4)
        bt5.setBackgroundResource(R.drawable.topbt5)
        bt6.setBackgroundResource(R.drawable.topbt6)
        bt7.setBackgroundResource(R.drawable.topbt7)
        bt8.setBackgroundResource(R.drawable.topbt8)
        bt9.setBackgroundResource(R.drawable.topbt9)
        bt11.setBackgroundResource(R.drawable.topbt11)
    }

    override fun onPause() {
        super.onPause()
        adView.pause()
        // 背景画像をクリアする
        adView.setBackgroundResource(0)
        bt1.setBackgroundResource(0)
        bt3.setBackgroundResource(0)
        bt4.setBackgroundResource(0)
        bt5.setBackgroundResource(0)
        bt6.setBackgroundResource(0)
        bt7.setBackgroundResource(0)
        bt8.setBackgroundResource(0)
        bt9.setBackgroundResource(0)
        bt11.setBackgroundResource(0)
    }

    /**
     * Listeners are nulled before the view walk so the buttons stop referencing the anonymous
     * listener objects, each of which holds this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView.destroy()
        // クリックリスナーをクリアする
        bt1.setOnClickListener(null)
        bt3.setOnClickListener(null)
        bt4.setOnClickListener(null)
        bt5.setOnClickListener(null)
        bt6.setOnClickListener(null)
        bt7.setOnClickListener(null)
        bt8.setOnClickListener(null)
        bt9.setOnClickListener(null)
        bt11.setOnClickListener(null)

        // Starts the recursive clearing at the layout root, after the ad view has been destroyed.
        cleanupView(findViewById(R.id.root))
    }

    override fun onStart() {
        super.onStart()
        // Exact string match, so a locale string such as ja or en_US skips indexing entirely.
        if (myLocale == "ja_JP") {
            val client = Indexable.Builder().setName(this.title) //the web title of this app
                .setUrl(this.webUrl) //the web url
                .build()

            // The Indexable is updated first, then a view action for the same title and URL is
            // started; onStop ends it.
            FirebaseAppIndex.getInstance(applicationContext).update(client)
            FirebaseUserActions.getInstance(applicationContext).start(Actions.newView(title, webUrl))
        }
    }

    public override fun onRestart() {
        super.onRestart()
    }

    public override fun onStop() {
        // Uses the same field and test as onStart, so end is only called where start was, and it
        // runs before super.onStop.
        if (myLocale == "ja_JP") {
            FirebaseUserActions.getInstance(applicationContext).end(Actions.newView(title, webUrl))
        }
        super.onStop()
    }

    /**
     * Called from onCreate and from the recovery branch of the data buttons; an IOException from
     * createEmptyDataBase is rethrown as an Error, which no caller catches.
     */
    private fun setDatabase() {
        mDbHelper = DataBaseHelper(this)
        try {
            mDbHelper!!.createEmptyDataBase()
        } catch (ioe: IOException) {
            throw Error("Unable to create database")
        }
    }

    //オプションメニュー作成 新規
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The let block runs whenever the super result is non-null, true or false; the items get
        // ids Menu.FIRST and Menu.FIRST + 1, which onOptionsItemSelected matches, and both have
        // order 0, so they keep insertion order.
        val menuexe = super.onCreateOptionsMenu(menu)
        menuexe?.let {
            menu.add(0, Menu.FIRST + 0, 0, this.resources.getString(R.string.str_41)).setIcon(android.R.drawable.ic_menu_save)
            menu.add(0, Menu.FIRST + 1, 0, this.resources.getString(R.string.str_54))
                .setIcon(android.R.drawable.ic_menu_recent_history)
        }

        return menuexe
    }

    //オプションボタンを選択した時
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both handled ids and any other id, such as the toolbar navigation icon, then reach
        // super.onOptionsItemSelected, whose result is returned.
        when (item.itemId) {
            Menu.FIRST + 0 -> {
                // GA 計測
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                    putString("button_action", "MYストレッチリスト")
                }
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                // 新しいIntentの作成
                val intent = Intent(applicationContext, Favorite::class.java)
                startActivity(intent)
            }
            Menu.FIRST + 1 -> {
                // GA 計測
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Topmenu.javaClass.simpleName)
                    putString("button_action", "閲覧履歴")
                }
                mFirebaseAnalytics!!.logEvent("eventlog", params)
                val intent = Intent(applicationContext, Rireki::class.java)
                startActivity(intent)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Depth-first walk: the view itself is cleared by its type, then every child of a
         * ViewGroup is visited recursively; ImageButton extends ImageView, so the menu buttons are
         * matched by the first branch.
         */
        fun cleanupView(view: View) {
            when (view) {
                is ImageView -> {
                    // ImageViewの場合はビットマップを削除
                    view.setImageBitmap(null)
                    // Clearing both the bitmap and the drawable leaves the view with no image
                    // reference at all.
                    view.setImageDrawable(null)
                }
                is WebView -> {
                    // WebViewの場合はロード中の処理を停止し、キャッシュをクリア
                    view.clearCache(true)
                    view.clearHistory()
                    view.stopLoading()
                    // Cache and history are cleared and loading is stopped before destroy, because
                    // the WebView must not be used after destroy.
                    view.destroy()
                }
            }

            if (view is ViewGroup) {
                // 再帰的に子ビューをクリーンアップ
                for (i in 0 until view.childCount) {
                    // Children are visited by index from 0 to childCount - 1; an empty ViewGroup
                    // makes no recursive calls.
                    cleanupView(view.getChildAt(i))
                }
            }
        }
    }
}
