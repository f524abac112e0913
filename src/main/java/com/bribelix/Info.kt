/*
 * Shows a static information screen: a disclaimer and two texts of stretching guidance, with each
 * text chosen by whether the default locale is exactly ja_JP. onCreate sets up a toolbar with back
 * navigation, gets the analytics instance, fills the three TextViews, and turns system bar insets
 * into margins on the root layout. The options menu adds items with ids 1 to 3, and
 * onOptionsItemSelected matches those ids. Each of those items logs an "eventlog" analytics event
 * and then starts another activity. In onDestroy, cleanupView walks the view tree from the root to
 * drop image references and destroy any WebView.
 */
package com.bribelix

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.analytics.FirebaseAnalytics

class Info : AppCompatActivity() {

    /**
     * Stays null until onCreate assigns it. The menu handler dereferences it with !!, so it relies
     * on onCreate having run before any menu item is chosen.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Silences the lint warning about assigning literal strings to TextView text, which both
     * locale branches below do.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the layout draw behind the system bars. The insets listener at the end of onCreate
        // moves the root back out from under them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info)

        // Toolbarのセットアップ
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        // Registers the toolbar as the action bar, so supportActionBar below returns it and can
        // take the title.
        setSupportActionBar(toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp) // 戻るボタンのアイコン設定

        // Toolbarのナビゲーションアイコン（戻るボタン）のクリックリスナー設定
        toolbar.setNavigationOnClickListener {
            // Ends this screen without starting anything, so the user returns to whatever activity
            // lies beneath it.
            finish() // 現在のアクティビティを終了
        }

        //グーグルアナリティックス
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // layout/info.xml から TextView インスタンスを取得
        val mensekiTxt = findViewById<TextView>(R.id.menseki_txt)
        val info1Txt = findViewById<TextView>(R.id.info1)
        val info2Txt = findViewById<TextView>(R.id.info2)

        // Locale.toString gives the language_COUNTRY form. For example, Locale("ja", "JP") gives
        // "ja_JP", while Locale("ja") with no region gives "ja", which fails the comparison below.
        val strLang = java.util.Locale.getDefault().toString()

        val aBar: androidx.appcompat.app.ActionBar? = supportActionBar
        if (aBar != null) {
            // The title comes from a string resource, so it follows resource localization, unlike
            // the body texts, which are chosen by the comparison below.
            aBar.title = resources.getString(R.string.str_97)
        }

        // This is an exact string match. Any locale other than "ja_JP", such as "en_US" or a
        // Japanese locale without a region, gets the English texts.
        if (strLang != "ja_JP") {
            mensekiTxt.text = "EXAMPLE SOFTWARE CO., LTD. has made all efforts to provide benefitial and accurate information as possible.It does not guarantee accuracy of information and safeness.\nOur application may include information and instruction which is based on the application's supervisor's subjective view.The application cannot be used to replace medical treatment.\nFollow advise and instruction from medical practitioner for treatment or therapy.\nFollow direction and instruction from medical practitioner if already under treatment or using drugs.\nStopping medical treatment or taking medication on your own judgement may result in worsening of symptoms.\nWe assumes no liability for loss or damage of any kind resulting from direct or indirect use of our application.\nUtilizing our application shall be deemed to agree the disclaimer."

            info1Txt.text = "<Do it after warming body and relaxing>\n\nUnwarmed body's muscle and tendon are not stretching well, so do stretching after taking a bath or light warm-up for the maximum effect. And start stretching in a relaxed state.  It's recommended that do it listening TV programs or music.\n\n<order, flow>\n\nDo stretching exercise on your entire body not only on the specific part of your body.  The order is from neck to ankle or calf.  From ankle or calf to neck is fine, too.\n\n<Do not add impetus to stretch muscle or tendon, do it slowly>\n\nDo not stretch to the fullest from the beginning, try to increase the degrees of stretch gradually and gently.  This way of stretching relaxes muscle and tendon effectively.  Do not add impetus to stretch muscle or tendon.  Please note that it may cause muscle/tendon strain.\n\n<Stop before you feel pain>\n\nStretching is a exercise for feeling comfortable and relaxing yourself, not for feeling pain.  It is rather opposite effect to stretch to a condition of feeling pain, and it may cause muscle/tendon strain.  If you feel fullness (before feeling pain), it is the limit and do not stretch any further.\n\n<Do it without holding your breath>\n\nMany people involuntarily hold their breath when they do stretching.  Effective stretching is to try to breath deeply (slow and easy) for increasing supply of oxygen and nutrient.\n\n<Stretching time>\n\nIt is not effective to stretch muscle/tendon for few seconds.  It is rough standard to do it for about 20 seconds to maintain your health, and for about 30 seconds for real sports.\n\n<Wrong streting makes opposite effect>\n\nWith bad posture or wrong way, the expected result may not be obtained because a particular muscle or tendon is only stretched.\n\n<Do stretching before/after playing sports>\n\nStretching exercise before sports prevents injury by stretching muscle/tendon and by broadening joint's range of motion.  Try to do stretching after sports because it promotes muscle repair and helps to reduce muscle pain.\n\n<Keep doing it everyday>\n\nBasically, it is important to do stretching everyday.  Therefore it is also important that not to do stretching excessively.  Try to do comfortable stretching and accustom to do stretching naturally."
            info2Txt.text = "\"Stretching excircise\" was developed in the United States for prevention of sport-related injury.\nIt is easy excircise of lengthenning muscle or tendon.\nIt's popularily practiced as prophylactic method before/after playing sports.\nBefore plyaing sports, as warm-up excircise, it is effective in flexing and relaxing stiff and tired muscles to minimalize muscle pain and prevent injury.\nAfter playing sports, as cool-down, it is effective in relaxing much-abused muscles to keep resilient muscle.\nIf little resilient muscle repeats constraction, it may cause injuries.Basically stretching is developed to prevent sport-related injury but it is effective to alleviate the tension of stiff shoulder or back problem in daily life.\nThese symptoms are caused by mental stress or stiff muscles.\nWorking in the same position causes muscles stiff and bad blood circulation and it leads to these symptoms.\nStretching excircise stimulates muscles and tendons by streching. \nIt increases metabolism and facilitates the flow of blood to treat tired muscles.\nPlease use our application for maintenance and improvement of health and prevention of injury."
        } else {

            mensekiTxt.text = "株式会社エグザンプルソフト（以下、弊社といいます）は当アプリの情報につきまして、利用者様に有益で、正確な情報をお伝えするように努力をしておりますが、すべての情報につきましての正確性や安全性などの保証は一切おこなっておりません。\nまた、当アプリ上でお伝えしておりますストレッチに関するさまざまな情報につきましては、監修者の主観による判断によって表記されているものも含まれている場合もあります。\n万が一、当アプリの内容などをご利用して発生した損害やトラブルなどの諸問題につきましては、弊社では一切の責任を負わないものとし、当アプリをご利用されることにより、免責事項にご同意されたものとさせていただきます。"
            info1Txt.text = "【身体を温めてリラックスして行う】\n\n身体が温まっていないと筋肉や腱は伸びにくいので、風呂上がりか軽いウォームアップをしてから行うと最大の効果が得られます。またストレッチを行う時はリラックスした状態で始めましょう。テレビや音楽を聴きながら行うのもお勧めです。\n\n【順番、流れ】\n\n出来れば特定のストレッチに限定するのではなく、身体全体を対象とするように行いましょう。順番としては首から初めて足首またはふくらはぎへ（反対に足首またはふくらはぎから始めてもＯＫ）といった流れで行いましょう。\n\n【反動はつけずゆっくり伸ばす】\n\n最初から目一杯伸ばすのではなく、優しくゆっくりと徐々にストレッチ強度を上げるように心掛けましょう。そうすれば筋肉や腱がリラックスし効果的にストレッチが行えます。反動をつけてストレッチを行うと無理に伸ばすことになるので筋肉や腱を痛める原因になりますので注意して下さい。\n\n【痛みを感じる手前でやめる】\n\nストレッチは決して痛みを伴うものではなく、気持ちのいい、リラックスできる運動です。痛みを感じるまで伸ばすのはむしろ逆効果で、筋肉や腱を痛めることにもなります。筋肉や腱に張りが感じられるところ（痛みを感じる前）までで、それ以上伸ばさないようにしましょう。\n\n【息を止めないで行う】\n\nストレッチを行う時に多くの方が無意識に呼吸を止めています。筋への酸素と栄養物の供給量を増やすには深く呼吸（ゆっくり楽な感じで）をするように心掛け、効果的なストレッチを行って下さい。\n\n【伸ばす時間】\n\nストレッチは数秒伸ばしただけでは効果がありません。ひとつのストレッチにつき、健康目的なら20秒程度、本格的なスポーツなら30秒位が目安となります。\n\n【間違ったストレッチは逆効果】\n\n姿勢が悪かったり、方法が間違っていると偏った筋や腱のみ伸ばされるので思ったような効果が得られない場合があります。行う際には注意深くストレッチ方法を確認してから行ってください。\n\n【運動前後にはストレッチを行う】\n\n運動前のストレッチは筋肉や腱を伸ばし関節の可動域を広げることでケガを予防します。運動後のストレッチは筋と腱の修復を促し筋肉痛などを防ぐのに役立ちますので必ず行うように心掛けましょう。\n\n【毎日続ける】\n\nストレッチは基本的に毎日続けることが大切です。そのためにも痛さのあるような無理なストレッチは行わないことが重要です。気持ちの良いストレッチを心掛け、自然と習慣づけられるように行って下さい。"
            info2Txt.text = "ストレッチとは「伸ばす」という意味の英語で、スポーツによるけがの予防のためにアメリカで開発された、全身の筋肉や腱をのばしたりする誰にでもできる運動方法です。\nスポーツ前のウォーミングアップやスポーツ後のクールダウンなどケガの予防方法として広く行われています。\nスポーツ前のウォーミングアップでは、緊張していたり、疲労がたまって固くなっている筋肉や腱をほぐしてリラックスさせるので、筋肉痛を最小限に抑え、ケガを予防する効果があります。\nまたクールダウンでは、スポーツ後の筋肉は激しく酷使されており、固く緊張した状態になります。この状態が続くと、筋肉が弾力性を失いそのまま再び収縮を繰り返すと、筋肉に負担がかかりケガを招くことになるのを防いでくれます。\nスポーツのケガ予防のために開発されたストレッチですが、日常生活においても肩こり、腰痛などの様々な症状に効果的な方法です。精神的に緊張したり、ずっと同じ姿勢で仕事や家事をしていると、筋肉が緊張し、こり固まるので、血行が悪くなり筋肉中に疲労物質がたまり、こりの症状が現れます。\nストレッチは「伸ばす」ことによって筋肉や腱に刺激を与えるので、新陳代謝を活性化させ、血行を促進して筋肉の疲労軽減や回復を促す効果がある簡単な運動方法です。\n是非このアプリを利用して健康の維持向上やケガの予防にお役立て下さい。"
        }

        // システムバーの領域分だけルートViewに上下マージンを設定
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.root)) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The cast requires the root's parent to supply margin layout params. Any other params
            // type would throw here.
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            // The margins follow the current bar sizes. For example, a 63 px status bar and a 126
            // px navigation bar give topMargin 63 and bottomMargin 126.
            mlp.topMargin = insets.top
            mlp.bottomMargin = insets.bottom
            // Setting the params back on the view is what makes it lay out again with the new
            // margins.
            v.layoutParams = mlp
            // Marks the insets as consumed so child views do not apply the same system bar space a
            // second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Starts the tree walk at the same root that received the inset margins, once the screen
        // is being torn down.
        cleanupView(findViewById(R.id.root))
    }

    /**
     * cleanupView holds no state, so any activity can call it on its own root view.
     */
    companion object {
        // View階層を辿って画像の参照を外し、WebViewを破棄する
        fun cleanupView(view: View) {
            // An ImageView gets both its bitmap and its drawable cleared. The else-if means a view
            // is handled either as an image or as a WebView, never both.
            if (view is ImageView) {
                view.setImageBitmap(null)
                view.setImageDrawable(null)
            } else if (view is WebView) {
                view.destroy()
            }
            // This check is separate from the ones above, so any ViewGroup has its children
            // visited depth first. The child count is read once before the loop.
            if (view is ViewGroup) {
                val childrenCount = view.childCount
                for (x in 0 until childrenCount) {
                    cleanupView(view.getChildAt(x))
                }
            }
        }
    }

    /**
     * The base class result is what this method returns, while the three items are added in every
     * case.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val ret: Boolean = super.onCreateOptionsMenu(menu)

        // 各メニュー項目を追加
        menu.add(0, 1, 0, resources.getString(R.string.str_40))
            .setIcon(android.R.drawable.ic_menu_revert)
        // Item ids 1, 2 and 3 are the values onOptionsItemSelected switches on, so the ids in both
        // methods must be changed together.
        menu.add(0, 2, 0, resources.getString(R.string.str_41))
            .setIcon(android.R.drawable.ic_menu_save)
        menu.add(0, 3, 0, resources.getString(R.string.str_54))
            .setIcon(android.R.drawable.ic_menu_recent_history)

        return ret
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Declared once and assigned in exactly one branch. Kotlin allows this because each path
        // assigns it no more than once.
        val bundle: Bundle
        // 選択されたメニューの識別IDに応じてIntent処理を分岐
        when (item.itemId) {
            1 -> {
                bundle = Bundle()
                // The screen name is the simple class name, here "Info". It is the same in all
                // three branches, so only button_action tells the events apart.
                bundle.putString("screen_name", this.javaClass.simpleName) //スクリーン名
                bundle.putString("button_action", "TOPへ") //イベント名
                // All three items log under the same event name "eventlog" before starting their
                // activity. As a result, the event is recorded even if the launch that follows
                // fails.
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)

                // Each intent carries no extras or flags, so the target screens get nothing from
                // this one.
                startActivity(Intent(this, Topmenu::class.java))
            }
            2 -> {
                bundle = Bundle()
                bundle.putString("screen_name", this.javaClass.simpleName)  //スクリーン名
                bundle.putString("button_action", "MYストレッチリスト")     //イベント名
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)

                startActivity(Intent(this, Favorite::class.java))
            }
            3 -> {
                bundle = Bundle()
                bundle.putString("screen_name", this.javaClass.simpleName)  //スクリーン名
                bundle.putString("button_action", "閲覧履歴")                //イベント名
                mFirebaseAnalytics!!.logEvent("eventlog", bundle)

                startActivity(Intent(this, Rireki::class.java))
            }
        }
        // Every item, handled or not, returns the base class result rather than true. Ids outside
        // 1 to 3, such as the toolbar's home id, fall through with no action taken here.
        return super.onOptionsItemSelected(item)
    }
}
