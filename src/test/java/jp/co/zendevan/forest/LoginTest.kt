package jp.co.zendevan.forest

import android.widget.TextView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = EventServer.start()
        @AfterClass @JvmStatic fun stopServer() = EventServer.stop()
    }

    private lateinit var glob: Global

    @Before fun setUp() { glob = app() }

    private fun loginScreen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test fun showsTheDeviceId() {
        val login = loginScreen()
        assertEquals("Device ID: $DEVICE_ID", login.findViewById<TextView>(R.id.tv_device_id).text.toString())
    }

    @Test fun serverUserReachesMainWithInfoFilled() {
        val main = login("booth1")
        assertEquals("Forest Expo", glob.info["project_name"])
        assertEquals(Pair("syuttensha_id", "E201"), glob.getEventData())
        assertEquals(32, glob.getToken().length)
        assertEquals("booth1", glob.data)
        assertEquals("Forest Expo", main.findViewById<TextView>(R.id.project_name).text.toString())
    }
}
