/*
 * Login screen. It shows the device's Android ID, checks the typed ID and password on the device,
 * then sends them through Network and reacts to the status code that comes back. onCreate sets up
 * the Enter/Tab key handlers and creates glob and net, which onClick and sended use afterwards.
 * Input errors appear as a Balloon tooltip above the field at fault, and any key press in either
 * field dismisses it. An ID of adminx with the fixed password clears the local visitor database
 * instead of logging in.
 */
package jp.co.zendevan.forest

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

//ログインアクティビティ
class LoginActivity : AppCompatActivity() {
    /**
     * The most recent tooltip, kept so that a later key press in either field can dismiss it.
     */
    private var balloon: Balloon? = null
    private lateinit var glob: Global
    private lateinit var net: Network


    /**
     * Silences the lint warning about reading the hardware-bound ANDROID_ID below.
     */
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        //デバイスIDを取得する
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        findViewById<TextView>(R.id.tv_device_id).text =
            getString(R.string.key_device_id) + " " + id

        val mainLayout = findViewById<ConstraintLayout>(R.id.login_layout)

        val editTextID = findViewById<EditText>(R.id.et_login_id)
        //イベントリスナーをキーに登録
        editTextID.setOnKeyListener { _, keyCode, keyEvent ->
            balloon?.dismiss()
            // && binds tighter than ||, so Enter counts only on key down, while Tab matches on
            // both the down and the up event.
            if ((keyEvent.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_TAB) {
                //ソフトキーボードを隠す
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editTextID.windowToken, 0)
                //フォーカスをレイアウトに移動する
                mainLayout.isFocusable = true
                mainLayout.isFocusableInTouchMode = true
                mainLayout.requestFocus()
                // 処理終了
                true
            } else {
                // 他のキーの入力
                false
            }
        }//次にイベントリスナーをpassordに登録
        // Same handling as the ID field, so Enter or Tab in the password field also closes the
        // keyboard and clears focus.
        findViewById<EditText>(R.id.et_login_password).setOnKeyListener { _, keyCode, keyEvent ->
            balloon?.dismiss()
            if (keyEvent.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_TAB) {
                //ソフトキーボードを隠す
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Any view in the same window supplies a usable token, so the ID field's token
                // hides the keyboard here as well.
                imm.hideSoftInputFromWindow(editTextID.windowToken, 0)
                //フォーカスをレイアウトに移動する
                mainLayout.isFocusable = true
                mainLayout.isFocusableInTouchMode = true
                mainLayout.requestFocus()
                // 処理終了
                true
            } else {
                // 他のキーが押下された
                false
            }
        }
        //グローバルインスタンスの取得
        glob = application as Global

        //ネットクラスのインスタンス生成。コンテキストとグローバルを渡す
        net = Network(this, glob)
    }

    override fun onResume() {
        super.onResume()
    }

    //キーボード無効時ボタンからのイベント
    fun onClick(view: View) {
        // Only btn_login is handled; clicks from any other view do nothing.
        when (view.id) {
            R.id.btn_login -> {
                //ソフトキーボードを隠す
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    currentFocus?.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
                //IDテキストボックス
                val etID = findViewById<EditText>(R.id.et_login_id)
                val idText = etID.text.toString()
                // The checks run in order: empty ID, empty password, admin rules, fixed password.
                // Each click stops at the first failure, so at most one balloon is shown.
                if (idText.isEmpty()) {
                    val msg = getString(R.string.id_require)
                    setBalloon(msg, findViewById(R.id.et_login_id))
                } else {
                    //パスワードテキストボックス
                    val etPass = findViewById<EditText>(R.id.et_login_password)
                    val passText = etPass.text.toString()
                    if (passText.isEmpty()) {
                        val msg = getString(R.string.pw_require)
                        setBalloon(msg, findViewById(R.id.et_login_password))
                    } else {
                        //IDとパスワードを認証
                        var idflag = true
                        val passflag: Boolean//IDが管理者の場合
                        // IDs starting with admin get extra checks. Any other ID goes straight to
                        // the password check with idflag still true.
                        if (idText.startsWith("admin")) {
                            //IDがadminx(消去コード）の場合
                            if (idText == "adminx") {
                                // adminx is a clear code. With the wrong password it stops here;
                                // with the right one it deletes the database file, empties the
                                // table through Room, shows a toast and sets idflag false so no
                                // login is sent.
                                if (passText != getString(R.string.fixed_password)) {
                                    val msg = getString(R.string.pw_different)
                                    setBalloon(msg, findViewById<EditText>(R.id.et_login_password))
                                    return
                                }
                                deleteDatabase("Visitor.db")
                                RoomDB.VisitorDatabase.getInstance(this).VisitorDao().deleteTable()
                                val mes = getString(R.string.db_clear)
                                val toast = Toast.makeText(this, mes, Toast.LENGTH_LONG)
                                //Toast背景色設定
                                val toastview = toast.view
                                // Toast.view is null on API 30+ for text toasts, so the styling is
                                // skipped there.
                                toastview?.setBackgroundResource(R.drawable.custom_toast)
                                //テキスト色
                                val messageTextView = toastview?.findViewById<TextView>(android.R.id.message)
                                messageTextView?.setTextColor(ContextCompat.getColor(this, R.color.white))
                                toast.show()
                                idflag = false
                            } else {
                                //adminx以外で番号が範囲外の場合
                                val ids = idText.substring(5)
                                val idsInt = ids.toIntOrNull()
                                if (!(idsInt == null || idsInt < 1 || idsInt > 5)) {
                                    idflag = true
                                } else {
                                    idflag = false
                                    val msg = getString(R.string.id_different)
                                    setBalloon(msg, findViewById<EditText>(R.id.et_login_id))
                                }
                            }
                        }
                        //イベントIDとパスが同じでないときストップ->アラートを表示
                        if (idflag) {
                            // Every ID that reaches this point, admin or not, must match the one
                            // fixed password from resources.
                            if (passText == getString(R.string.fixed_password)) {
                                passflag = true
                            } else {
                                passflag = false
                                val msg = getString(R.string.pw_different)
                                setBalloon(msg, findViewById<EditText>(R.id.et_login_password))
                            }
                            // idflag is always true inside this branch, so passflag alone decides
                            // whether the request is sent.
                            if (idflag && passflag) {
                                //まずIDとパスワードをキーに保存
                                val list = arrayListOf(
                                        Items(getString(R.string.key_login), idText),
                                        Items(getString(R.string.key_password), passText)
                                )
                                val url = getString(R.string.url_login)
                                // sended is passed as the callback that reads net.statusCode.
                                // glob.loginId is then set without any condition, whatever status
                                // the request ends with.
                                net.performLogin(url, list) { sended() }
                                glob.loginId = idText
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setBalloon(str: String , etText: EditText) {
        // Built with setLifecycleOwner(this), so the popup is tied to this activity's lifecycle.
        val factory = Balloon.Builder(baseContext)
                .setArrowSize(10)
                .setWidthRatio(0.5f)
                .setHeight(50)
                .setArrowPosition(0.1f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText(str)
                .setBackgroundColorResource(R.color.colorAccent)
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(this)
                .build()
        // Overwrites the stored reference, so the key handlers can dismiss only the newest
        // balloon.
        balloon = factory
        balloon?.showAlignTop(etText)
    }

    //ログイン送信後のコールバック
    private fun sended() {
        //このメソッドはイベントリスナーである。
        when (net.statusCode) {
            // On success MainActivity opens with a custom transition. This activity is not
            // finished, so it stays on the back stack.
            200 -> {//コード200がきたらメインメニューへ
                val intent = Intent(application, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.open_enter, R.anim.open_exit) //アクティビティ画面推移のためのアニメーション
            }
            // OFFLINE is not an HTTP code; it marks a request that never got a response, such as being
            // offline.
            Network.OFFLINE -> {//コード1はデータのセットエラー オフラインなどの原因
                val message = getString(R.string.off_ine_message)
                AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(message).setPositiveButton(
                    "OK"
                ) { _, _ ->
                    //ネットに接続できないなどの場合はエラー表示
                }.show()
            }
            // Codes not listed here, other than 200 and OFFLINE, show nothing, so the user gets no
            // feedback.
            400, 401, 500 -> {
                // 400 and 401 have their own messages, and 500 falls through to the else text.
                val msg = when (net.statusCode) {
                    400 -> getString(R.string.resopnse_400)
                    401 -> getString(R.string.resopnse_401)
                    else -> getString(R.string.resopnse_500)
                }
                AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(msg).setPositiveButton("OK")
                { _, _ -> }.show()
            }
        }
    }
}
