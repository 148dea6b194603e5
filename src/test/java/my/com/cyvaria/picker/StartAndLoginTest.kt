/*
 * Robolectric tests of the splash and login screens, run against the local PHP back end restarted
 * before each test. The splash helper advances the main looper's clock past the delay to see where
 * the splash goes. The login helper fills both fields and presses the button; the tests then wait
 * for the answer and check the started activity, the toasts, the login button and the stored user
 * row.
 */
package my.com.cyvaria.picker

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    @Before
    fun startBackEnd() = BackEnd.restart()

    private fun splashOpens(): String? {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // At 3000 ms of the 3500 ms delay nothing has started; 500 ms more reaches the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertNull("opened before its time-out", shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashOpensLoginWithoutStoredLoginAndDashboardWithOne() {
        assertEquals(ActivityLogin::class.java.name, splashOpens())
        // Storing a login between the two runs switches the target to the dashboard.
        storeLogin()
        assertEquals(ActivityAll::class.java.name, splashOpens())
    }

    private fun login(user: String, password: String): ActivityLogin {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        return login
    }

    @Test
    fun rightCredentialsStoreTheProfileAndOpenTheDashboard() {
        val login = login("picker", "picker123")
        waitUntil("the dashboard") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(ActivityAll::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("2", userRow("USERID"))
        assertEquals("Lee Picker", userRow("FULLNAME"))
        assertEquals("YES", userRow("IS_LOGIN"))
        // The password's md5 must appear in no log line.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(md5("picker123")) })
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = login("picker", "wrong")
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        // After a refused login the button is enabled, so the user can try again.
        assertTrue(login.findViewById<Button>(R.id.login_button).isEnabled)
        // No row was stored, so userRow gives an empty string.
        assertEquals("", userRow("IS_LOGIN"))
    }

    @Test
    fun emptyFieldIsRefused() {
        val login = login("picker", "")
        assertEquals("Please fill in usernamd and password before proceed", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<Button>(R.id.login_button).isEnabled)
    }
}
