/*
 * Robolectric tests for the main screen reached after login. They check the read count, project
 * name and event ID fields, and how admin logins hide the ID fields. They check the buttons that
 * open Scan, List and Login, the settings screen and its switches, and the licences and About
 * entries in the menu.
 */
package jp.co.zendevan.forest

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainTest : AppTest() {
    private fun text(view: View) = (view as TextView).text.toString()

    @Test fun mainScreenShowsTheLoginAndOpensEachScreen() {
        dao.insert(RoomDB.Visitor(0, "session1", "S101", "2026-12-12 10:00:00", "Q1", 200, 0))
        val main = login("session1")
        // The count text is the number of stored reads followed by the count string, here 1 for
        // the single seeded read.
        assertEquals("1" + main.getString(R.string.count), text(main.findViewById(R.id.read_count)))
        assertEquals("Forest Expo", text(main.findViewById(R.id.project_name)))
        assertEquals("S101", text(main.findViewById(R.id.session_id)))
        // A session login shows the event ID fields, unlike an admin login.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.syuttensha_id).visibility)

        for ((button, screen) in listOf(
            R.id.btn_scan to ScanActivity::class.java,
            R.id.btn_data_send to ListActivity::class.java,
            R.id.btn_logout to LoginActivity::class.java,
        )) {
            // Each nextStartedActivity call takes the intent just started, so every button's
            // target is checked on its own.
            main.findViewById<View>(button).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
        // Only the last transition, from logout, is checked; it uses close_enter.
        assertEquals(R.anim.close_enter, shadowOf(main).pendingTransitionEnterAnimationResourceId)
    }

    @Test fun adminLoginHidesTheEventIds() {
        val main = login("admin3")
        assertEquals(View.GONE, main.findViewById<View>(R.id.session_id).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.syuttensha_id).visibility)
    }

    @Test fun settingsSwitchIsSavedAndSummarised() {
        val main = login("booth1")
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = open(main, PreferenceActivity::class.java)
        // Running the looper lets the fragment transaction commit before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.fragments.single() as PreferenceFragment
        val torch = fragment.findPreference<SwitchPreference>(PreferenceFragment.TORCH_KEY)!!
        val autoSend = fragment.findPreference<SwitchPreference>(PreferenceFragment.AUTO_SEND_KEY)!!
        // By default the torch switch is off and auto-send is on.
        assertEquals(settings.getString(R.string.pref_off), torch.summary)
        assertEquals(settings.getString(R.string.pref_on), autoSend.summary)

        autoSend.performClick()
        assertEquals(settings.getString(R.string.pref_off), autoSend.summary)
        // The default passed here is true, so reading false proves the click wrote the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("AutoSendKey", true))

        // The home button returns to MainActivity.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }

    @Test fun licencesAndAboutOpenFromTheMenu() {
        val main = login("booth1")
        shadowOf(main).clickMenuItem(R.id.license_menu)
        // The licences screen takes its title from the open_source_licenses string.
        assertEquals(main.getString(R.string.open_source_licenses), open(main, OssLicensesMenuActivity::class.java).title)

        shadowOf(main).clickMenuItem(R.id.about_menu)
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        val version = text(about.findViewById<TextView>(R.id.copyright)!!)
        assertTrue(version, version.startsWith(main.getString(R.string.title_var) + "1.0\n" + main.getString(R.string.copyright)))
        assertTrue(version, version.endsWith("$DEVICE_ID"))
        // Pressing OK on About shows the thank_message toast after the looper runs.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.thank_message), ShadowToast.getTextOfLatestToast())
    }
}
