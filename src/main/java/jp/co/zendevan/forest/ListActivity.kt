/*
 * Shows every stored visitor record as a tappable table and lets the user send records to a server
 * or delete them from the local Room database. showData rebuilds the table together with three
 * parallel lists whose index 0 belongs to the header row, so table child k, selectList[k] and
 * colorList[k] all describe dbDataList[k - 1]. Send and delete each open a single-choice dialog,
 * then run on a GlobalScope coroutine that walks the chosen records while posting progress updates
 * to the main thread through handler. Sending is one request at a time: dataSend starts a request,
 * the coroutine polls waitfg, and the sended callback clears it once net.statusCode is set.
 */
package jp.co.zendevan.forest

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.zendevan.forest.RoomDB.Visitor
import jp.co.zendevan.forest.RoomDB.VisitorDao
import jp.co.zendevan.forest.RoomDB.VisitorDatabase
import kotlin.concurrent.thread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ListActivity : AppCompatActivity()  {
    private lateinit var visitorDao: VisitorDao
    private lateinit var database: VisitorDatabase
    /**
     * Records currently drawn in the table, in table order; refilled by showData and read by the
     * send and delete coroutines to pick the records they work on.
     */
    private var dbDataList = mutableListOf<Visitor>()
    /**
     * Selection flag per table row, with a false placeholder at index 0 for the header, so the
     * flag for dbDataList[n] sits at n + 1.
     */
    private var selectList = mutableListOf<Boolean>()
    /**
     * Unselected background colour per table row, using the same index offset as selectList, so a
     * deselected row gets its state colour back.
     */
    private var colorList = mutableListOf<Int>()
    /**
     * Number of rows currently selected; reset to 0 by showData and changed only by row taps.
     */
    private var selcount = 0
    private lateinit var net: Network
    /**
     * Set true just before each request in the send loop and set false by sended in every status
     * branch; the loop waits while it stays true, so one request finishes before the next starts.
     */
    private var waitfg = false
    private var logtag = "Forest"
    private lateinit var confirm: Confirm
    /**
     * Beep and vibration switches, both on by default, refreshed from shared preferences in
     * onResume and checked by sended.
     */
    private var onBeep = true
    private var onVib = true
    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and posted blocks run where views may be touched.
     */
    private val handler = Handler()
    /**
     * Built once in onCreate from the terminal-number key and the device's ANDROID_ID, then reused
     * in every request that dataSend builds.
     */
    private lateinit var itemAndroidID: Items

        companion object {
        /**
         * Dialog item indexes: both dialogs put the selected-rows choice at 0, and the send dialog
         * puts the not-yet-sent choice at 1.
         */
        const val SELECTED = 0
        const val NO_SEND = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_list)
        database = VisitorDatabase.getInstance(this)
        visitorDao = database.VisitorDao()
        confirm = Confirm(this)
        // Network is given the Global application; its statusCode is what the send loop and sended
        // read after each request.
        net = Network(this, application as Global)
        val keyItemId = getString(R.string.key_terminal_number)
        val androidID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        itemAndroidID  = Items(keyItemId, androidID)
        // データ送信
        val btnAllSend: Button = findViewById(R.id.btn_data_send)
        btnAllSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // ダイヤローグを開く候補リスト
                val ss = arrayOf(
                    getString(R.string.selected),
                    getString(R.string.send_not_yet),
                )

                // 選択されたものを保持するリスト
                val checkedItems: ArrayList<Int> = ArrayList()
                // Matches the initial checked item passed to setSingleChoiceItems, so pressing OK
                // without touching the list sends the unsent rows.
                checkedItems.add(NO_SEND)
                AlertDialog.Builder(this@ListActivity)
                    .setTitle(getString(R.string.select))
                    .setSingleChoiceItems(ss, NO_SEND,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Keeps only the latest choice, so checkedItems[0] is always the
                                // item the OK handler acts on.
                                checkedItems.clear()
                                checkedItems.add(which)
                            }
                        })
                    .setPositiveButton("OK",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                if (checkedItems.isNotEmpty()) {
                                    val progress = ProgressDialog.newInstance(getString(R.string.send))
                                    progress.show(supportFragmentManager, "TAG")
                                    // 処理を開始
                                    GlobalScope.launch {
                                        var currentPos = 0
                                        var total = 0
                                        var sendData = mutableListOf<Visitor>()

                                        when(checkedItems[0]) {
                                            SELECTED -> {
                                                // 選択された行を取得
                                                selectList.forEachIndexed { index, value ->
                                                    if (value) {
                                                        // Because of the header placeholder at index 0,
                                                        // index 3 here picks dbDataList[2], the third data
                                                        // row; the placeholder is always false, so index - 1
                                                        // never becomes -1.
                                                        sendData.add(dbDataList[index - 1])
                                                    }
                                                }
                                            }
                                            NO_SEND -> {
                                                dbDataList.forEachIndexed { index, value ->
                                                    if (value.state != 200) {
                                                        sendData.add(value)
                                                    }
                                                }
                                            }
                                            else -> {
                                                sendData = dbDataList
                                            }
                                        }
                                        // With nothing chosen to send, the else branch closes the
                                        // progress dialog at once.
                                        if (sendData.isNotEmpty()) {
                                            var update = false
                                            var readCodeStatus: Int = 400
                                            val countup = sendData.size

                                            // プログレスバーの初期値を設定
                                            progress.setProgressInit(countup)
                                            async {
                                                for (i in sendData) {
                                                    // setProgressValue receives the 1-based position of
                                                    // the next record; a true result ends the loop early
                                                    // and leaves the remaining records unsent.
                                                    if (progress.setProgressValue(currentPos + 1)) {
                                                        break
                                                    } else {
                                                        currentPos += 1
                                                        val pos = currentPos
                                                        // pos is a fixed copy of currentPos, so the posted
                                                        // block shows the position of this record even if
                                                        // the loop has moved on.
                                                        thread {
                                                            // ワーカースレッドからUIスレッドに処理を移す
                                                            handler.post {
                                                                progress.setProgressFraction(pos)
                                                            }
                                                        }
                                                        // Records already at 200 still advance the progress
                                                        // count but send no request.
                                                        if (i.state != 200) {
                                                            waitfg = true
                                                            dataSend(i, handler)
                                                            // total is the 0-based index of the current record:
                                                            // for the first record currentPos is 1, so total is
                                                            // 0 and sendData[0] is i.
                                                            total = currentPos - 1
                                                            // Keeps the state from before the send so the reply
                                                            // can be compared with it.
                                                            readCodeStatus = i.state
                                                            // Waits in 500 ms steps until the network callback
                                                            // clears waitfg.
                                                            while (waitfg) {
                                                                delay(500)
                                                                Log.d(logtag, total.toString())
                                                            }
                                                            // net.statusCode holds the result of the request
                                                            // that sended has just reported.
                                                            val s = net.statusCode
                                                            thread {
                                                                // ワーカースレッドからUIスレッドに処理を移す
                                                                handler.post {
                                                                    progress.setStatus(
                                                                        this@ListActivity,
                                                                        s
                                                                    )
                                                                }
                                                            }
                                                            // Only a changed status is written: a record stored
                                                            // as OFFLINE that now gets 200 is saved as 200 with
                                                            // a fresh createdAt, while a repeat of the same
                                                            // error code leaves the stored row untouched.
                                                            if (s != readCodeStatus) {
                                                                sendData[total].state = s
                                                                sendData[total].createdAt =
                                                                    System.currentTimeMillis()
                                                                visitorDao.update(sendData[total])
                                                                update = true
                                                            }
                                                        }
                                                    }
                                                }
                                                delay(1000)
                                                // The table is rebuilt only when at least one record
                                                // was written, since showData reloads everything
                                                // from the DAO.
                                                if (update) {
                                                    thread {
                                                        // ワーカースレッドからUIスレッドに処理を移す
                                                        handler.post {
                                                            showData()
                                                        }
                                                    }
                                                }
                                                progress.dismiss()
                                                val c = Thread.currentThread()
                                                Log.d(logtag, "end : " + c.name)
                                            }
                                        } else {
                                            progress.dismiss()
                                        }
                                    }
                                }
                            }
                        })
                    .setNegativeButton(
                        "Cancel",
                        null
                    )
                    .show()
            }
        })
        //データ削除
        val btnAllDelete: Button = findViewById(R.id.btn_delete)
        // Delete: choose the selected rows or all rows, then remove them from the database one by
        // one behind a progress dialog.
        btnAllDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // ダイヤローグを開く候補リスト
                val ss = arrayOf(
                    getString(R.string.selected),
                    getString(R.string.all),
                )

                // 選択されたものを保持するリスト
                val checkedItems: ArrayList<Int> = ArrayList()
                // Matches the initial checked item, so OK without a choice deletes only the
                // selected rows.
                checkedItems.add(SELECTED)
                AlertDialog.Builder(this@ListActivity)
                    .setTitle(getString(R.string.select))
                    .setSingleChoiceItems(ss, SELECTED,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                checkedItems.clear()
                                checkedItems.add(which)
                            }
                        })
                    .setPositiveButton("OK",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                if (checkedItems.isNotEmpty()) {
                                    // プログレスダイアローグを開く
                                    val progress = ProgressDialog.newInstance(getString(R.string.delete))
                                    progress.show(supportFragmentManager, "TAG")
                                    // 処理を開始
                                    GlobalScope.launch {
                                        var deleteData = mutableListOf<Visitor>()
                                        val current = Thread.currentThread()
                                        Log.d(logtag, "delay_start : " + current.name)
                                        // Choice 1, the all item, falls to else and deletes every
                                        // loaded record.
                                        when(checkedItems[0]) {
                                            SELECTED -> {
                                                    selectList.forEachIndexed { index, value ->
                                                        // 選択された行を取得
                                                        if (value) {
                                                            // Same offset as in the send dialog: selectList[k]
                                                            // belongs to dbDataList[k - 1].
                                                            deleteData.add(dbDataList[index - 1])
                                                        }
                                                    }
                                                }
                                            else -> {
                                                deleteData = dbDataList
                                            }
                                        }
                                        if (deleteData.size > 0) {
                                            val countup = deleteData.size
                                            // プログレスバーの初期値を設定
                                            progress.setProgressInit(countup)
                                            async {
                                                // Records are deleted by 0-based index while
                                                // progress is 1-based: for three records progress
                                                // goes 1, 2, 3 and records 0, 1, 2 are deleted.
                                                for (i in 0..countup - 1) {
                                                    if(progress.setProgressValue(i + 1)) {
                                                        break
                                                    } else {
                                                        thread {
                                                            // ワーカースレッドからUIスレッドに処理を移す
                                                            handler.post {
                                                                progress.setProgressFraction(i + 1)
                                                            }
                                                        }
                                                        // Each delete is its own DAO call, so stopping early
                                                        // keeps every record not yet reached.
                                                        visitorDao.delete(deleteData[i])
                                                        thread {
                                                            // ワーカースレッドからUIスレッドに処理を移す
                                                            handler.post {
                                                                progress.setResult()
                                                            }
                                                        }
                                                        // 500 ms per record, so ten records take at least 5
                                                        // s before the 2000 ms pause below.
                                                        delay(500)
                                                    }
                                                }
                                                delay(2000)
                                                thread {
                                                    // ワーカースレッドからUIスレッドに処理を移す
                                                    handler.post {
                                                        // Unlike the send path, the table is rebuilt after
                                                        // every delete run, even one stopped early.
                                                        showData()
                                                    }
                                                }
                                                progress.dismiss()
                                                val c = Thread.currentThread()
                                                Log.d(logtag, "end : " + c.name)
                                            }
                                        } else {
                                            progress.dismiss()
                                        }
                                    }
                                }
                            }
                        })
                    .setNegativeButton(
                        "Cancel",
                        null
                    )
                    .show()
            }
        })
        // First draw of the table when the activity is created.
        showData()
    }

    override fun onResume() {
        super.onResume()
        // Reading here picks up changes made in the settings screen each time the user comes back
        // to this activity.
        readPreference()
    }

    private fun readPreference() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        onBeep  = sp.getBoolean("BeepKey", true)
        onVib = sp.getBoolean("VibKey", true)
    }

    /**
     * Rebuilds the table from the database: clears the three lists and selcount, inflates the
     * header row, then inflates one row per record and wires its tap handler. Each inflate of
     * R.layout.table adds one TableRow to tableLayout, which is why the record at index n is child
     * n + 1.
     */
    internal fun showData() {
        // 配列に代入
        dbDataList.clear()
        selectList.clear()
        colorList.clear()
        // テーブル定義
        selcount = 0
        val tableLayout: ViewGroup = findViewById(R.id.table_layout)
        tableLayout.removeAllViews()
        layoutInflater.inflate(R.layout.table, tableLayout)
        // headerRowの作成
        val headerRow = tableLayout.getChildAt(0) as TableRow
        val headerdata0 = headerRow.getChildAt(0) as TextView
        headerdata0.text = getString(R.string.login_id)
        val headerdata1 = headerRow.getChildAt(1) as TextView
        headerdata1.text = getString(R.string.identification_id)
        val headerdata2 = headerRow.getChildAt(2) as TextView
        headerdata2.text = getString(R.string.date)
        val headerdata3 = headerRow.getChildAt(3) as TextView
        headerdata3.text = getString(R.string.code)
        val headerdata4 = headerRow.getChildAt(4) as TextView
        headerdata4.text = getString(R.string.state)
        for (i in 0..4) {
            headerRow.getChildAt(i).setBackgroundColor(ContextCompat.getColor(this, R.color.lightgreen))
            (headerRow.getChildAt(i) as TextView).setTextSize(12f)
            (headerRow.getChildAt(i) as TextView).setTextColor(ContextCompat.getColor(this, R.color.list_text))
        }
        // Placeholder entries for the header so list indexes line up with table child indexes.
        selectList.add(false)
        colorList.add(ContextCompat.getColor(this, R.color.lightgray))
        // Today's date as yyyy/MM/dd is passed to readData, which returns every record regardless.
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        val date = Date()
        val today = simpleDateFormat.format(date)
        // 該当データ読み込み
        val dbData = readData(today)
        val size = dbData.size
        for (i in 0..size - 1){
            dbDataList.add(dbData[i])
            // 行を動的に生成
            layoutInflater.inflate(R.layout.table, tableLayout)
            val row = tableLayout.getChildAt(i + 1) as TableRow
            // 要素を追加
            val data0 = row.getChildAt(0) as TextView
            data0.text = dbData[i].loginID
            val data1 = row.getChildAt(1) as TextView
            data1.text = dbData[i].eventID
            val data2 = row.getChildAt(2) as TextView
            data2.text = dbData[i].dateTime
            val data3 = row.getChildAt(3) as TextView
            data3.text = dbData[i].qrcode
            val data4 = row.getChildAt(4) as TextView
            // State 200 shows as sent; every other state, OFFLINE and error codes included, shows
            // as not sent.
            data4.text = if(dbData[i].state == 200) getString(R.string.sended) else  getString(R.string.not_send)
            var rgb = ContextCompat.getColor(this, R.color.aliceblue)
            var tColor = ContextCompat.getColor(this, R.color.black)
            // State OFFLINE is coloured lightpink and 400, 401 and 500 hotpink with white text. Every
            // other state, including 200, keeps aliceblue.
            when(dbData[i].state) {
                Network.OFFLINE -> rgb = ContextCompat.getColor(this, R.color.lightpink)
                500, 400, 401-> {
                    rgb = ContextCompat.getColor(this, R.color.hotpink)
                    tColor = ContextCompat.getColor(this, R.color.white)
                }
            }
            for (i in 0..4) {
                row.getChildAt(i).setBackgroundColor(rgb)
                (row.getChildAt(i) as TextView).setTextColor(tColor)
                (row.getChildAt(i) as TextView).setTextSize(12f)
            }
            // The flag and colour for record i land at index i + 1, after the header placeholder.
            selectList.add(false)
            colorList.add(rgb)
            row.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0 : View?){
                    // The listener keeps i from the outer loop, so each row toggles its own flag:
                    // a selected row goes back to colorList[i + 1] and selcount drops by one, an
                    // unselected row turns yellow and selcount rises by one.
                    val row = tableLayout.getChildAt(i + 1) as TableRow
                    if (selectList[i + 1]) {
                        for (j in 0..4) {
                            row.getChildAt(j).setBackgroundColor(colorList[i + 1])
                        }
                        selectList[i + 1] = false
                        selcount -= 1
                    } else {
                        for (i in 0..4) {
                            row.getChildAt(i).setBackgroundColor(
                                ContextCompat.getColor(
                                    this@ListActivity,
                                    R.color.yellow
                                )
                            )
                        }
                        selectList[i + 1] = true
                        selcount += 1
                    }
                }
            })
        }
    }

    // 条件は使わず全件を返す
    private fun readData(conditions: String) : List<Visitor> {
        // The order of this list becomes the table order and the index basis for selection,
        // sending and deleting.
        return visitorDao.getAll()
    }

    /**
     * Builds the four POST items for one visitor, the event pair, the QR code, the terminal ID and
     * the read time, then starts a request whose completion calls sended.
     */
    internal fun dataSend(visitor: Visitor, handler: Handler) {
        // Add POST parameters
        val org = (application as Global).getEventData()
        val itemOrgId = Items(org.first, org.second)
        val keyTorokuId = getString(R.string.key_toroku_id)
        val itemCode = Items(keyTorokuId, visitor.qrcode)
        val keyReadAt = getString(R.string.key_read_at)
        val itemReadAt = Items(keyReadAt, visitor.dateTime)

        // Add POST parameters
        val item = arrayListOf(itemOrgId, itemCode, itemAndroidID, itemReadAt)

        // Set the URL
        val url = getString(R.string.url_read)
        // Passing ::sended is what lets the send loop move on, because sended is the only place
        // that clears waitfg.
        net.doRequestReadCode(url, item, handler, ::sended)
    }

    /**
     * Runs when a request completes: gives beep and vibration feedback according to net.statusCode
     * and releases the waiting send loop.
     */
    private fun sended() {
        val status = net.statusCode
        // 200 gets ring(100) and vibration(true); 500, 400, 401 and OFFLINE get ring(1000) and
        // vibration(false); any other code gets no feedback. Every branch clears waitfg, since a
        // branch that left it true would keep the send loop polling.
        when(status) {
            200 -> {
                // 送信正常
                if (onBeep) {
                    confirm.ring(100)
                }
                if (onVib) {
                    confirm.vibration(true)
                }
                waitfg = false
            }
            500,
            400,
            401 -> {
                // 送信異常
                if (onBeep) {
                    confirm.ring(1000)
                }
                if (onVib) {
                    confirm.vibration(false)
                }
                waitfg = false
            }
            Network.OFFLINE -> {
                // 送信異常
                if (onBeep) {
                    confirm.ring(1000)
                }
                if (onVib) {
                    confirm.vibration(false)
                }
                waitfg = false
            }
            else -> {
                waitfg = false
            }
        }
    }

    /**
     * Only btn_back_main is handled: it starts MainActivity with the close animations, and any
     * other view id does nothing.
     */
    fun onClick(view: View) {
        when (view.id) {
            // 戻るボタン
            R.id.btn_back_main -> {
                val intent = Intent(application, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.close_enter, R.anim.close_exit)
            }
        }
    }
}
