/*
 * Shows the user's saved favorites as a list, with banner and full-screen ads and a menu to go to
 * other screens or delete every favorite. onCreate sets up the toolbar, the ads and the window
 * insets, then starts favoriteListTask in a coroutine. That task shows a progress dialog and reads
 * the favorite IDs from FavoriteManager. Back on the main thread it asks DataManager for the rows
 * of each ID and fills the ListView with photo, title, subtitle and an Intent for the Detail
 * screen. onDestroy releases the adapter, the shared references and every view under the root
 * through cleanupView.
 */
package com.bribelix

import android.app.AlertDialog
import android.content.DialogInterface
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
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Favorite : AppCompatActivity() {
    /**
     * Set in onCreate and nulled in onDestroy; favoriteListTask dereferences it with !!, so the
     * task must finish before the activity is destroyed.
     */
    var dm: DataManager? = null
    lateinit var lv: ListView
    /**
     * Used with !! both by favoriteListTask and by the delete-all menu action.
     */
    private var fm: FavoriteManager? = FavoriteManager()
    /**
     * Favorite IDs from FavoriteManager; favoriteListTask assigns it, and its finally block reads
     * records.size.
     */
    lateinit var records: Array<String?>
    private var mInterstitialAd: InterstitialAd? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    lateinit var adView: AdView
    lateinit var adRequest: AdRequest
    lateinit var progressDialog: ProgressDialog
    /**
     * Rows for one favorite ID; each row is read as [0] stretch id, [1] title, [2] second title.
     */
    lateinit var stretchs: Array<Array<String?>>
    /**
     * Gathers rows across all favorite IDs, so the adapter built after the last ID holds every
     * row.
     */
    var myData: MutableList<HashMap<String, Any?>>? = ArrayList()
    lateinit var map: MutableMap<String, Any?>

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val progressDialogMessage = applicationContext.resources.getString(R.string.str_34)

        progressDialog = ProgressDialog.newInstance(progressDialogMessage)

        setContentView(R.layout.stretchlist)
        val myToolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        myToolbar.setNavigationOnClickListener{
            finish()
        }

        //dbに接続
        dm = DataManager(applicationContext)

        //コンテンツ表示
        supportActionBar?.setTitle(resources.getString(R.string.str_41))

        //FirebaseAnalyticsを取得する
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //コンテント表示
        lv = findViewById(R.id.listview)

        // The empty completion callback means the ad loads below do not wait for initialization.
        MobileAds.initialize(this) {}
        // Look up the AdView as a resource.
        adView = findViewById(R.id.adView)

        // One request is shared by the interstitial load here and the banner load in
        // favoriteListTask.
        adRequest = AdRequest.Builder().build()

        //フルスクリーン広告
        InterstitialAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            object : InterstitialAdLoadCallback() {
                // A failed load leaves no ad, so list clicks just open the detail screen.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })

        //お気に入りリスト表示
        lifecycleScope.launch(Dispatchers.Default) {
            //ここにお気に入り表示タスクを設定
            favoriteListTask()
        }

        lv.onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->
                //フルスクリーン広告表示
                //listviewのposition確認
                val item = parent.getItemAtPosition(position) as Map<*, *>
                // favoriteListTask stored this Intent under "intent"; it opens Detail with the
                // tapped row's stretch id.
                val intent = item["intent"] as Intent?

                startActivity(intent)

                // Null until the interstitial load succeeds, set back to null if it fails and
                // spent once shown; then no ad is shown.
                mInterstitialAd?.show(this@Favorite)
                // Cleared after one show, so at most one interstitial appears for each successful
                // load.
                mInterstitialAd = null
            }

        // システムバーの分だけ余白を取る
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<LinearLayout>(R.id.root)
        ) { root, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            (root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // The top and bottom margins follow the system bars, because enableEdgeToEdge lets
                // the content draw under them.
                topMargin = insets.top
                bottomMargin = insets.bottom
            }.run { root.layoutParams = this }

            // Consuming the insets keeps child views from applying the same padding a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    companion object {
        // 内部で保持するViewを破棄する
        fun cleanupView(view: View) {
            // Walks a view tree and drops images and WebView state, so that released views hold no
            // bitmaps or pages. Each ImageView loses its bitmap and drawable.
            if (view is ImageView) {
                // 画像の解放
                view.setImageBitmap(null)
                view.setImageDrawable(null)
            } else if (view is WebView) {
                // WebView 内部のキャッシュ類のクリア
                view.clearCache(true)
                // Destroys the WebView after clearing its cache and history and stopping any load.
                view.clearHistory()
                view.stopLoading()
                view.destroy()
            }

            // 再帰的にすべての子 View に対しても処理
            if (view is ViewGroup) {
                // Recurses into every child, so calling it on the root covers the whole layout.
                for (childIndex in 0 until view.childCount) {
                    cleanupView(view.getChildAt(childIndex))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        adView.pause()
        // Resource 0 removes the banner's background while paused.
        adView.setBackgroundResource(0)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The banner is destroyed after super.onDestroy; the list and the views are released
        // below.
        adView.destroy()

        //listviewの開放
        lv.adapter = null
        // The click listener captures this activity, so it is cleared together with the adapter.
        lv.onItemClickListener = null

        // 参照をnullにして開放する
        myData = null
        dm = null
        fm = null
        // lateinit properties cannot be set to null, so empty arrays replace the data instead.
        records = arrayOf()
        stretchs = arrayOf()

        cleanupView(findViewById(R.id.root))
    }

    override fun onRestart() {
        super.onRestart()
    }

    //非同期処理
    private suspend fun favoriteListTask() {
        try {
            withContext(Dispatchers.Main) {
                // The dialog is a fragment and must be shown from the main thread.
                progressDialog.show(supportFragmentManager, "TAG")
            }
            withContext(Dispatchers.IO) {
                // Fixed 300 ms pause on an IO thread before loading.
                Thread.sleep(300)
            }

            //リストを取得
            records = fm!!.loadList(applicationContext)

            withContext(Dispatchers.Main) {
                try {
                    //listviewにrecordsデータを表示
                    //listviewの中身の設定
                    progressDialog.dismiss()
                    // An empty favorites list shows a toast and builds no adapter.
                    if (records.isNotEmpty()) {
                        for (i in records) {
                            //stretchsを取得
                            stretchs = dm!!.loadFaList(i)
                            //ここでhashmapにデータを入れて、リストに追加
                            //for文でリストを1件ずつhashmap
                            Log.v("search", "1")
                            for (j in stretchs) {
                                Log.v("search", "2")
                                map = HashMap()
                                val stretchid = j[0]
                                //フォーマットでintを3桁表示にする
                                val srcInt: Int = stretchid!!.toInt()
                                val fmtStretchId: String = String.format("%1$03d", srcInt)

                                // getIdentifier returns 0 when no such drawable exists.
                                val photoid = applicationContext.resources.getIdentifier(
                                    "stretch_$fmtStretchId",
                                    "drawable", applicationContext.packageName
                                )
                                map["photo"] = photoid
                                map["title"] = j[1]
                                map["title2"] = j[2]
                                val detailintent = Intent(applicationContext, Detail::class.java)
                                // The extra carries the raw id from the row, not the padded form.
                                detailintent.putExtra("stretchid", j[0])
                                map["intent"] = detailintent
                                myData!!.add(map as HashMap<String, Any?>)
                            }
                            //レコード分のループ終了位置
                            val from = arrayOf("photo", "title", "title2")
                            // These pair with from by position: photo to list_photo, title to
                            // title, title2 to title2.
                            val to = intArrayOf(
                                R.id.list_photo,
                                R.id.title,
                                R.id.title2
                            )
                            // A new adapter is set after every favorite ID, each time over all
                            // rows gathered so far.
                            val adapter =
                                SimpleCategoryAdapter(
                                    this@Favorite,
                                    myData!!,
                                    R.layout.simplecategoryadapter,
                                    from,
                                    to
                                )
                            lv.isFastScrollEnabled = true
                            lv.adapter = adapter
                        }
                    } else {
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.str_42),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } finally {
                    // Runs whether or not list building threw. For example, 4 favorites load no
                    // banner, while 5 or more do.
                    progressDialog.dismiss()
                    //レコードが5件以上あるときだけ広告を読み込む
                    if (records.size >= 5) {
                        adView.loadAd(adRequest)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancelled with this screen: its dialog and views are gone, so nothing is left to do.
            throw e
        } catch (e: Exception) {
            // Any other failure dismisses the dialog and logs, leaving the list as it was.
            progressDialog.dismiss()
            Log.e("Error:", e.toString())
        }
    }

    /**
     * Items get ids 1 to 3, which onOptionsItemSelected matches.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        //TOPメニュー
        val topitem = menu.add(0, 1, 0, resources.getString(R.string.str_40))
        topitem.setIcon(android.R.drawable.ic_menu_revert)
        //閲覧履歴
        val topitem2 = menu.add(0, 2, 0, resources.getString(R.string.str_54))
        topitem2.setIcon(android.R.drawable.ic_menu_recent_history)
        val topitem3 = menu.add(0, 3, 0, resources.getString(R.string.str_43))
        topitem3.setIcon(android.R.drawable.ic_menu_delete)
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //戻るメニュー
        when (item.itemId) {
            // Logs the button press and opens Topmenu without finishing this screen.
            1 -> {
                //firebase analytics
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, javaClass.simpleName)
                params.putString(
                    "button_action",
                    "TOPへ"
                )
                mFirebaseAnalytics!!.logEvent("eventlog", params)

                val intent =
                    Intent(applicationContext, Topmenu::class.java) //Intentクラスのインスタンス
                startActivity(intent)
            }

            // Logs the press and opens Rireki, the browsing history screen.
            2 -> {
                //firebase analytics
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, javaClass.simpleName)
                params.putString(
                    "button_action",
                    "閲覧履歴"
                )
                mFirebaseAnalytics!!.logEvent("eventlog", params)

                val intent =
                    Intent(applicationContext, Rireki::class.java) //Intentクラスのインスタンス
                startActivity(intent)
            }

            // Asks for confirmation in a dialog the user cannot cancel by tapping outside.
            3 -> {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(resources.getString(R.string.str_44))
                    .setCancelable(false)
                    .setPositiveButton("OK"
                    ) { dialog: DialogInterface, id: Int ->
                        //firebase analytics
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, javaClass.simpleName)
                        params.putString(
                            "button_action",
                            "MYツボリスト全削除"
                        )
                        mFirebaseAnalytics!!.logEvent("eventlog", params)

                        // Deletes every favorite, then finishes and starts this activity again
                        // with its own launch Intent, so the screen reloads showing the empty-list
                        // toast.
                        fm!!.favoriteDelete(applicationContext)
                        finish()
                        startActivity(intent)
                    }
                    .setNegativeButton("No"
                    ) { dialog: DialogInterface, id: Int -> dialog.cancel() }
                val alert = builder.create()
                alert.show()
            }
        }
        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

}
