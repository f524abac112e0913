/*
 * Lets the user set what happens when a stretch ends: a sound, vibration on or off, and a seconds
 * value. The three settings are read as strings from SdManager and written back when the user
 * saves. In onCreate, two spinners and a toggle keep musicValue, vibValue and timerValue up to
 * date as the user changes them. A trial button plays the chosen clip from a SoundPool. Saving
 * opens Detail with the same stretch id. The lifecycle methods pause, resume and destroy the ad
 * view and release the SoundPool, and the menu items log an analytics event before opening another
 * screen.
 */
package com.bribelix

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.ToggleButton
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

class Stopsetting : AppCompatActivity() {
    /**
     * Id received from the caller. It is only passed on to Detail after a save.
     */
    private var stretchid: String? = null
    /**
     * Current choices, kept as the same strings SdManager stores: music code "0" to "5", vibration
     * "0" or "1", and timer seconds "20", "25" or "30".
     */
    private var timerValue: String? = null
    private var musicValue: String? = null
    private var vibValue: String? = null
    private var sm: SdManager? = null
    private lateinit var adView: AdView
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Maps each spinner label to its music code. The labels in R.array.music_list must equal these
     * strings exactly, or the lookup gives null and the checkNotNull in the listener throws.
     */
    private val musicmap: MutableMap<String, String> = HashMap()
    private val timermap: MutableMap<String, String> = HashMap()
    /**
     * Maps stored seconds to a time spinner position, the reverse direction of timermap.
     */
    private val timerselectmap: MutableMap<String, String> = HashMap()
    private lateinit var soundPool: SoundPool
    /**
     * Clip ids in load order, so the clip for music code n sits at index n - 1.
     */
    private lateinit var soundID: IntArray

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stopsetting)
        //ツールバー設定
        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        myToolbar.setNavigationOnClickListener { finish() }

        //ログ送信用初期設定（送信処理は各名関数内にある）
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        //ストレッチIDの取得
        stretchid = checkNotNull(intent.extras).getCharSequence("stretchid") as String?

        //広告設定
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        //ボリュームコントロールの変更
        volumeControlStream = AudioManager.STREAM_MUSIC

        //タイトルを設定
        if (supportActionBar != null) {
            supportActionBar!!.title = applicationContext.resources.getString(R.string.str_16)
        }

        sm = SdManager(applicationContext)
        // Throws if SdManager returns null. The array is expected to hold music at index 0,
        // vibration at 1 and timer at 2.
        val stopSetting = sm!!.loadStopSetting()!!
        musicValue = stopSetting[0]
        vibValue = stopSetting[1]
        timerValue = stopSetting[2]
        //サウンドプールの設定
        //サウンド再生したときの設定　用途（今回はメディア）
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA) // サウンド再生したときの設定　コンテンツ種別（今回は音楽）
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC) // サウンドプールのビルド
            .build()
        // With one stream, a new trial play takes the place of one still sounding, so taps never
        // overlap.
        soundPool = SoundPool.Builder()
            // 最大数のストリームで管理する
            .setMaxStreams(1) //　AodioAttributesのセット
            .setAudioAttributes(audioAttributes) // サウンドプール生成
            .build()
        soundID = IntArray(5)
        // load returns an id at once and decodes in the background, so a trial tap right after the
        // screen opens may play nothing.
        soundID[0] = soundPool.load(applicationContext, R.raw.bell1, 1)
        soundID[1] = soundPool.load(applicationContext, R.raw.bell2, 1)
        soundID[2] = soundPool.load(applicationContext, R.raw.bell3, 1)
        soundID[3] = soundPool.load(applicationContext, R.raw.pyoro, 1)
        soundID[4] = soundPool.load(applicationContext, R.raw.voice, 1)

        //音楽選択
        val spMusic = findViewById<Spinner>(R.id.musiclist)
        val tryBt = findViewById<Button>(R.id.trial_bt)
        spMusic.prompt = resources.getString(R.string.str_5)
        musicmap[applicationContext.resources.getString(R.string.str_6)] = "0"
        musicmap[applicationContext.resources.getString(R.string.str_7)] = "1"
        musicmap[applicationContext.resources.getString(R.string.str_8)] = "2"
        musicmap[applicationContext.resources.getString(R.string.str_9)] = "3"
        musicmap[applicationContext.resources.getString(R.string.str_10)] = "4"
        musicmap[applicationContext.resources.getString(R.string.str_11)] = "5"
        var adapter =
            ArrayAdapter.createFromResource(this, R.array.music_list,
                android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spMusic.adapter = adapter
        // The stored code is used directly as the spinner position. This needs music_list to list
        // its items in code order, with code 0 first.
        spMusic.setSelection(musicValue!!.toInt())
        // Android also calls onItemSelected once after the first layout. That call sets the trial
        // button state to match the stored value before the user touches anything.
        spMusic.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long,
            ) {
                val strMusic = parent.selectedItem.toString()
                musicValue = musicmap[strMusic]
                checkNotNull(musicValue)
                // Code "0" has no clip, so the trial button is disabled for it.
                if (musicValue == "0") {
                    tryBt.isEnabled = false
                }
                else {
                    tryBt.isEnabled = true
                }
            }
        }

        tryBt.setOnClickListener {
            // For example, music code "3" gives index 2, which plays bell3. Code "0" is never
            // played here because the button is disabled for it.
            val playMusic = musicValue!!.toInt() - 1
            soundPool.play(soundID[playMusic], 1.0f, 1.0f, 1, 0, 1.0f)
        }

        //振動選択
        //振動はToggleButtonを使用
        val tbvib=findViewById<ToggleButton>(R.id.viblist)
        // Only "1" turns the toggle on. Any other number shows it off.
        val vibvalue=(vibValue!!.toInt() ==1)
        tbvib.isChecked=vibvalue
        // The listener writes "1" or "0" back so vibValue keeps the same string form that
        // SdManager stores.
        tbvib.setOnCheckedChangeListener{buttonView,isChecked ->
            if(isChecked){
                vibValue="1"
            }else{
                vibValue="0"
            }
        }



        //時間選択
        val spTimer = findViewById<Spinner>(R.id.timerlist)
        spTimer.prompt = applicationContext.resources.getString(R.string.str_12)
        timermap[applicationContext.resources.getString(R.string.str_13)] =
            "20" //Spinnerのスクリーンネーム　ストレッチ関数の秒
        timermap[applicationContext.resources.getString(R.string.str_14)] = "25"
        timermap[applicationContext.resources.getString(R.string.str_15)] = "30"
        timerselectmap["20"] = "0"
        timerselectmap["25"] = "1"
        timerselectmap["30"] = "2"
        adapter = ArrayAdapter.createFromResource(this, R.array.time_list,
            android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spTimer.adapter = adapter
        // For example, a stored "25" maps to "1" and selects the second item. A stored value
        // outside 20, 25 or 30 makes the !! throw.
        spTimer.setSelection(timerselectmap[timerValue]!!.toInt())
        spTimer.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long,
            ) {
                val strTimer = parent.selectedItem.toString()
                // The selected label is turned back into seconds. A label missing from timermap
                // would leave timerValue null, and that null would then be saved.
                timerValue = timermap[strTimer]
            }
        }

        val saveBtn = findViewById<Button>(R.id.save_button)
        //保存
        saveBtn.setOnClickListener {
            // Whatever values the listeners last set are saved. Then Detail starts with the same
            // stretch id, and finish removes this screen from the back stack.
            sm!!.saveStopSetting(musicValue, vibValue, timerValue)
            //ストレッチ終了後の設定
            val intent = Intent(applicationContext, Detail::class.java)
                .putExtra("stretchid", stretchid)
            startActivity(intent)
            finish()
        }

        //ステータスバーと表示部分の重なり対策
        val root = findViewById<LinearLayout>(R.id.root)
        // The system bar heights become the root view's top and bottom margins. Returning CONSUMED
        // stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = insets.top
            mlp.bottomMargin = insets.bottom
            v.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onPause() {
        super.onPause()
        adView.pause()
        // Clears the ad view's background while the screen is hidden.
        adView.setBackgroundResource(0)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After release the SoundPool cannot play again. Nothing here uses it after this point.
        adView.destroy()
        //サウンドプールを解放する
        soundPool.release()

        //イメージの削除
        val root = findViewById<View>(R.id.root)
        // Walks the whole layout from the root to drop image references and tear down web views.
        cleanupView(root)
    }

    /**
     * Only calls the parent. It adds no behaviour of its own.
     */
    override fun onRestart() {
        super.onRestart()
    }

    //メニューボタン
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        //元のメニュー
        val result = super.onCreateOptionsMenu(menu)
        //一つ目の項目（グループID,アイテムID,表示順,名前）
        menu.add(0, 1, 0, applicationContext.resources.getString(R.string.str_40))
            .setIcon(android.R.drawable.ic_menu_revert) //二つ目の項目
            //メニューを新しく追加
            .also { menu.add(0,
                2,
                0,
                applicationContext.resources.getString(R.string.str_41)).setIcon(
                android.R.drawable.ic_menu_save) } //3つ目の項目
            //メニューを新しく追加
            .also { menu.add(0,
                3,
                0,
                applicationContext.resources.getString(R.string.str_54)).setIcon(
                android.R.drawable.ic_menu_recent_history) }
        // Three items are added above, with ids 1 to 3, and onOptionsItemSelected dispatches on
        // those ids. Each also block returns the first item, so the chain never uses what the
        // inner add returns.
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The ids match the menu items added in onCreateOptionsMenu. Any other id, such as the
        // toolbar navigation, only reaches the super call below.
        when (item.itemId) {
            1 -> {
                //Firebase Analytics
                val bundle = Bundle()
                // Each branch logs "eventlog" with the screen class name and a label, and the
                // label tells the three actions apart in analytics.
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, javaClass.simpleName)
                bundle.putString("button_action", "TOPへ")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                // finish is not called, so this screen stays on the back stack underneath the new
                // one.
                val intent = Intent(applicationContext, Topmenu::class.java)
                startActivity(intent)
            }
            2 -> {
                //Firebase Analytics
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, javaClass.simpleName)
                bundle.putString("button_action", "MYストレッチリスト")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                val intent = Intent(applicationContext, Favorite::class.java)
                startActivity(intent)
            }
            3 -> {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, javaClass.simpleName)
                bundle.putString("button_action", "閲覧履歴")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                val intent = Intent(applicationContext, Rireki::class.java)
                startActivity(intent)
            }
        }
        // The super result is returned even after a branch has handled the item.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        // ImageViewの画像とWebViewを再帰的に解放する
        fun cleanupView(view: View) {
            // For image views both the bitmap and the drawable are set to null, which drops
            // whatever the view was holding.
            if (view is ImageView) {
                view.setImageBitmap(null)
                view.setImageDrawable(null)
            } else if (view is WebView) {
                // The web view's cache and history are cleared and loading is stopped before
                // destroy is called.
                view.clearCache(true)
                view.clearHistory()
                view.stopLoading()
                view.destroy()
            }
            // Any container is searched child by child through recursion, so views at every depth
            // are reached.
            if (view is ViewGroup) {
                var i = 0
                // The child count is read once, before the loop starts walking the children.
                val count = view.childCount
                while (i < count) {
                    val child = view.getChildAt(i)
                    cleanupView(child)
                    i++
                }
            }
        }
    }
}
