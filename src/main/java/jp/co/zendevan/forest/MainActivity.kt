package jp.co.zendevan.forest

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import jp.co.zendevan.forest.RoomDB.VisitorDao
import jp.co.zendevan.forest.RoomDB.VisitorDatabase

class MainActivity : AppCompatActivity() {
    /**
     * Both lateinit fields are assigned in onCreate; reading either one before onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var database: VisitorDatabase
    private lateinit var visitorDao: VisitorDao

    /**
     *  メイン機能画面の表示
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keyboard stays hidden when this window gains focus, even if a text field could take
        // input.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_main)

        // The cast throws ClassCastException if the application object is not a Global.
        val glob = this.application as Global
        val loginId = glob.loginId

        //  DB
        database = VisitorDatabase.getInstance(this)
        // The DAO comes from the shared database instance returned by getInstance.
        visitorDao = database.VisitorDao()

        //  登録件数の表示
	    val count = visitorDao.count()
        // The count is read once in onCreate, so the label shows the number of rows at the time
        // the activity was created.
        val read_count: TextView = findViewById(R.id.read_count)
        // The count string resource is used as a suffix: a count of 12 shows "12" followed by that
        // text.
        read_count.text = count.toString() + this.getString(R.string.count)

        //  プロジェクト名の表示
        val project_name: TextView = findViewById(R.id.project_name)
        //  セッションID
        val session_id: TextView = findViewById(R.id.session_id)
        //  出展社ID
        val syuttensha_id: TextView = findViewById(R.id.syuttensha_id)
        // An empty or non-admin login ID keeps both IDs visible.
        if (loginId.startsWith("admin")) {
            //  管理者の場合はセッションIDと出展社IDを非表示
            session_id.visibility = View.GONE
            syuttensha_id.visibility = View.GONE
        }
        //  グローバル変数から値を取得して表示
        val info = glob.info
        // The keys match the ones doRequestLogin stores after a 200 login response; a key the map
        // lacks gives null, and the TextView then shows nothing.
        project_name.text = info["project_name"]
        session_id.text = info["session_id"]
        syuttensha_id.text = info["syuttensha_id"]
    }

    /**
     *  ツールバーの表示
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        // Returning true lets the inflated menu be shown.
        return true
    }

    /**
     *  ツールバーのメニュー選択時の動作
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            //  設定
            R.id.action_settings -> {
                val intent = Intent(this, PreferenceActivity::class.java)
                startActivity(intent)
            }
            //  ライセンス
            R.id.license_menu -> {
                val intent = Intent(this, OssLicensesMenuActivity::class.java)
                // The "title" extra sets the heading of the license list screen.
                intent.putExtra("title", getString(R.string.open_source_licenses))
                startActivity(intent)
            }
            //  このアプリについて
            R.id.about_menu -> {
                /*
                このアプリについてのダイアログを構築
                 */
                val builder = AlertDialog.Builder(
                    this,
                    R.style.DialogTheme
                )
                //  タイトル表示用のTextView
                val title_text = TextView(this)
                title_text.text = resources.getString(R.string.app_name)
                title_text.setPadding(100, 30, 20, 30)
                title_text.textSize = 24f
                title_text.setTextColor(0xFF000000.toInt())
                title_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.app_icon, 0, 0, 0)

                //  バージョン番号の表示用
                val inflater = layoutInflater
                // The layout is inflated with no parent because the dialog hosts it through
                // setView.
                val layout = inflater.inflate(R.layout.about, null)
                //  バージョン情報の取得
                val about_version =
                    resources.getString(R.string.title_var) + getVersionName() + "\n" +
                    resources.getString(R.string.copyright) + "\n\n" +
                    getString(R.string.key_device_id) + " " +
                    Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)

                /*
                バージョンの表示
                 */
                val version = layout.findViewById<TextView>(R.id.copyright)
                version.text = about_version
                builder.setView(layout)
                //  OKボタン押下時の動作
                builder.setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->
                        Toast.makeText(
                            builder.context,
                            getString(R.string.thank_message),
                            Toast.LENGTH_LONG
                        ).show()
                    })
                //  ダイアログの表示
                builder.show()
            }
        }

        // True is returned for every item, including ids no branch matches, so the superclass
        // handler is never consulted.
        return true
    }

    /**
     *  ボタン等のクリック時の動作登録と動作の内容、遷移について
     */
    fun onClick(view: View) {
        // A view whose id matches none of the three branches does nothing.
        when (view.id) {
            //  データ送信ボタン
            R.id.btn_data_send -> {
                //  データ送信画面へ遷移(ListActivityへの遷移)
                val intent = Intent(application, ListActivity::class.java)
                startActivity(intent)
                // overridePendingTransition must follow startActivity directly to apply to this
                // transition; the open_ animations are used for moving forward.
                overridePendingTransition(R.anim.open_enter, R.anim.open_exit)
            }
            //  ログアウトボタン
            R.id.btn_logout -> {
                //  ログアウト画面へ遷移(LoginActivityへの遷移)
                val intent = Intent(application, LoginActivity::class.java)
                startActivity(intent)
                // Logout uses the close_ animations, unlike the two forward screens.
                overridePendingTransition(R.anim.close_enter, R.anim.close_exit)
            }
            //  QRボタン
            R.id.btn_scan -> {
                //  QR読み取り画面へ遷移
                val intent1 = Intent(application, ScanActivity::class.java)
                startActivity(intent1)
                overridePendingTransition(R.anim.open_enter, R.anim.open_exit)
            }
        }
    }

    /**
     *  バージョン番号を取得
     */
    private fun getVersionName(): String {
        val context: Context = applicationContext
        val packageManager: PackageManager = context.packageManager
        var versionName: String

        //  バージョン取得
        try {
            val packageInfo = packageManager.getPackageInfo(this.applicationContext.packageName, 0)
            // Flags 0 asks only for the basic package info, which holds versionName.
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // On NameNotFoundException the version is blank, so the about text shows the version
            // label with nothing after it.
            versionName = ""
        }

        return versionName
    }
}
