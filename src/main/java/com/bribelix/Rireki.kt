/*
 * Shows the browsing-history list: a coroutine reads the saved history IDs, looks up each one's
 * stretch rows, and fills the ListView with a photo, title, subtitle and Detail intent per row.
 * Tapping a row opens that intent, and shows an interstitial ad once if one has loaded. The banner
 * ad loads only when there are at least five history entries. The options menu can go to the top
 * screen or the favourites, or clear the whole history and reopen this screen. onDestroy drops the
 * adapter, listener and data references and clears image and WebView content under the root
 * layout.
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
import android.view.ViewGroup.MarginLayoutParams
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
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

/**
 * The list rows live in myData and are built by rirekiListTask after onCreate starts it; stretchs
 * and records are lateinit and are only assigned inside that task.
 */
class Rireki : AppCompatActivity() {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Holds only the rows looked up for the most recent history ID; each pass of the loading loop
     * overwrites it.
     */
    lateinit var stretchs: Array<Array<String?>>
    lateinit var records: Array<String?>
    /**
     * Built up across all history IDs, so it ends up holding every row in history order; it is set
     * to null in onDestroy.
     */
    var myData: MutableList<HashMap<String, Any?>>? = null
    var dm: DataManager? = null
    private var rm: RirekiManager? = RirekiManager()
    /**
     * The row currently being built; a new HashMap is assigned to it for each stretch row before
     * it is added to myData.
     */
    lateinit var map: MutableMap<String, Any?>
    private var mInterstitialAd: InterstitialAd? = null
    lateinit var progressDialog: ProgressDialog
    lateinit var lv: ListView
    lateinit var adView: AdView
    lateinit var adRequest: AdRequest


    init {
        myData = ArrayList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Created here but shown only from rirekiListTask, which shows and dismisses it on the
        // main thread.
        progressDialog = ProgressDialog.newInstance(applicationContext.resources.getString(R.string.str_34))

        setContentView(R.layout.stretchlist)

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        // ナビゲーションアイコンのアイコン設定
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { // ナビゲーションアイコンのタップリスナー
            finish()
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        dm = DataManager(applicationContext)

        supportActionBar?.title = resources.getString(R.string.str_54)
        lv = findViewById(R.id.listview)

        // 広告関連
        MobileAds.initialize(this) { }
        adView = findViewById(R.id.adView)
        adRequest = AdRequest.Builder().build()

        // インタースティシャル広告関連 広告ユニットID
        val adunitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        InterstitialAd.load(this, adunitId, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            })
        // Runs on a background dispatcher; the task switches to Main itself for every dialog and
        // view call. Because this uses lifecycleScope, destroying the activity cancels it.
        lifecycleScope.launch(Dispatchers.Default) {
            rirekiListTask()
        }
        // Opens the detail screen first, then shows the interstitial over it, but only if one
        // finished loading and was not shown yet.
        lv.setOnItemClickListener { parent, _, position, _ ->
            val item = parent.getItemAtPosition(position) as Map<*, *>
            // The intent was stored in the row map while the list was built and carries that row's
            // stretchid. The detail screen starts before the ad is shown.
            startActivity(item["intent"] as Intent?)
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(this)
                // Cleared after showing, so each loaded interstitial appears at most once; no new
                // one is loaded afterwards.
                mInterstitialAd = null
            }
        }

        val root: LinearLayout = findViewById(R.id.root)
        ViewCompat.setOnApplyWindowInsetsListener(root){ v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updateLayoutParams<MarginLayoutParams> {
                topMargin = insets.top
                bottomMargin = insets.bottom
            }
            // Consuming the insets stops child views from applying the system-bar padding a second
            // time on top of these margins.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onPause() {
        super.onPause()
        // Pause the AdView.
        adView.pause()

        // 背景を透明する
        adView.setBackgroundResource(0)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroy the AdView.
        adView.destroy()
        // Detaching the adapter and listener removes the last references from the list view to the
        // row maps and their intents.
        lv.adapter = null
        lv.onItemClickListener = null
        myData = null
        dm = null
        rm = null
        // The lateinit arrays are reset to empty rather than nulled, because their type does not
        // allow null.
        records = arrayOf()
        stretchs = arrayOf()
        cleanupView(findViewById(R.id.root))
    }

    override fun onRestart() {
        super.onRestart()
    }

    companion object {
        /**
         * Walks the whole view tree depth first. The ViewGroup check is separate from the image
         * and WebView branch, so a view can be cleared there and still have its children visited.
         */
        fun cleanupView(view: View) {
            if (view is ImageView) {
                view.setImageBitmap(null)
                view.setImageDrawable(null)
            } else if (view is WebView) {
                view.clearCache(true)
                view.clearHistory()
                view.stopLoading()
                view.destroy()
            }

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    cleanupView(view.getChildAt(i))
                }
            }
        }
    }

    private suspend fun rirekiListTask(){
        try {
            withContext(Dispatchers.Main) {
                progressDialog.show(supportFragmentManager, "TAG")
            }

            withContext(Dispatchers.IO) {
                // Waits 300 ms on an IO thread, with the dialog already showing, before the
                // history is read.
                Thread.sleep(300)
            }

            var i = 0
            // This read happens on the Default thread. A null result throws here, which the
            // generic catch below handles by dismissing the dialog and logging.
            records = rm!!.loadRirekiList(applicationContext)!!

            withContext(Dispatchers.Main) {
                try {
                    progressDialog.dismiss()
                        if (records.isNotEmpty()) {
                            while (i < records.size) {
                                val stretchid: String? = records[i]
                                // loadFaList is given one history ID. Each returned row is read
                                // below as [0] ID, [1] title, [2] subtitle.
                                stretchs = dm!!.loadFaList(stretchid)
                                for (stretch in stretchs) {
                                    map = HashMap()

                                    // Pads the ID to three digits, so "7" becomes "007" and the
                                    // name looked up is "stretch_007". A non-numeric ID throws,
                                    // runs the finally block, then reaches the outer catch.
                                    // getIdentifier gives 0 when no such drawable exists.
                                    val resId = String.format("%1\$03d", stretch[0]!!.toInt())
                                    val rd = applicationContext.resources.getIdentifier(
                                        "stretch_$resId", "drawable", applicationContext.packageName)

                                    map["photo"] = rd
                                    map["title"] = stretch[1]
                                    map["title2"] = stretch[2]

                                    map["intent"] = Intent(applicationContext, Detail::class.java)
                                        .putExtra("stretchid", stretch[0])
                                    myData!!.add(map as HashMap<String, Any?>)
                                }

                                // A new adapter is built on each pass over the rows gathered so
                                // far. The adapter set by the last pass therefore shows the rows
                                // for every history ID.
                                val adapter = SimpleCategoryAdapter(
                                    this@Rireki,
                                    myData!!,
                                    R.layout.simplecategoryadapter,
                                    arrayOf("photo", "title", "title2"),
                                    intArrayOf(R.id.list_photo, R.id.title, R.id.title2)
                                )
                                lv.isFastScrollEnabled = true
                                lv.adapter = adapter
                                i++
                            }
                        } else {
                            Toast.makeText(applicationContext,
                                applicationContext.resources.getString(R.string.str_45),
                                Toast.LENGTH_LONG).show()
                        }
                } finally {
                    // 途中でエラーがあった場合の保険
                    progressDialog.dismiss()
                    // The banner is requested only for five or more history IDs. With four, no
                    // request is made and the AdView stays empty.
                    if (records.size >= 5) {
                        adView.loadAd(adRequest)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancelled with this screen: its dialog and views are gone, so nothing is left to do.
            throw e
        } catch (e: Exception) {
            // Covers failures outside the main-thread block, such as the history read, where that
            // block's finally never runs.
            progressDialog.dismiss()
            Log.e("Error:", e.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val ret = super.onCreateOptionsMenu(menu)
        // The item IDs 1, 2 and 3 given here are the ones matched in onOptionsItemSelected.
        menu.add(0, 1, 0, resources.getString(R.string.str_40))
            .setIcon(android.R.drawable.ic_menu_revert)
        menu.add(0, 2, 0, resources.getString(R.string.str_41))
            .setIcon(android.R.drawable.ic_menu_save)
        menu.add(0, 3, 0, resources.getString(R.string.str_46))
            .setIcon(android.R.drawable.ic_menu_delete)
        return ret
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                val params1 = Bundle()
                params1.putString(FirebaseAnalytics.Param.SCREEN_NAME, this.javaClass.simpleName)
                params1.putString("button_action", "TOPへ")
                mFirebaseAnalytics!!.logEvent("eventlog", params1)
                startActivity(Intent(applicationContext, Topmenu::class.java))
            }
            2 -> {
                val params2 = Bundle()
                params2.putString(FirebaseAnalytics.Param.SCREEN_NAME, this.javaClass.simpleName)
                params2.putString("button_action", "MYストレッチリスト")
                mFirebaseAnalytics!!.logEvent("eventlog", params2)
                startActivity(Intent(applicationContext, Favorite::class.java))
            }
            3 -> {
                val builder = AlertDialog.Builder(this)
                // Not cancelable, so the dialog closes only through OK or No.
                builder.setMessage(resources.getString(R.string.str_47))
                    .setCancelable(false)
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            val params1 = Bundle()
                            params1.putString(FirebaseAnalytics.Param.SCREEN_NAME, this@Rireki.javaClass.simpleName)
                            params1.putString("button_action", "閲覧履歴全削除")
                            mFirebaseAnalytics!!.logEvent("eventlog", params1)
                            // Deletes every history entry. The screen then finishes and restarts
                            // with its own launch intent, so the list reloads empty and shows the
                            // no-history toast.
                            rm!!.rirekiDelete(applicationContext)
                            finish()
                            startActivity(intent)
                        }
                    })
                    .setNegativeButton("No") { dialog, id -> dialog.cancel() }
                val alert = builder.create()
                alert.show()
            }
        }
        // The superclass result is returned for every item, including the three handled above.
        return super.onOptionsItemSelected(item)
    }
}
