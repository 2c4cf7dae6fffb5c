/*
 * Application-wide state shared by the activities. Assigning info stores the response map and
 * works out an event key and ID from it; getEventData then returns them as a (key, ID) pair.
 * getToken reads the api_token entry and gives an empty string when it is absent.
 */
package jp.co.zendevan.forest

import android.app.Application

class Global : Application() {
    private var infoMap = mapOf<String, String>()
    var loginId = ""
    private var eventID = ""
    private var eventKey = ""

    // 各アクティビティからデータをセットしたり、取得するための宣言。
    // インスタンス var 変数名 : 変数の型
    // インスタンス.getter {処理, return}
    // インスタンス.setter {処理、field = return型}
    var info: Map<String, String>
        get() = infoMap
        set(response) {
            this.infoMap = response
            // A literal "null" string counts as absent, and session_id wins over syuttensha_id.
            // For example, session_id "null" with syuttensha_id "42" gives eventID "42" and the
            // syuttensha key.
            val s1 = if (this.infoMap["session_id"].equals("null")) "" else infoMap["session_id"]
            val s2 = if (this.infoMap["syuttensha_id"].equals("null")) "" else infoMap["syuttensha_id"]
            eventID = if (!s1.isNullOrEmpty()) s1 else if (!s2.isNullOrEmpty()) s2 else ""
            eventKey = if (!s1.isNullOrEmpty()) getString(R.string.key_session_id) else if (!s2.isNullOrEmpty()) getString(R.string.key_syuttensha_id) else ""
        }
    fun getEventData():Pair<String,String>{
        return Pair<String,String>(eventKey, eventID)
    }
    fun getToken():String{
       return  this.infoMap["api_token"] ?: ""
    }
}
