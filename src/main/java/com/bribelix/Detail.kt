/*
 * Shows one stretch's detail screen. It takes the stretch id from the launching intent's extras or
 * from a view-link path, saves it to history, then loads the record on a background coroutine and
 * fills the name, reading, illustration and three flag-built lists on the main thread. The alarm
 * button opens a timer dialog; unless that dialog is cancelled, its end plays a chime from a
 * SoundPool and may start a vibration pattern, both chosen by the stored stopwatch settings. The
 * SoundPool is rebuilt in each onResume and released in each onPause, and the ad view follows the
 * same resume, pause and destroy steps. For Japanese-locale view links, onStart and onStop open
 * and close a paired app-indexing view action.
 */
package com.bribelix

import android.content.DialogInterface
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.Toast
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
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fields hold state shared across the lifecycle callbacks: settings read in onCreate drive the
 * alarm, and views found there are filled by detailTask and released in onDestroy.
 */
class Detail : AppCompatActivity() {
    /**
     * Null until the alarm button is first pressed. It is set to false before each dialog is shown
     * and to true by the cancel listener, so the dismiss listener can tell a cancel from a normal
     * end.
     */
    private var cancelFlag: Boolean? = null
    /**
     * Stored vibration setting; only the value 1 turns on vibration at the end of the timer.
     */
    private var vibValue = 0
    /**
     * Stored chime setting: 0 plays nothing, and 1 to 5 select soundID[musicValue - 1] in
     * alarmTask.
     */
    private var musicValue = 0
    /**
     * Stored timer setting plus one, passed to ActionAlertDialog; a stored "0" becomes 1.
     */
    private var timerValue = 0
    private lateinit var progressDialog: ProgressDialog
    private lateinit var adView: AdView
    /**
     * Detail record of the current stretch, written on a background thread by detailTask and read
     * on the main thread; indexes up to 44 are read.
     */
    private lateinit var records: Array<String?>
    /**
     * Raw stopwatch settings as strings; entries 0, 1 and 2 are parsed to ints in onCreate.
     */
    private lateinit var loads: Array<String?>
    private lateinit var soundPool: SoundPool
    /**
     * Sample ids for the five sounds, indexed 0 to 4 in load order; valid only while soundPool is
     * alive.
     */
    private lateinit var soundID: IntArray

    /**
     * Name matched from a view-link path and used in the indexing title; it stays empty for any
     * other launch.
     */
    private var stretchname = ""
    /**
     * Path segments of a view link. They are set only for ACTION_VIEW launches, so every read is
     * guarded by the same action check.
     */
    private lateinit var uriString: Array<String>
    /**
     * Built in onStart and reused in onStop, so the action that is ended matches the one that was
     * started.
     */
    private var webUrl: String? = null
    private var title: String? = null
    private var stretchid: String? = null
    private var myLocale: String? = null
    private var nameText: TextView? = null
    private var kanaText: TextView? = null
    private var stretchImage: ImageView? = null
    private lateinit var alarmButton: ImageButton
    private var favoriteToggle: ToggleButton? = null
    private var effectLabel1: TextView? = null
    private var effectText1: TextView? = null
    private var effectLabel2: TextView? = null
    private var effectText2: TextView? = null
    private var effectLabel3: TextView? = null
    private var effectText3: TextView? = null
    private var noteLabel: TextView? = null
    private var noteText: TextView? = null

    /**
     * Helpers created in onCreate and set to null in onDestroy; every use between those two points
     * goes through !!.
     */
    private var sm: SdManager? = null
    private var dm: DataManager? = null
    private var fm: FavoriteManager? = null
    private var rm: RirekiManager? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    // 登録タイマーキャンセルボタン処理
    private val onCancelListener = DialogInterface.OnCancelListener { cancelFlag = true }

    // 登録タイマー終了処理
    private val onDismissListener = DialogInterface.OnDismissListener {
        // A cancelled Dialog is also dismissed, so the cancel listener has already set cancelFlag
        // to true and this check skips both the chime and the vibration.
        if (!cancelFlag!!) {
            // The chime runs on a new Default-dispatcher coroutine, so its 300 ms wait does not
            // block the main thread.
            if (musicValue != 0) {
                // チャイム音を鳴らす
                CoroutineScope(Dispatchers.Default).launch { alarmTask() }
            }
            // The pattern has six 500 ms segments and six 200 ms segments, 4200 ms in total.
            if (vibValue == 1) {
                // バイブレータを鳴らす
                val pattern =
                    longArrayOf(500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200)
                    vibrate(pattern)
            }
        }
    }

    /**
     * The VIBRATOR_SERVICE branch uses a service name deprecated from API 31, where
     * VibratorManager takes its place.
     */
    @Suppress("DEPRECATION")
    private fun vibrate(pattern: LongArray) {
        val vibrator: Vibrator
        if (Build.VERSION.SDK_INT >= 31) {
            val vibratorManager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager.defaultVibrator
        } else {
            vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // Each of the twelve timings gets amplitude -1, which is
        // VibrationEffect.DEFAULT_AMPLITUDE. The final -1 plays the waveform once, with no repeat.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, intArrayOf(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1), -1)
           )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing is enabled before super.onCreate. The insets listener at the end of
        // this method then turns the system bar sizes into margins on the root layout.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // The loading dialog is built here but is only shown and dismissed by detailTask.
        progressDialog = ProgressDialog.newInstance(applicationContext.resources.getString(R.string.str_34))

        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.detail)

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { finish() }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        myLocale = Locale.getDefault().toString()

        // ストップウォッチ設定取出し
        sm = SdManager(applicationContext)
        // Each of the first three entries must parse as an int; otherwise toInt throws and
        // onCreate fails.
        loads = sm!!.loadStopSetting()!!
        musicValue = loads[0]!!.toInt()
        vibValue = loads[1]!!.toInt()
        // The stored timer value is shifted by one before use; for example, a stored "2" gives a
        // timerValue of 3.
        timerValue = loads[2]!!.toInt() + 1

        // 広告
        MobileAds.initialize(this) {}
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // サイドボリューム音量調整設定
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Without extras the id falls back to "1". If extras exist but lack the key,
        // getCharSequence returns null and stretchid becomes null.
        val extras = intent.extras
        stretchid = if (extras != null) {
            extras.getCharSequence("stretchid") as String?
        } else {
            "1"
        }

        // テキストビュー生成
        effectLabel1 = findViewById(R.id.dt2)
        effectText1 = findViewById(R.id.dt3)
        effectLabel2 = findViewById(R.id.dt4)
        effectText2 = findViewById(R.id.dt5)
        effectLabel3 = findViewById(R.id.dt6)
        effectText3 = findViewById(R.id.dt7)
        noteLabel = findViewById(R.id.dt8)
        noteText = findViewById(R.id.dt9)
        nameText = findViewById(R.id.dt11)
        kanaText = findViewById(R.id.dt13)
        stretchImage = findViewById(R.id.dt15)
        alarmButton = findViewById(R.id.dt16)
        favoriteToggle = findViewById(R.id.dt18)

        // インスタンスを作成
        dm = DataManager(applicationContext)
        fm = FavoriteManager()
        rm = RirekiManager()

        // A view link can replace the id from the extras. For example, the path "/neck_説明" splits
        // at "/" into "" and "neck_説明"; the name part "neck" is then looked up with getStretchId.
        val action = intent.action
        val uri = intent.data
        if (Intent.ACTION_VIEW == action) {
            val regex = Regex("/")
            val result = regex.split(uri?.path.toString())
            // dropLastWhile removes empty segments left by a trailing slash, so "/neck_説明/" gives
            // the same two entries.
            uriString = result.dropLastWhile { it.isEmpty() }.toTypedArray() //1:ストレッチ名 + _説明
            val p = Pattern.compile("^(.*)_説明$")
            val m = p.matcher(uriString[1])
            // With no match, the id from the extras stays and stretchname stays empty.
            if (m.find()) {
                stretchid = dm!!.getStretchId(m.group(1)!!)
                stretchname = m.group(1)!!
                Log.v("match", m.group(1)!!)
            }
        }

        // The history entry is saved with the id settled above, before the detail record is
        // loaded.
        rm!!.saveRireki(applicationContext, stretchid)

        // 非同期処理
        lifecycleScope.launch(Dispatchers.Default) { detailTask() }

        // cancelFlag is reset before every show, so a cancel in an earlier dialog does not
        // suppress the next alarm.
        alarmButton.setOnClickListener {
            val dialog = ActionAlertDialog(this, timerValue)
            cancelFlag = false
            dialog.setOnCancelListener(onCancelListener)
            dialog.setOnDismissListener(onDismissListener)
            dialog.show()
        }

        val rootLayout = findViewById<LinearLayout>(R.id.root)

        // The root's top and bottom margins follow the system bar insets; returning CONSUMED stops
        // the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, windowInsets ->
            val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            val layoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = systemBarsInsets.top
            layoutParams.bottomMargin = systemBarsInsets.bottom
            v.layoutParams = layoutParams

            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Paired with onPause: the SoundPool and its five samples are created anew on every resume,
     * because onPause releases them.
     */
    override fun onResume() {
        super.onResume()
        adView.resume()

        // サウンドプール設定
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        // With one stream, at most one sound from this pool plays at a time.
        soundPool = SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .setMaxStreams(1)
            .build()

        // Load order fixes the index used by alarmTask: musicValue 1 plays bell1, 4 plays pyoro
        // and 5 plays voice.
        soundID = IntArray(5)
        // リソースロード
        soundID[0] = soundPool.load(applicationContext, R.raw.bell1, 1)
        soundID[1] = soundPool.load(applicationContext, R.raw.bell2, 1)
        soundID[2] = soundPool.load(applicationContext, R.raw.bell3, 1)
        soundID[3] = soundPool.load(applicationContext, R.raw.pyoro, 1)
        soundID[4] = soundPool.load(applicationContext, R.raw.voice, 1)
    }

    /**
     * Releases the SoundPool built in onResume; soundID entries refer to released samples until
     * the next onResume.
     */
    override fun onPause() {
        super.onPause()
        adView.pause()

        // ViewからBitmapDrawableを外す
        adView.setBackgroundResource(0)
        stretchImage!!.setBackgroundResource(0)
        alarmButton.setBackgroundResource(0)

        soundPool.release()
    }

    /**
     * Drops references to views, helpers and arrays, then walks the root view with cleanupView to
     * clear image drawables and destroy any WebView.
     */
    override fun onDestroy() {
        super.onDestroy()
        // サムネイル画像が貼り付けられたサムネイル用ImageViewを解放
        adView.destroy()
        effectLabel1 = null
        effectText1 = null
        effectLabel2 = null
        effectText2 = null
        effectLabel3 = null
        effectText3 = null
        noteLabel = null
        noteText = null
        nameText = null
        kanaText = null
        stretchImage = null
        favoriteToggle = null
        dm = null
        fm = null
        rm = null
        records = emptyArray()
        stretchid = null
        sm = null
        loads = emptyArray()
        cleanupView(findViewById(R.id.root))
    }

    override fun onStart() {
        super.onStart()
        // Only a Japanese-locale view launch is indexed, since uriString and stretchname are set
        // only for a view launch.
        val action = intent.action
        if (myLocale == "ja_JP") {
            if (Intent.ACTION_VIEW == action) {
                // The web address is a fixed site prefix plus the path segment from the link. The
                // title is the matched name with の説明 appended.
                webUrl = "http://sp.bodycare.example/" + uriString[1]
                title = this.stretchname + "の説明"
                val indexable = Indexable.Builder()
                    .setName(title!!)
                    .setUrl(webUrl!!).build()
                // The indexable is updated first, then a view action with the same title and
                // address is started; onStop ends that action.
                FirebaseAppIndex.getInstance(applicationContext).update(indexable)
                FirebaseUserActions.getInstance(applicationContext).start(Actions.newView(title!!, webUrl!!))
            }
        }
    }

    public override fun onStop() {
        // These are the same locale and action checks as in onStart, so title and webUrl have been
        // set before they are read here.
        if (myLocale == "ja_JP") {
            if (Intent.ACTION_VIEW == intent.action) {
                FirebaseUserActions.getInstance(applicationContext).end(Actions.newView(title!!, webUrl!!))
            }
        }
        super.onStop()
    }

    public override fun onRestart() {
        super.onRestart()
    }

    /**
     * This shows the loading dialog on Main and waits 300 ms on IO. It then loads the records on
     * the calling Default thread and fills the views back on Main. Any other exception than the
     * cancellation at destroy, including from the record parsing below, is only logged.
     */
    private suspend fun detailTask() {
        try {
            // 読み込み中ダイアログ表示
            withContext(Dispatchers.Main) {
                progressDialog.show(supportFragmentManager, "TAG")
            }
            // 待機
            withContext(Dispatchers.IO) {
                // The caller suspends for this fixed pause, so the dialog stays on screen at least
                // 300 ms before the record is loaded.
                Thread.sleep(300)
            }
            //レコードセットデータ取出し
            records = dm!!.loadStretchDetail(stretchid)
            withContext(Dispatchers.Main) {
                // The finally block dismisses the dialog even when filling the views throws; the
                // exception then reaches the outer catch and is logged.
                try {
                    progressDialog.dismiss()
                    // The record layout is [1] image number, [2] toolbar title, [3] name, [4]
                    // reading, [5] note. Indexes 6..21, 36..44 and 22..35 are presence flags for
                    // the three lists below.
                    supportActionBar?.title = records[2]

                    //テキスト設定
                    val s0 = StringBuilder()
                    // Flags 6 to 21 each add one fixed string, with "・" placed only between
                    // entries. For example, with only 7 and 9 set, the text is the str_59 string,
                    // "・", then the str_61 string.
                    if (records[6] != null) s0.append(resources.getString(R.string.str_58))
                    if (records[7] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_59))
                    }
                    if (records[8] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_60))
                    }
                    if (records[9] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_61))
                    }
                    if (records[10] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_62))
                    }
                    if (records[11] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_63))
                    }
                    if (records[12] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_64))
                    }
                    if (records[13] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_65))
                    }
                    if (records[14] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_66))
                    }
                    if (records[15] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_67))
                    }
                    if (records[16] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_68))
                    }
                    if (records[17] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_69))
                    }
                    if (records[18] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_70))
                    }
                    if (records[19] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_71))
                    }
                    if (records[20] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_72))
                    }
                    if (records[21] != null) {
                        if (s0.isNotEmpty()) s0.append("・")
                        s0.append(resources.getString(R.string.str_73))
                    }
                    // With no flag set, both the label and its text are hidden rather than showing
                    // an empty list.
                    if (s0.isEmpty()) {
                        effectLabel1!!.visibility = View.GONE
                        effectText1!!.visibility = View.GONE
                    } else {
                        effectText1!!.text = s0.toString()
                    }
                    // Entries are joined by newlines in the order checked here, not in index
                    // order: 38, 39, 37, 40 to 43, 36, then 44.
                    val s2 = StringBuilder()
                    if (records[38] != null) s2.append(resources.getString(R.string.str_88))
                    if (records[39] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_89))
                    }
                    if (records[37] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_90))
                    }
                    if (records[40] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_91))
                    }
                    if (records[41] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_92))
                    }
                    if (records[42] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_93))
                    }
                    if (records[43] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_94))
                    }
                    if (records[36] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_95))
                    }
                    if (records[44] != null) {
                        if (s2.isNotEmpty()) s2.append("\n")
                        s2.append(resources.getString(R.string.str_96))
                    }
                    if (s2.isEmpty()) {
                        effectLabel2!!.visibility = View.GONE
                        effectText2!!.visibility = View.GONE
                    } else {
                        effectText2!!.text = s2.toString()
                    }
                    val s3 = StringBuilder()
                    // Flags 22 to 35 are checked in index order, and their strings str_74 to
                    // str_87 are joined by newlines.
                    if (records[22] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_74))
                    }
                    if (records[23] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_75))
                    }
                    if (records[24] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_76))
                    }
                    if (records[25] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_77))
                    }
                    if (records[26] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_78))
                    }
                    if (records[27] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_79))
                    }
                    if (records[28] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_80))
                    }
                    if (records[29] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_81))
                    }
                    if (records[30] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_82))
                    }
                    if (records[31] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_83))
                    }
                    if (records[32] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_84))
                    }
                    if (records[33] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_85))
                    }
                    if (records[34] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_86))
                    }
                    if (records[35] != null) {
                        if (s3.isNotEmpty()) s3.append("\n")
                        s3.append(resources.getString(R.string.str_87))
                    }
                    if (s3.isEmpty()) {
                        effectLabel3!!.visibility = View.GONE
                        effectText3!!.visibility = View.GONE
                    } else {
                        effectText3!!.text = s3.toString()
                    }
                    //備考
                    if (records[5] != null) {
                        noteLabel!!.visibility = View.VISIBLE
                        noteText!!.visibility = View.VISIBLE
                        noteText!!.text = records[5]
                    }
                    //ストレッチ名
                    nameText!!.text = records[3]
                    //ヨミ
                    kanaText!!.text = records[4]
                    //イラスト
                    val resources = applicationContext.resources
                    // The image number is zero-padded to three digits to build a drawable name;
                    // records[1] "7" gives "stretch_007". If no drawable has that name,
                    // getIdentifier returns 0.
                    val s = String.format("%1\$03d", records[1]!!.toInt())
                    val pin = resources.getIdentifier(
                        "stretch_$s", "drawable",
                        applicationContext.packageName
                    )
                    stretchImage!!.setImageResource(pin)

                    //Myストレッチリストトグルスイッチ
                    val check = fm!!.loadCheck(applicationContext, stretchid)
                    favoriteToggle!!.isChecked = !check
                    // screen_nameにはリスナー自身のクラス名を送る
                    favoriteToggle!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                            // Checking saves the id with saveFavorite, and unchecking removes it
                            // with faDelete. Each path logs one analytics event and shows a
                            // centred toast.
                            if (isChecked) {
                                //Firebase analytics
                                val bundle = Bundle()
                                bundle.putString("screen_name", javaClass.simpleName)
                                bundle.putString("button_action", "MYストレッチリスト追加")
                                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                                fm!!.saveFavorite(applicationContext, stretchid)
                                val toast = Toast.makeText(
                                    applicationContext,
                                    resources.getString(R.string.str_36),
                                    Toast.LENGTH_SHORT
                                )
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                            } else {
                                //Firebase analytics
                                val bundle = Bundle()
                                bundle.putString("screen_name", javaClass.simpleName)
                                bundle.putString("button_action", "MYストレッチリスト削除")
                                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                                fm!!.faDelete(applicationContext, stretchid)
                                val toast = Toast.makeText(
                                    applicationContext,
                                    resources.getString(R.string.str_38),
                                    Toast.LENGTH_SHORT
                                )
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                            }
                        }
                    })
                } finally {
                    progressDialog.dismiss()
                }
            }
        } catch (e: CancellationException) {
            // Cancelled with this screen: its dialog and views are gone, so nothing is left to do.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a missing index in records or a non-numeric image number,
            // ends the task with only a log line; views not yet filled keep their layout content.
            Log.e("Error:", e.toString())
        }
    }

    /**
     * Waits 300 ms, then plays the chime chosen by musicValue from the pool built in onResume;
     * errors are only logged.
     */
    private suspend fun alarmTask() {
        try {
            // 待機
            withContext(Dispatchers.IO) {
                Thread.sleep(300)
            }
            // Sound 5 plays once (loop 0). Sounds 1 to 4 use loop 2, so each plays three times in
            // all.
            if (musicValue == 5) {
                soundPool.play(
                    soundID[musicValue - 1],
                    1f,
                    1f,
                    1,
                    0,
                    1f
                )
            } else {
                soundPool.play(soundID[musicValue - 1], 1f, 1f, 1, 2, 1f)
            }
        } catch (e: Exception) {
            Log.e("Error:", e.toString())
        }
    }

    /**
     * Item ids 1 to 4 must match the cases in onOptionsItemSelected; the return value is the
     * superclass's.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val flag = super.onCreateOptionsMenu(menu)
        menu.add(0, 1, 0, resources.getString(R.string.str_40)).setIcon(android.R.drawable.ic_menu_revert)
        menu.add(0, 2, 0, resources.getString(R.string.str_4)).setIcon(android.R.drawable.ic_menu_manage)
        menu.add(0, 3, 0, resources.getString(R.string.str_41)).setIcon(android.R.drawable.ic_menu_save)
        menu.add(0, 4, 0, resources.getString(R.string.str_54)).setIcon(android.R.drawable.ic_menu_recent_history)
        return flag
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Each case logs an analytics event with this activity's class name and the button label,
        // then starts another screen; only the stopwatch settings screen receives the current
        // stretchid.
        when (item.itemId) {
            //TOPへ戻るボタン
            1 -> {
                //Firebase analytics
                val bundle = Bundle()
                bundle.putString("screen_name", javaClass.simpleName)
                bundle.putString("button_action", "TOPへ")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                val it = Intent(applicationContext, Topmenu::class.java)
                startActivity(it)
            }
            //ストップウォッチ設定ボタン
            2 -> {
                //Firebase analytics
                val bundle = Bundle()
                bundle.putString("screen_name", javaClass.simpleName)
                bundle.putString("button_action", "ストップウォッチ設定")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                val it = Intent(applicationContext, Stopsetting::class.java)
                    .putExtra("stretchid", stretchid)
                startActivity(it)
            }
            //MYストレッチリストボタン
            3 -> {
                //Firebase analytics
                val bundle = Bundle()
                bundle.putString("screen_name", javaClass.simpleName)
                bundle.putString("button_action", "MYストレッチリスト")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                val it = Intent(applicationContext, Favorite::class.java)
                startActivity(it)
            }
            //閲覧履歴ボタン
            4 -> {
                //Firebase analytics
                val bundle = Bundle()
                bundle.putString("screen_name", javaClass.simpleName)
                bundle.putString("button_action", "閲覧履歴")
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)
                val it = Intent(applicationContext, Rireki::class.java)
                startActivity(it)
            }
        }
        // The superclass result is returned for every item, whether or not a case above handled
        // it.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shared helper with no instance state, called from onDestroy on the root layout.
     */
    companion object {
        /**
         * Walks the tree depth first. An ImageView loses its bitmap and drawable, a WebView is
         * cleared, stopped and destroyed, and any ViewGroup has each child visited the same way.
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
            // This check is separate from the ones above, so a WebView, which is itself a
            // ViewGroup, also has its children visited.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    cleanupView(child)
                }
            }
        }
    }
}
