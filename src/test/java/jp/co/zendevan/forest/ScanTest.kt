/*
 * Robolectric tests for the scan screen. Each test opens it from Main after login and presses
 * read. It then answers the camera request with a result Intent carrying the code, or with a
 * cancel. Reads are sent to the event server and stored with the resulting status, waited for
 * through the DAO count.
 */
package jp.co.zendevan.forest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScanTest : AppTest() {
    private fun scanScreen(): ScanActivity {
        val main = login("booth1")
        main.findViewById<View>(R.id.btn_scan).performClick()
        return open(main, ScanActivity::class.java)
    }

    /** Presses the read button and answers for the camera with the scanner's result Intent. */
    private fun scan(scan: ScanActivity, code: String?) {
        scan.findViewById<View>(R.id.btn_read).performClick()
        // The read button starts CaptureActivityPortrait for a result. The test intercepts that
        // request and answers RESULT_OK with the code in Intents.Scan.RESULT, or RESULT_CANCELED
        // with no data.
        val request = shadowOf(scan).nextStartedActivityForResult
        assertEquals(CaptureActivityPortrait::class.java.name, request.intent.component?.className)
        val result = if (code == null) null else Intent().putExtra(Intents.Scan.RESULT, code)
        shadowOf(scan).receiveResult(request.intent, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    /**
     * The test polls until exactly count reads are stored, then returns the newest read's state.
     */
    private fun storedState(count: Int): Int {
        waitFor("$count stored reads") { dao.count() == count.toLong() }
        return dao.getAll().last().state
    }

    @Test fun scannedCodeIsSentReportedAndStored() {
        val scan = scanScreen()
        scan(scan, "VISITOR-0001")
        assertEquals("VISITOR-0001", scan.findViewById<TextView>(R.id.scan_data).text.toString())
        assertEquals(200, storedState(1))
        val row = dao.getAll().single()
        assertEquals(listOf("booth1", "E201", "VISITOR-0001"), listOf(row.loginID, row.eventID, row.qrcode))
        assertEquals(scan.getString(R.string.send_ok), ShadowToast.getTextOfLatestToast())
        // A successful send vibrates for 300 ms.
        assertEquals(300L, shadowOf(scan.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)

        scan.findViewById<View>(R.id.btn_back_main).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(scan).nextStartedActivity.component?.className)
    }

    @Test fun withAutoSendOffTheSendButtonSendsTheShownCode() {
        // Using commit writes the setting synchronously, before the scan screen reads it.
        PreferenceManager.getDefaultSharedPreferences(glob).edit().putBoolean("AutoSendKey", false).commit()
        val scan = scanScreen()
        val send = scan.findViewById<View>(R.id.btn_data_send)
        // Pressing send before any scan is made has nothing to send.
        send.performClick()
        scan(scan, "VISITOR-0002")
        // The sleep gives any background send time to happen, so the zero count shows the scan
        // alone stored nothing.
        Thread.sleep(300)
        assertEquals(0L, dao.count())
        send.performClick()
        assertEquals(200, storedState(1))
        assertEquals("VISITOR-0002", dao.getAll().single().qrcode)
    }

    @Test fun cancelledScanShowsCancelled() {
        val scan = scanScreen()
        scan(scan, null)
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, dao.count())
    }

    @Test fun failedSendIsStoredWithItsStatus() {
        val scan = scanScreen()
        // After the server restarts, the next read is answered with 401, stored with that state
        // and toasted.
        EventServer.stop()
        EventServer.start()
        scan(scan, "VISITOR-0003")
        assertEquals(401, storedState(1))
        assertEquals(scan.getString(R.string.resopnse_401), ShadowToast.getTextOfLatestToast())

        EventServer.stop()
        // With the server down, the read is still stored, with state Network.OFFLINE.
        scan(scan, "VISITOR-0004")
        assertEquals(Network.OFFLINE, storedState(2))

        // With no active network, the read is stored as Network.OFFLINE and the offline toast is
        // shown.
        goOffline()
        scan(scan, "VISITOR-0005")
        assertEquals(Network.OFFLINE, storedState(3))
        assertEquals(scan.getString(R.string.offline), ShadowToast.getTextOfLatestToast())
    }
}
