/*
 * Shows the list of stretches for one symptom, body area or sport. The choice comes either from
 * the launching intent's extras or from a link path matched against a fixed name-to-id table.
 * onCreate sets up the toolbar, analytics and ads, then starts stretchListTask on a background
 * coroutine. That task shows a progress dialog, loads rows through DataManager and, on the main
 * thread, builds one map per row for a SimpleCategoryAdapter. Tapping a row opens Detail for that
 * row and can show a preloaded interstitial once. onDestroy releases the ad view, the adapter and
 * the fields, then walks the view tree through cleanupView.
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
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.activity.enableEdgeToEdge
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

class StretchList : AppCompatActivity() {

    /**
     * Set in onCreate and dereferenced with !! by the row-click and menu handlers, which can only
     * fire after onCreate has run.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var dm: DataManager? = null
    /**
     * From the "sympname" extra, or "" without extras, or the matched link segment; it becomes the
     * action bar title.
     */
    private var sympname: String? = null
    /**
     * Passed to DataManager.loadSymptom; it is "1" when the intent has no extras, and a link path
     * overrides it with an id string from the name table.
     */
    private var symptomid: String? = null
    /**
     * Set only for ACTION_VIEW intents, the same condition under which onStart and onStop read it
     * with !!.
     */
    private var title: String? = null
    private var webUrl: String? = null
    /**
     * Default locale as a string such as "ja_JP"; onStart and onStop compare it to that exact
     * value.
     */
    private var myLocale: String? = null
    lateinit var adView: AdView
    lateinit var adRequest:AdRequest
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Reassigned to a fresh HashMap for every record in stretchListTask, so each list row holds
     * its own map rather than sharing one.
     */
    lateinit var map: MutableMap<String, Any?>
    /**
     * Row maps in the order DataManager returned the records; this list is the adapter's data and
     * is set to null in onDestroy.
     */
    var myData: MutableList<HashMap<String, Any?>>? = ArrayList()
    lateinit var progressDialog: ProgressDialog
    /**
     * Each record holds the stretch id as a numeric string at index 0 and two title texts at
     * indexes 1 and 2.
     */
    lateinit var records: Array<Array<String?>>
    lateinit var lv:ListView

    public override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        progressDialog = ProgressDialog.newInstance(applicationContext.resources.getString(R.string.str_34))
        setContentView(R.layout.stretchlist)
        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        this.setSupportActionBar(myToolbar)
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        myToolbar.setNavigationOnClickListener { v: View? -> finish() }
        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //Get Intent Contents
        val extras = intent.extras
        // Extras are read with getCharSequence and cast, so the caller is expected to put these
        // values as Strings.
        if (extras != null) {

            //Intent Contents
            symptomid = extras.getCharSequence("symptomid") as String?
            sympname = extras.getCharSequence("sympname") as String?
        } else {
            symptomid = "1"
            sympname = ""
        }
        // A link opens this screen directly, so the symptom is taken from the first path segment
        // instead of from extras.
        if (Intent.ACTION_VIEW == intent.action) {
            // This local map hides the field of the same name; its values are id strings "1" to
            // "39", and a name missing from it leaves symptomid null.
            val map: MutableMap<String?, String?> = HashMap<String?, String?>()
            map.put("首", "1")
            map.put("肩", "2")
            map.put("背中", "3")
            map.put("胸", "4")
            map.put("上腕", "5")
            map.put("前腕", "6")
            map.put("手首", "7")
            map.put("腹部", "8")
            map.put("腰部", "9")
            map.put("脇腹", "10")
            map.put("臀部（おしり）", "11")
            map.put("股（内もも）", "12")
            map.put("太もも（表側）", "13")
            map.put("太もも（裏側）", "14")
            map.put("ふくらはぎ", "15")
            map.put("その他（指、目）", "16")
            map.put("肩こり", "17")
            map.put("腰痛", "18")
            map.put("頭痛", "19")
            map.put("便秘", "20")
            map.put("冷え性", "21")
            map.put("二日酔い", "22")
            map.put("むくみ", "23")
            map.put("ストレス", "24")
            map.put("美脚効果", "25")
            map.put("ウォーキング", "26")
            map.put("ゴルフ", "27")
            map.put("サーフィン", "28")
            map.put("サイクリング", "29")
            map.put("サッカー", "30")
            map.put("水泳", "31")
            map.put("スキー", "32")
            map.put("テニス", "33")
            map.put("登山", "34")
            map.put("ハイキング", "35")
            map.put("バスケット", "36")
            map.put("バレー", "37")
            map.put("野球", "38")
            map.put("ランニング・ジョギング", "39")
            val url = intent.data
            val regex = "/"
            // Splitting on "/" and dropping trailing empty parts turns a path "/abc/" into ["",
            // "abc"], so strings[1] is the first segment.
            val strings = url?.path.toString().split(regex.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // All three patterns run against the same segment and each match overwrites symptomid
            // and sympname, so when several match, the later pattern decides.
            val regex2: Pattern = Pattern.compile("^ストレッチ_(.*)$")
            val matcher2: Matcher = regex2.matcher(strings[1])
            if (matcher2.find()) {
                symptomid = map.get(matcher2.group(1))
                sympname = matcher2.group(1)
                Log.v("match", matcher2.group(1)!!)
            }
            val regex3: Pattern = Pattern.compile("^(.*)_ストレッチ$")
            val matcher3: Matcher = regex3.matcher(strings[1])
            if (matcher3.find()) {
                symptomid = map.get(matcher3.group(1))
                sympname = matcher3.group(1)
                Log.v("match", matcher3.group(1)!!)
            }
            val regex4: Pattern = Pattern.compile("^(.*)-ストレッチ$")
            val matcher4: Matcher = regex4.matcher(strings[1])
            if (matcher4.find()) {
                symptomid = map.get(matcher4.group(1))
                sympname = matcher4.group(1)
                Log.v("match", matcher4.group(1)!!)
            }
            // App indexing in onStart and onStop reports the list under this title and the link itself.
            title = sympname + "のストレッチ"
            webUrl = url.toString()
        }
        myLocale = Locale.getDefault().toString()
        // The initialization callback does nothing; the interstitial load below runs without
        // waiting for it and reports through the callback fields.
        MobileAds.initialize(this) { initializationStatus: InitializationStatus? -> }
        adView = findViewById(R.id.adView)
        adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            })

        // The title is set from sympname before the list loads, so a link visit shows the matched
        // name.
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(sympname)
        }

        lv = findViewById(R.id.listview)

        // Launched on Dispatchers.Default so the database work stays off the main thread;
        // lifecycleScope cancels the task when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Default) {
            stretchListTask()
        }

        //クリック時の処理
        lv.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
                val item =
                    parent.getItemAtPosition(position) as Map<*, *>

                //logEventメソッド呼び出し
                val params: Bundle = Bundle()
                params.putString(
                    FirebaseAnalytics.Param.SCREEN_NAME,
                    javaClass.simpleName
                )
                params.putString("button_action", item["stid"] as String?)
                mFirebaseAnalytics!!.logEvent("eventlog", params)

                val intent = item["intent"] as Intent?
                startActivity(intent)
                //FullAdを表示します。
                if (mInterstitialAd != null) {
                    // mInterstitialAd stays null until a load succeeds, goes back to null on
                    // failure and is spent once shown. Other clicks only open the detail screen.
                    mInterstitialAd!!.show(this@StretchList)
                    mInterstitialAd = null
                }
            }
        // Gives the root layout top and bottom margins equal to the system bars, which
        // edge-to-edge drawing would otherwise overlap; returning CONSUMED stops the insets from
        // reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.root)) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = insets.top
            params.bottomMargin = insets.bottom
            v.layoutParams = params
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the banner and clears its background while the screen is not in front; onResume
        // resumes it.
        adView.pause()
        adView.setBackgroundResource(0)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    /**
     * Destroys the ad first, then detaches the adapter and listener and drops the loaded data, so
     * the list no longer holds the row maps and their intents.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView.destroy()
        lv.adapter = null
        lv.onItemClickListener = null
        dm = null
        myData = null
        symptomid = null
        sympname = null
        // Replaced with an empty array rather than left as it was.
        records = arrayOf()
        myLocale = null
        // Walks the whole tree under the root layout to release images and any WebView content.
        cleanupView(findViewById(R.id.root))
    }

    override fun onStart() {
        super.onStart()
        // Runs only for Japanese-locale link visits; in that case onCreate has set both title and
        // webUrl, so the !! reads succeed.
        if (myLocale == "ja_JP" && Intent.ACTION_VIEW == intent.action) {
            val appIndex = FirebaseAppIndex.getInstance(applicationContext)
            val viewAction = Indexable.Builder()
                .setName(title!!)
                .setUrl(webUrl!!)
                .build()
            // Updates the index entry for this page, then starts a view action that onStop ends
            // with the same title and link.
            appIndex.update(viewAction)
            FirebaseUserActions.getInstance(applicationContext)
                .start(Actions.newView(title, webUrl))
        }
    }

    public override fun onRestart() {
        super.onRestart()
    }

    public override fun onStop() {
        // Ends the view action begun in onStart before super.onStop, under the same locale and
        // action check.
        if (myLocale == "ja_JP" && Intent.ACTION_VIEW == intent.action) {
            FirebaseUserActions.getInstance(applicationContext)
                .end(Actions.newView(title!!, webUrl!!))
        }
        super.onStop()
    }

    private suspend fun stretchListTask() {
        try {
            // The dialog must be shown on the main thread; the task itself runs on
            // Dispatchers.Default.
            withContext(Dispatchers.Main) {
                progressDialog.show(supportFragmentManager, "TAG")
            }
            // Blocks an IO thread for 300 ms, so the query begins at least that long after the
            // dialog is requested.
            withContext(Dispatchers.IO) {
                Thread.sleep(300)
            }
            // DataManager is created and queried on the Default dispatcher the coroutine was
            // launched on, not on the main thread.
            dm = DataManager(applicationContext)
            //データベースからストレッチ情報を取得
            records = dm!!.loadSymptom(symptomid)
            withContext(Dispatchers.Main) {
                try {
                    progressDialog.dismiss()
                    for (record in records) {
                        map = HashMap()
                        // Pads the id to three digits, so id "7" becomes "007" and looks up
                        // drawable "stretch_007"; getIdentifier gives 0 when no such drawable
                        // exists.
                        val photo = String.format("%1$03d", record[0]!!.toInt())
                        val i: Int =
                            applicationContext.resources.getIdentifier(
                                "stretch_$photo",
                                "drawable",
                                applicationContext.packageName
                            )
                        map["photo"] = i
                        map["title"] = record[1]
                        map["title2"] = record[2]
                        map["stid"] = record[0]
                        map["intent"] = Intent(
                            applicationContext,
                            Detail::class.java
                        )
                            .putExtra("stretchid", record[0])
                        myData!!.add(map as HashMap<String, Any?>)
                    }
                    //simpleadapterにより表示させるクラス二は、好みの物を選ぶ
                    val adapter: SimpleCategoryAdapter = SimpleCategoryAdapter(
                        this@StretchList, myData!!, R.layout.simplecategoryadapter, arrayOf(
                            "photo",
                            "title",
                            "title2"
                        ), intArrayOf(
                            R.id.list_photo,
                            R.id.title,
                            R.id.title2
                        )
                    )
                    lv.isFastScrollEnabled = true
                    lv.adapter = adapter
                } finally {
                    // Dismisses again whether or not building the rows threw; the banner is
                    // requested only for lists of at least 5 records, so 4 rows load no banner.
                    progressDialog.dismiss()
                    if (records.size >= 5) {
                        adView.loadAd(adRequest)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancelled with this screen: its dialog and views are gone, so nothing is left to do.
            throw e
        } catch (e: Exception) {
            progressDialog.dismiss()
            Log.e("Error:", e.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val superresult = super.onCreateOptionsMenu(menu)
        // Adds three items in group 0 with ids 1, 2 and 3, which onOptionsItemSelected dispatches
        // on.
        menu.add(0, 1, 0, resources.getString(R.string.str_40))
            .setIcon(android.R.drawable.ic_menu_revert)
        menu.add(0, 2, 0, resources.getString(R.string.str_41))
            .setIcon(android.R.drawable.ic_menu_save)
        menu.add(0, 3, 0, resources.getString(R.string.str_54))
            .setIcon(android.R.drawable.ic_menu_recent_history)
        return superresult
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each id logs an "eventlog" event with this screen's class name and a fixed label, then
        // opens its screen; the toolbar's back arrow is handled by its own listener instead.
        when (item.itemId) {
            1 -> {
                val params1: Bundle = Bundle()
                params1.putString(
                    FirebaseAnalytics.Param.SCREEN_NAME,
                    javaClass.simpleName
                )
                params1.putString("button_action", "TOPへ")
                mFirebaseAnalytics!!.logEvent("eventlog", params1)
                val intent = Intent(applicationContext, Topmenu::class.java)
                startActivity(intent)
            }
            2 -> {
                val params2: Bundle = Bundle()
                params2.putString(
                    FirebaseAnalytics.Param.SCREEN_NAME,
                    javaClass.simpleName
                )
                params2.putString("button_action", "MYストレッチリスト")
                mFirebaseAnalytics!!.logEvent("eventlog", params2)
                val intent2 = Intent(applicationContext, Favorite::class.java)
                startActivity(intent2)
            }
            3 -> {
                val params3: Bundle = Bundle()
                params3.putString(
                    FirebaseAnalytics.Param.SCREEN_NAME,
                    javaClass.simpleName
                )
                params3.putString("button_action", "閲覧履歴")
                mFirebaseAnalytics!!.logEvent("eventlog", params3)
                val intent3 = Intent(applicationContext, Rireki::class.java)
                startActivity(intent3)
            }
        }
        // Returns the superclass result even for the three ids handled above.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Recurses depth first. ImageViews lose their bitmap and drawable, and WebViews are
         * cleared, stopped and destroyed. The ViewGroup check is separate from the first two, so a
         * WebView's children are also walked.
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
                // The child count is read once before the loop and every index up to it is
                // visited.
                val childViewCount: Int = view.childCount
                for (i in 0..<childViewCount) {
                    val childView: View = view.getChildAt(i)
                    cleanupView(childView)
                }
            }
        }
    }
}
