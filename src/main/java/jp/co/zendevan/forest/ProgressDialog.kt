/*
 * Shows a modal progress dialog with a message, a progress bar, a processed/total counter, a
 * status line and a cancel button. A caller creates it through newInstance, which passes the
 * message in the arguments, and then calls setProgressInit with the total. During the work, the
 * caller reports through setProgressValue and setProgressFraction, and reads the cancel request
 * from the value setProgressValue returns. The cancel button only sets a flag; the dialog does not
 * stop any work itself. Afterwards, setStatus or setResult writes the outcome into the status
 * line.
 */
package jp.co.zendevan.forest

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class ProgressDialog : DialogFragment() {
    private var count = 0
    private lateinit var statustview: TextView
    private var progtview: TextView? = null
    private var progbar: ProgressBar? = null
    /**
     * Volatile, so a write from the click listener is seen by code that reads the flag on another
     * thread.
     */
    @Volatile private var cancelfg = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // ProgressBarとキャンセルボタンを持つダイアログを生成する
        val messageTmp = requireArguments().getString("message")
        val builder = AlertDialog.Builder(requireActivity(), R.style.ProgressDialogTheme)
        // カスタムレイアウトを[dialog_progress]から読み込む
        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        val message = dialogView.findViewById<TextView>(R.id.progress_message)
        // ProgressBar、処理件数表示用、ステータス表示用のTextViewを取得
        progbar = dialogView.findViewById<ProgressBar>(R.id.progress)
        progtview = dialogView.findViewById<TextView>(R.id.fraction)
        statustview = dialogView.findViewById<TextView>(R.id.status)

        message.text = messageTmp
        builder.setView(dialogView)

        // キャンセルボタンを押すとキャンセルフラグを設定（setProgressInitで初期化）
        val cancel = dialogView.findViewById<Button>(R.id.cancel_button)
        cancel.setOnClickListener { cancelfg = true }

        return builder.create()
    }

    companion object {
        fun newInstance(message: String): ProgressDialog {
            val fragment = ProgressDialog()
            val args = Bundle()
            args.putString("message", message)
            fragment.arguments = args
            return fragment
        }
    }

    // 指定されたデータ数を引数に取り、ProgressBarに最大値を設定するとともにプログレス数をリセットする
    // countには全データ数をセットし、setProgressFractionによって処理済み件数/全件数を表示する
    fun setProgressInit(value: Int) {
        // 処理のキャンセルフラグを初期化
        cancelfg = false
        // データ数countにvalueをセット
        count = value
        // valueをProgressBar最大値とし、プログレス数初期化
        // ProgressBarがまだ生成されていない場合があるので、500ms間隔で数回待ってから諦める
        var cntbar = 0
        // The bar exists only after onCreateDialog has run, so this blocks the calling thread for
        // up to four 500 ms sleeps, about 2 s in total. After that it gives up and leaves the bar
        // unset.
        while (progbar == null) {
            Thread.sleep(500)
            if (++cntbar > 3) break
        }
        if (progbar != null) {
            progbar!!.max = value
            progbar!!.progress = 1
        }
    }

    // プログレス値をセットするとともに、キャンセルの指定（true)を返す
    fun setProgressValue(value: Int): Boolean {
        if (progbar != null) progbar!!.progress = value
        return cancelfg
    }

    // 処理済み件数/全件数を表示する
    fun setProgressFraction(value: Int) {
        if (progtview != null) {
            // Example: after setProgressInit(10), calling setProgressFraction(3) shows "3/10".
            val fraction = "$value" + "/" + count
            progtview!!.text = fraction
        }
    }

    // 送信結果を表示する　1:ネットワーク不通、200:OK、それ以外:エラー
    fun setStatus(context: Context, status: Int) {
        // The success and offline texts come from the passed context, but the error branch uses
        // the fragment's own getString, which needs the fragment to be attached.
        when(status){
            Network.OFFLINE ->{
                val statusStr =  context.getString(R.string.send_failure)+" ("+ context.getString(
                    R.string.offline)+")"
                statustview.text = statusStr
                statustview.setTextColor(Color.RED)
            }
            200 ->{
                statustview.text = context.getString(R.string.send_ok)
                statustview.setTextColor(Color.BLUE)
            }
            else ->{
                // Example: 401 shows the 401 text followed by " (401)". A code such as 503, or any
                // other code not listed, falls to the 500 text followed by " (503)".
                val statusStr = when (status) {
                    400 -> getString(R.string.resopnse_400)
                    401 -> getString(R.string.resopnse_401)
                    else -> getString(R.string.resopnse_500)
                } + " (" + status + ")"
                statustview.text = statusStr
                statustview.setTextColor(Color.RED)
            }
        }
    }

    // ローカルでデータ削除した場合
    fun setResult() {
        // Like setStatus, this needs onCreateDialog to have run first, because statustview is
        // lateinit and throws until it is assigned.
        statustview.text = getString(R.string.deleted)
        statustview.setTextColor(Color.BLUE)
    }
}
