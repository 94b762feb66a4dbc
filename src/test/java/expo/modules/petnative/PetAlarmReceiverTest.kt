/*
 * Fires the alarm that setReminders armed by sending its PendingIntent, then checks what the
 * receiver did with the due reminder. The boot case sends BOOT_COMPLETED instead. idle() after
 * each send runs what the receiver posted to the main thread.
 */
package expo.modules.petnative

import android.content.Intent
import android.widget.TextView
import com.pridelix.app.AppTest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class PetAlarmReceiverTest : AppTest() {
  private val now = System.currentTimeMillis()

  /** The alarm that arm set goes off. */
  private fun fireAlarm() {
    // The shadow's next scheduled alarm; the !! fails the test if nothing was armed.
    alarms.peekNextScheduledAlarm()!!.operation!!.send()
    idle()
  }

  @Test
  fun aDueReminderIsTakenOutTheNextOneArmedAndTheNotificationDressed() {
    // One reminder is due in 1 s and one in an hour. After the fire, only the hour one is stored,
    // and it is the one armed.
    call("PetNative", "setReminders", """[{"at":${now + 1_000},"title":"Now"},{"at":${now + 3_600_000},"title":"Later"}]""")
    val notifications = notify(1, "reminders")

    fireAlarm()
    val left = JSONArray(PetState.reminders(app))
    assertEquals(1, left.length())
    assertEquals("Later", left.getJSONObject(0).getString("title"))
    assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    assertNotNull(shadowOf(notifications).getNotification(1).getLargeIcon())
    // The reminder carries no overlay flag, so no window is expected.
    assertNull(overlay())
  }

  @Test
  fun aDueReminderAskingForTheOverlayPutsTheBubbleUpInModeReminders() {
    // Drawing must be allowed, because PetOverlay.show returns null without it and no bubble would
    // appear.
    ShadowSettings.setCanDrawOverlays(true)
    call("PetNative", "setOnScreen", PetState.MODE_REMINDERS)
    call("PetNative", "setReminders", """[{"at":${now + 1_000},"title":"Stretch","body":"Stand up","taskId":"t1","overlay":true}]""")

    fireAlarm()
    assertTrue(overlayViews<TextView>().map { it.text.toString() }.containsAll(listOf("Stretch", "Stand up")))
  }

  @Test
  fun bootReArmsTheStoredRemindersAndBringsThePetBackInModeAlways() {
    ShadowSettings.setCanDrawOverlays(true)
    PetState.setReminders(app, """[{"at":${now + 60_000}}]""")
    PetState.setMode(app, PetState.MODE_ALWAYS)

    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    assertEquals(now + 60_000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    assertNotNull(overlay())
  }
}
