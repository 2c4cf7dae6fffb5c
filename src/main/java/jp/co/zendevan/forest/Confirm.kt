/*
 * Gives audible and tactile feedback. ring plays a DTMF tone through a ToneGenerator that is
 * created on demand. A delayed task on the main thread frees that generator and clears the shared
 * field 200 ms after each call. vibration gives a single pulse for true and a three-pulse pattern
 * for false, with a separate path for devices older than API 26.
 */
package jp.co.zendevan.forest

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

class Confirm(context: Context){

    //ToneGeneratorの生成
    private var toneGenerator: ToneGenerator? = null

    //ログタグ
    private var logtag = "QRCodereader"

    //vibratorのインスタンス生成
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun ring(length: Int) {
        try {
            // Created only when missing, because the delayed task below releases the generator and
            // sets the field back to null after each tone.
            if (toneGenerator ==  null) {
                toneGenerator =  ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            }
            toneGenerator!!.startTone(ToneGenerator.TONE_DTMF_0, length)
            //200ms後にToneGeneratorを解放する
            Handler(Looper.getMainLooper()).postDelayed( {
                if (toneGenerator !=  null) {
                    Log.d(logtag, "ToneGenerator released")
                    toneGenerator!!.release()
                    toneGenerator = null
                }
            }, 200)
        } catch (e: Exception) {
            // Any failure, such as the generator not being created, is only logged, so ring never
            // throws to its caller.
            Log.d(logtag, "Exception while playing sound:$e")
        }
    }

    fun vibration(state: Boolean) {
        //ngpattern:バイブ0,休止300,バイブ0,休止300,バイブ0,休止300
        val ngpattern = longArrayOf(0, 300, 0,300,0,300)
        // These are amplitudes for the waveform below: 0 means off and -1 means the default
        // amplitude, so the 300 ms steps go off, on, off, on, off, on.
        val ngip = intArrayOf(0, -1, 0,-1, 0, -1)

        //vibratorに渡す引数
        val effect:VibrationEffect
        //バージョンチェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, true gives one 300 ms pulse. False gives three 300 ms pulses separated
            // by 300 ms pauses, played once because repeat is -1.
            effect = if (state) VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE)
            else VibrationEffect.createWaveform(longArrayOf(300, 300, 300, 300, 300, 300), ngip, -1)
            vibrator.vibrate(effect)
        } else {
            // Before API 26 the array alternates off and on durations, starting with off.
            // ngpattern therefore runs 0 off, 300 on, three times, which gives three pulses with
            // no gap between them.
            if (state) vibrator.vibrate(100)
            //引数はバイブレーションパターンを表す longの配列 (ミリ秒単位で、デバイスを振動させるOFF/ONタイミング)
            //指定されたパターンでバイブを繰り返す場合は、repeat パラメータをパターンインデックスに設定する。
            //repeat = -1 ならパターンは繰り返さない
            else vibrator.vibrate(ngpattern, -1)
        }
    }
}
