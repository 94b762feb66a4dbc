package expo.modules.exactalarms

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Whether exact alarms may be scheduled, and a way to open the screen where the
 * user grants it. Below Android 12 there is nothing to grant, so `canSchedule`
 * always returns true.
 */
class ExactAlarmsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExactAlarms")

    Function("canSchedule") {
      canSchedule()
    }

    Function("openSettings") {
      // The settings action exists only from Android 12. On older versions this call does nothing.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@Function
      // NEW_TASK is needed because the React context is not an activity. The "package:" data opens
      // this app's own entry.
      val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        .setData(Uri.parse("package:" + context.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }
  }

  /**
   * Looked up on every use. It throws when no React context is attached.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("No React context")

  private fun canSchedule(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return alarms.canScheduleExactAlarms()
  }
}
