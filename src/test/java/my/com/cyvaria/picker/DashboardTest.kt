/*
 * Robolectric tests of the dashboard and the rack page, each starting from a stored login so no
 * sign-in is needed. They click the cards and the exit button, then check which activity the
 * shadow recorded as started, the logout question, the IS_LOGIN flag in the local user table and
 * the URL the rack page's web view loaded.
 */
package my.com.cyvaria.picker

import android.webkit.WebView
import android.widget.ImageButton
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun cardsOpenTheDocumentListAndTheRackPage() {
        storeLogin()
        val all = Robolectric.buildActivity(ActivityAll::class.java).setup().get()
        all.findViewById<MaterialCardView>(R.id.checkin_card).performClick()
        // nextStartedActivity takes the recorded intent off the queue, so the next check sees only
        // the rack card's intent.
        assertEquals(ActivityMain::class.java.name, shadowOf(all).nextStartedActivity.component?.className)
        all.findViewById<MaterialCardView>(R.id.rack_card).performClick()
        assertEquals(ActivityRack::class.java.name, shadowOf(all).nextStartedActivity.component?.className)
    }

    @Test
    fun exitAsksThenLogsOutAndReturnsToTheStart() {
        storeLogin()
        val all = Robolectric.buildActivity(ActivityAll::class.java).setup().get()
        all.findViewById<ImageButton>(R.id.exit_button).performClick()
        assertEquals("Are you sure to logout", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The flag is still YES while the question is open; only confirming sets it to NO and
        // restarts from the splash.
        assertEquals("YES", userRow("IS_LOGIN"))
        confirm()
        assertEquals("NO", userRow("IS_LOGIN"))
        assertEquals(ActivitySplash::class.java.name, shadowOf(all).nextStartedActivity.component?.className)
        assertTrue(all.isFinishing)
    }

    @Test
    fun rackPageLoadsTheLoggedInUsersMovements() {
        storeLogin()
        val rack = Robolectric.buildActivity(ActivityRack::class.java).setup().get()
        assertEquals("http://127.0.0.1:8089/api/html_rack_movement.php?id=2",
            shadowOf(rack.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
