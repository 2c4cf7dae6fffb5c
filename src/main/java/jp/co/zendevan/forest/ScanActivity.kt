/*
 * Scans a QR code through the ZXing intent integrator, shows the decoded text and posts it to a
 * server through Network, together with the event, the terminal ID and the read time. onCreate
 * builds the event and terminal items, which stay fixed. onResume reloads the preferences that
 * decide whether a scan is sent at once or waits for the send button. When a request finishes,
 * Network calls back sended, which gives sound and vibration feedback by status, stores a Visitor
 * row with the status code and shows a toast. itemCode and itemReadAt are assigned only in
 * dataSend, so sended depends on dataSend having run first.
 */
package jp.co.zendevan.forest

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.zxing.integration.android.IntentIntegrator
import jp.co.zendevan.forest.RoomDB.Visitor
import jp.co.zendevan.forest.RoomDB.VisitorDao
import jp.co.zendevan.forest.RoomDB.VisitorDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScanActivity : AppCompatActivity() {
    private var logtag = "Forest"
    /**
     * These are defaults only; readPreference overwrites all four flags on every onResume.
     */
    private var onTorch = false
    private var onBeep = true
    private var onVib = true
    private var onAutoSend = true
    private lateinit var itemEvent : Items
    private lateinit var itemCode : Items
    private lateinit var itemAndroidID : Items
    private lateinit var itemReadAt : Items
    private lateinit var loginId : String

    private lateinit var net: Network
    private lateinit var confirm: Confirm
    private lateinit var database : VisitorDatabase
    private lateinit var visitorDao: VisitorDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ソフトキーボードを常に非表示にする
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_scan)

        // The application object must be Global, otherwise this cast throws; it supplies the login
        // ID and the event key/value pair.
        val g = application as Global
        loginId = g.loginId
        val data = g.getEventData()
        itemEvent = Items(data.first,data.second)

        val keyTerminalNumber = getString(R.string.key_terminal_number)
        // ANDROID_ID is sent with every request, under the terminal-number key, to identify the
        // device.
        val android_id = Settings.Secure.getString(contentResolver,Settings.Secure.ANDROID_ID)
        itemAndroidID =  Items(keyTerminalNumber ,android_id)

        confirm = Confirm(this)
        database = VisitorDatabase.getInstance(this)
        visitorDao = database.VisitorDao()

        val start: Button = findViewById(R.id.btn_read)
        start.setOnClickListener {
            // The scanner's own beep is disabled because sended plays its own sound through
            // Confirm when onBeep is set.
            val intentIntegrator = IntentIntegrator(this)
            intentIntegrator.setPrompt(getString(R.string.reading))
            intentIntegrator.setBeepEnabled(false)
            intentIntegrator.setBarcodeImageEnabled(true)
            intentIntegrator.setCaptureActivity(CaptureActivityPortrait::class.java)
            intentIntegrator.setOrientationLocked(false)
            intentIntegrator.initiateScan()
            // Key code 24 is KEYCODE_VOLUME_UP; the shell command is run only when the torch
            // preference is on, right after the scan starts.
            if (onTorch) Runtime.getRuntime().exec("input keyevent 24")
        }

        net = Network(this,g)
    }

    /* QR scan 戻り値の処理 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // parseActivityResult returns null for request codes that are not the scanner's, so other
        // results fall through untouched.
        val result = IntentIntegrator.parseActivityResult(
            requestCode,
            resultCode,
            data
        )

        if (result != null) {
            // Null contents means the scan screen was left without a code.
            if (result.contents == null) {
                Toast.makeText(applicationContext, "Cancelled", Toast.LENGTH_LONG).show()
            } else {
                findViewById<TextView>(R.id.scan_data).text = result.contents
                // In manual mode the text stays in scan_data until btn_data_send is pressed.
                if(onAutoSend) dataSend(result.contents)
            }
        }
    }

    /* 自動送信状態をボタンに表示 */
    override fun onResume() {
        super.onResume()
        // Preferences are read before the label is chosen, so the button matches the current
        // auto-send setting.
        readPreference()
        if (onAutoSend) {
            findViewById<Button>(R.id.btn_data_send).apply{
                text = getString(R.string.auto_send)
                textSize = 16.0f
            }
        } else {
            findViewById<Button>(R.id.btn_data_send).setText(R.string.send)
        }
    }

    private fun readPreference() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        onTorch = preferences.getBoolean("TorchcheckKey", false)
        onBeep = preferences.getBoolean("BeepKey", true)
        onVib = preferences.getBoolean("VibKey", true)
        onAutoSend = preferences.getBoolean("AutoSendKey", true) //プリファレンス

        findViewById<Button>(R.id.btn_data_send).apply{
            if (onAutoSend) {
                // In auto-send mode the button is dimmed and not clickable, because results go out
                // straight from onActivityResult.
                setAlpha(0.3f)
                setClickable(false);
            } else {
                setAlpha(1.0f)
                setClickable(true);
            }
        }
    }

    fun onClick(view: View) {
        // Any view ID other than these two is ignored.
        when (view.id) {
            R.id.btn_back_main -> {
                val intent = Intent(application, MainActivity::class.java)
                // The login ID is handed back to MainActivity under the "ID" extra.
                intent.putExtra("ID", loginId)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.close_enter,
                    R.anim.close_exit
                )
            }
            R.id.btn_data_send -> {
                val q = findViewById<TextView>(R.id.scan_data)
                dataSend(q.text.toString())
            }
        }
    }

    /* サーバーにデータを送る */
    private fun dataSend(qrcode:String){
        // Empty text, for example a press before anything was scanned, sends nothing, so sended is
        // never called.
        if (qrcode.length > 0) {
            val current = Date()

            // The pattern uses the default locale and time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formatted = sdf.format(current)

            val code = getString(R.string.key_toroku_id)
            // These are kept in fields because sended reads them later, when the callback fires.
            itemCode = Items(code ,qrcode)
            val readAt = getString(R.string.key_read_at)
            itemReadAt = Items(readAt,formatted)

            val list = arrayListOf(itemEvent,itemCode,itemAndroidID,itemReadAt)
            val urlToroku = getString(R.string.url_read)

            // ::sended runs when the request completes and reads the outcome from net.statusCode.
            net.performReadCode(urlToroku,list,::sended)
        }
    }

    private fun sended() {
        val st = net.statusCode
        val ed: String = when(st)  {
            // OFFLINE is one of the handled codes alongside the HTTP ones; any other code gets no
            // sound, no vibration and an empty toast, but is still saved below.
            200,400,401,500,Network.OFFLINE ->{
                val msg: String
                // v is the argument for confirm.ring: 100 for status 200 and 1000 for every
                // failure. For example, 401 gives the resopnse_401 text, ring(1000) and
                // vibration(false).
                var v = 100
                when (st) {
                    200 -> {
                        msg = getString(R.string.send_ok)
                        v = 100
                    }
                    Network.OFFLINE -> {
                        msg = getString(R.string.offline)
                        v = 1000
                    }
                    400 -> {
                        msg = getString(R.string.resopnse_400)
                        v = 1000
                    }
                    401 -> {
                        msg = getString(R.string.resopnse_401)
                        v = 1000
                    }
                    else -> {
                        msg = getString(R.string.resopnse_500)
                        v = 1000
                    }
                }
                if (onBeep) {
                    confirm.ring(v)
                }
                if (onVib) {
                    // Only status 200 passes true.
                    confirm.vibration(st == 200)
                }
                msg
            }
            else -> ""
        }

        val event = itemEvent.value
        val join = itemReadAt.value
        val code = itemCode.value
        val current = System.currentTimeMillis()
        // A row is stored for every status, including codes that get no feedback, so failed sends
        // are still recorded.
        val v = Visitor(0, loginId,event,join,code,st,current)
        visitorDao.insert(v)

        Toast.makeText(this, ed,Toast.LENGTH_LONG).apply {
            // Toast.view can be null, and the safe calls then leave the default toast style.
            view?.setBackgroundResource(R.drawable.custom_toast)
            view?.findViewById<TextView>(android.R.id.message)?.setTextColor(ContextCompat.getColor(this@ScanActivity,R.color.white))
            show()
        }
    }
}
