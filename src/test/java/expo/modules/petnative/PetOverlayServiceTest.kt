/*
 * Runs PetOverlayService through Robolectric's service controller. It checks the foreground
 * notification and, for each mode, whether onStartCommand asks to be restarted and puts the pet's
 * window up.
 */
package expo.modules.petnative

import android.app.Notification
import android.app.Service
import android.content.Intent
import com.pridelix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class PetOverlayServiceTest : AppTest() {
  @Test
  fun startedItIsInTheForegroundWithAnOngoingNotificationOfTheWords() {
    // The notification text is read from the stored word onScreenBody, so it is set before the
    // service starts.
    PetState.setWords(app, mapOf("onScreenBody" to "Your pet keeps you company"))
    val service = Robolectric.buildService(PetOverlayService::class.java).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Your pet keeps you company", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertNotNull(notification.contentIntent)
  }

  @Test
  fun stickyOnlyInModeAlwaysWhereARestartBringsThePetBack() {
    ShadowSettings.setCanDrawOverlays(true)
    val service = Robolectric.buildService(PetOverlayService::class.java).create().get()
    PetState.setMode(app, PetState.MODE_REMINDERS)
    // In MODE_REMINDERS the answer is not sticky, and no window goes up even though drawing is
    // allowed.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(), 0, 1))
    assertNull(overlay())

    PetState.setMode(app, PetState.MODE_ALWAYS)
    // A null intent is what a sticky service gets when it is restarted. In MODE_ALWAYS that
    // restart is expected to bring the window back.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
    assertNotNull(overlay())
  }
}
