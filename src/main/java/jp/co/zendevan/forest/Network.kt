/*
 * Checks connectivity and sends JSON POST requests with OkHttp, one for login and one for a read
 * code. The caller uses performLogin or performReadCode on a thread with a Looper. Each checks the
 * network, makes a Handler for that thread and starts a worker thread. The worker calls
 * doRequestLogin or doRequestReadCode, which repeat the check, block on a synchronous call and
 * record statusCode. The callback is then posted back through the Handler. Login copies six
 * response fields into glob.info, and the read-code request sends a bearer token from glob. The
 * callback has no arguments, so it must read statusCode to learn how the request ended.
 */
package jp.co.zendevan.forest

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler

import kotlinx.coroutines.runBlocking

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The context is used only to reach ConnectivityManager; glob receives login data and supplies the
 * token.
 */
class Network(
    private val context: Context,
    internal val glob: Global
) {
    /**
     * OFFLINE is 1, which no real HTTP status (100 to 599) can equal, so callbacks can tell "no
     * response" apart from any server reply.
     */
    companion object {
        /*　つながらない時の定義値 */
        const val OFFLINE = 1
    }

    /**
     * Starts at 200 and is not reset before a request; a request that gets no response sets
     * OFFLINE.
     */
    var statusCode = 200
        /**
         * Only this class writes the value; callbacks read it after a request to decide what
         * happened.
         */
        private set

    /**
     *  ネットワーク接続状態の確認
     */
    fun checkNetworkState(): Boolean {
        // ネットワーク状態の取得
        val con_manager = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 24, the active network's capabilities are checked instead of the older
        // NetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //  Android 7.0以上の場合
            val network: android.net.Network? = con_manager.activeNetwork
            if (null == network) {
                return false
            }
            val capabilities: NetworkCapabilities? =
                con_manager.getNetworkCapabilities(network)
            if (null == capabilities) {
                return false
            }
            // Only Wi-Fi or cellular counts, so an Ethernet-only connection returns false;
            // reachability of the internet is not tested.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } else {
            //  Android 7.0未満の場合
            val activeNetwork = con_manager.activeNetworkInfo
            // A null NetworkInfo, meaning no active network, gives false.
            return activeNetwork?.isConnected ?: false
        }
    }

    /**
     *  データの送信(コルーチンで実行するときにデータ送信後に実行する動作を渡す場合の方法を取ってみた)
     */
    private fun doRequestLogin(
        url: String, items: ArrayList<Items>, handler: Handler,
        method: (() -> Unit)?
    ) {
        //  コルーチンをブロッキングで実行
        runBlocking {
            //  ネットワーク未接続の場合は終了
            if (!checkNetworkState()) {
                // The check is repeated on the worker thread because connectivity can change after
                // performLogin checked it; the callback is still posted so the caller always hears
                // back.
                statusCode = OFFLINE
                handler.post { method?.invoke() }
                return@runBlocking
            }

            // A new client is built for each request; each phase may take up to 5 seconds, but
            // callTimeout ends the whole call at 10.
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()

            //  送信データをJson形式で構築(POSTのときのBODYの形態がJSON)
            val obj = JSONObject()
            for (item in items) {
                // Every item is sent, empty values included; a repeated key keeps only its last
                // value, because put replaces it.
                obj.put(item.key, item.value)
            }
            val json: String = obj.toString()
            val request_body = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            //  接続先やデータを構築
            val request1 = okhttp3.Request.Builder().url(url).post(request_body).build()

            //  データを送信
            try {
                // execute blocks the worker thread until the reply arrives; use closes the
                // response when the block ends.
                client.newCall(request1).execute().use { responce1 ->

                    //  レスポンスのステータスコードで分岐
                    //  200 ：成功 リクエストが成功し、リバエストと共に返送された情報をレスポンスが含んでいる。
                    statusCode = responce1.code
                    // Only 200 parses the body; any other code, such as 401, leaves glob.info as
                    // it was and still posts the callback.
                    if (statusCode == 200) {
                        //  データ送信に成功したとき、返却値をログイン後の利用項目の値と共に返す
                        //  返却値のbody部分からデータを取得し各項目にマッピング
                        val data = responce1.body!!.string()
                        // If any of the six keys is absent, getString throws JSONException, which
                        // the IOException handler below does not catch.
                        val val_json = JSONObject(data)
                        //  マップ構造に返却値を置き換え(Json形式からクラス構造に置き換え)
                        val response = mutableMapOf<String, String>(
                            "api_token" to val_json.getString("api_token"),
                            "is_admin" to val_json.getString("is_admin"),
                            "project_name" to val_json.getString("project_name"),
                            "session_id" to val_json.getString("session_id"),
                            "syuttensha_id" to val_json.getString("syuttensha_id"),
                            "display_name" to val_json.getString("display_name")
                        )
                        //  データ利用のため、グローバル変数に登録
                        glob.info = response
                    }
                    //  引数のハンドラー経由で動作を登録
                    handler.post(object : Runnable {
                        // run executes on the Looper thread the Handler was made on, so the
                        // callback may touch views when that thread is the main thread.
                        override fun run() {
                            //  通信後の動作の実行
                            if (method != null) {
                                method()
                            }
                        }
                    })
                }
            } catch (e: IOException) {
                //  接続エラー
                println("Response 1 failed: $e")
                // Timeouts throw subclasses of IOException, so a timed-out call also ends up here
                // and is reported as OFFLINE.
                statusCode = OFFLINE
                handler.post { method?.invoke() }
            }
        }
    }

    /**
     *  送信項目の値を取り出して接続先演算用のClassを通じて送信先にアクセスする処理を実行
     */
    fun doRequestReadCode(
        url: String, items: ArrayList<Items>, handler: Handler,
        method: (() -> Unit)?
    ) {
        //  コルーチンをブロッキングで実行
        runBlocking {
            //  ネットワーク未接続の場合は終了
            if (!checkNetworkState()) {
                statusCode = OFFLINE
                handler.post { method?.invoke() }
                return@runBlocking
            }

            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()

            //  送信データをJson形式で構築(POSTのときのBODYの形態がJSON)
            val obj = JSONObject()
            for (item in items) {
                // Items with empty values are left out; for example, a=x and b="" send {"a":"x"}.
                if (item.value.length > 0) {
                    obj.put(item.key, item.value)
                }
            }
            val json: String = obj.toString()
            val request_body = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            //  接続先やデータを構築
            val request1 = okhttp3.Request.Builder().url(url).header("Authorization","Bearer " + glob.getToken()).post(request_body).build()

            try {
                // The body is not read here; only the status code goes back to the callback.
                client.newCall(request1).execute().use { responce1 ->
                    //  レスポンスのステータスコードで分岐
                    //  200 ：成功 リクエストが成功し、リバエストと共に返送された情報をレスポンスが含んでいる。
                    statusCode = responce1.code
                    //  ハンドラー経由でコールバックを登録
                    handler.post(object : Runnable {
                        override fun run() {
                            //  通信後の動作の実行
                            if (method != null) {
                                method()
                            }
                        }
                    })
                }
            } catch (e: IOException) {
                println("Response 1 failed: $e")
                // Connection failures and timeouts both set OFFLINE, as in doRequestLogin.
                statusCode = OFFLINE
                handler.post { method?.invoke() }
            }
        }
    }

    /**
     *  初回の接続操作(httpsを通じてログインを実施する)
     */
    fun performLogin(url: String, items: ArrayList<Items>, method: (() -> Unit)?) {
        // When offline, the callback runs at once on the calling thread, before this method
        // returns, rather than being posted later.
        if (!checkNetworkState()) {
            statusCode = OFFLINE
            method?.let { it() }
            return
        }
        //  ハンドラー経由でコールバック登録
        val handler = Handler()

        //  送信と取得の関数に動作を引き渡す
        Thread(Runnable { doRequestLogin(url, items, handler, method) }).start()
    }

    /**
     * 送信処理の登録
     */
    fun performReadCode(url: String, items: ArrayList<Items>, method: (() -> Unit)?) {
        // Same offline rule as performLogin: the callback runs at once on the calling thread.
        if (!checkNetworkState()) {
            statusCode = OFFLINE
            method?.let { it() }
            return
        }
        //  ハンドラー経由でコールバック登録
        val handler = Handler()

        //  送信と取得の関数に動作を引き渡す
        Thread(Runnable { doRequestReadCode(url, items, handler, method) }).start()
    }
}
