package jp.co.zendevan.forest

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.Socket

const val DEVICE_ID = "test-device-01"

/** Runs stubs/event_server.py on the port that url_login and url_read name. */
object EventServer {
    private var process: Process? = null

    fun start() {
        // Calling start again is harmless, which lets @After call it after every test.
        if (process != null) return
        process = ProcessBuilder("python3", "stubs/event_server.py", "18931")
            .redirectErrorStream(true).redirectOutput(File("target/event_server.log")).start()
        // Polls the port up to 100 times at 100 ms, about 10 s in all.
        repeat(100) {
            if (runCatching { Socket("localhost", 18931).close() }.isSuccess) return
            Thread.sleep(100)
        }
        throw AssertionError("the event server did not start")
    }

    fun stop() {
        // Waits for the process to exit so the port is free before the next start.
        process?.apply { destroy(); waitFor() }
        process = null
    }
}

/**
 * What each test class shares: the event server running, an ANDROID_ID (a phone has one,
 * Robolectric leaves it null) and no reads kept by earlier tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = EventServer.start()
        @AfterClass @JvmStatic fun stopServer() = EventServer.stop()
    }

    lateinit var glob: Global
    val dao get() = RoomDB.VisitorDatabase.getInstance(glob).VisitorDao()

    @Before fun setUp() {
        glob = RuntimeEnvironment.getApplication() as Global
        // Set before each test because Robolectric leaves ANDROID_ID null.
        Settings.Secure.putString(glob.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // Clears reads that earlier tests stored through the shared database.
        dao.deleteTable()
    }

    /**
     * Restarts the server for the next test when a test stopped it.
     */
    @After fun serverBack() = EventServer.start()
}

fun goOffline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network makes the app see no connection.
    shadowOf(cm).setActiveNetworkInfo(null)
}

/** Lets the main looper run what background threads post, until [done] holds. */
fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
    // The default of 20 seconds gives a deadline 20,000 ms ahead.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // Idling runs what background threads posted to the main looper, and the sleep lets those
        // threads progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun <T : Activity> open(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent.component?.className)
    // Built with the started Intent, so its extras reach the new activity.
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Starts the app as a launcher does: the manifest's launcher activity, LoginActivity. */
fun startApp(): LoginActivity {
    val app = RuntimeEnvironment.getApplication()
    // Fails here if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(LoginActivity::class.java.name, intent.component?.className)
    return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
}

/** Types into the login form and presses the login button, as staff do. */
fun submitLogin(login: LoginActivity, id: String, password: String) {
    login.findViewById<EditText>(R.id.et_login_id).setText(id)
    login.findViewById<EditText>(R.id.et_login_password).setText(password)
    login.findViewById<View>(R.id.btn_login).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Logs in through LoginActivity against the event server and returns the MainActivity it opens. */
fun login(id: String): MainActivity {
    val login = startApp()
    submitLogin(login, id, login.getString(R.string.fixed_password))
    // Peeks rather than takes, so that open can take the same Intent next.
    waitFor("MainActivity") { shadowOf(login).peekNextStartedActivity() != null }
    return open(login, MainActivity::class.java)
}

/**
 * Null when no dialog was shown or the latest one is dismissed.
 */
fun latestDialogText(): String? =
    ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** The text of the balloon last shown, if it is showing. */
fun balloonText(): String? {
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing } ?: return null
    // Returns the first TextView found, searching depth first.
    fun find(v: View): String? = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(popup.contentView)
}
