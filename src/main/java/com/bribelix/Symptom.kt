/*
 * Shows one of three symptom lists, picked by the "menuid" extra, where each row opens StretchList
 * with that symptom's id and name. onCreate fills myData with one map per row, holding a title, an
 * id and a ready-made Intent, and only then launches symptomTask. symptomTask shows a progress
 * dialog, waits, binds myData to the ListView and loads a banner ad. A row tap or an options-menu
 * choice first logs an analytics event, then starts another screen. onDestroy releases the ad,
 * list and view resources, so the rows must not be used after it.
 */
package com.bribelix

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Symptom : AppCompatActivity() {


    /**
     * Set in onCreate and dereferenced with !! in the click and menu handlers, which only run
     * after onCreate.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    lateinit var lv: ListView
    /**
     * Maps a symptom id such as "17" to its display title; it is filled only when menuid is "1",
     * "2" or "3".
     */
    private lateinit var menu: MutableMap<String, String>
    lateinit var adView: AdView
    lateinit var adRequest: AdRequest
    /**
     * One HashMap per list row with the keys "title", "menuid" and "intent"; it is nulled in
     * onDestroy, after which symptomTask's !! access would throw.
     */
    var myData: MutableList<HashMap<String, Any?>>? = ArrayList()
    /**
     * Reassigned to a new HashMap on every loop pass, so each row in myData is a separate object
     * even though this field is shared.
     */
    private lateinit var map: MutableMap<String, Any?>
    lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // 標準のEdge-to-Edge有効化方法を使用
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        // ProgressDialogを初期化（対応するストリングリソースを使用）
        progressDialog = ProgressDialog.newInstance(applicationContext.resources.getString(R.string.str_34))

        setContentView(R.layout.symptom)

        //ツールバーの設定
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)

        // ナビゲーションアイコンを設定
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener {
            finish() // アクティビティを終了
        }

        // Firebase Analyticsの設定
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //Google Admob
        MobileAds.initialize(this) {}
        adView = findViewById(R.id.adView)
        adRequest = AdRequest.Builder().build()

        //遷移元から渡されたメニューIDを取得します。extrasが無い場合は"1"とします。
        val extras = intent.extras
        // With no extras the id defaults to "1". If extras exist but lack "menuid",
        // getCharSequence gives null and checkNotNull then throws IllegalStateException.
        val menuid: String? = if (extras != null) extras.getCharSequence("menuid") as String? else "1"

        checkNotNull(menuid)

        // Group "1" uses ids 17 to 25, giving 9 rows. For example, i = 17 yields title menu["17"],
        // menuid "17" and an Intent carrying symptomid "17".
        if (menuid == "1") {  // リストビューに項目を追加します。
            menu = HashMap<String, String>()
            menu["17"] = resources.getString(R.string.str_88)
            menu["18"] = resources.getString(R.string.str_89)
            menu["19"] = resources.getString(R.string.str_90)
            menu["20"] = resources.getString(R.string.str_91)
            menu["21"] = resources.getString(R.string.str_92)
            menu["22"] = resources.getString(R.string.str_93)
            menu["23"] = resources.getString(R.string.str_94)
            menu["24"] = resources.getString(R.string.str_95)
            menu["25"] = resources.getString(R.string.str_96)
            //アクションバーにタイトルを表示します。
            supportActionBar?.title = resources.getString(R.string.str_98)

            //リストビューに項目を追加
            for (i in 17..25) {
                map = HashMap()
                map["title"] = menu[i.toString()]
                map["menuid"] = i.toString()
                // The Intent is built now and stored in the row, so the click handler only has to
                // read item["intent"] back.
                map["intent"] = Intent(applicationContext, StretchList::class.java).putExtra("symptomid", i.toString()).putExtra("sympname", menu[i.toString()])
                myData!!.add(map as HashMap<String, Any?>)
            }
        }

        // Group "2" uses ids 1 to 16, giving 16 rows. The keys set above must match the loop range
        // exactly, or a row gets a null title.
        if (menuid == "2") {
            menu = HashMap<String, String>()
            menu["1"] = resources.getString(R.string.str_58)
            menu["2"] = resources.getString(R.string.str_59)
            menu["3"] = resources.getString(R.string.str_60)
            menu["4"] = resources.getString(R.string.str_61)
            menu["5"] = resources.getString(R.string.str_62)
            menu["6"] = resources.getString(R.string.str_63)
            menu["7"] = resources.getString(R.string.str_64)
            menu["8"] = resources.getString(R.string.str_65)
            menu["9"] = resources.getString(R.string.str_66)
            menu["10"] = resources.getString(R.string.str_67)
            menu["11"] = resources.getString(R.string.str_68)
            menu["12"] = resources.getString(R.string.str_69)
            menu["13"] = resources.getString(R.string.str_70)
            menu["14"] = resources.getString(R.string.str_71)
            menu["15"] = resources.getString(R.string.str_72)
            menu["16"] = resources.getString(R.string.str_73)
            supportActionBar?.title = resources.getString(R.string.str_99)
            for (i in 1..16) {
                map = HashMap()
                map["title"] = menu[i.toString()]
                map["menuid"] = i.toString()
                map["intent"] = Intent(applicationContext, StretchList::class.java).putExtra("symptomid", i.toString()).putExtra("sympname", menu[i.toString()])
                myData!!.add(map as HashMap<String, Any?>)
            }
        }

        // Group "3" uses ids 26 to 39, giving 14 rows. Any other menuid matches no branch, so
        // myData stays empty and the toolbar title is not changed.
        if (menuid == "3") {
            menu = HashMap<String, String>()
            menu["26"] = resources.getString(R.string.str_74)
            menu["27"] = resources.getString(R.string.str_75)
            menu["28"] = resources.getString(R.string.str_76)
            menu["29"] = resources.getString(R.string.str_77)
            menu["30"] = resources.getString(R.string.str_78)
            menu["31"] = resources.getString(R.string.str_79)
            menu["32"] = resources.getString(R.string.str_80)
            menu["33"] = resources.getString(R.string.str_81)
            menu["34"] = resources.getString(R.string.str_82)
            menu["35"] = resources.getString(R.string.str_83)
            menu["36"] = resources.getString(R.string.str_84)
            menu["37"] = resources.getString(R.string.str_85)
            menu["38"] = resources.getString(R.string.str_86)
            menu["39"] = resources.getString(R.string.str_87)
            supportActionBar?.title = resources.getString(R.string.str_100)
            for (i in 26..39) {
                map = HashMap()
                map["title"] = menu[i.toString()]
                map["menuid"] = i.toString()
                map["intent"] = Intent(applicationContext, StretchList::class.java).putExtra("symptomid", i.toString()).putExtra("sympname", menu[i.toString()])
                myData!!.add(map as HashMap<String, Any?>)
            }
        }


        //LayoutのxmlからGUI部品を参照する
        lv = findViewById(R.id.listview)

        // コルーチンを起動
        lifecycleScope.launch(Dispatchers.Default) {
            // ダイアログ表示後、リストビューにデータを設定する。
            symptomTask()
        }


        //リストビューがタップされた場合　　item["intent"]でIntentオブジェクトを取得できる
        lv.onItemClickListener = object : AdapterView.OnItemClickListener {
            // SimpleAdapter returns the element of myData at this position, so the cast gives back
            // the row map built in onCreate.
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val item = parent.getItemAtPosition(position) as Map<*, *>

                val bundle1 = Bundle()  //↓クラス名とメニューIDを付ける↓
                bundle1.putString("screen_name", this@Symptom.javaClass.simpleName)
                // The row's symptom id string, such as "20", is logged as the action, with the
                // activity's simple class name as the screen.
                bundle1.putString("button_action", item["menuid"] as String?)
                mFirebaseAnalytics!!.logEvent("eventlog", bundle1)

                //以下の記述で遷移を設定できる。
                startActivity(item["intent"] as Intent?)
            }
        }

        // WindowInsetsの設定
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.root)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // システムバーの高さに基づいてビューのマージンを調整
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            // The root's top and bottom margins are set to the system bar sizes, because
            // edge-to-edge drawing would otherwise place content under them. Returning CONSUMED
            // stops the insets from reaching child views.
            mlp.topMargin = systemBars.top
            mlp.bottomMargin = systemBars.bottom
            v.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }

    }


    /**
     * The banner is paused while the screen is hidden, and onResume resumes it; its background
     * resource is cleared here as well.
     */
    override fun onPause() {
        super.onPause()
        adView.pause()
        adView.setBackgroundResource(0)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 広告リソースを適切に解放
        adView.destroy()
        // Dropping the adapter, the listener and the row list releases the row maps and the
        // Intents they hold.
        lv.adapter = null
        lv.onItemClickListener = null
        myData = null

        // UI要素のクリーンアップ
        cleanupView(findViewById(R.id.root))
    }
    // 再帰的にビューのリソースを解放するユーティリティメソッド
    companion object {
        /**
         * Walks the view tree depth first from the given view. ImageViews lose their bitmap and
         * drawable, WebViews are cleared and destroyed, and every ViewGroup has each child visited
         * recursively.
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

    /**
     * Only defers to the superclass; nothing is reloaded when the activity restarts.
     */
    override fun onRestart() {
        super.onRestart()
    }

    /**
     * Switches context three times: to Main to show the dialog, to IO for a 300 ms sleep, and back
     * to Main to bind the list. It reads myData, so it must start only after onCreate has filled
     * the rows.
     */
    private suspend fun symptomTask() {
        try {
            // プログレスダイアログを表示
            withContext(Dispatchers.Main) {
                progressDialog.show(supportFragmentManager, "TAG")
            }

            // バックグラウンド処理
            withContext(Dispatchers.IO) {
                // 300ミリ秒待機
                Thread.sleep(300)
            }

            // UI更新（メインスレッド）
            withContext(Dispatchers.Main) {
                // The finally block runs even if adapter setup throws. The exception then still
                // reaches the outer catch, which dismisses the dialog and logs it.
                try {
                    // 先にダイアログを閉じる
                    progressDialog.dismiss()
                    // リストビューのアダプター設定を確実に行う
                    val adapter = SimpleAdapter(
                        this@Symptom,
                        myData,
                        R.layout.toplistview,
                        arrayOf("title"),
                        intArrayOf(R.id.title)
                    )

                    // 明示的にアダプターを設定し、リスト表示を更新
                    lv.isFastScrollEnabled = true
                    // Binding is done on the main thread because ListView may only be touched
                    // there. The adapter maps each row's "title" value into the R.id.title view of
                    // the toplistview layout.
                    lv.adapter = adapter
                } finally {
                    // 処理完了後に必ずダイアログを閉じる
                    progressDialog.dismiss()

                    // 項目が5件以上の場合に広告を読み込む
                    if (myData!!.size >= 5) {
                        // With 9, 16 or 14 rows every known group passes the threshold of 5. An
                        // unknown menuid gives 0 rows, so no ad is requested.
                        adView.loadAd(adRequest)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancelled with this screen: its dialog and views are gone, so nothing is left to do.
            throw e
        } catch (e: Exception) {
            // Any non-cancellation failure is only logged under the tag "Error:", leaving the list
            // unbound.
            progressDialog.dismiss()
            Log.e("Error:", e.toString())
        }
    }

    /**
     * Adds three items with ids Menu.FIRST, FIRST + 1 and FIRST + 2, which onOptionsItemSelected
     * dispatches on, and returns the superclass's result.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val isCreated = super.onCreateOptionsMenu(menu)
        // グループID、メニューID、順番、タイトル
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, resources.getString(R.string.str_40)).setIcon(android.R.drawable.ic_menu_revert)
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, resources.getString(R.string.str_41)).setIcon(android.R.drawable.ic_menu_save)
        menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, resources.getString(R.string.str_54)).setIcon(android.R.drawable.ic_menu_recent_history)

        return isCreated
    }


    /**
     * Each known id logs an "eventlog" event with a fixed label, then opens Topmenu, Favorite or
     * Rireki. Every case, the toolbar's navigation included, falls through to the superclass,
     * whose return value is passed on.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            Menu.FIRST -> {
                val bundle1 = Bundle()
                bundle1.putString("screen_name", this@Symptom.javaClass.simpleName)
                bundle1.putString("button_action", "TOPへ")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle1)
                val intent = Intent(applicationContext, Topmenu::class.java)
                startActivity(intent)
            }

            Menu.FIRST + 1 -> {
                val bundle1 = Bundle()
                bundle1.putString("screen_name", this@Symptom.javaClass.simpleName)
                bundle1.putString("button_action", "MYストレッチリスト")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle1)
                val intent = Intent(applicationContext, Favorite::class.java)
                startActivity(intent)
            }

            Menu.FIRST + 2 -> {
                val bundle1 = Bundle()
                bundle1.putString("screen_name", this@Symptom.javaClass.simpleName)
                bundle1.putString("button_action", "閲覧履歴")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle1)
                val intent = Intent(applicationContext, Rireki::class.java)
                startActivity(intent)
            }

        }
        return super.onOptionsItemSelected(item)
    }

}
