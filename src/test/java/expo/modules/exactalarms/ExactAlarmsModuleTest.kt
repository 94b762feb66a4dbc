/*
 * Calls the ExactAlarms module through the host, as the JS side would. SDK_INT and the shadow
 * AlarmManager's answer are switched to reach each branch.
 */
package expo.modules.exactalarms

import android.provider.Settings
import com.pridelix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

class ExactAlarmsModuleTest : AppTest() {
  @Test
  fun canScheduleIsTrueBelowAndroid12ElseTheAlarmManagersAnswer() {
    // Set to false first, so the Android 11 case shows that the answer ignores the alarm manager
    // there.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    sdk(30)
    assertEquals(true, call("ExactAlarms", "canSchedule"))
    sdk(35)
    assertEquals(false, call("ExactAlarms", "canSchedule"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals(true, call("ExactAlarms", "canSchedule"))
  }

  @Test
  fun openSettingsStartsTheExactAlarmScreenFromAndroid12() {
    sdk(30)
    call("ExactAlarms", "openSettings")
    // Below Android 12 nothing is started, so the queue of started activities stays empty.
    assertNull(shadowOf(app).nextStartedActivity)

    sdk(35)
    call("ExactAlarms", "openSettings")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.action)
    assertEquals("package:com.pridelix.app", intent.dataString)
  }
}
