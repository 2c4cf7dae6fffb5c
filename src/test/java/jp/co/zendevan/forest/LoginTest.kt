/*
 * Robolectric tests of the login screen against the event server. They cover the device ID label
 * and a good login that fills Global and opens Main. They also cover the admin ID that wipes
 * stored reads, the form checks that show a balloon, and the server and network failures that show
 * a dialog.
 */
package jp.co.zendevan.forest

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    @Test fun showsTheDeviceId() {
        val login = startApp()
        assertEquals("Device ID: $DEVICE_ID", login.findViewById<TextView>(R.id.tv_device_id).text.toString())
    }

    @Test fun serverUserReachesMainWithInfoFilled() {
        val main = login("booth1")
        assertEquals("Forest Expo", glob.info["project_name"])
        // A booth login stores its event ID under the syuttensha_id key.
        assertEquals(Pair("syuttensha_id", "E201"), glob.getEventData())
        // The login returns a 32-character token.
        assertEquals(32, glob.getToken().length)
        assertEquals("booth1", glob.loginId)
        assertEquals("Forest Expo", main.findViewById<TextView>(R.id.project_name).text.toString())
    }

    @Test fun wipeDeletesTheStoredReads() {
        dao.insert(RoomDB.Visitor(0, "booth1", "E201", "2026-12-12 10:00:00", "Q1", 200, 0))
        val login = startApp()
        // The ID "adminx" with the fixed password clears the stored reads and shows the db_clear
        // toast. It does not open Main.
        submitLogin(login, "adminx", login.getString(R.string.fixed_password))
        assertEquals(0L, dao.count())
        assertEquals(login.getString(R.string.db_clear), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test fun formChecksShowTheirBalloonAndSendNothing() {
        val login = startApp()
        val fixed = login.getString(R.string.fixed_password)
        // Each case is one failed form check: an empty ID, an empty password, admin6, and a wrong
        // password for a normal ID and for adminx.
        for ((id, password, message) in listOf(
            Triple("", fixed, R.string.id_require),
            Triple("booth1", "", R.string.pw_require),
            Triple("admin6", fixed, R.string.id_different),
            Triple("booth1", "wrong", R.string.pw_different),
            Triple("adminx", "wrong", R.string.pw_different),
        )) {
            submitLogin(login, id, password)
            assertEquals(login.getString(message), balloonText())
        }
        // The short sleep and looper run let any delayed work happen, so the checks that no
        // activity or dialog appeared are meaningful.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(latestDialogText())
    }

    @Test fun failedLoginsShowTheirDialog() {
        val login = startApp()
        submitLogin(login, "nobody", login.getString(R.string.fixed_password))
        // A login the server does not know is answered with the 401 dialog.
        waitFor("the 401 dialog") { latestDialogText() == login.getString(R.string.resopnse_401) }

        EventServer.stop()
        submitLogin(login, "booth1", login.getString(R.string.fixed_password))
        waitFor("the offline dialog") { latestDialogText() == login.getString(R.string.off_ine_message) }
        // Dismissing the dialog stops latestDialogText from still returning the offline text in
        // the last step.
        ShadowDialog.getLatestDialog().dismiss()

        EventServer.start()
        // With no active network, the offline dialog appears at once without a wait, even though
        // the server is running.
        goOffline()
        submitLogin(login, "booth1", login.getString(R.string.fixed_password))
        assertEquals(login.getString(R.string.off_ine_message), latestDialogText())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
